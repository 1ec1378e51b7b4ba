/*
 * Palette color space whose single component is an index into an IndexColorModel built by
 * ColorSpaceFactory.
 */
package com.solvalio.colorspace;

import java.awt.Color;
import java.awt.image.IndexColorModel;

public class IndexedColorSpace implements ColorSpace2 {
	private IndexColorModel colorModel;

	public IndexedColorSpace(IndexColorModel colorModel) {
		this.colorModel = colorModel;
	}

	public Color toColor(float[] c) {
		// The float component is truncated to an integer index, so 3.9 selects entry 3. Color(int)
		// ignores alpha, so the result is opaque.
		return new Color(colorModel.getRGB((int) c[0]));
	}

	public int getNumComponents() {
		return 1;
	}

	@Override
	public int toRGB(int[] cmp) {
		return colorModel.getRGB(cmp[0]);
	}

	public IndexColorModel getColorModel() {
		return colorModel;
	}

}
