/*
 * Shows an annotation with the default cursor and its model's current shape, updated when the
 * widget is created; subclasses extend refreshAppearance.
 */
package com.solvalio.annotation.widget;

import com.solvalio.action.ActionVisitor;
import com.solvalio.pdf.annotation.Annotation;

import java.awt.Cursor;

/**
 * View of an annotation that shows its own content, such as free text: it paints the model and
 * offers the usual tooltip and popup.
 */
public class PlainWidget extends PopupWidget
{
	//----------------------------------------------------------------------------------------------

	public PlainWidget(Annotation model, ActionVisitor owner)
	{
		super(model, owner);

		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		// Runs inside the constructor, so a subclass override runs before the subclass's own field
		// initialisers.
		refreshAppearance();
		// The widget is registered as its own mouse listener; the listener methods are inherited
		// from PopupWidget.
		addMouseListener(this);
	}

	//----------------------------------------------------------------------------------------------

	protected void refreshAppearance()
	{
		model.updateShape();
	}
}
