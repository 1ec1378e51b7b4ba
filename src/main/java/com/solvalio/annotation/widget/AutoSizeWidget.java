/*
 * Adds to PlainWidget's display a popup built from the annotation's colour and value text, set
 * again on every appearance refresh.
 */
package com.solvalio.annotation.widget;

import com.solvalio.action.ActionVisitor;
import com.solvalio.pdf.annotation.Annotation;

/**
 * View of an annotation drawn to fit its bounds, such as a line with its endings, with the
 * annotation text as tooltip and popup.
 */
public class AutoSizeWidget extends PlainWidget
{
	//----------------------------------------------------------------------------------------------

	public AutoSizeWidget(Annotation model, ActionVisitor owner)
	{
		super(model, owner);
	}

	//----------------------------------------------------------------------------------------------

	protected void refreshAppearance()
	{
		// The shape is updated first, then the popup text is taken from the model's current colour
		// and text.
		super.refreshAppearance();
		setPopupText(model.getColor(), model.getValueText());
	}
}
