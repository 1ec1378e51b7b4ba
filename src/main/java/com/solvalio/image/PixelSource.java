/*
 * Common read access to the per-pixel band samples at x, y.
 */
package com.solvalio.image;

public interface PixelSource {
	public int[] getPixel(int x, int y, int[] iPix);

	public int getNumBands();
}
