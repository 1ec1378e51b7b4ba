/*
 * Shows a link annotation as an area with a hand cursor over the page; a left click runs the
 * actions held in the annotation's values through the owner passed at construction.
 */
package com.solvalio.annotation.widget;

import com.solvalio.action.ActionVisitor;
import com.solvalio.pdf.annotation.Annotation;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

/**
 * View of a link area: a click performs the link's actions.
 */
public class ActionAreaWidget extends PopupWidget
{
	//----------------------------------------------------------------------------------------------

	public ActionAreaWidget(Annotation model, ActionVisitor owner)
	{
		super(model, owner);

		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Called after super so the model's shape is current before the first paint; here a
		// refresh only updates the shape.
		refreshAppearance();
		// The widget is its own mouse listener, and mouseClicked below is what it acts on.
		addMouseListener(this);
	}

	//----------------------------------------------------------------------------------------------

	protected void refreshAppearance()
	{
		model.updateShape();
	}

	//----------------------------------------------------------------------------------------------

	public void mouseClicked(MouseEvent e)
	{
		// Only the left button runs the actions; other buttons do nothing in this method.
		if (e.getButton() == MouseEvent.BUTTON1)
			performAction(model.getValues());
	}
}
