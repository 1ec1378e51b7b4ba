/*
 * Stores per-character glyph widths given in thousandths of a unit, scaling each once as it is
 * stored, with a fallback for codes that were never set.
 */
package com.solvalio.font;

import java.util.Hashtable;

public class GlyphWidths {
	private Hashtable widths = new Hashtable();
	private double defaultWidth;
	private double scale;

	/**
	 * Constructor. Widths are given in thousandths and multiplied by the scale.
	 */
	public GlyphWidths(double scale, int defaultWidth) {
		this.defaultWidth = defaultWidth * scale/ 1000;
		this.scale = scale;
	}


	/**
	 * Returns the width of a character indicated by the specified character code.
	 * @param code The character code for which the width is to be determined.
	 * @return The width of the character.
	 */
	public double getWidth(int code) {
		// Unset codes return the scaled default; for example, scale 12 and default 500 give 6.0.
		Double width = (Double)widths.get(new Integer(code));
		if (width == null) 
			return defaultWidth;
		return width.doubleValue();
	}


	/**
	 * Sets the width of a specific character.
	 * @param code The character code of the character.
	 * @param width The width.
	 */
	public void setWidth(int code, int width) {
		// For example, width 250 with scale 12 stores 3.0.
		widths.put(new Integer(code), new Double (width * scale / 1000));

	}
}
