/*
 * Records a fill paint in the context's state; the graphics only receives it at the next fill or
 * glyph draw.
 */
package com.solvalio.render.ops;

import java.awt.Paint;

public class FillPaintCommand extends GraphicsCommand {
	private Paint paint;
	
	public FillPaintCommand(Paint p) {
		paint = p;
	}
	
	public void apply(RenderContext rc) {
		rc.setFillPaint(paint);
	}
}
