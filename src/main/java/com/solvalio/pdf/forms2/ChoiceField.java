package com.solvalio.pdf.forms2;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.forms.ChoiceFormField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.render.NamedDestinations;
import com.solvalio.render.RenderContext;

import xml.StructTree;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * Base class for combobox and listbox fields
 */
public abstract class ChoiceField extends FormField implements ChoiceFormField {

	/**
	 * The selection is kept in selectedValues as value strings, not indices, despite the getter
	 * and setter names.
	 */
	protected String defaultValue;
	protected Vector displayLabels;
	protected Vector exportValues;
	protected int topIndex;
	protected Vector selectedValues;

	public static final String KEY_OPTIONS = "Opt";

	/**
	 * Field flags for choice fields
	 */

	public static final int FLAG_COMBO = 1 << 17;
	public static final int FLAG_EDIT = 1 << 18;
	public static final int FLAG_SORT = 1 << 19;
	public static final int FLAG_MULTI_SELECT = 1 << 21;
	public static final int FLAG_DO_NOT_SPELL_CHECK = 1 << 22;
	public static final int FLAG_COMMIT_ON_SEL_CHANGE = 1 << 26;
	/**
	 * Field flags are single bits, for example 1 << 17 = 131072 and 1 << 21 = 2097152.
	 */
	public static final String TYPE_CHOICE = "Ch";

	/**
	 * Sole constructor.
	 * 
	 * @throws PDFException
	 */
	protected ChoiceField(FdfDocument fdfDoc, FormField parentField, Dictionary dict, PdfObject defaultResources, RenderContext renderContext, int objNum, int genNum, boolean saveDict,
			NamedDestinations namedDestinations) throws PDFException {
		super(fdfDoc, parentField, dict, defaultResources, renderContext, objNum, genNum, saveDict, namedDestinations);
	}

	/**
	 * Returns the type of field this object represents.
	 * 
	 * @return Type of field
	 */
	public String getType2() {
		return TYPE_CHOICE;
	}

	public boolean isMultiSelect() {
		if ((getFlags() & FLAG_MULTI_SELECT) != 0) {
			return true;
		}
		return false;
	}

	public boolean isCommitOnChange() {
		if ((getFlags() & FLAG_COMMIT_ON_SEL_CHANGE) != 0) {
			return true;
		}
		return false;
	}

	public boolean isEditable() {
		if ((getFlags() & FLAG_EDIT) != 0) {
			return true;
		}
		return false;
	}

	public boolean isSorted() {
		if (((getFlags() & FLAG_SORT) != 0)) {
			return true;
		}
		return false;
	}

	public boolean isSorted2() {
		if (((getFlags() & FLAG_SORT) != 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Retrieves the default value string of the FormField.
	 * 
	 * @return Default value string. If no default value was specified, return
	 *         <code>null</code>
	 */
	public String getSelectedValue() {
		return defaultValue;
	}

	/**
	 * Retrieves the list of display labels of the possible choices.
	 * 
	 * @return List of display labels
	 */
	public Vector getOptions() {
		return displayLabels;
	}

	public Vector getExportOptions() {
		return exportValues;
	}

	public int getTopIndex() {
		return topIndex;
	}

	public Vector getSelectedIndices() {
		return selectedValues;
	}

	/**
	 * Resets field to default value
	 */
	public void reset() throws PDFException {
		// After the base reset, the selection is rebuilt from the stored default. A null default
		// clears V and I.
		super.reset();
		if (getSelectedValue() != null) {
			setDefaultValue(defaultValue);
		} else {
			setDefaultValue(null);
		}
	}

	/**
	 * 
	 * @param defaultValue
	 */
	public void setSelectedValue(String defaultValue) {
		// Only the default value and the DV entry change here; the current selection and
		// appearance stay as they are.
		this.defaultValue = defaultValue;
		if (dictionary != null) {
			if (defaultValue != null) {
				dictionary.put("DV", new StringObject(defaultValue));
			} else {
				dictionary.remove("DV");
			}
		}
	}

	/**
	 * Set the possible values, specify exports values separate from display
	 * 
	 * @param exportValue
	 * @param displayLabels
	 */
	public void setOptions(Vector exportValue, Vector displayLabels) {
		// if both null, create a new pair to ensure non-null.
		if (exportValue == null && displayLabels == null) {
			// Both vectors end up non-null. When only one is given, the same Vector instance
			// serves as both export values and labels.
			exportValue = new Vector();
			displayLabels = new Vector();
		} else if (displayLabels == null) {
			// if display labels are null use exportValue
			displayLabels = exportValue;
		} else if (exportValue == null) {
			// check for null exportValue
			exportValue = displayLabels;
		}

		this.displayLabels = displayLabels;
		this.exportValues = exportValue;

		// make sure we have a field dictionary before modification
		if (dictionary != null) {
			// create a new array list to store a pair of arrays with export and display value
			PdfArray optPairs = new PdfArray();
			// grab the size to walk the vector containing each pair
			int pairCount = exportValue == null ? 0 : Math.min(exportValue.size(), displayLabels.size());
			for (int i = 0; i < pairCount; i++) {
				// create a new array for each pair
				PdfArray optPair = new PdfArray();
				// populate the next value
				optPair.add(new StringObject(PdfUtil2.toStringOrNull(exportValue.get(i))));
				optPair.add(new StringObject(PdfUtil2.toStringOrNull(displayLabels.get(i))));
				optPairs.add(optPair);
			}
			// Opt is always replaced as a whole by an array of [export, display] pairs, never a
			// plain string list.
			dictionary.put(KEY_OPTIONS, optPairs);
		}

	}

	/**
	 * Specifies the top index for list boxes.
	 * 
	 * @param topIndex
	 *            top index to display
	 */
	public void setTopIndex(int topIndex) {
		this.topIndex = topIndex;
		// store the new top index value
		if (dictionary != null) {
			// Tl is written even when topIndex is 0 or negative; no range check is made.
			dictionary.put("Tl", new NumberObject(topIndex));
		}
	}

	/**
	 * Sets the selected values and updates the V and I entries of the field
	 * dictionary
	 * 
	 * @param selectedValues
	 *            vector of values to select.
	 */
	public void setSelectedIndices(Vector selectedValues) throws PDFException {
		// check if user has permission to modify content,
		PDFPermissions permissions = getDocument().getSource().getPermissions();
		// An entered owner password overrides a missing fill-forms permission. With no permissions
		// object, filling is allowed.
		if (permissions != null && !permissions.ownerPasswordEntered() && !permissions.isFillFormFieldsAllowed()) {
			throw new PDFPermissionException("No permission to fill form fields");
		}

		// set new values
		this.selectedValues = selectedValues;

		// if the dictionary is valid update the affected values
		if (dictionary != null) {
			// check for null selectedIndices and track as no selection
			PdfArray selection = new PdfArray();
			// V is always written as an array, even for one value. An empty or null selection
			// removes both V and I.
			if (selectedValues != null && selectedValues.size() > 0) {
				// need to create a list containing both the text and indices
				for (int i = 0; i < selectedValues.size(); i++) {
					selection.add(new StringObject(PdfUtil2.toStringOrNull(selectedValues.get(i))));
				}
				dictionary.put("V", selection);
				dictionary.put("I", buildIndexArray(selectedValues));
			} else {
				// clear selection
				dictionary.remove("V");
				dictionary.remove("I");
			}
		}

		// update the appearance stream.
		writeAppearance(downAppearance);
		// repaint form fields
		repaintWidgets();
	}

	/**
	 * With no child elements, the element text becomes the single selection. Otherwise, each
	 * child's text becomes one selected value.
	 */
	protected void writeContent(StructTree element) throws PDFException {
		// write field value iff we have a valid element
		if (element != null) {
			// test for list box data
			Vector options = element.getChildren();
			// default value
			if (options == null || options.size() <= 0) {
				setDefaultValue(element.getText());
			}
			// we have some options
			else {
				// setup a list to test more then one value
				Vector selectedIndices = new Vector();
				// collect the text of every child
				for (int i = 0; i < options.size(); i++) {
					StructTree option = (StructTree) options.get(i);
					selectedIndices.add(option.getText());
				}
				setSelectedIndices(selectedIndices);
			}
		}
	}

	/**
	 * @see #writeAppearance(StructTree)
	 */
	protected void resetAppearance() throws PDFException {
		// set the text value if we have a valid field element
		if (normalAppearance != null) {
			// only when a value is selected
			if (!PdfUtil2.isBlank(getSelectedText())) {
				// Only the first child of the Value node is used, and only when a selection
				// already exists.
				StructTree state = normalAppearance.getChild("Value");
				if (state != null && state.getChildCount() > 0) {
					// set the default option value
					setDefaultValue(((StructTree) state.getChildren().get(0)).getText());
				}
			}
		}
	}

	/*
	 * From the edited or default values of the acroform do the required updates to appearance states.
	 */
	protected void writeAppearance(StructTree appearanceElement) {
		// write text content if we have a valid field element
		if (appearanceElement != null) {
			// write one value child per selected value
			if (isMultiSelect()) {
				// clear of old text, we will write value tags
				appearanceElement.setText(null);
				// remove the old children elements
				Vector children = appearanceElement.getChildren();
				// Old children are removed before new value nodes are added, so selections are
				// never doubled.
				if (children != null) {
					for (int i = 0; i < children.size(); i++) {
						appearanceElement.removeChild((StructTree) children.get(i));
					}
				}
				StructTree option;
				// One value node is written per selected value, in selection order.
				if (selectedValues != null) {
					// add new value nodes to appearance stream
					for (int i = 0; i < selectedValues.size(); i++) {
						option = new StructTree("value");
						option.setText(selectedValues.get(i).toString());
						appearanceElement.addChild(option);
					}
				}
			} else if (selectedValues != null && selectedValues.size() > 0) {
				// write the first selected value as text
				downAppearance.setText(selectedValues.get(0).toString());
			} else {
				// clear all the text
				downAppearance.setText(null);
			}
		}
	}

	/**
	 * Retrieves the option label belonging to exportValues.
	 * 
	 * @param exportValue
	 *            value for which the label should be retrieved
	 * @return option label for given exportValue.
	 */
	public String getOptionLabel(String exportValue) {
		// make sure we have valid data to make comparisons
		if (exportValues != null) {
			// indexOf returns the first match, so duplicate export values always resolve to the
			// first label.
			int index = exportValues.indexOf(exportValue);
			if (displayLabels != null && index >= 0 && index < displayLabels.size()) {
				return (String) displayLabels.get(index);
			}
		}
		return null;
	}

	/**
	 * Retrieves the exportValue belonging to optionLabel
	 * 
	 * @param optionLabel
	 *            which for which the exportValue should be retrieved
	 * @return exportValue belonging to optionLabel
	 */
	public String getOptionValue(String optionLabel) {
		// make sure we have valid data to make comparisons
		if (displayLabels != null) {
			// With duplicate labels, the export value of the first matching label is returned.
			int index = displayLabels.indexOf(optionLabel);
			if (exportValues != null && index >= 0 && index < exportValues.size()) {
				return (String) exportValues.get(index);
			}
		}
		return null;
	}

	/**
	 * 
	 * @param defaultValue
	 * @throws PDFException
	 */
	public void setDefaultValue(String defaultValue) throws PDFException {
		// check if user has permission to modify content,
		PDFPermissions permissions = getDocument().getSource().getPermissions();
		if (permissions != null && !permissions.ownerPasswordEntered() && !permissions.isFillFormFieldsAllowed()) {
			throw new PDFPermissionException("No permission to fill form fields");
		}
		// set the selected value.
		Vector list = new Vector();
		// A null default gives an empty list, which clears the selection and removes V and I.
		if (defaultValue != null) {
			list.add(defaultValue);
		}
		setSelectedIndices(list);
	}

	/**
	 * Get the selected text of a list box or a combo, null is returned if no
	 * text is currently selected.
	 * 
	 * @return selected text, or null
	 */
	public String getSelectedText() {
		Vector currentSelectionTest = getSelectedIndices();
		if (currentSelectionTest != null && currentSelectionTest.size() > 0) {
			// Only the first selected value is returned; it must be a String or the cast throws.
			return (String) currentSelectionTest.get(0);
		}
		return null;
	}

	/**
	 * Get the value at the given index of the display labels vector.
	 * 
	 * @param index
	 *            index of the display value to return
	 * @return display value at the given index, null of the index is invalid
	 */
	public String getDisplayLabel(int index) {
		// Indices at or past the end of the labels return null.
		if (displayLabels != null && index < displayLabels.size()) {
			return (String) displayLabels.get(index);
		}
		return null;
	}

	/**
	 * Returns the index of each value in the export values, -1 where a value
	 * is not found.
	 * 
	 * @param values
	 * @return
	 */
	public int[] getIndices(Vector values) {
		// if values vector we at least return empty array
		int selection[] = new int[values == null ? 0 : values.size()];
		// make sure we have valid data to make comparisons
		if (exportValues != null) {
			// we have data then properly set the matching indeces
			if (values != null && values.size() > 0) {
				// compare the incomming values with each option to find their
				// matching index.
				for (int i = 0; i < values.size(); i++) {
					// Matching uses equals, so an exact, case-sensitive string match is needed;
					// unmatched values give -1. When exportValues is null, every entry stays 0.
					selection[i] = exportValues.indexOf(values.get(i));
				}
			}
		}
		// return new selection
		return selection;
	}

	/**
	 * Builds a PDF number array with one entry per value, in the same order as getIndices returns
	 * them.
	 */
	private PdfArray buildIndexArray(Vector selectedIndices) {
		PdfArray indexArray = new PdfArray();
		// get the indices of the new values.
		int indices[] = getIndices(selectedIndices);
		// got some indices
		if (indices != null) {
			// create a new integer array
			for (int i = 0; i < indices.length; i++) {
				indexArray.add(new NumberObject(indices[i]));
			}
		}
		return indexArray;
	}

	/**
	 * Get the List of values based on the the values index value.
	 * 
	 * @param valueIndices
	 *            used to retrieve the needed values.
	 * @return export values at the valid indices, indices outside of the
	 *         array are skipped; null if no export values are set.
	 */
	public Vector getValuesAt(int[] valueIndices) {
		// Returns null, not an empty vector, when no export values are set; out-of-range indices
		// are dropped.
		if (exportValues != null) {
			Vector retVals = new Vector();
			for (int i = 0; i < valueIndices.length; i++) {
				if (valueIndices[i] >= 0 && valueIndices[i] < exportValues.size()) {
					retVals.add(exportValues.get(valueIndices[i]));
				}
			}
			return retVals;
		}
		return null;
	}

	/**
	 * Search the export values for given value and return its vector index,
	 * return -1 if not found.
	 * 
	 * @param value
	 *            value to look for
	 * @return vector index >= 0 if found, -1 if not found.
	 */
	protected int indexOfValue(String value) {

		// A null value or null export list gives -1 without searching.
		if (exportValues != null && value != null) {
			return exportValues.indexOf(value);
		}

		return -1;
	}

	/**
	 * Overridden from FormField. Override the writeXmlattributes to write value
	 * tags of the selected values
	 */
	protected void writeXmlAttributes(StructTree element) {
		// write the chosen values
		Vector chosenValues = getSelectedIndices();
		// Generate sub elements for each choosen element
		if (chosenValues != null) {
			// One value element is written per selected value. A null selection writes no
			// elements.
			for (int i = 0; i < chosenValues.size(); i++) {
				StructTree valueElement = new StructTree("value");
				valueElement.setText(PdfUtil2.toStringOrNull(chosenValues.get(i)));
				element.addChild(valueElement);
			}
		}
	}

	/**
	 * This overriden method adds an additional "I" key to the field dictionary.
	 */
	protected void readFromDictionary(Dictionary fieldDictionary) throws PDFException {
		// do most of the read work
		super.readFromDictionary(fieldDictionary);

		// if we have valid dictionary also add a maping of index to values
		if (dictionary != null) {
			// add indeces of selected values
			dictionary.put("I", buildIndexArray(getSelectedIndices()));
		}
	}

	/**
	 * Overridden from FormField. Override this method to read value tag values
	 * and store the results
	 */
	protected void writeXmlContent(StructTree xmlRootElement) throws PDFException {

		// get all the value children and select their values
		Vector children = xmlRootElement.getChildrenByName("value");

		// When value elements are absent, the selection is left unchanged. When the result is an
		// empty list, the selection is cleared.
		if (children != null) {
			Vector valueList = new Vector();
			for (int index = 0; index < children.size(); index++) {
				StructTree childElement = (StructTree) children.get(index);

				if (childElement != null) {
					valueList.add(PdfUtil2.toStringOrNull(childElement.getText()));
				}
			}

			setSelectedIndices(valueList);
		}

	}

	/**
	 * Write selected value elements
	 * 
	 * @param writer
	 *            writer to write to.
	 */
	protected void writeFdfContent(PrintWriter writer) {
		// write the chosen values
		Vector chosenValues = getSelectedIndices();
		// A single value is written as a string; several are written as an array. An empty
		// selection writes no /V entry.
		if (chosenValues != null && chosenValues.size() > 0) {
			if (chosenValues.size() == 1) {
				writer.println("/V " + StringObject.format(String.valueOf(chosenValues.get(0)).toCharArray(), true, false));
			} else {
				// write out the value array
				writer.println("/V ");
				// Generate sub elements for each chosen element
				ArrayWriter.writeArray(chosenValues, writer);
			}
		}
	}

	protected void readTypeSpecific(FormField parentField, Dictionary fieldDict) throws PDFException {
		// Opt must be an array or absent; any other type makes this cast throw.
		PdfArray values = (PdfArray) PdfObject.dereference(fieldDict.getIgnoreCase(KEY_OPTIONS));

		if (values != null) {
			// list of display values
			Vector displayLabels = new Vector();
			// list of export values, must match size of options array
			Vector exportValues = new Vector();
			PdfObject rawValue;
			String optionValue;
			String displayLabel;
			for (int i = 0; i < values.size();) {
				rawValue = values.get(i);
				// a single string is used as both display and export value
				if (rawValue instanceof StringObject) {
					// get display and option values
					optionValue = ((StringObject) rawValue).asString();
					// A plain string entry serves as both the label and the export value.
					displayLabels.add(optionValue);
					exportValues.add(optionValue);
				}
				// pair of values marked exported and displayed
				else if (rawValue instanceof PdfArray) {
					// get display and option values
					optionValue = ((StringObject) ((PdfArray) rawValue).get(0)).asString();
					// Element 0 of a pair is stored as the export value and element 1 as the
					// display label. Both must be strings or the cast throws.
					displayLabel = ((StringObject) ((PdfArray) rawValue).get(1)).asString();
					// Entries that are neither strings nor arrays are skipped, so both lists
					// always stay the same length.
					exportValues.add(optionValue);
					displayLabels.add(displayLabel);
				}
				// store export values and see if there is any more data
				this.displayLabels = displayLabels;
				this.exportValues = exportValues;
				i += 1;
			}
		} else {
			// check parent
			if (getParentField() != null && getParentField() instanceof ChoiceField) {
				// A kid without Opt shares its parent choice field's option vectors; the same
				// instances are used, not copies.
				ChoiceField parent = (ChoiceField) getParentField();
				this.displayLabels = parent.getOptions();
				this.exportValues = parent.getExportOptions();
			} else {
				this.displayLabels = new Vector();
				this.exportValues = new Vector();
			}
		}
		// get the top index
		topIndex = PdfUtil2.toInt(fieldDict.getIgnoreCase("Tl"));

		// get the default value
		PdfObject defaultValObj = PdfObject.dereferenceQuiet(fieldDict.getIgnoreCase("DV"));
		// DV is used only when it is a string; other types leave defaultValue unchanged.
		if (defaultValObj != null && defaultValObj instanceof StringObject) {
			defaultValue = ((StringObject) defaultValObj).asString();
		}
		// read the selected values
		try {
			// see if we have a array of values.
			PdfObject valuesObj = PdfObject.dereference(fieldDict.getIgnoreCase("V"));
			// V may be a string or an array of strings. Any other type gives an empty selection. A
			// PDFException here is swallowed and the previous selection is kept.
			if (valuesObj != null) {
				Vector chosenValues = new Vector();
				if (valuesObj instanceof StringObject) {
					String str = ((StringObject) valuesObj).asString();
					chosenValues.add(str);
				} else if (valuesObj instanceof PdfArray) {
					PdfArray values2 = (PdfArray) valuesObj;
					for (int i = 0; i < values2.size(); i++) {
						String valueObj = ((StringObject) values2.get(i)).asString();
						chosenValues.add(valueObj);
					}
				}
				this.selectedValues = chosenValues;
			}
			// no V entry, so use the default value
			else if (defaultValObj != null) {
				// DV becomes the selection only when V is absent.
				Vector chosenValues = new Vector();
				chosenValues.add(defaultValue);
				this.selectedValues = chosenValues;
			}
		} catch (PDFException e1) {
			// ignore quietly
		}
	}
}
