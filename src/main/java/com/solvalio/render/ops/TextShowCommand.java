/*
 * Shows a single string with the current text state. The constructor records the text-matrix
 * origin and advances the shared text state's x by the string's width, so the next text command
 * starts after it. apply draws at the recorded origin, getTextLayout returns the string's laid-out
 * path placed the same way, and collectRuns reports the string with its baseline segment for text
 * extraction.
 */
package com.solvalio.render.ops;

import com.solvalio.pdf.parser.TextPath;
import com.solvalio.pdf.parser.TextLineItem;
import com.solvalio.font.BaseFont;
import com.solvalio.render.GraphicsState;
import com.solvalio.render.TextState;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Vector;

public class TextShowCommand extends GraphicsCommand implements TextSource {
	private char[] chars;
	/**
	 * The graphics state's own text state object, not a copy; the constructor moves its
	 * text-matrix x.
	 */
	private TextState textState;
	private Stroke stroke;
	/**
	 * Origin for this string, read before the advance below.
	 */
	private double offsetX, offsetY;
	
	public TextShowCommand(char[] c, GraphicsState state) {
		chars = c;
		this.textState = state.getTextState();
		
		// save off the text state for later use
		offsetX = textState.textMatrixX;
		offsetY = textState.textMatrixY;
		
		double width = textState.getPaint().measureWidth(chars, textState);
		// From x=100, a string 30 wide leaves the next text starting at 130.
		textState.textMatrixX += width;
		
		// For stroked text the line width is divided by the text transform's mean scale, found by
		// mapping (1,1), so under a uniform scale it keeps its set width once the transform is
		// applied; without stroking the stroke stays null.
		if (textState.isStroked()) {
			Point2D.Double p = new Point2D.Double(1, 1);
			Point2D tp = textState.getTransform().deltaTransform(p, null);
			if (tp.getX() == 1 && tp.getY() == 1) {
				stroke = state.getStroke();
			} else {
				double scale = (Math.abs(tp.getX()) + Math.abs(tp.getY()))/2;
				stroke = new BasicStroke((float)(state.getStroke().getLineWidth() /scale),	state.getStroke().getEndCap(),
						state.getStroke().getLineJoin(), state.getStroke().getMiterLimit(),
						state.getStroke().getDashArray(), state.getStroke().getDashPhase());
			}
		}
	}
	
	public void apply(RenderContext rc) {
		// Saved and put back at the end so the text transform does not carry into later commands.
		AffineTransform at = rc.graphics.getTransform();
		// Text transform, then the recorded origin, then horizontal scaling: the same placement
		// that getTextLayout and collectRuns build.
		rc.graphics.transform(textState.getTransform());
		// apply the text matrix
		rc.graphics.translate(offsetX, offsetY);
		rc.graphics.scale(textState.getHorizontalScale(), 1.0);
		textState.getPaint().drawText(chars, rc, textState, stroke);
		rc.graphics.setTransform(at);
	}
	
	public void collectRuns(int id, Vector runs) {
		BaseFont font = textState.getPaint();
		
		// Measured again here rather than stored.
		double width = font.measureWidth(chars, textState);
		
		// Create and initialize a transform used to calculate the true
		// origin point for this command in user space
		AffineTransform at = new AffineTransform(textState.getTransform());
		at.translate(offsetX, offsetY);
		at.scale(textState.getHorizontalScale(), 1.0);
		
	
		// Baseline from the origin to the string's width, mapped through the transform.
		Line2D.Double l = new Line2D.Double(0, 0, width, 0);
		// figure the location of the line in device space
		Line2D.Double gl = new Line2D.Double(at.transform(l.getP1(), null), at.transform(l.getP2(), null));
		
		// With no text state on the font, the font's encode is applied to chars; otherwise that
		// text state decodes them. The item also carries id, the segment, the font's ascent and
		// its toString text.
		if (textState.getPaint().getTextState() == null) {
			char[] t = font.encode(chars);
			runs.add(new TextLineItem(new String(t), id, gl, font.getAscent(), font.toString()));
		} else {
			String n = textState.getPaint().getTextState().decode(chars);
			runs.add(new TextLineItem(n, id, gl, font.getAscent(), font.toString()));
		}
	}
	
	public TextPath getTextLayout() {
		// Laid out at the origin, then placed by setting the same transform that apply uses.
		TextPath li = textState.getPaint().layoutText(chars, textState);
		
		AffineTransform at = new AffineTransform(textState.getTransform());
		at.translate(offsetX, offsetY);
		at.scale(textState.getHorizontalScale(), 1.0);
		li.setTransform(at);
		return li;
	}
}
