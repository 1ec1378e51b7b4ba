/*
 * Pairs a transform with a point so that rotation helpers can return both.
 */
package com.solvalio.pdf.parser;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class PageBox
{
	public AffineTransform transform;
	public Point2D point;
}
