/*
 * Shows a push button field: a click runs the actions stored in its model's values. It attaches no
 * editor and holds no value, so the load and save steps that FormWidget defines do nothing here.
 */
package com.solvalio.annotation.widget;

import com.solvalio.action.ActionVisitor;
import com.solvalio.pdf.annotation.Annotation;

import java.awt.Cursor;

import javax.swing.JComponent;

/**
 * View of a push button: a click performs the button's actions.
 */
public class ButtonWidget extends ClickableWidget
{
	//----------------------------------------------------------------------------------------------

	public ButtonWidget(Annotation model, ActionVisitor owner)
	{
		super(model, owner);

		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	//----------------------------------------------------------------------------------------------

	public void onClick()
	{
		performAction(getModel().getValues());
	}

	//----------------------------------------------------------------------------------------------

	public JComponent createComponent()
	{
		// Null means activate attaches no editor, so the button keeps painting its own appearance.
		return null;
	}

	public void loadValue() {}

	public void saveValue() {}
}
