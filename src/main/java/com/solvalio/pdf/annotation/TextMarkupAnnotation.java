/*
 * Builds and paints text markup (highlight, underline, strike-out or squiggly) over a set of
 * quadrilaterals. The subtype name picks a markup type. updateShape turns each four-corner entry
 * of quadPoints into a filled outline in highlightShape and, for the line types, a stroke in
 * lineShape, all offset by the origin of getBounds. paintContent then fills or strokes those
 * cached paths. The paths are rebuilt only in updateShape, so after setSubtype or setQuadPoints a
 * caller has to call updateShape for the drawing to follow.
 */
package com.solvalio.pdf.annotation;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComponent;

import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.IconPopupWidget;
import com.solvalio.pdf.parser.PdfUtil;
import com.solvalio.pdf.parser.PdfUtil2;

public class TextMarkupAnnotation extends Annotation {

	/**
	 * One of the TYPE_ constants, derived from subtype by setSubtype; it decides both which paths
	 * updateShape builds and how paintContent draws them.
	 */
	private int markupType;
	private String subtype;
	/**
	 * Each element is a Point2D.Double array holding the corners of one quad; sortCorners reads
	 * indexes 0 to 3, so every entry needs at least four points.
	 */
	private Vector quadPoints;
	private String contents;
	/**
	 * Stays empty for highlights and for an unknown subtype, since updateShape adds no line for
	 * either.
	 */
	private GeneralPath lineShape;
	private GeneralPath highlightShape;

	private static final int TYPE_NONE = -1;
	private static final int TYPE_HIGHLIGHT = 0;
	private static final int TYPE_UNDERLINE = 1;
	private static final int TYPE_SQUIGGLY = 2;
	private static final int TYPE_STRIKEOUT = 3;

	private static final AlphaComposite HIGHLIGHT_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

	/**
	 * Create the annotation
	 */
	public TextMarkupAnnotation(String value, Vector quadPts, String sub) {
		// Only the constructor decodes through PdfUtil.decodeText; setContents stores its argument
		// unchanged.
		contents = PdfUtil.decodeText(value);
		setSubtype(sub);
		
		// A null or empty list leaves an empty vector, so both paths stay empty. A non-empty list
		// goes into a new Vector, so adding to or removing from the caller's vector later doesn't
		// change this annotation.
		if (quadPts != null && quadPts.size() > 0) {
			quadPoints = new Vector(quadPts);
		} else {
			quadPoints = new Vector();
		}
		
		updateShape();
	}

	/**
	 * Factory method for creating the annotation GUI
	 */
	public JComponent createView(ActionVisitor actVisitor) {
		return new IconPopupWidget(this, actVisitor);
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
		// Any name other than these four gives TYPE_NONE.
		if (PdfUtil2.equalsText(subtype, "Highlight")) {
			markupType = TYPE_HIGHLIGHT;
		} else if (PdfUtil2.equalsText(subtype, "Underline")) {
			markupType = TYPE_UNDERLINE;
		} else if (PdfUtil2.equalsText(subtype, "StrikeOut")) {
			markupType = TYPE_STRIKEOUT;
		} else if (PdfUtil2.equalsText(subtype, "Squiggly")) {
			markupType = TYPE_SQUIGGLY;
		} else {
			markupType = TYPE_NONE;
		}
	}

	/**
	 * Return the value text
	 */
	public String getValueText() {
		return contents;
	}

	public void setContents(String text) {
		contents = text;
	}

	public void paintContent(Graphics g, boolean scaling) {
		Graphics2D g2 = (Graphics2D) g;
		// While scaling, the quads are filled in XOR mode, which inverts the pixels and restores
		// them when painted again. Otherwise a highlight blends at half opacity and the previous
		// composite is put back.
		if (markupType == TYPE_HIGHLIGHT) {
			if (scaling) {
				g2.setXORMode(Color.black);
				g2.setColor(Color.white);
				g2.fill(highlightShape);
				g2.setPaintMode();
			} else {
				Composite oldComposite = g2.getComposite();
				g2.setComposite(HIGHLIGHT_COMPOSITE);
				g2.setColor(getColor());
				g2.fill(highlightShape);
				g2.setComposite(oldComposite);
			}
		} else if (getDrawingModel() != null) {
			drawScaled(g2);
		} else {
			if (scaling) {
				g2.setXORMode(Color.black);
				g2.setColor(Color.white);
				g2.fill(highlightShape);
				g2.setPaintMode();
			}
			g2.setColor(getColor());
			g2.draw(lineShape);
		}
	}

	public void updateShape() {
		// Coordinates are made relative to the bounds origin, so a corner at that origin maps to
		// (0, 0).
		double minX = getBounds().getX();
		double minY = getBounds().getY();
		
		highlightShape = new GeneralPath();
		lineShape = new GeneralPath();
		
		if (quadPoints != null) {
			for (int i = 0; i < quadPoints.size(); i++) {
				Point2D.Double points[] = (Point2D.Double[]) quadPoints.get(i);
				// Ordering by angle around the centre makes consecutive entries neighbouring
				// corners of a convex quad, so the path traces its outline instead of crossing a
				// diagonal.
				points = sortCorners(points);
				GeneralPath path = new GeneralPath();

				// Move to starting point
				path.moveTo((float) (points[0].getX() - minX), (float) (points[0].getY() - minY));
				
				// Draw the quad
				for(int k = 0; k < 4; k++) {
					path.lineTo((float) (points[k].getX() - minX), (float) (points[k].getY()- minY));
				}
				// Close the quad
				path.closePath();
				
				// Add to highlightShape so it can be filled.
				highlightShape.append(path, false);
				
				if (markupType != TYPE_HIGHLIGHT) {
					
					// Bottom-left is the corner with the largest y, ties going to the smaller x;
					// its successor in the sorted order serves as bottom-right and its predecessor
					// as top-left.
					int bottomLeftIndex = 0;
					double bottomLeftY = points[0].getY();
					double bottomLeftX = points[0].getX();
					for (int k = 0; k < points.length; k++) {
						if (points[k].getY() > bottomLeftY || (points[k].getY() == bottomLeftY && points[k].getX() < bottomLeftX)) {
							bottomLeftIndex = k;
							bottomLeftY = points[bottomLeftIndex].getY();
							bottomLeftX = points[bottomLeftIndex].getX();
						}
					}
					int bottomRightIndex = (bottomLeftIndex + 1) % points.length;
					int topLeftIndex = (bottomLeftIndex - 1 + points.length) % points.length;
					
					if (markupType == TYPE_UNDERLINE) {
						// The underline runs from 10% of the way from bottom-left toward top-left
						// to 10% of the way from bottom-right toward its other neighbour. For
						// example, bottom-left y 100 and top-left y 80 give y1 = 90 + 8 = 98
						// before the origin offset.
						double x1 = bottomLeftX * 0.9 + points[topLeftIndex].getX() * 0.1 - minX;
						double y1 = bottomLeftY * 0.9 + points[topLeftIndex].getY() * 0.1 - minY;

						int bottomRight2Index = (bottomRightIndex + 1) % points.length;
						double x2 = points[bottomRightIndex].getX() * 0.9 + points[bottomRight2Index].getX() * 0.1 - minX;
						double y2 = points[bottomRightIndex].getY() * 0.9 + points[bottomRight2Index].getY() * 0.1 - minY;

						lineShape.append(new Line2D.Double (x1, y1, x2, y2), false);
					} else if (markupType == TYPE_STRIKEOUT){
						// Strike-out uses the same two edges at 40% of the way up from the bottom
						// edge.
						double x1 = bottomLeftX * 0.6 + points[topLeftIndex].getX() * 0.4 - minX;
						double y1 = bottomLeftY * 0.6 + points[topLeftIndex].getY() * 0.4 - minY;

						int bottomRight2Index = (bottomRightIndex + 1) % points.length;
						double x2 = points[bottomRightIndex].getX() * 0.6 + points[bottomRight2Index].getX() * 0.4 - minX;
						double y2 = points[bottomRightIndex].getY() * 0.6 + points[bottomRight2Index].getY() * 0.4 - minY;

						lineShape.append(new Line2D.Double (x1, y1, x2, y2), false);
					} else if (markupType == TYPE_SQUIGGLY) {
						Line2D.Double baseline = new Line2D.Double(bottomLeftX - minX, bottomLeftY - minY, points[bottomRightIndex].getX() - minX, points[bottomRightIndex].getY() - minY);
						
						int bottomRight2Index = (bottomRightIndex + 1) % points.length;
						Line2D.Double topParalleline = new Line2D.Double(
								bottomLeftX * 0.88 + points[topLeftIndex].getX() * 0.12 - minX,
								bottomLeftY * 0.88 + points[topLeftIndex].getY() * 0.12 - minY,
								points[bottomRightIndex].getX() * 0.88 + points[bottomRight2Index].getX() * 0.12 - minX,
								points[bottomRightIndex].getY() * 0.88 + points[bottomRight2Index].getY() * 0.12 - minY);
					
						GeneralPath wavy = new GeneralPath();
						wavy.moveTo((float)baseline.getX1(), (float)baseline.getY1());
						// A vertex is placed every 3 units of the bottom edge's length,
						// alternating between the parallel line and the baseline and starting with
						// the parallel line. A length of 10 gives vertices at 3, 6 and 9
						// (parallel, base, parallel); a length of 3 or less adds none.
						boolean goingUp = false;
						double dist = Point2D.distance(baseline.getX1(), baseline.getY1(), baseline.getX2(), baseline.getY2());
						// Add waves to lineshape
						for (double k = 3; k < dist; k += 3) {
							if (goingUp) {
								wavy.lineTo((float)(baseline.getX1() + k * (baseline.getX2() - baseline.getX1()) / dist), (float) (baseline.getY1() + k * (baseline.getY2() - baseline.getY1()) / dist));
							} else {
								wavy.lineTo((float)(topParalleline.getX1() + k * (topParalleline.getX2() - topParalleline.getX1()) / dist), (float) (topParalleline.getY1() + k * (topParalleline.getY2() - topParalleline.getY1()) / dist));
							}
							goingUp = !goingUp;
						}
						lineShape.append(wavy, false);
					}
				}
			}
		}
	}

	/**
	 * Returns a new array ordered by decreasing angle around the average point, built by
	 * repeatedly removing the point with the largest angle; ties keep their earlier order.
	 */
	private Point2D.Double[] sortCorners(Point2D.Double[] points) {
		// Calculate the average point 
		Point2D.Double avgPoint = new Point2D.Double(
				(points[0].getX() + points[1].getX() + points[2].getX() + points[3].getX()) / 4,
				(points[0].getY() + points[1].getY() + points[2].getY() + points[3].getY()) / 4);
		
		// Sort points by descending angle around the average point
		Point2D.Double[] sortedPoints = new Point2D.Double[points.length];
		Vector pointsVector = new Vector(Arrays.asList(points));
		int sortedPointsCount = 0;
		while(pointsVector.size() > 0) {
			int largestAngleIndex = indexOfLargestAngle(avgPoint, pointsVector);
			sortedPoints[sortedPointsCount] = ((Point2D.Double) pointsVector.get(largestAngleIndex));
			pointsVector.removeElementAt(largestAngleIndex);
			sortedPointsCount++;
		}
		return sortedPoints;
	}

	private int indexOfLargestAngle(Point2D.Double referencePoint, Vector pointsVector) {
		int largestIndex = 0;
		double largestAngle = angleBetween(referencePoint, (Point2D.Double) pointsVector.get(largestIndex));
		double angle;
		for (int i = 1; i < pointsVector.size(); i++) {
			angle = angleBetween(referencePoint, (Point2D.Double) pointsVector.get(i));
			if (angle > largestAngle) {
				largestAngle = angle;
				largestIndex = i;
			}
		}
		return largestIndex;
	}

	/**
	 * Angle of p2 seen from p1, moved into the range 0 to 2π: a point in the negative x direction
	 * gives π, one in negative y gives 3π/2.
	 */
	private double angleBetween(Point2D p1, Point2D p2) {
		double r = Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX());
		while (r < 0) {
			r += Math.PI * 2;
		}
		return r;
	}

	/**
	 * @return the quadPoints
	 */
	public Vector getQuadPoints() {
		return quadPoints;
	}

	/**
	 * @param quadPoints the quadPoints to set
	 */
	public void setQuadPoints(Vector quadPoints) {
		// Stores the given vector itself without copying and doesn't rebuild the shapes.
		this.quadPoints = quadPoints;
	}
}
