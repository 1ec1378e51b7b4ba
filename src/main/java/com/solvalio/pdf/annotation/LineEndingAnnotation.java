package com.solvalio.pdf.annotation;

import com.solvalio.pdf.parser.PdfUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * Base for annotations drawn as one shape with an optional fill, a stroke and a contents text.
 */
public abstract class LineEndingAnnotation extends Annotation {

	/**
	 * The text of the annotation.
	 */
	private String contents;

	/**
	 * The stroke for this line ending
	 */
	private BasicStroke stroke;

	/**
	 * The background color for this line ending
	 */
	private Color fillColor;

	/**
	 * Line-ending style
	 */
	public static final int STYLE_NONE = 0;

	/**
	 * Line-ending style
	 */
	public static final int STYLE_SQUARE = 1;

	/**
	 * Line-ending style
	 */
	public static final int STYLE_CIRCLE = 2;

	/**
	 * Line-ending style
	 */
	public static final int STYLE_DIAMOND = 3;

	/**
	 * Line-ending style
	 */
	public static final int STYLE_OPEN_ARROW = 4;

	/**
	 * Line-ending style
	 */
	public static final int STYLE_CLOSED_ARROW = 5;

	/**
	 * Line-ending name
	 */
	public static final String NAME_NONE = "None"; //$NON-NLS-1$

	/**
	 * Line-ending name
	 */
	public static final String NAME_SQUARE = "Square"; //$NON-NLS-1$

	/**
	 * Line-ending name
	 */
	public static final String NAME_CIRCLE = "Circle"; //$NON-NLS-1$

	/**
	 * Line-ending name
	 */
	public static final String NAME_DIAMOND = "Diamond"; //$NON-NLS-1$

	/**
	 * Line-ending name
	 */
	public static final String NAME_OPEN_ARROW = "OpenArrow"; //$NON-NLS-1$

	/**
	 * Line-ending name
	 */
	public static final String NAME_CLOSED_ARROW = "ClosedArrow"; //$NON-NLS-1$

	/**
	 * line-ending strings.
	 * 
	 * This array should be indexed using the STYLE_* constants.
	 */
	protected static final String[] STYLE_NAMES = { NAME_NONE, NAME_SQUARE, NAME_CIRCLE, NAME_DIAMOND, NAME_OPEN_ARROW, NAME_CLOSED_ARROW };

	/**
	 * The shape used to draw this ending.
	 */
	protected Shape shape;

	/**
	 * The contents go through PdfUtil.decodeText here and in setLineEnding, so getValueText gives
	 * the decoded form. The stroke starts at width 1.
	 */
	protected LineEndingAnnotation(String contents) {
		this.contents = PdfUtil.decodeText(contents);
		stroke = new BasicStroke(1);
	}

	@Override
	public String getValueText() {
		return contents;
	}

	public void setLineEnding(String contents) {
		this.contents = PdfUtil.decodeText(contents);
	}

	public BasicStroke getStroke() {
		return stroke;
	}

	public void setStroke(BasicStroke stroke) {
		this.stroke = stroke;
	}

	/**
	 * BasicStroke is immutable, so it is rebuilt with the same cap, join, miter limit and dash.
	 * The width is also stored in the inherited lineWidth field, but getLineWidth reads it back
	 * from the stroke as a float.
	 */
	public void setLineWidth(double lineWidth) {
		stroke = new BasicStroke((float) lineWidth, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase());
		this.lineWidth = lineWidth;
	}

	@Override
	public double getLineWidth() {
		return stroke.getLineWidth();
	}

	public Color getFillColor() {
		return fillColor;
	}

	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}

	/**
	 * Without a drawing model the shape field must be set before painting. Fill goes first so the
	 * outline is drawn over it.
	 */
	@Override
	public void paintContent(Graphics g, boolean forDisplay) {
		Graphics2D g2 = (Graphics2D) g;

		if (getDrawingModel() != null) {
			drawScaled(g2);
		} else {
			// Set the transparency.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getBorderWidth()));

			// Fill
			if (fillColor != null) {
				g2.setColor(getFillColor());
				g2.fill(shape);
			}

			g2.setColor(getColor());
			g2.setStroke(getStroke());
			g2.draw(shape);
		}
	}

}
