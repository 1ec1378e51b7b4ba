/*
 * Shows a combo box field. When activated, FormWidget attaches a JComboBox listing the field's
 * display labels and calls loadValue to select the label of the current value. On deactivation
 * saveValue maps the chosen label back to its export value and stores it in the field.
 */
package com.solvalio.annotation.widget;

import com.solvalio.action.ActionVisitor;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.forms2.ComboBoxField;

import java.awt.Cursor;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * View of a combo box field: while active, a JComboBox over the field's display labels.
 */
public class ComboBoxWidget extends FormWidget
{
	/**
	 * Set by createComponent; loadValue and saveValue read it, so they work only after an editor
	 * has been created.
	 */
	private JComboBox comboBox;

	//----------------------------------------------------------------------------------------------

	public ComboBoxWidget(Annotation model, ActionVisitor owner)
	{
		super(model, owner);

		// Read-only fields keep the default cursor.
		if (getFormField().isEditable())
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	//----------------------------------------------------------------------------------------------

	private ComboBoxField getComboField()
	{
		return (ComboBoxField)getFormField().getField();
	}

	//----------------------------------------------------------------------------------------------

	public JComponent createComponent()
	{
		ComboBoxField field = getComboField();
		Vector labels = new Vector();
		Vector options = field.getOptions();
		// A field without options gives an empty list; the loop skips null options.
		for (int i = 0; options != null && i < options.size(); i++)
			labels.add(field.getDisplayLabel(i));

		comboBox = new JComboBox(labels);
		// The Edit flag lets the user type a value that is not among the options.
		comboBox.setEditable(field.isEditable());
		return comboBox;
	}

	//----------------------------------------------------------------------------------------------

	public void loadValue() throws PDFException
	{
		ComboBoxField field = getComboField();
		String value = field.getSelectedText();
		// A value that matches no option, such as text typed into an editable box, has no label
		// and is shown as it is.
		String label = field.getOptionLabel(value);
		comboBox.setSelectedItem(label != null ? label : value);
	}

	//----------------------------------------------------------------------------------------------

	public void saveValue() throws PDFException
	{
		ComboBoxField field = getComboField();
		// In an editable box this can be typed text rather than one of the labels.
		String label = (String)comboBox.getSelectedItem();
		String value = field.getOptionValue(label);
		// A typed value has no export value of its own.
		field.setDefaultValue(value != null ? value : label);
	}
}
