/*
 * Paints nothing: each getRaster call returns a new zero-filled, so fully transparent, ARGB raster
 * in the default RGB color model, and subclasses override getRaster to paint.
 */
package com.solvalio.paint;

import java.awt.PaintContext;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

public class EmptyPaintContext implements PaintContext {

	public void dispose() {
	}

	public ColorModel getColorModel() {
		return ColorModel.getRGBdefault();
	}

	public Raster getRaster(int x, int y, int w, int h) {
		BufferedImage bi=new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
		return bi.getRaster();
	}

}
