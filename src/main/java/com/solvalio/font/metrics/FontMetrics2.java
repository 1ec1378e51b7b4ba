/*
 * Plain holder whose public fields other code fills and reads directly, with no logic of its own.
 */
package com.solvalio.font.metrics;

/**
 * Metrics of a standard font (see StandardFonts): ascent and descent in thousandths of the size,
 * and the width of each character code.
 */
public class FontMetrics2 {
	public int ascent;
	public int descent;
	public int ascentMax;
	public int descentMax;
	public int[] charWidths;
}
