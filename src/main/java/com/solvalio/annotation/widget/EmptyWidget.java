/*
 * Shows a widget that only draws its annotation's appearance: it takes no keyboard focus and
 * registers no mouse listener of its own.
 */
package com.solvalio.annotation.widget;

import com.solvalio.action.ActionVisitor;
import com.solvalio.pdf.annotation.Annotation;

/**
 * View that only draws the annotation's appearance, with no interaction (a signature widget).
 */
public class EmptyWidget extends PopupWidget
{
	//----------------------------------------------------------------------------------------------

	public EmptyWidget(Annotation model, ActionVisitor owner)
	{
		super(model, owner);

		setFocusable(false);
	}

	//----------------------------------------------------------------------------------------------

	protected void refreshAppearance()
	{
		// A refresh only updates the shape; no popup text is set.
		model.updateShape();
	}
}
