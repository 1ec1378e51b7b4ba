/*
 * Paints a parsed path with one of the PDF path-painting operators. The constructor closes the
 * path where the operator calls for it, sets its fill rule, records the stroke and bounds, and
 * maps the operator to one of four modes. apply then sets that stroke on the graphics and calls
 * the render context's fill and stroke helpers for the mode. The stroke is read from the graphics
 * state when the command is built, not when it is applied.
 */
package com.solvalio.render.ops;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Operator;
import com.solvalio.render.GraphicsState;

import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

public class PathCommand extends GraphicsCommand {
	/**
	 * The caller's path object, changed in place by the constructor.
	 */
	protected GeneralPath path;
	/**
	 * Bounds after closing, used to skip paths that lie wholly outside the clip.
	 */
	protected Rectangle2D bounds;
	private Stroke stroke;
	/**
	 * One of the MODE_ constants below, fixed by the constructor.
	 */
	protected int mode;
	public static final int MODE_STROKE = 0;
	public static final int MODE_FILL = 1;
	public static final int MODE_FILL_STROKE = 2;
	public static final int MODE_NONE = 3;
	
	/**
	 * Sets up the path's closing, winding rule and painting mode from the path painting operator.
	 * 
	 * @throws PDFException if the operator is not a path painting operator
	 */
	public PathCommand(GeneralPath path, Operator command, GraphicsState g) throws PDFException {
		this.path = path;
		
		stroke = g.getStroke();
		
		// close the path for the closing and filling operators
		if (command.matches("s") || command.matches("F") || command.matches("f") || 
			command.matches("f*") || command.matches("b") || command.matches("b*")) {
				// "s", "b" and "b*" close the path, and so do the fill operators; "S", "B", "B*"
				// and "n" leave it open.
				this.path.closePath();
		}
		
		// "f*", "b*" and "B*" pick even-odd and "F", "f", "B", "b" pick nonzero; "S", "s" and "n"
		// keep whatever rule the path already has.
		if (command.matches("f*") || command.matches("b*") || command.matches("B*")) { 
			this.path.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		} else if (command.matches("F") || command.matches("f") || command.matches("B") ||
				command.matches("b")) {
			this.path.setWindingRule(GeneralPath.WIND_NON_ZERO);	
		}
	
		// Taken after closePath, so the closing segment counts in the bounds.
		bounds = this.path.getBounds2D();
			
		// "S" and "s" stroke only, the f family fills only, the B and b family fills then strokes,
		// and "n" paints nothing.
		if (command.matches("S") || command.matches("s")) {
			mode = MODE_STROKE;
		} else if (command.matches("f") || command.matches("F") || 
				command.matches("f*")) {
			mode = MODE_FILL;
		} else if (command.matches("B*") || command.matches("b*") || 
				command.matches("B") || command.matches("b")) {	
			mode = MODE_FILL_STROKE;
		} else if (command.matches("n")) {
			mode = MODE_NONE;
		} else {
			// Any other operator throws, so no command is made for it.
			throw new PDFException("Unrecognized path command: " + command.getText());
		}
	}
	
	
	/**
	 * Draws when there is no clip, when the clip meets the bounds, or when the bounds have zero
	 * width or height; the last case keeps a purely horizontal or vertical line, whose area-less
	 * bounds the intersects test may reject, from being skipped.
	 */
	public void apply(RenderContext rc) {
		// don't draw anything that is completely outside the visible bounds
		if (rc.graphics.getClip() == null || rc.graphics.getClip().intersects(bounds) || bounds.getWidth() <= 0.0 || bounds.getHeight() <= 0.0) {	
			
			// Set for every mode, including fill-only and "n", and left on the graphics
			// afterwards.
			rc.graphics.setStroke(stroke);

			if (mode == MODE_STROKE) {
				rc.strokeShape(path);
			} else if (mode == MODE_FILL) {
				rc.fillShape(path);
			} else if (mode == MODE_FILL_STROKE) {
				// Fill comes first so the stroke is painted on top of it; each helper sets its own
				// paint and composite.
				rc.fillShape(path);
				rc.strokeShape(path);
			}
		}
	}
}
