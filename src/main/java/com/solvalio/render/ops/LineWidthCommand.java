/*
 * Carries a line width that callers read through getWidth; applying it leaves the render context
 * unchanged.
 */
package com.solvalio.render.ops;

public class LineWidthCommand extends GraphicsCommand {
	private double width;
	
	public LineWidthCommand(double w) {
		width = w;
	}
	
	public void apply(RenderContext rc) {
		
	}
	
	public double getWidth() {
		return width;
	}
}
