/*
 * Ink annotation that keeps freehand strokes as a Vector of point Vectors in page coordinates.
 * updateShape first recomputes the bounds from every point. It then builds one GeneralPath with a
 * sub-path per stroke, shifted so that the bounds origin maps to (0,0). setBounds is overridden to
 * ignore its argument, so the bounds follow only from the points.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.IconPopupWidget;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

public class InkAnnotation extends LineEndingAnnotation {

    /**
     * Each element is a Vector of Point2D forming one stroke, and the points are kept in drawing
     * order.
     */
    private Vector paths;

    public InkAnnotation(String contents) {
	super(contents);
	paths = new Vector();
	shape = new GeneralPath();
    }

    public InkAnnotation(String contents, Vector paths) {
	super(contents);
	if (paths != null && paths.size() > 0) {
	    // The outer Vector and every stroke Vector are copied, so later edits to the caller's
	    // vectors do not change these strokes. The Point2D objects themselves are shared.
	    this.paths = new Vector(paths.size());
	    for (int i = 0; i < paths.size(); i++) {
		this.paths.add(new Vector((Vector) paths.get(i)));
	    }
	    updateBounds();
	} else
	    this.paths = new Vector();
	updateShape();
    }

    public void updateBounds() {
	// The extremes start at 0 and are seeded only from the first point of the first stroke. If
	// there are no strokes, or the first stroke is empty, the origin takes part in the min and
	// max.
	double maxY = 0;
	double minY = 0;
	double maxX = 0;
	double minX = 0;

	if (paths.size() > 0) {
	    Vector p = (Vector) paths.get(0);
	    if (p.size() > 0) {
		Point2D pt = (Point2D) p.get(0);
		maxX = pt.getX();
		minX = pt.getX();
		maxY = pt.getY();
		minY = pt.getY();
	    }
	    for (int i = 0; i < paths.size(); i++) {
		p = (Vector) paths.get(i);
		for (int j = 0; j < p.size(); j++) {
		    Point2D pt = (Point2D) p.get(j);
		    minX = Math.min(minX, pt.getX());
		    minY = Math.min(minY, pt.getY());
		    maxX = Math.max(maxX, pt.getX());
		    maxY = Math.max(maxY, pt.getY());
		}
	    }
	}

	// One unit is added to the width and the height. For example, the points (10,20) and (30,25)
	// give bounds x 10, y 20, w 21, h 6. super.setBounds is used because this class's own
	// setBounds discards its argument.
	super.setBounds(new Rectangle2D.Double(minX, minY, maxX - minX + 1, maxY - minY + 1));
    }

    /**
     * This body is left empty so that bounds passed from outside are dropped, and only
     * updateBounds changes them.
     */
    public void setBounds(Rectangle2D b) {
    }

    public String getSubtype() {
	return "Ink";
    }

    public Vector getPaths() {
	return paths;
    }

    /**
     * The new stroke starts empty and is filled by the caller. updateShape has to run afterwards
     * for the bounds and the shape to include it.
     */
    public Vector addPath() {
	Vector p = new Vector();
	paths.add(p);
	return p;
    }

    public JComponent createView(ActionVisitor actionVisitor) {
	return new IconPopupWidget(this, actionVisitor);
    }

    public void updateShape() {
	updateBounds();

	double dX = getBounds().getX();
	double dY = getBounds().getY();

	GeneralPath s = new GeneralPath();
	for (int i = 0; i < paths.size(); i++) {
	    Vector pts = (Vector) paths.get(i);
	    // Empty strokes add no sub-path.
	    if (pts.size() > 0) {
		Point2D p = (Point2D) pts.get(0);
		// The bounds origin is subtracted, so the shape is local to the bounds. For example, a
		// point at (10,20) with bounds at (10,20) becomes (0,0).
		s.moveTo((float) (p.getX() - dX), (float) (p.getY() - dY));
		for (int j = 1; j < pts.size(); j++) {
		    p = (Point2D) pts.get(j);
		    s.lineTo((float) (p.getX() - dX), (float) (p.getY() - dY));
		}
	    }
	}
	shape = s;
    }
}
