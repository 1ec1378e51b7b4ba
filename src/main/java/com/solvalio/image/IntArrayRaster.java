/*
 * Serves pixels from per-pixel sample arrays indexed as y * width + x. getPixel fills the caller's
 * array, which must hold numBands values.
 */
package com.solvalio.image;

public class IntArrayRaster implements PixelSource {
	private int[][] samples;
	private int width;
	private int numBands;
	
	public IntArrayRaster(int[][] samples, int width, int numBands)
	{
		this.samples = samples;
		this.width = width;
		this.numBands = numBands;
	}
	public int[] getPixel(int x, int y, int[] pixel) {
		int index = y * width + x;
		for (int i = 0; i < numBands; i++)
			pixel[i] = samples[index][i];

		return pixel;
	}
	
	public int getNumBands() {
		return numBands;
	}

}
