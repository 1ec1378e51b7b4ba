/*
 * Shows a check box field that toggles on a click, or on Space when the field is editable. A
 * toggle writes either this widget's on state or "Off" into the field, refreshes the field and
 * repaints. No editor is ever attached, so loadValue and saveValue do nothing.
 */
package com.solvalio.annotation.widget;

import com.solvalio.action.ActionVisitor;
import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.annotation.ChoiceField;
import com.solvalio.pdf.forms2.CheckBoxField;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.Cursor;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

/**
 * View of a check box widget: a click switches the field between this widget's on state and
 * "Off".
 */
public class CheckBoxView extends ClickableWidget
{
	//----------------------------------------------------------------------------------------------

	public CheckBoxView(Annotation model, ActionVisitor owner)
	{
		super(model, owner);

		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	//----------------------------------------------------------------------------------------------

	public void onClick()
	{
		// The field must be a CheckBoxField, or the cast throws ClassCastException.
		CheckBoxField field = (CheckBoxField)getFormField().getField();
		// The on state comes from this widget's own model, not from the field.
		String onState = ((ChoiceField)model).getValue2();
		// on is true when the field currently holds this widget's on state.
		boolean on = PdfUtil2.equalsText(field.getOnValue(), onState);

		try
		{
			// Example: with on state "Yes", a field holding "Yes" is set to "Off", and a field
			// holding "Off" is set to "Yes"; the new value is written through setOffValue.
			field.setOffValue(on ? "Off" : onState);
			getFormField().refresh();
		}
		catch (PDFException e)
		{
			// A failed write or refresh is dropped, its trace printed only in debug mode, and the
			// repaint below still runs.
			if (LicenseCheck.isDebug())
				e.printStackTrace();
		}
		repaint();
	}

	//----------------------------------------------------------------------------------------------

	public void keyPressed(KeyEvent e)
	{
		// Space toggles, as on a Swing check box.
		if (e.getKeyCode() == KeyEvent.VK_SPACE && getFormField().isEditable())
			onClick();
	}

	//----------------------------------------------------------------------------------------------

	public JComponent createComponent()
	{
		return null;
	}

	public void loadValue() {}

	public void saveValue() {}
}
