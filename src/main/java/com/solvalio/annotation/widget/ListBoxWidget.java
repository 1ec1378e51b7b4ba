/*
 * Shows a list box field. When activated, FormWidget attaches a scroll pane around a JList of the
 * field's display labels, allowing single or multiple selection as the field does. loadValue
 * selects the rows of the field's current selection, and saveValue maps the selected labels back
 * to export values and stores them in the field.
 */
package com.solvalio.annotation.widget;

import com.solvalio.action.ActionVisitor;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.forms2.ListBoxField;

import java.awt.Cursor;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * View of a list box field: while active, a JList over the field's display labels.
 */
public class ListBoxWidget extends FormWidget
{
	/**
	 * Set by createComponent; loadValue and saveValue use it, so an editor must have been created
	 * first.
	 */
	private JList list;

	//----------------------------------------------------------------------------------------------

	public ListBoxWidget(Annotation model, ActionVisitor owner)
	{
		super(model, owner);

		if (getFormField().isEditable())
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	//----------------------------------------------------------------------------------------------

	private ListBoxField getListField()
	{
		return (ListBoxField)getFormField().getField();
	}

	//----------------------------------------------------------------------------------------------

	public JComponent createComponent()
	{
		ListBoxField field = getListField();
		Vector labels = new Vector();
		Vector options = field.getOptions();
		for (int i = 0; options != null && i < options.size(); i++)
			labels.add(field.getDisplayLabel(i));

		list = new JList(labels);
		// A multi-select field allows any set of rows; otherwise only one row can be selected.
		list.setSelectionMode(field.isMultiSelect() ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
				: ListSelectionModel.SINGLE_SELECTION);
		list.setSelectionBackground(selectionBackground);
		list.setSelectionForeground(selectionForeground);
		// The list has its own focus listener because the list, not the scroll pane that
		// attachComponent registers, receives the focus.
		list.addFocusListener(this);
		return new JScrollPane(list);
	}

	//----------------------------------------------------------------------------------------------

	public void loadValue() throws PDFException
	{
		// getIndices turns what getSelectedIndices returns into the row numbers given to the list.
		int[] indices = getListField().getIndices(getListField().getSelectedIndices());
		list.setSelectedIndices(indices);
	}

	//----------------------------------------------------------------------------------------------

	public void saveValue() throws PDFException
	{
		ListBoxField field = getListField();
		Vector values = new Vector();
		// getSelectedValues returns the labels in increasing row order.
		Object[] labels = list.getSelectedValues();
		for (int i = 0; i < labels.length; i++)
			values.add(field.getOptionValue((String)labels[i]));
		// The vector holds export values, one per selected label, and is empty when nothing is
		// selected.
		field.setSelectedIndices(values);
	}
}
