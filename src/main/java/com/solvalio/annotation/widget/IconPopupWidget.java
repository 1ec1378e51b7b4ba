/*
 * Shows a popup annotation whose note text is offered as a tooltip and a double-click popup, and
 * draws a tag icon in the top-right corner whenever that popup exists.
 */
package com.solvalio.annotation.widget;

import com.solvalio.action.ActionVisitor;
import com.solvalio.pdf.annotation.Annotation;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;

/**
 * Pdf popup annotation icon decorated with a popup note.
 */
public class IconPopupWidget extends PopupWidget
{
	//----------------------------------------------------------------------------------------------

	public IconPopupWidget(Annotation model, ActionVisitor owner)
	{
		super(model, owner);

		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		setPopupText(model.getColor(), model.getValueText());

		addMouseListener(this);
		model.updateShape();
	}

	//----------------------------------------------------------------------------------------------

	protected void refreshAppearance()
	{
		model.updateShape();
		setPopupText(model.getColor(), model.getValueText());
	}

	//----------------------------------------------------------------------------------------------

	public void paint(Graphics g)
	{
		super.paint(g);

		// Runs after super.paint has restored the original transform, so the icon is placed in
		// plain component coordinates, and only once setPopupText has built a popup.
		if (popupMenu != null)
		{
			// draw an icon in the corner to highlight the popup nature of this annotation
			int icoX = getWidth() - 2 - WidgetIcon.tagIcon.getWidth2();
			// With a component width of 100 and the tag icon's width of 9, icoX is 89; the top
			// offset is the line width truncated, and focus swaps the yellow fill with the black
			// outline.
			int icoY = (int)model.getLineWidth();
			WidgetIcon.tagIcon.paintIcon(g, icoX, icoY, Color.yellow, Color.black, hasFocus());
		}
	}

	//----------------------------------------------------------------------------------------------
}
