/*
 * Converts calibrated RGB components to an AWT color. Each component is raised to its own gamma
 * and combined by the 3x3 matrix into XYZ. The XYZ values go through the shared XYZ-to-RGB matrix,
 * are clamped to 0..1, and are then encoded with a 1/2.2 power.
 */
package com.solvalio.colorspace;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.Color;

/**
 * Calibrated RGB color space.
 */
public class CalRGBColorSpace implements ColorSpace2 {

	private double[] gamma;
	private double[] matrix;

	/**
	 * Create a calibrated RGB color space.
	 */
	public CalRGBColorSpace(PdfArray whitePoint, PdfArray blackPoint, PdfArray gamma, PdfArray matrix) {
		// Gamma defaults to 1 for each channel when absent. A missing matrix becomes the identity,
		// so XYZ equals the gamma-adjusted components.
		this.gamma = ColorSpaceFactory.toComponents(gamma, 3, 1);
		if (matrix != null) {
			this.matrix = new double[9];
			for (int i = 0; i < 9; i++)
				this.matrix[i] = PdfUtil2.toDouble(matrix.get(i));
		} else {
			this.matrix = new double[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
		}
	}

	public int getNumComponents() {
		return 3;
	}

	public Color toColor(float[] c) {
		// The caller's array is overwritten with the gamma-adjusted values; toRGB passes a fresh
		// array on each call.
		c[0] = (float) Math.pow(c[0], gamma[0]);
		c[1] = (float) Math.pow(c[1], gamma[1]);
		c[2] = (float) Math.pow(c[2], gamma[2]);
		// Matrix entries 0-2 hold the XYZ contribution of the first component, 3-5 that of the
		// second, and 6-8 that of the third.
		double x = c[0] * matrix[0] + c[1] * matrix[3] + c[2] * matrix[6];
		double y = c[0] * matrix[1] + c[1] * matrix[4] + c[2] * matrix[7];
		double z = c[0] * matrix[2] + c[1] * matrix[5] + c[2] * matrix[8];

		double r = XYZ_TO_RGB_MATRIX[0] * x + XYZ_TO_RGB_MATRIX[3] * y + XYZ_TO_RGB_MATRIX[6] * z;
		double g = XYZ_TO_RGB_MATRIX[1] * x + XYZ_TO_RGB_MATRIX[4] * y + XYZ_TO_RGB_MATRIX[7] * z;
		double b = XYZ_TO_RGB_MATRIX[2] * x + XYZ_TO_RGB_MATRIX[5] * y + XYZ_TO_RGB_MATRIX[8] * z;

		r = Math.max(0, Math.min(1, r));
		g = Math.max(0, Math.min(1, g));
		b = Math.max(0, Math.min(1, b));

		// Example: a linear 0.5 becomes 0.5^(1/2.2), about 0.73.
		r = Math.pow(r, 1 / 2.2);
		g = Math.pow(g, 1 / 2.2);
		b = Math.pow(b, 1 / 2.2);

		return new Color((float) r, (float) g, (float) b);
	}

	public float getDefaultDecodeMin(int i) {
		return 0.0f;
	}

	public float getDefaultDecodeMax(int i) {
		return 1.0f;
	}

	public String getName(int i) {
		return "CalRGB";
	}

	@Override
	public int toRGB(int[] cmp) {
		return toColor(new float[] { (float) (cmp[0] / 255.0), (float) (cmp[1] / 255.0), (float) (cmp[2] / 255.0) }).getRGB();
	}
}
