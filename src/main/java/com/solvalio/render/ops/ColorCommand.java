package com.solvalio.render.ops;

import com.solvalio.paint.TilingPattern;

import java.awt.Color;

public class ColorCommand extends GraphicsCommand {
	private TilingPattern colorSpace;
	private Color color;
	
	public ColorCommand(TilingPattern colorSpace, Color color) {
		this.colorSpace = colorSpace;
		this.color = color;
	}
	
	public void apply(RenderContext rc) {
		// Updates the pattern's color. RenderContext state is left unchanged.
		colorSpace.setColor(color);
	}
}
