/*
 * Holds one glyph's outline shape and advance width as given at construction; the getters return
 * both unchanged, and no setter is shown.
 */
package com.solvalio.font.type1.support;

import java.awt.Shape;

/**
 * One glyph of a font program: its outline and advance, both in glyph units with y up.
 */
public class Glyph {
	private Shape outline;
	private double advance;

	public Glyph(Shape outline, double advance) {
		this.outline = outline;
		this.advance = advance;
	}

	public Shape getOutline() {
		return outline;
	}

	public double getAdvance() {
		return advance;
	}
}
