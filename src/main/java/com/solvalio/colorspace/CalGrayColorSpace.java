/*
 * Maps one gray component of a calibrated gray space to an AWT color. The component is raised to
 * the gamma power and interpolated between the black and white points in XYZ. The result is then
 * multiplied by the shared XYZ-to-RGB matrix and clamped to 0..1. Instances come from
 * ColorSpaceFactory, which passes PDF objects, or are built directly from doubles.
 */
package com.solvalio.colorspace;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.Color;

/**
 * Calibrated Gray color space.
 */
public class CalGrayColorSpace implements ColorSpace2 {
	
	double[] whitePoint;
	double[] blackPoint;

	double gamma;
	
	public CalGrayColorSpace(double[] whitePoint, double[] blackPoint, double gamma) {
		this.whitePoint = whitePoint;
		this.blackPoint = blackPoint;
		this.gamma = gamma;
	}

	/**
	 * Create a calibrated gray color space.
	 */
	public CalGrayColorSpace(PdfArray whitePoint, PdfArray blackPoint, PdfObject gamma) {
		// A missing point becomes a three-element array of zeros; a missing gamma means 1.0, which
		// is linear.
		this.whitePoint = ColorSpaceFactory.toComponents(whitePoint, 3, 0);
		this.blackPoint = ColorSpaceFactory.toComponents(blackPoint, 3, 0);
		if (gamma == null)
			this.gamma = 1.0;
		else
			this.gamma = PdfUtil2.toDouble(gamma);
	}

	public int getNumComponents() {
		return 1;
	}

	public Color toColor(float[] c) {
		double a = Math.pow(c[0], gamma);

		// Example: with gamma 1, c[0]=0.5, black X 0 and white X 0.95, X = 0.475.
		double X = blackPoint[0] + a * (whitePoint[0] - blackPoint[0]);
		double Y = blackPoint[1] + a * (whitePoint[1] - blackPoint[1]);
		double Z = blackPoint[2] + a * (whitePoint[2] - blackPoint[2]);

		double r = XYZ_TO_RGB_MATRIX[0] * X + XYZ_TO_RGB_MATRIX[3] * Y + XYZ_TO_RGB_MATRIX[6] * Z;
		double g = XYZ_TO_RGB_MATRIX[1] * X + XYZ_TO_RGB_MATRIX[4] * Y + XYZ_TO_RGB_MATRIX[7] * Z;
		double b = XYZ_TO_RGB_MATRIX[2] * X + XYZ_TO_RGB_MATRIX[5] * Y + XYZ_TO_RGB_MATRIX[8] * Z;

		r = Math.max(0, Math.min(1, r));
		g = Math.max(0, Math.min(1, g));
		b = Math.max(0, Math.min(1, b));

		return new Color((float) r, (float) g, (float) b);
	}

	@Override
	public int toRGB(int[] cmp) {
		// 8-bit input is scaled to 0..1 first, so 255 maps to 1.0 and therefore to the white
		// point.
		return toColor(new float[] { (float) (cmp[0] / 255.0) }).getRGB();
	}
}
