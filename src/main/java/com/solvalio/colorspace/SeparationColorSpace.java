/*
 * Single-component separation color space whose colorant name chooses a mode. All renders as gray
 * that darkens with the tint, and None renders as fully transparent. Any other name runs the tint
 * through the transform function and converts the result in the alternate space.
 */
package com.solvalio.colorspace;

import com.solvalio.function.Function;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.Color;

public class SeparationColorSpace implements ColorSpace2 {
	private ColorSpace2 baseColorSpace;
	private Function tintTransform;
	private static final String ALL_KEY = "all";
	private static final String NONE_KEY = "none";

	private static final int MODE_NORMAL = 0;
	private static final int MODE_ALL = 1;
	private static final int MODE_NONE = 2;
	private int mode = MODE_NORMAL;

	private static final Color TRANSPARENT = new Color(0, 0, 0, 0);
	private float[] singleInput;

	public SeparationColorSpace(String colorantName, ColorSpace2 alternateColorSpace, Function tintTransform) {
		this.baseColorSpace = alternateColorSpace;
		this.tintTransform = tintTransform;

		// Names are matched ignoring case.
		if (PdfUtil2.equalsTextIgnoreCase(colorantName, ALL_KEY))
			this.mode = MODE_ALL;
		else if (PdfUtil2.equalsTextIgnoreCase(colorantName, NONE_KEY))
			this.mode = MODE_NONE;

		singleInput = new float[1];
	}

	public Color toColor(float[] c) {
		if (mode == MODE_ALL) {
			// Tint 1 gives black and tint 0 gives white.
			return new Color(1 - c[0], 1 - c[0], 1 - c[0]);
		} else if (mode == MODE_NONE) {
			return TRANSPARENT;
		} else {
			try {
				float[] componentsInAlternateSpace = tintTransform.evaluate(c);
				return baseColorSpace.toColor(componentsInAlternateSpace);
			} catch (PDFException e) {
				// A tint transform failure yields black instead of propagating the exception.
				return Color.black;
			}
		}
	}

	public int getNumComponents() {
		return 1;
	}

	@Override
	public int toRGB(int[] cmp) {
		// singleInput is reused across calls, so toRGB calls on one instance share that one array.
		singleInput[0] = (float) (cmp[0] / 255.0);
		return toColor(singleInput).getRGB();
	}
}
