/*
 * Index color model that always reports BITMASK transparency; the int-colormap constructor also
 * marks palette index 2 as transparent.
 */
package com.solvalio.image;

import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;

public class TransparentIndexColorModel extends IndexColorModel {
	public TransparentIndexColorModel(int bits, int size, byte[] r, byte[] g, byte[] b) {
		super(bits, size, r, g, b);
	}

	public TransparentIndexColorModel(int bits, int size, int[] colormap) {
		super(bits, size, colormap, 0, false, 2, DataBuffer.TYPE_BYTE);
	}

	public int getTransparency() {
		return BITMASK;
	}
}
