/*
 * Turns raw mouse events on a form widget into a single onClick call and tracks hover and press
 * state for painting. Hover follows enter and exit, while the press flag is set on press and
 * cleared on release only when the form field is editable. onClick fires only if that release
 * lands within the widget's bounds.
 */
package com.solvalio.annotation.widget;

import com.solvalio.action.ActionVisitor;
import com.solvalio.pdf.annotation.Annotation;

import java.awt.Point;
import java.awt.event.MouseEvent;

public abstract class ClickableWidget extends FormWidget
{
	/**
	 * Set on mouse enter and cleared on exit whatever the field's editability; setHovered changes
	 * it without a repaint.
	 */
	private boolean hovered = false;
	private boolean pressed = false;
	
	//----------------------------------------------------------------------------------------------
	
	protected ClickableWidget(Annotation model, ActionVisitor owner)
	{
		super(model, owner);
	}
	
	//----------------------------------------------------------------------------------------------
	
	public abstract void onClick();
	
	//----------------------------------------------------------------------------------------------
	
	public void mouseClicked(MouseEvent e){}

	//----------------------------------------------------------------------------------------------
	
	public void mouseEntered(MouseEvent e)
	{
		super.mouseEntered(e);
		hovered = true;
	}
		
	//----------------------------------------------------------------------------------------------
	
	public void mouseExited(MouseEvent e)
	{
		super.mouseExited(e);
		hovered = false;
	}
	
	//----------------------------------------------------------------------------------------------
	
	public void mousePressed(MouseEvent e)
	{
		super.mousePressed(e);
		if (getFormField().isEditable())
		{
			pressed = true;
			repaint();
		}
	}
	
	//----------------------------------------------------------------------------------------------
	
	public void mouseReleased(MouseEvent e)
	{
		super.mouseReleased(e);
		if (getFormField().isEditable())
		{
			pressed = false;
			
			Point relativeP = e.getPoint();
			// The event point is relative to this widget and the test includes the edges: with
			// width 20, a release at x = 20 still counts but x = 21 does not.
			boolean inside = relativeP.x >= 0 && relativeP.x <= getWidth() && 
				relativeP.y >= 0 && relativeP.y <= getHeight();

			// onClick runs after pressed is already cleared and before the repaint; clicks are
			// detected here rather than in the empty mouseClicked, so a release outside the widget
			// cancels the click.
			if (inside)
				onClick();
			
			repaint();
		}
	}
	
	//----------------------------------------------------------------------------------------------
	
	public void setHovered(boolean hovered)
	{
		this.hovered = hovered;
	}
	
	//----------------------------------------------------------------------------------------------
	
	public void setPressed(boolean pressed)
	{
		this.pressed = pressed;
	}
	
	//----------------------------------------------------------------------------------------------
	
	public boolean isHovered()
	{
		return hovered;
	}
	
	//----------------------------------------------------------------------------------------------
	
	public boolean isPressed()
	{
		return pressed;
	}
	
	//----------------------------------------------------------------------------------------------
}
