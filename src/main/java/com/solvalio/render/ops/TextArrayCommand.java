/*
 * Shows an array that mixes strings with numeric position adjustments, using the current text
 * state. The constructor records the text-matrix origin, then walks the array and advances the
 * shared text state's x by each string's width and each adjustment, so the next text command
 * starts after this one. apply, getTextLayout and collectRuns each rebuild the same placement from
 * the recorded origin, the text transform and the horizontal scale, and step through the elements
 * the same way. apply draws the strings, getTextLayout returns one laid-out path with gaps turned
 * into spaces or extensions, and collectRuns reports each string with its baseline segment.
 */
package com.solvalio.render.ops;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.TextPath;
import com.solvalio.pdf.parser.PdfUtil2;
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

public class TextArrayCommand extends GraphicsCommand implements TextSource {
	/**
	 * Array entries in order: string objects to show and numbers that shift the position.
	 */
	private Vector elements = new Vector();
	/**
	 * The graphics state's own text state object, not a copy; the constructor moves its
	 * text-matrix x.
	 */
	private TextState textState;
	/**
	 * Set only for stroked text; otherwise it stays null and drawText receives null.
	 */
	private Stroke stroke;
	/**
	 * Text-matrix position when the command was built, before its own advance.
	 */
	private double offsetX, offsetY;
	
	public TextArrayCommand(PdfArray text, GraphicsState state) throws PDFException {
		this.textState = state.getTextState();
	
		// save off the text state for later use
		offsetX = textState.textMatrixX;
		// Read before the loop below moves textMatrixX, so these keep the start of this array.
		offsetY = textState.textMatrixY;
		
		// deal with stroked text
		if (textState.isStroked()) {
			// The text transform's scale is measured by mapping the vector (1,1); a transform that
			// leaves it unchanged keeps the state's stroke as is.
			Point2D.Double p = new Point2D.Double(1, 1);
			Point2D tp = textState.getTransform().deltaTransform(p, null);
			if (tp.getX() == 1 && tp.getY() == 1) {
				stroke = state.getStroke();
			} else {
				// Otherwise the line width is divided by the mean of the two scales, so under a
				// uniform scale it returns to its set width once drawing applies the text
				// transform: a scale of 12 gives (12,12), and width 1 becomes 1/12.
				double scale = (Math.abs(tp.getX()) + Math.abs(tp.getY()))/2;
				stroke = new BasicStroke((float)(state.getStroke().getLineWidth() /scale),	state.getStroke().getEndCap(),
						state.getStroke().getLineJoin(), state.getStroke().getMiterLimit(),
						state.getStroke().getDashArray(), state.getStroke().getDashPhase());
			}
		}
		
		// Each entry is kept, and the text position moves ahead the same way apply will later move
		// the drawing origin.
		for (int i = 0; i < text.size(); i++) {
			PdfObject o = text.get(i);
			elements.addElement(o);
			if (o instanceof StringObject) {
				char[] chars = ((StringObject)o).getChars();
				double width = textState.getPaint().measureWidth(chars, textState);
				// A string moves the position right by its measured width.
				textState.textMatrixX += width;
			} else {
				// A number n moves it by -n/1000 of the font size: at size 12, -250 gives a width
				// of -3, so x grows by 3, while 500 moves it back by 6.
				double width = (PdfUtil2.toDouble(o) / 1000.0) * textState.getPaint().getSize();
				textState.textMatrixX -= width;
			}
		}
	}
	
	public void apply(RenderContext rc) {
		// Kept so the caller's transform is restored at the end and the text transform does not
		// reach later commands.
		AffineTransform at = rc.graphics.getTransform();
		// The order matters: text transform first, then the recorded origin in its space, then
		// horizontal scaling of everything drawn after.
		rc.graphics.transform(textState.getTransform());
		
		
		// apply the text matrix
		rc.graphics.translate(offsetX, offsetY);
		rc.graphics.scale(textState.getHorizontalScale(), 1.0);
		for (int i = 0; i < elements.size(); i++) {
			
			PdfObject o = (PdfObject)elements.get(i);
		
			if (o instanceof StringObject) {
				char[] chars = ((StringObject)o).getChars();
				// Each string is drawn at the current origin. The origin then moves by the width
				// drawText reports.
				double width = textState.getPaint().drawText(chars, rc, textState, stroke);
				rc.graphics.translate(width, 0.0);
			} else {
				// Same rule as in the constructor, -n/1000 in font-size units, applied after the
				// horizontal scale.
				double width = (-PdfUtil2.toDouble(o) / 1000.0);
				rc.graphics.translate(width * (textState.getPaint().getSize()), 0.0);
			}
		}
		
		
		rc.graphics.setTransform(at);
	}
	
	public TextPath getTextLayout() {

		BaseFont font = textState.getPaint();
	
		// Width of a space, the yardstick for whether an adjustment counts as a word gap.
		double space = font.charWidth(' ');
		// Starts null; the first string's path becomes the one that later strings are appended to.
		TextPath li = null;
		double width = 0;
		
		for (int i = 0; i < elements.size(); i++) {
			PdfObject o = (PdfObject)elements.get(i);
		
			if (o instanceof StringObject) {
				TextPath l = font.layoutText(((StringObject)o).getChars(), textState);
				double d = l.getLength();
				if (li == null) {
					li = l;
				} else { 
					li.append(l);
				}
				width += d;
			} else {
				// Same advance as in apply, positive for negative numbers.
				double adv = (-PdfUtil2.toDouble(o) / 1000.0) * font.getSize();
				// An adjustment before any string has no path to attach to and is left out of the
				// layout.
				if (li != null) {
					// A gap of at least 30% of a space becomes a space character with that
					// advance, and a smaller or negative one only lengthens the path: with a space
					// width of 3.0, an advance of 1.0 adds a space and 0.5 only extends.
					if (adv >= space * 0.30) {
						li.appendChar(' ', adv);
					} else {
						li.extend(adv);
					}
				}
				
				width += adv;
			}
		}
		
		AffineTransform at = new AffineTransform(textState.getTransform());
		at.translate(offsetX, offsetY);
		at.scale(textState.getHorizontalScale(), 1.0);
		
		// With no strings, an empty layout is returned rather than null.
		if (li == null) {
			li = font.layoutText(new char[0], textState);
		}
		// Same origin, text transform and horizontal scale that apply uses.
		li.setTransform(at);
		return li;
	}
	
	/**
	 * Adds one TextLineItem per string to runs, each tagged with id.
	 */
	public void collectRuns(int id, Vector runs) {
		BaseFont font = textState.getPaint();
		
		// Create and initialize a transform used to calculate the true
		// origin point for this command in user space
		AffineTransform at = new AffineTransform(textState.getTransform());
		at.translate(offsetX, offsetY);
		at.scale(textState.getHorizontalScale(), 1.0);
			
		for (int i = 0; i < elements.size(); i++) {
			PdfObject o = (PdfObject)elements.get(i);
		
			if (o instanceof StringObject) {
				// Baseline segment from the current origin to the string's width, mapped through
				// the transform, which then moves on by that width.
				double width = font.measureWidth(((StringObject)o).getChars(), textState);
				Line2D.Double l = new Line2D.Double(0, 0, width, 0);
				// figure the location of the line in device space
				Line2D.Double gl = new Line2D.Double(at.transform(l.getP1(), null), at.transform(l.getP2(), null));
				at.translate(width, 0.0);
				
				char []chars = ((StringObject)o).getChars();
				// Without a text state on the font, the chars go through the font's encode; with
				// one, that text state decodes them. Either way the item also carries the segment,
				// the font's ascent and its toString text.
				if (textState.getPaint().getTextState() == null) {
					char[] t = font.encode(chars);
					runs.add(new TextLineItem(new String(t), id, gl, font.getAscent(), font.toString()));
				} else {
					String n = textState.getPaint().getTextState().decode(chars);
					runs.add(new TextLineItem(n, id, gl, font.getAscent(), font.toString()));
				}
			} else {
				// Adjustments shift the origin as in apply but add no run.
				double shift = (-PdfUtil2.toDouble(o) / 1000.0);
				at.translate(shift * (font.getSize()), 0.0);
			}
		}
	}
}
