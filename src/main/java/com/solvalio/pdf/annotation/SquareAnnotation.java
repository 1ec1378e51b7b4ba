/*
 * Square annotation whose shape is a rectangle the size of its bounds, placed at the local origin.
 * setBounds is overridden so that the shape is rebuilt on every bounds change.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.IconPopupWidget;

import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

public class SquareAnnotation extends LineEndingAnnotation {
    
    public SquareAnnotation(String contents) {
	super(contents);
    }

    public String getSubtype() {
	return "Square";
    }
    
    public JComponent createView(ActionVisitor actionVisitor) {
	return new IconPopupWidget(this, actionVisitor);
    }

    public void updateShape() {
	// For example, bounds (30, 40, 100, 50) give the shape (0, 0, 100, 50).
	shape = new Rectangle2D.Double(0, 0, getBounds().getWidth(), getBounds().getHeight());
    }
    
    public void setBounds(Rectangle2D bounds) {
	super.setBounds(bounds);
	updateShape();
    }
}
