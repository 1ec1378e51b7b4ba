package com.solvalio.pdf.parser;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 *	Collection of text produced from a text drawing operator (Tj, TJ, ...)
 */

public class TextRun implements Comparable {
	// width along the line
	private double advance;
	//the text for this text run   
	private String text;
	//transform that should be applied before drawing this run
	private AffineTransform transform;
	//bounds of the component to draw
	private Rectangle2D bounds;
	//corners of the bounding rectangle after being transformed
	private Point2D.Double topLeft, bottomLeft, topRight, bottomRight;
	//line that represents the baseline
	private Line2D.Double baseline;
	
	//angle of the baseline, used for intersection and comparison
	private double angle; //in rads
	
	/**
	 * Baselines whose start y differ by less than this count as one row, e.g. 100.4 and 100.
	 */
	private static final double ROW_TOLERANCE = 1;
	
	/**
	 * Creates a TextRun.
	 * Baseline defined as the transformed line from (minX, 0) to (maxX, 0) of the passed rect
	 */
	public TextRun(String text, Rectangle2D bounds, AffineTransform transform, double advance){
		// The rectangle is kept by reference, not copied, so appendSpace and mergeWith resize the
		// caller's rectangle in place. Bounds are in the space before transform, with y growing
		// upward.
		this.text = text;
		this.transform = transform;
		this.advance = advance;
		this.bounds = bounds;
		computeCorners();
	}
	
	/**
	 * Must rerun whenever bounds or transform change, since corners, angle and baseline all derive
	 * from them. The angle comes from the top edge, and the baseline lies at y = 0 rather than at
	 * the bounds' minY.
	 */
	private void computeCorners(){
		//transformed corners of the rectangle
		topLeft = new Point2D.Double(bounds.getMinX(), bounds.getMaxY());
		topRight = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
		bottomLeft = new Point2D.Double(bounds.getMinX(), bounds.getMinY());
		bottomRight = new Point2D.Double(bounds.getMaxX(), bounds.getMinY());
		transform.transform(topLeft,topLeft);
		transform.transform(topRight,topRight);
		transform.transform(bottomLeft,bottomLeft);
		transform.transform(bottomRight,bottomRight);
		angle = Math.atan2(topRight.getY() - topLeft.getY(), topRight.getX() - topLeft.getX());
		//origin and end of line defining text run in transformed coordinates
		Point2D.Double lineOrigin = new Point2D.Double(bounds.getMinX(), 0);
		Point2D.Double lineEnd = new Point2D.Double(bounds.getMaxX(), 0);
		transform.transform(lineOrigin,lineOrigin);
		transform.transform(lineEnd,lineEnd);
		baseline = new Line2D.Double(lineOrigin, lineEnd);
	}
	
	/**
	 * @return A Shape representing the text bounds
	 *         in sheet coordinates
	 */
	public Shape toShape(){
		GeneralPath path = new GeneralPath();
		path.moveTo((float) topLeft.getX(), (float) topLeft.getY());
		path.lineTo((float) topRight.getX(), (float) topRight.getY());
		path.lineTo((float) bottomRight.getX(), (float) bottomRight.getY());
		path.lineTo((float) bottomLeft.getX(), (float) bottomLeft.getY());
		path.closePath();
		return path;
	}

	/**
	 * @return Text contained in this run
	 */
	public String getText() {
		return text;
	}

	/**
	 * @return transform used to draw this text run
	 */
	public AffineTransform getTransform() {
		return transform;
	}

	/**
	 * @return array with the four corners of this text run, in pdf coordinates 
	 */
	public Point2D.Double[] getCorners() {
		// Order is bottomLeft, bottomRight, topLeft, topRight.
		return new Point2D.Double[]{bottomLeft, bottomRight, topLeft, topRight};
	}

	/**
	 * @return line that defines the baseline of this text run
	 */
	public Line2D getBaseline() {
		return baseline;
	}
	/**
	 * @return start point of the baseline in sheet coordinates
	 */
	public Point2D getStartPoint(){
		return baseline.getP1();
	}
	/**
	 * @return Size perpendicular to the baseline
	 */
	public double getHeight(){
		return topLeft.distance(bottomLeft);
	}
	/**
	 * @return transformed distance from the origin to (advance, height)
	 */
	public double getWidth(){
		// Example: an identity transform with advance 3 and height 4 gives 5.
		Point2D.Double p = new Point2D.Double(0, 0);
		Point2D.Double q = new Point2D.Double(advance ,getHeight());
		transform.transform(p, p);
		transform.transform(q,q);
		return p.distance(q);
	}
	
	/**
	 * @return 1 if o is before this, 0 if both have the same text and start at the same x on one row, -1 otherwise
	 * 
	 * runs with a similar angle are ordered by baseline y, then by baseline x;
	 * other runs are ordered by angle, zero angles first
	 */
	public int compareTo(Object o) {
		// Runs on one row with the same baseline start x are ordered by text. Angles within 0.05 rad share a
		// line, and an angle below 0.01 rad counts as zero.
		TextRun b = (TextRun) o;
		if (sameLine(this, b)){
			//compares runs in relation to each other
			Line2D baseline1 = getBaseline();
			Line2D baseline2 = b.getBaseline();
			//if the baseline y are off by a very small margin, we declared that they're the same
			if (Math.abs(baseline1.getY1() - baseline2.getY1()) < ROW_TOLERANCE){
				if (baseline1.getX1() > baseline2.getX1()){
					return 1;
				} else if (baseline1.getX1() == baseline2.getX1()){
					return text.compareTo(b.text);
				}
			} else if (baseline1.getY1() > baseline2.getY1()){
				return 1;
			}
			return -1;
		}
		if (isZero(angle) && !isZero(b.angle)){
			return -1;
		} else if (!isZero(angle) && isZero(b.angle)){
			return 1;
		}
		if (angle < b.angle){
			return -1;
		}
		return 1;
	}
	
	/*
	 * true if both text runs have similar angle
	 */
	public static boolean sameLine(TextRun run1, TextRun run2){
		if (Math.abs(run1.angle - run2.angle) < .05){
			return true;
		}
		return false;
	}
	
	/*
	 * used to determine if a zero angle while comparing text runs
	 */
	private boolean isZero(double a){
		if (Math.abs(a) < .01){
			return true;
		} 
		return false;
	}
	
	/*
	 * appends a space to the current run and widens the bounds by the advance
	 */
	public void appendSpace(){
		// Widens by this run's own advance, not by a measured space width.
		text = text + ' ';
		bounds.setFrame(bounds.getX(), bounds.getY(),bounds.getWidth()+advance, bounds.getHeight());
		computeCorners();
	}
	
	/**
	 * appends the given run to this run and sets the width as the addition
	 * of both runs, the height is not changed
	 * consider the location of the run to be to the right of this run
	 * 
	 * @param otherRun
	 * @param space expected space between the two TextRuns
	 * 
	 */
	public void mergeWith(TextRun otherRun, double space){
		//calculates end coordinates of the line along the baseline line
		double otherWidth = otherRun.getBaseline().getP1().distance(otherRun.getBaseline().getP2());
		// Extends the baseline end along the angle, then maps it back into bounds space. Example:
		// identity transform, bounds x 0 to 10, other baseline length 5, space 2 puts p3 at (17,
		// 0), so the width becomes 17.
		double x3 = baseline.getX2() + Math.cos(angle)*(space+otherWidth);
		double y3 = baseline.getY2() +Math.sin(angle)*(space+otherWidth);
		Point2D p3 = new Point2D.Double(x3, y3);
		try {
			//moves the point to the bounds coordinates and calculate distance along X axis  
			transform.createInverse().transform(p3, p3);
			bounds.setFrame(bounds.getMinX(), bounds.getMinY(),
					p3.distance(bounds.getMinX(), 0), bounds.getHeight());
			computeCorners();
		} catch (NoninvertibleTransformException e) {
			// If the transform cannot be inverted, the bounds stay unchanged but the text is still
			// appended.
			e.printStackTrace();
		} 
		text = text + otherRun.text;
	}
}
