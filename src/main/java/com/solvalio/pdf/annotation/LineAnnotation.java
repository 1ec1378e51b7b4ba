package com.solvalio.pdf.annotation;

import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.AutoSizeWidget;

/**
 * Line annotation.
 */
public class LineAnnotation extends LineEndingAnnotation {

	/**
	 * Start x of the line
	 */
	double startX;

	/**
	 * End x of the line
	 */
	double endX;

	/**
	 * Start y of the line
	 */
	double startY;

	/**
	 * End y of the line
	 */
	double endY;

	/**
	 * Start style
	 */
	private int startStyle;

	/**
	 * End style
	 */
	private int endStyle;

	/**
	 * Create new line
	 * @param contents text of the annotation
	 * @param startX x of the start of the line
	 * @param startY y of the start of the line
	 * @param endX x of the end of the line
	 * @param endY y of the end of the line
	 */
	public LineAnnotation(String contents, double startX, double startY, double endX, double endY) {
		// Every coordinate is set before updateShape runs, because the shape is built from all
		// four. Both styles start at 0, so a new line is drawn as a plain Line2D.
		super(contents);
		this.startX = startX;
		this.endX = endX;
		this.startY = startY;
		this.endY = endY;
		updateShape();
	}

	@Override
	public String getSubtype() {
		return "Line";
	}

	/**
	 * Obtain x of line start
	 * @return starting x
	 */
	public double getStartX() {
		return startX;
	}

	/**
	 * Obtain ending x
	 * @return ending x
	 */
	public double getEndX() {
		return endX;
	}

	/**
	 * Obtain starting y
	 * @return starting y
	 */
	public double getStartY() {
		return startY;
	}

	/**
	 * Obtain ending y
	 * @return ending y
	 */
	public double getEndY() {
		return endY;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent createView(ActionVisitor vistor) {
		return new AutoSizeWidget(this, vistor);
	}

	/**
	 * Set the x coordinate for the starting of the line.
	 * @param startX new x coordinate
	 */
	public void setStartX(double startX) {
		this.startX = startX;
		updateShape();
	}

	/**
	 * Set the x coordinate for the ending of the line
	 * @param endX new x coordinate
	 */
	public void setEndX(double endX) {
		this.endX = endX;
		updateShape();
	}

	/**
	 * Set y coordinate for starting of the line
	 * @param startY new y coordinate
	 */
	public void setStartY(double startY) {
		this.startY = startY;
		updateShape();
	}

	/**
	 * Set the y coordinate of the ending of the line
	 * @param endY new y coordinate
	 */
	public void setEndY(double endY) {
		this.endY = endY;
		updateShape();
	}

	/**
	 * Obtain the style of the ending of the line
	 * @return line end style
	 */
	public int getEndStyle() {
		return endStyle;
	}

	/**
	 * Set style of the line ending
	 * @param endStyle new style
	 */
	public void setEndStyle(int endStyle) {
		this.endStyle = endStyle;
		updateShape();
	}

	/**
	 * Obtain style of line starting
	 * @return starting style
	 */
	public int getStartStyle() {
		return startStyle;
	}

	/**
	 * Set the style of the line starting
	 * @param startStyle new style of the line starting
	 */
	public void setStartStyle(int startStyle) {
		this.startStyle = startStyle;
		updateShape();
	}

	/**
	 * Set style of the end of the line
	 * @param name name of the new style
	 */
	public void setEndStyleByName(String name) {
		// A style number is its index in STYLE_NAMES, matched without regard to case. updateShape
		// draws endings only for indexes 1 to 5.
		for (int i = 0; i < STYLE_NAMES.length; i++)
			if (STYLE_NAMES[i].equalsIgnoreCase(name)) {
				endStyle = i;
				updateShape();
				return;
			}
		// No match, including a null name, resets the ending to 0, which means no ending.
		endStyle = STYLE_NONE;
		updateShape();
	}

	/**
	 * Set the style of the line starting
	 * @param name name of the new style
	 */
	public void setStartStyleByName(String name) {
		for (int i = 0; i < STYLE_NAMES.length; i++)
			if (STYLE_NAMES[i].equalsIgnoreCase(name)) {
				startStyle = i;
				updateShape();
				return;
			}
		startStyle = STYLE_NONE;
		updateShape();
	}

	/**
	 * Obtain end line style name
	 * @return style name
	 */
	public String getEndStyleName() {
		// The style must be a valid index into STYLE_NAMES. setEndStyle does not range-check it,
		// so an out-of-range value fails here.
		return STYLE_NAMES[endStyle];
	}

	/**
	 * Obtain the start line start name
	 * @return start style name
	 */
	public String getStartStyleName() {
		return STYLE_NAMES[startStyle];
	}

	/**
	 * Update line shape.
	 */
	@Override
	public void updateShape() {
		// Points are made relative to the top-left of the bounds, so the shape lives in the
		// annotation's own space. With bounds minX 100, a startX of 110 gives x1 = 10.
		double x = getBounds().getMinX();
		double y = getBounds().getMinY();

		float x1 = (float) (startX - x);
		float x2 = (float) (endX - x);
		float y1 = (float) (startY - y);
		float y2 = (float) (endY - y);

		// Style 0 means no line ending
		if (endStyle == STYLE_NONE && startStyle == STYLE_NONE)
			shape = new Line2D.Double(x1, y1, x2, y2);
		else {
			GeneralPath path = new GeneralPath();
			path.moveTo(x1, y1);
			path.lineTo(x2, y2);

			// Square, circle and diamond endings are each 4 units across and centred on the end
			// point.
			if (startStyle == STYLE_SQUARE) {
				path.append(new Rectangle2D.Double(x1 - 2, y1 - 2, 4, 4), false);
			} else if (startStyle == STYLE_CIRCLE)
				// Center the circle on the starting point
				path.append(new Arc2D.Double(x1 - 2, y1 - 2, 4, 4, 0, 360, Arc2D.Double.CHORD), false);
			else if (startStyle == STYLE_DIAMOND) {
				// This diamond has its corners 2 units left, above, right and below the point.
				GeneralPath shape = new GeneralPath();
				shape.moveTo(x1 - 2, y1);
				shape.lineTo(x1, y1 - 2);
				shape.lineTo(x1 + 2, y1);
				shape.lineTo(x1, y1 + 2);
				shape.lineTo(x1 - 2, y1);
				shape.closePath();
				path.append(shape, false);
			} else if (startStyle == STYLE_OPEN_ARROW)
				path.append(createArrowhead(x1, y1, x2, y2, false), false);
			else if (startStyle == STYLE_CLOSED_ARROW)
				path.append(createArrowhead(x1, y1, x2, y2, true), false);

			// The end arrowhead uses (x2, y2) as its tip and (x1, y1) as the direction, so it
			// points out of the line like the start one.
			if (endStyle == STYLE_SQUARE)
				path.append(new Rectangle2D.Double(x2 - 2, y2 - 2, 4, 4), false);
			else if (endStyle == STYLE_CIRCLE)
				// Center the circle on the ending point
				path.append(new Arc2D.Double(x2 - 2, y2 - 2, 4, 4, 0, 360, Arc2D.Double.CHORD), false);
			else if (endStyle == STYLE_DIAMOND) {
				GeneralPath shape = new GeneralPath();
				shape.moveTo(x2 - 2, y2);
				shape.lineTo(x2, y2 - 2);
				shape.lineTo(x2 + 2, y2);
				shape.lineTo(x2, y2 + 2);
				shape.lineTo(x2 - 2, y2);
				shape.closePath();
				path.append(shape, false);
			} else if (endStyle == STYLE_OPEN_ARROW)
				path.append(createArrowhead(x2, y2, x1, y1, false), false);
			else if (endStyle == STYLE_CLOSED_ARROW)
				path.append(createArrowhead(x2, y2, x1, y1, true), false);

			shape = path;
		}
	}

	/**
	 * Create arrowhead
	 * @param x1 x coordinate of arrowhead head
	 * @param y1 y coordinate of arrowhead head
	 * @param x2 x coordinate of the other end of the line, giving the arrow direction
	 * @param y2 y coordinate of the other end of the line, giving the arrow direction
	 * @param filled true to create solid arrowhead, false to create open
	 * @return path of arrrowhead
	 */
	private GeneralPath createArrowhead(float x1, float y1, float x2, float y2, boolean filled) {
		Point2D.Float point = new Point2D.Float();

		// This builds a vector of length 5 from the tip toward the other end. For a tip at (0,0)
		// and other end (3,4), slope = 4/3 and x = sqrt(25 / (16/9 + 1)) = 3, so the vector is
		// (3,4).
		if (x1 != x2) {
			float slope = (y2 - y1) / (x2 - x1);
			point.x = (float) Math.sqrt(25 / (Math.pow(slope, 2) + 1)) * signum(x2 - x1);
			point.y = slope * point.x;
		} else {
			// A vertical line would divide by zero above. If both ends coincide, signum gives 0
			// and the arrowhead collapses onto the tip.
			point.x = 0;
			point.y = 5 * signum(y2 - y1); // magnitude of line in direction of y2 - y1
		}

		// Rotating the vector by +30 and -30 degrees gives two barbs 60 degrees apart.
		AffineTransform transform = AffineTransform.getRotateInstance(Math.PI / 6);
		Point2D point1 = transform.transform(point, null);
		transform = AffineTransform.getRotateInstance(-Math.PI / 6);
		Point2D point2 = transform.transform(point, null);

		GeneralPath shape = new GeneralPath();
		// A filled head is a closed triangle. An open head is a V of two strokes meeting at the
		// tip.
		if (filled) {
			shape.moveTo(x1, y1);
			shape.lineTo((float) point1.getX() + x1, (float) point1.getY() + y1);
			shape.lineTo((float) point2.getX() + x1, (float) point2.getY() + y1);
			shape.lineTo(x1, y1);
			shape.closePath();
		} else {
			shape.moveTo((float) point1.getX() + x1, (float) point1.getY() + y1);
			shape.lineTo(x1, y1);
			shape.lineTo((float) point2.getX() + x1, (float) point2.getY() + y1);
		}

		return shape;
	}

	/**
	 * Returns 0 for zero, and also for NaN, since both comparisons are false for NaN.
	 */
	private int signum(double d) {
		if (d < 0)
			return -1;
		if (d > 0)
			return 1;
		return 0;
	}
}
