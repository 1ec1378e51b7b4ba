/*
 * Draws a plain string with a given AWT font and color at integer coordinates, placed by an
 * alignment code.
 */
package com.solvalio.render.ops;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;

public class TextDraw extends GraphicsCommand {
	private int x;
	private int y;
	private Font font;
	private Color color;
	private String text;
	private int alignment;
	
	public TextDraw(String text, int x, int y, Font font, Color color, int alignment) {

		this.text = text;
		this.x = x;
		this.y = y;
		this.font = font;
		this.color = color;
		this.alignment = alignment;
	}

	public void apply(RenderContext rc) {

		// Set on the graphics directly rather than through the context's state, so they stay in
		// effect for later drawing.
		rc.graphics.setFont(font);
		rc.graphics.setColor(color);
		
		// alignment 4 draws at x/y, 0 centers, anything else right aligns
		if (alignment == 4) {
			rc.graphics.drawString(text, x, y);
		} else if (alignment == 0) {
			// center text about x/y
			FontMetrics fm = rc.graphics.getFontMetrics(font);
			// The baseline drops by half the line height: a string 40 wide with height 12,
			// centered on (100, 50), is drawn from (80, 56).
			rc.graphics.drawString(text, x - fm.stringWidth(text)/2, y + fm.getHeight()/2);
		} else {
			// right align text
			FontMetrics fm = rc.graphics.getFontMetrics(font);
			// x marks where the text ends and y is the baseline: a string 40 wide at x=100 starts
			// at 60.
			rc.graphics.drawString(text, x - fm.stringWidth(text), y);
		}
	}
}
