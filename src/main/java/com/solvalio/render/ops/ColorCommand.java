/*
 * Sets a stored color on a tiling pattern when applied; the render context passed to apply is not
 * used.
 */
package com.solvalio.render.ops;

import com.solvalio.paint.TilingPattern;

import java.awt.Color;

public class ColorCommand extends GraphicsCommand {
	private TilingPattern pattern;
	private Color color;
	
	public ColorCommand(TilingPattern pattern, Color color) {
		this.pattern = pattern;
		this.color = color;
	}
	
	public void apply(RenderContext rc) {
		pattern.setColor(color);
	}
}
