package com.solvalio.pdf.forms2;

import com.solvalio.render.NamedDestinations;
import com.solvalio.render.RenderContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.forms.TextFormField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.PdfUtil2;
import xml.StructTree;

import java.io.PrintWriter;

/**
 * Holds a single text value with an optional default and maximum length, mirrored into the field
 * dictionary as V, DV and MaxLen.
 */
public class TextField extends FormField implements TextFormField {
	
	private final static int MULTILINE_FLAG = 0x1000;
	
	/**
	 * The text content of the field
	 */
	private String value;

	
	/**
	 * The default text value for the field.
	 * This value will be used to set the value if the inherited method 'reset' is called.
	 */
	private String defaultValue;
	
	
	/**
	 * The maximum allowed length for the field.
	 */
	private int maxLength;
	
	/**
	 * String identifying the text field type 
	 */
	public static final String TX_TYPE = "Tx"; 
	
	public final static String TEXT_FIELD = "TextField"; //$NON-NLS-1$

	public TextField(FdfDocument doc, FormField parent, Dictionary dict, PdfObject defaultResources, RenderContext renderContext, int objNum, int genNum, boolean saveDict, NamedDestinations namedDestinations) throws PDFException {
		super(doc, parent, dict, defaultResources, renderContext, objNum, genNum, saveDict, namedDestinations);
	}
	
	public String getType2(){
		return TX_TYPE;
	}

	@Override
	public String getFormat() {
		return value;
	}
	
	protected boolean isEditable2(){
		return value == null;	
	}
	
	/**
	 * Checks whether the field flags have bit 0x1000 set.
	 */
	@Override
	public boolean isComb() {
		int flags = getFlags();
		
		// True whenever bit 0x1000 is set in the field flags.
		if ((flags & MULTILINE_FLAG) > 0) {
			return true;
		}
		
		return false;
	}
	
	protected void readTypeSpecific(FormField parent, Dictionary dict) throws PDFException {
	
		
		if(dict != null){
		
			PdfObject vals = PdfObject.dereference(dict.getIgnoreCase("V"));
		
			// A V that is not a string is ignored, which leaves value unset.
			if (vals != null && vals instanceof StringObject) {
				value = ((StringObject)vals).asString();
			}
		
			//get default value 
			StringObject defVal = (StringObject)PdfObject.dereference(dict.getIgnoreCase("DV"));
		
			if(defVal != null){
				defaultValue = defVal.asString();
				// The default fills value only when V is absent. A V that is present but not a
				// string still blocks it.
				if(vals==null){
					value = defaultValue;
				}
				
			}
			
			maxLength = PdfUtil2.toInt(dict.getIgnoreCase("MaxLen")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Set the text value of the field.
	 */
	@Override
	public void setFormat(String val) throws PDFException {
		
		// Checked before anything changes, so a refused fill keeps the old value. An entered owner
		// password skips the check.
		PDFPermissions dp = getDocument().getSource().getPermissions();

		if(dp != null && !dp.ownerPasswordEntered()){
			if(!dp.isFillFormFieldsAllowed()){
				throw new PDFPermissionException("No permission to fill form fields");
			}
		}
		
		value = val;
		
		if (dictionary != null) {
			if (value != null) {
				// Only the dictionary copy is encoded; value and the appearance keep the plain
				// text.
				dictionary.put("V", new StringObject(PdfUtil2.encodeString(val)));
			} else { 
				dictionary.remove("V");
			}
		}
		
		writeAppearance(downAppearance);
		repaintWidgets();
	}

	/**
	 * Write the text for the appearance stream.
	 * 
	 * @param appearance
	 */
	protected void writeAppearance(StructTree appearance) {
		if (appearance != null) {
			appearance.setText(value);
		}
	}

	/**
	 * Extracts the caption from the XML.
	 * 
	 * @param xml the XML element to read
	 */
	@Override
	protected void writeContent(StructTree xml)throws PDFException {
		// extract value
		if (xml !=null) {
			// A null element leaves the field unchanged.
			setFormat(xml.getText());
		}
	}
	
	protected void resetAppearance() throws PDFException {
		if (normalAppearance == null)
			return;	
		
		// Reloads only when a value is already set, and takes the first child of the Value
		// element.
		if (PdfUtil2.isBlank(getFormat()))
			return;
		
		StructTree caption = normalAppearance.getChild("Value"); //$NON-NLS-1 		
		if (caption == null || caption.size()<=0)
			return;
		
		caption = (StructTree) caption.getChildList().get(0);
		setFormat(caption.getText());
	}

	public int getMaxLength() {
		return maxLength;
	}
	
	public void setMaxLength(int val) {
		maxLength = val;
		if (dictionary != null) {
			// MaxLen is always written, even when zero. Unlike V and DV, it is never removed.
			dictionary.put("MaxLen", new NumberObject(val)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Return the default text string.
	 */
	public String getDefaultText() {
		return defaultValue;
	}
	
	/**
	 * Set the default text used when the field is reset.
	 * 
	 * @param val
	 */
	public void setDefaultText(String val) {
		defaultValue = val;
		
		if (dictionary != null) {
			if (defaultValue != null) {
				dictionary.put("DV", new StringObject(val));
			} else { 
				dictionary.remove("DV");
			}
		}
	}

	protected void writeXmlAttributes(StructTree xml){
		StructTree valElement = new StructTree("value");
		valElement.setText(getFormat());
		xml.addChild(valElement);
	}
	
	/**
	 * 
	 * @param xml the XML element from which to retrieve the value
	 */
	protected void writeXmlContent(StructTree xml) throws PDFException {
		StructTree value = xml.getChild("value"); //$NON-NLS-1
		if (value != null) {
			setFormat(PdfUtil2.toStringOrNull(value.getText()));
		}
	}
	
	protected void writeFdfContent(PrintWriter pr){
		pr.println("/V " + StringObject.format(PdfUtil2.toStringOrEmpty(PdfUtil2.encodeString(getFormat())).toCharArray(), true, false));
	}
		
	public void reset() throws PDFException {
		// The parent reset runs first. The text then falls back to the default, or is cleared when
		// there is none.
		super.reset();
		//Set the value to default if any
		if (getDefaultText() != null) {
			setFormat(defaultValue);
		} else {
			setFormat(null);
		}
	}
	
	public String getType(){
		return TEXT_FIELD;
	}
}
