/*
 * Polygon annotation that keeps its vertices in page coordinates. updateShape recomputes the
 * bounds, adding 1 to the width and height, and builds a single GeneralPath relative to the bounds
 * origin, closing it when closed is set. Line endings are stored as indexes into STYLE_NAMES. The
 * by-name setters rebuild the shape themselves, but setClosed, setDashPattern and the int setters
 * only store their values, so updateShape must be called for them to take effect.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.license.LicenseCheck;
import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.IconPopupWidget;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

public class PolygonAnnotation extends LineEndingAnnotation {

    private Vector points;
    private int endEnding;
    private int startEnding;
    private String dashPattern;
    private int dashPhase;
    private boolean closed;

    public PolygonAnnotation(String contents) {
	super(contents);
	points = new Vector();
	shape = new GeneralPath();
    }

    public PolygonAnnotation(String contents, Vector pointsList) {
	super(contents);
	if (pointsList != null && pointsList.size() > 0) {
	    // Only the list is copied, and the Point2D objects stay shared with the caller.
	    this.points = new Vector(pointsList);
	    updateBounds();
	}
	else
	    this.points = new Vector();
	updateShape();
    }

    public void updateBounds() {
	double maxY = 0;
	double minY = 0;
	double maxX = 0;
	double minX = 0;

	// The extremes are seeded from the first vertex, so the origin does not take part unless it is
	// a vertex. An empty list gives bounds (0, 0, 1, 1).
	if (points.size() > 0) {
	    Point2D pt;

	    pt = (Point2D) points.get(0);
	    maxX = pt.getX();
	    minX = pt.getX();
	    maxY = pt.getY();
	    minY = pt.getY();
	    for (int j = 0; j < points.size(); j++) {
		pt = (Point2D) points.get(j);
		minX = Math.min(minX, pt.getX());
		minY = Math.min(minY, pt.getY());
		maxX = Math.max(maxX, pt.getX());
		maxY = Math.max(maxY, pt.getY());
	    }
	}

	// For example, the vertices (0,0), (50,0) and (25,40) give bounds x 0, y 0, w 51, h 41.
	super.setBounds(new Rectangle2D.Double(minX, minY, maxX - minX + 1, maxY - minY + 1));
    }

    public void updateShape() {
	updateBounds();

	double dX = getBounds().getX();
	double dY = getBounds().getY();

	GeneralPath s = new GeneralPath();
	Point2D p;
	if (points.size() > 0) {
	    p = (Point2D) points.get(0);
	    s.moveTo((float) (p.getX() - dX), (float) (p.getY() - dY));
	    for (int j = 1; j < points.size(); j++) {
		p = (Point2D) points.get(j);

		// Both branches add the same line segment, so the dash settings never change the geometry.
		// dashPhase is only printed when LicenseCheck.isDebug() is true.
		if (dashPattern == null) {
		    s.lineTo((float) (p.getX() - dX), (float) (p.getY() - dY));
		} else {
		    if (LicenseCheck.isDebug())
			System.out.println(dashPhase);
		    s.lineTo((float) (p.getX() - dX), (float) (p.getY() - dY));
		}
	    }

	    // closePath adds the segment from the last vertex back to the first.
	    if (closed)
		s.closePath();
	}
	shape = s;
    }

    public String getSubtype() {
	return "Polygon";
    }

    public int getStartEnding() {
	return startEnding;
    }

    /**
     * The value is stored without rebuilding the shape.
     */
    public void setStartEnding(int startEnding) {
	this.startEnding = startEnding;
    }

    public int getEndEnding() {
	return endEnding;
    }

    public void setEndEnding(int endEnding) {
	this.endEnding = endEnding;
    }

    public void setStartEndingByName(String name) {
	// The match ignores case, and the matching position in STYLE_NAMES becomes the ending. An
	// unknown name, or null (equalsIgnoreCase returns false for null), falls back to STYLE_NONE.
	for (int i = 0; i < STYLE_NAMES.length; i++) {
	    if (STYLE_NAMES[i].equalsIgnoreCase(name)) {
		startEnding = i;
		updateShape();
		return;
	    }
	}
	startEnding = STYLE_NONE;
	updateShape();
    }

    public void setEndEndingByName(String name) {
	for (int i = 0; i < STYLE_NAMES.length; i++) {
	    if (STYLE_NAMES[i].equalsIgnoreCase(name)) {
		endEnding = i;
		updateShape();
		return;
	    }
	}
	endEnding = STYLE_NONE;
	updateShape();
    }

    public JComponent createView(ActionVisitor actionVisitor) {
	return new IconPopupWidget(this, actionVisitor);
    }

    public boolean isClosed() {
	return closed;
    }

    public void setClosed(boolean closed) {
	this.closed = closed;
    }

    public Vector getPoints() {
	return points;
    }

    public void setDashPattern(String dashPattern, int dashPhase) {
	this.dashPattern = dashPattern;
	this.dashPhase = dashPhase;
    }
}
