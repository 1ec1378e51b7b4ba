/*
 * Converts four-component YCCK colors to RGB. Y, Cb and Cr go through the YCbCr-to-RGB equations,
 * then K is subtracted from each channel and the result is clamped.
 */
package com.solvalio.colorspace;

import java.awt.Color;

public class YCCKColorSpace implements ColorSpace2 {

	@Override
	public Color toColor(float[] v) {
		float y = v[0], cb = v[1], cr = v[2], k = v[3];
		// toColor works on 0..1 values, with chroma centered at 0.5.
		double r = y + 1.402 * (cr - 0.5);
		double g = y - 0.34414 * (cb - 0.5) - 0.71414 * (cr - 0.5);
		double b = y + 1.772 * (cb - 0.5);

		r -= k;
		g -= k;
		b -= k;

		r = Math.max(0, Math.min(1, r));
		g = Math.max(0, Math.min(1, g));
		b = Math.max(0, Math.min(1, b));

		return new Color((float)r, (float)g, (float)b);
	}

	public float getDefaultDecodeMin(int i) {
		return 0.0f;
	}

	public float getDefaultDecodeMax(int i) {
		return 1.0f;
	}

	public String getName(int i) {
		return "AdobeYCCK";
	}

	@Override
	public int getNumComponents() {
		return 4;
	}

	@Override
	public int toRGB(int[] v) {
		float y = v[0], cb = v[1], cr = v[2], k = v[3];
		// toRGB works on 0-255 values, with chroma centered at 128, and adds 0.5 before truncation
		// so values round. Example: Y=128, Cb=Cr=128 and K=0 give gray 128.
		double r = y + 1.402 * (cr - 128);
		double g = y - 0.34414 * (cb - 128) - 0.71414 * (cr - 128);
		double b = y + 1.772 * (cb - 128);

		r -= k;
		g -= k;
		b -= k;

		r = Math.max(0, Math.min(255, r+0.5));
		g = Math.max(0, Math.min(255, g+0.5));
		b = Math.max(0, Math.min(255, b+0.5));

		return 0xFF000000 | ((int) r << 16) | ((int) g << 8) | (int) b;
	}

}
