/*
 * Presents a text annotation as a popup widget whose note text becomes the tooltip and popup
 * content, rebuilt each time its shape or bounds change.
 */
package com.solvalio.annotation.widget;

import com.solvalio.action.ActionVisitor;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.annotation.TextAnnotation;

import java.awt.Cursor;

public class PopupButtonWidget extends PopupWidget
{
	//----------------------------------------------------------------------------------------------
	
	public PopupButtonWidget(Annotation model, ActionVisitor owner)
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
		// The cast requires a TextAnnotation model; any other annotation fails here, already
		// during construction.
		setPopupText(model.getColor(), ((TextAnnotation)model).getValueText());
	}
	
	//----------------------------------------------------------------------------------------------
	
}
