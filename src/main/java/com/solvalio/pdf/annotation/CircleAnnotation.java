package com.solvalio.pdf.annotation;

import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.IconPopupWidget;

/**
 * Circle annotation.
 */
public class CircleAnnotation extends LineEndingAnnotation {

	/**
	 * Create new circle annotation
	 * @param contents text of the annotation
	 */
	public CircleAnnotation(String contents) {
		super(contents);
	}

	@Override
	public String getSubtype() {
		return "Circle";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent createView(ActionVisitor vistor) {
		return new IconPopupWidget(this, vistor);
	}

	/**
	 * Update circle shape.
	 */
	@Override
	public void updateShape() {
		// The ellipse fills the bounds in local coordinates from (0,0). Unequal width and height
		// give an oval.
		shape = new Arc2D.Double(0, 0, getBounds().getWidth(), getBounds().getHeight(), 0, 360, Arc2D.Double.CHORD);
	}

	/**
	 * Set circle bounding rectangle.
	 * @param bounds bounding rectangle of the circle
	 */
	@Override
	public void setBounds(Rectangle2D bounds) {
		// Bounds are stored first, because updateShape reads the new size through getBounds.
		super.setBounds(bounds);
		updateShape();
	}

}
