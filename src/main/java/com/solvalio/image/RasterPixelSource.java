/*
 * Adapts a Raster to PixelSource. getPixel delegates directly, so passing a null array makes
 * Raster allocate one.
 */
package com.solvalio.image;

import java.awt.image.Raster;

public class RasterPixelSource implements PixelSource {
	private Raster raster;
	
	public RasterPixelSource(Raster raster) {
		this.raster = raster;
	}
	
	public int[] getPixel(int x, int y, int[] iPix) {
		return raster.getPixel(x, y, iPix);
	}
	
	public int getNumBands() {
		return raster.getNumBands();
	}
}
