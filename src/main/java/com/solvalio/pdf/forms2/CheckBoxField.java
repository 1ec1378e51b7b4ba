package com.solvalio.pdf.forms2;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.forms.RadioFormField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.render.NamedDestinations;
import com.solvalio.render.RenderContext;

import xml.StructTree;

import java.io.PrintWriter;

/**
 * The current state is kept in currentValue and the default in defaultValue. The accessor names
 * are paired the other way round.
 */
public class CheckBoxField extends ButtonField implements RadioFormField {
	
	private String defaultValue;
	private String currentValue;
	
	public static final String TYPE_CHECKBOX = "CheckBox";
	
	protected CheckBoxField(FdfDocument fdfDoc, FormField parentField, Dictionary dict, PdfObject defaultResources, RenderContext renderContext, int objNum, int genNum, boolean saveDict,
			NamedDestinations namedDestinations) throws PDFException {
		super(fdfDoc, parentField, dict, defaultResources, renderContext, objNum, genNum, saveDict, namedDestinations);
	}
	
	/**
	 * Returns the current state, not the default.
	 */
	public String getOnValue() {
		return currentValue;
	}	
	
	/**
	 * @return true if no current value is set, false otherwise
	 */
	public boolean isEditable2() {
		// True only while no current state is set.
		return (currentValue == null);
	}
	
	
	protected void writeXmlAttributes(StructTree element) {
		// create a value node
		StructTree valueElement = new StructTree("value");
		valueElement.setText(getOnValue());
		element.addChild(valueElement);
		
	}
	
	protected void writeXmlContent(StructTree xmlRootElement) throws PDFException {
		StructTree valueElement = xmlRootElement.getChild("value");
		if (valueElement != null) {
			// The XML value becomes the current state through setOffValue, with the permission
			// check and a repaint.
			setOffValue(PdfUtil2.toStringOrNull(valueElement.getText()));
		}
	}

	protected void writeFdfContent(PrintWriter writer) {
		// write the buttons current state as a name
		writer.println("/V /" + getOnValue());
	}	
	
	/**
	 * Returns the default value of the checkbox.
	 * 
	 * @return default value for this check box.
	 */
	public String getOffValue() {
		return defaultValue;
	}
	
	
	/**
	 * Set the default value of the check box.
	 *
	 * @param onValue value stored as the default value.
	 */
	public void setOnValue(String onValue) {
		// Writes DV as a name object, or removes it for null. The current state is not touched.
		defaultValue = onValue;
		// set the new dictionary values
		if (dictionary != null) {
			if (onValue != null) {
				dictionary.put("DV", new NameObject(onValue));
			} else {
				dictionary.remove("DV");
			}
		}
	}
	
	
	protected void readTypeSpecific(FormField parentField, Dictionary fieldDict) throws PDFException {
		// look for a V value
		NameObject valueName = (NameObject) PdfObject.dereferenceQuiet(fieldDict.getIgnoreCase("V"));
		if (valueName != null) {
			currentValue = valueName.getValue();
		} else {
			// A missing V means the box is unchecked.
			currentValue = "Off";
		}

		// store the default value
		NameObject defaultName = (NameObject) PdfObject.dereference(fieldDict.getIgnoreCase("DV"));
		if (defaultName != null) {
			defaultValue = defaultName.getValue();
			// use the default value if there is no V value
			if (valueName == null) {
				// DV supplies the current state only when V is absent; an existing V always wins.
				currentValue = defaultValue;
			}
		}
	}
	
	/**
	 * @see #setOffValue(String)
	 */
	public void reset() throws PDFException {
		super.reset();
		
		// After the base reset, the current state is set back to the stored default, which may be
		// null.
		if (getOffValue() != null) {
			setOffValue(defaultValue);
		}
		else {
			setOffValue(null);
		}
	}
	
	/**
	 * 
	 * @param offValue
	 * @throws PDFException
	 */
	public void setOffValue(String offValue) throws PDFException {
		// first check if we have permission to modify a form field object.
		PDFPermissions permissions = getDocument().getSource().getPermissions();
		// An entered owner password overrides a missing fill-forms permission.
		if (permissions != null && !permissions.ownerPasswordEntered() && !permissions.isFillFormFieldsAllowed()) {
			throw new PDFPermissionException("No permission to fill form fields");
		}

		// set the new value and save it in the V field of the field
		// dictionary
		currentValue = offValue;
		
		// store the value, otherwise clear out the value
		if (dictionary != null) {
			if (currentValue != null) {
				dictionary.put("V", new NameObject(offValue));
			} else {
				dictionary.remove("V");
			}
		}
		
		// save the new state to the appearance element
		writeAppearance(downAppearance);
		// The appearance is rewritten before repainting, so widgets show the new state.
		repaintWidgets();
		
	}
	
	/**
	 * Writes the text of the on, off or none state from the "items" of the
	 * normal appearance to the given element, depending on the current value.
	 *
	 * @param appearanceElement fdf element to write appearance states to.
	 */
	protected void writeAppearance(StructTree appearanceElement) {
		// check for a valid normal appearance stream
		if (normalAppearance != null && appearanceElement != null) {
			// Text is cleared first, so an absent state item leaves it null.
			appearanceElement.setText(null);
			
			String onStateValue = null;
			String offStateValue = null;
			String noneStateValue = null;
			StructTree items = normalAppearance.getChild("items");
			// read the on, off and none states
			if (items != null) {
				// The items node is read as ordered children: 0 is the on state, 1 is off and 2 is
				// none. At least one child must exist.
				onStateValue = ((StructTree) items.getChildren().get(0)).getText();
				if (items.getChildCount() > 1) {
					offStateValue = ((StructTree) items.getChildren().get(1)).getText();
				}
				if (items.getChildCount() > 2) {
					noneStateValue = ((StructTree) items.getChildren().get(2)).getText();
				}
			}
			
			// no value
			if (currentValue == null) {
				// A null state shows the none appearance. Any value equal to "Off", ignoring case,
				// shows the off appearance; everything else shows on.
				appearanceElement.setText(noneStateValue);
			}
			// deselection state
			else if ("Off".equalsIgnoreCase(currentValue)) {
				appearanceElement.setText(offStateValue);
			}
			// Selection state
			else {
				appearanceElement.setText(onStateValue);
			}
		}
	}
	

	public void writeContent(StructTree element) throws PDFException {
		// write field value iff we have a valid element
		if (element != null) {
			// select the given state, will look up own for appearance stream
			selectOnState(element.getText());
		}
		
	}

	/**
	 * Utility to set the selection state of this field.
	 * 
	 * @param selectOnState on state search string ie: "T4"
	 */
	private void selectOnState(String selectOnState) throws PDFException {
		// check for a valid normal appearance stream
		if (normalAppearance != null) {
			// Null text means unchecked.
			if (selectOnState == null) {
				setOffValue("Off");
			}
			else {
				// get the /on selection state value
				StructTree items = normalAppearance.getChild("items");
				// check for us either the /on or /off state and
				if (items != null) {
					StructTree onStateStream = (StructTree) items.getChildren().get(0);
					String onStateValue = onStateStream.getText();
					// check for selection of the button.
					if (selectOnState.equalsIgnoreCase(onStateValue)) {
						// Matching ignores case, and the given spelling is stored as the current
						// state. Any other text unchecks the box.
						setOffValue(selectOnState);
					}
					// deselect the the button
					else {
						setOffValue("Off");
					}
				}
				else {
					setOffValue("Off");
				}
			}
		}
	}
	
	protected void resetAppearance() throws PDFException {
		// make sure we have some data to reset
		if (normalAppearance != null) {
			// select the state from the first child of the "Value" node
			if (!PdfUtil2.isBlank(getOnValue())) {
				// Only the first child of the Value node is used, and only when a current state
				// has a value.
				StructTree state = normalAppearance.getChild("Value");
				if (state != null && state.getChildCount() > 0) {
					// set the default option value
					selectOnState(((StructTree) state.getChildren().get(0)).getText());
				}
			}
		}
	}	
	
	public String getType() {
		return TYPE_CHECKBOX;
	}
}
