/*
 * Records a stroke paint in the context's state; the graphics receives it at the next stroke.
 */
package com.solvalio.render.ops;

import java.awt.Paint;

public class StrokePaintCommand extends GraphicsCommand {
	private Paint paint;
	
	public StrokePaintCommand(Paint p) {
		paint = p;
	}
	
	public void apply(RenderContext rc) {
		rc.setStrokePaint(paint);
	}
}
