package com.solvalio.annotation.widget;

import com.solvalio.action.ActionVisitor;
import com.solvalio.pdf.annotation.Annotation;

import java.awt.Cursor;

/**
 * View of an annotation drawn to fit its bounds, such as a line with its endings, with the
 * annotation text as tooltip and popup.
 */
public class AutoSizeWidget extends PopupWidget
{
	//----------------------------------------------------------------------------------------------

	public AutoSizeWidget(Annotation model, ActionVisitor owner)
	{
		super(model, owner);

		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		refreshAppearance();
		addMouseListener(this);
	}

	//----------------------------------------------------------------------------------------------

	protected void refreshAppearance()
	{
		model.updateShape();
		setPopupText(model.getColor(), model.getValueText());
	}
}
