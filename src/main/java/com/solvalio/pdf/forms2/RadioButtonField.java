/*
 * Radio button group whose selected option is held as a string in value and mirrored into the
 * field dictionary as the name entry V; defaultValue is mirrored the same way as DV. When an Opt
 * array was read, value holds the decimal index of the chosen option, and the appearance shows the
 * option text at that index; without options, value is shown as it is. Each change of selection
 * made through setDownCaption checks fill permissions, updates the dictionary, rewrites the down
 * appearance and repaints the widgets.
 */
package com.solvalio.pdf.forms2;

import com.solvalio.render.NamedDestinations;
import com.solvalio.render.RenderContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.forms.CaptionedFormField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.PdfUtil2;
import xml.StructTree;

import java.io.PrintWriter;
import java.util.Vector;

public class RadioButtonField extends ButtonField implements CaptionedFormField {
	
	/**
	 * The value of the selected option 
	 */
	private String value;
	
	/**
	 * The defaultValue of the selected option 
	 */
	private String defaultValue;

	/**
	 * A vector containing the value of each option. 
	 */
	private Vector options;
	
	/**
	 * String identifying the radio button group type 
	 */
	public static final String RADIO_BUTTON_GROUP = "RadioButtonGroup";
	
	public static final String OPTIONS_KEY = "Opt"; //$NON-NLS-1$
	
	public RadioButtonField(FdfDocument doc, FormField parent, Dictionary dict, PdfObject defaultResources, RenderContext renderContext, int objNum, int genNum, boolean saveDict, NamedDestinations namedDestinations) throws PDFException {
		super(doc, parent, dict, defaultResources, renderContext, objNum, genNum, saveDict, namedDestinations);
	}

	@Override
	public String getDownCaption() {
		return value;
	}
	
	/**
	 * Editable only while no option is selected.
	 */
	protected boolean isEditable2() {		
		return value == null;
	}

	@Override
	public void setDownCaption(String val) throws PDFException {	
		// The check applies only when permissions exist and the owner password was not entered. In
		// that case filling must be allowed, or PDFPermissionException is thrown before any state
		// changes.
		PDFPermissions dp = getDocument().getSource().getPermissions();

		if(dp != null && !dp.ownerPasswordEntered()){
			if(!dp.isFillFormFieldsAllowed()){
				throw new PDFPermissionException("No permission to fill form fields");
			}
		}
		
		value = val;
		
		// A null value removes V rather than storing an empty name.
		if (dictionary != null) {
			if (value != null) {
				dictionary.put("V", new NameObject(val));
			} else { 
				dictionary.remove("V");
			}
		}

		writeAppearance(downAppearance);
		repaintWidgets();
	}
	
	protected void writeContent(StructTree structTree) throws PDFException {
		if (structTree != null) {
			selectOption(structTree.getText());
		} 
	}

	/**
	 * Selects the option matching the given value by its index, or uses the
	 * value itself when the field has no options.
	 */
	private void selectOption(String value) throws PDFException {
		// Options are matched by text through PdfUtil2.equalsText. With options ["Yes","No"], the
		// value "No" selects "1". A value that matches no option clears the selection.
		if (options != null) {
			for (int i = 0; i < options.size(); ++i) {
				if (PdfUtil2.equalsText(value, options.get(i))) {
					setDownCaption(Integer.toString(i));
					return;
				}
			}
			
			setDownCaption(null);
		} else {
			setDownCaption(value);
		}	
	}

	protected void resetAppearance() throws PDFException {
		if (normalAppearance == null)
			return;	
		
		// Nothing changes when there is no normal appearance or the current selection is blank.
		// Otherwise the text of the first child under the appearance's Value element becomes the
		// new selection.
		if (PdfUtil2.isBlank(getDownCaption()))
			return;
		
		StructTree caption = normalAppearance.getChild("Value");
		if (caption == null || caption.size() <=0)
			return;
		
		caption = (StructTree) caption.getChildList().get(0);
		setDownCaption(caption.getText());
	}
	
	protected void writeAppearance(StructTree appearance) {
		if(appearance != null){
			// With options present, value is parsed as an index, so it must be a decimal index in
			// range. For example, value "1" with options ["Yes","No"] sets the text "No".
			if(options != null && value!=null) {
				appearance.setText((String)options.get(Integer.parseInt(value)));
			} else {
				appearance.setText(value);
			}
		}
	}
	
	@Override
	public String getCaption() {
		return defaultValue;
	}

	@Override
	public void setCaption(String val) {
		defaultValue = val;	
		
		if (dictionary != null) {
			if (defaultValue != null) {
				dictionary.put("DV", new NameObject(val));
			} else { 
				dictionary.remove("DV");
			}
		}
	}
	
	protected void writeXmlAttributes(StructTree xml){
		StructTree valElement = new StructTree("value");
		valElement.setText(getDownCaption());
		xml.addChild(valElement);
	}
	
	protected void writeFdfContent(PrintWriter pr){
		if (getDownCaption() != null) {
			// Writes the selection as an FDF name, for example "/V /1".
			pr.println("/V " + '/' + getDownCaption());
		}
	}
	
	protected void writeXmlContent(StructTree xml) throws PDFException {
		StructTree value = xml.getChild("value");
		
		if (value != null) {
			setDownCaption(PdfUtil2.toStringOrNull(value.getText()));
		}
	}
			
	protected void readTypeSpecific(FormField parent, Dictionary dict) throws PDFException {
			
		//get the selected option
		NameObject vals = (NameObject)PdfObject.dereferenceQuiet(dict.getIgnoreCase("V"));
		if(vals != null){
			value = vals.getValue();
		}
		
		//get default value 
		vals = (NameObject)dict.getIgnoreCase("DV");
		if(vals != null){
			defaultValue = vals.getValue();
		}
		
		// get all the options if any
		PdfArray optionsIn = (PdfArray)PdfObject.dereference(dict.getIgnoreCase(OPTIONS_KEY));
		
		// options is created only when an Opt array exists, so it stays null for groups without
		// one, and selectOption then stores the raw value.
		if(optionsIn != null){
			options = new Vector();
			
			for(int i = 0; i < optionsIn.size(); i++){
				StringObject opt = (StringObject)optionsIn.get(i);
				options.add(opt.asString());
			}
		}
	}

	public void reset() throws PDFException {
		super.reset();
		// After the parent reset, the selection returns to the default; a null default removes V.
		setDownCaption(defaultValue);
	}
	
	public String getType(){
		return RADIO_BUTTON_GROUP;
	}
}
