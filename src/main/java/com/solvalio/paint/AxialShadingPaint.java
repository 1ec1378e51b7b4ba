package com.solvalio.paint;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.colorspace.ColorSpace2;
import com.solvalio.function.Function;
import com.solvalio.render.RenderContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

/**
 * Paints a two-point axial gradient by drawing a rasterized image in fillShape. Java2D paint
 * contexts from this class draw nothing.
 */
public class AxialShadingPaint implements Paint {
	private double coords[] = new double[4];
	private double domain[] = { 0, 1 };
	private boolean extend[] = new boolean[2];
	private ColorSpace2 colorSpace;
	private Function function;
	private double pageHeight;

	private static final String COORDS = "Coords"; //$NON-NLS-1$
	private static final String DOMAIN = "Domain"; //$NON-NLS-1$
	private static final String FUNCTION = "Function"; //$NON-NLS-1$
	private static final String EXTEND = "Extend"; //$NON-NLS-1$

	/**
	 * Coords must hold four numbers, and a missing entry fails with NullPointerException. Domain
	 * defaults to 0..1 and Extend to false at both ends.
	 */
	public AxialShadingPaint(Dictionary shadingDictionary, RenderContext context, ColorSpace2 colorSpace,
			double pageHeight) throws PDFException {
		this.colorSpace = colorSpace;
		this.pageHeight = pageHeight;
		PdfArray x = (PdfArray) PdfObject.dereference(shadingDictionary.getIgnoreCase(COORDS));

		coords[0] = PdfUtil2.toDouble(x.get(0));
		coords[1] = PdfUtil2.toDouble(x.get(1));
		coords[2] = PdfUtil2.toDouble(x.get(2));
		coords[3] = PdfUtil2.toDouble(x.get(3));

		x = (PdfArray) PdfObject.dereference(shadingDictionary.getIgnoreCase(DOMAIN));

		if (x != null) {
			domain[0] = PdfUtil2.toDouble(x.get(0));
			domain[1] = PdfUtil2.toDouble(x.get(1));
		}

		x = (PdfArray) PdfObject.dereference(shadingDictionary.getIgnoreCase(EXTEND));
		if (x != null) {
			extend[0] = PdfUtil2.toBooleanOr(x.get(0), false);
			extend[1] = PdfUtil2.toBooleanOr(x.get(1), false);
		}

		function = context.getColorSpaces().getFunction(shadingDictionary.getIgnoreCase(FUNCTION));
	}

	/**
	 * Transparent context: this shading appears only through fillShape.
	 */
	@Override
	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		return new EmptyPaintContext();
	}

	@Override
	public int getTransparency() {
		return Paint.OPAQUE;
	}

	/**
	 * Fills the shape's integer bounding box, not its outline. Zero width or height draws nothing.
	 */
	public void fillShape(Graphics2D g2, Shape s, AffineTransform transform) {
		Rectangle r = s.getBounds();
		if (r.width == 0 || r.height == 0) {
			return;
		}

		double[] t = new double[4];
		// Both axis endpoints go through the transform, then their y values are flipped against
		// the page height.
		transform.transform(coords, 0, t, 0, 2);
		// Need to flip this. Pattern coordinate is calculated with 0,0
		// at top left corner.
		t[1] = pageHeight - t[1];
		t[3] = pageHeight - t[3];
		double l = Point2D.distance(t[0], t[1], t[2], t[3]);

		BufferedImage bi = new BufferedImage((int) r.width, (int) r.height, BufferedImage.TYPE_INT_RGB);
		WritableRaster raster = bi.getRaster();

		try {
			// Horizontal and vertical axes evaluate the function once per column or row. Any other
			// axis evaluates it per pixel.
			if (t[1] == t[3]) {
				// x axial shading
				for (int x = 0; x < r.getWidth(); x++) {
					double tv = computeT(x + r.x, r.y, t, l);

					float[] ff = function.evaluate(new float[] { (float) tv });
					Color c = colorSpace.toColor(ff);
					for (int y = 0; y < r.getHeight(); y++) {
						raster.setPixel(x, y, new int[] { c.getRed(), c.getGreen(), c.getBlue() });
					}
				}
			} else if (t[0] == t[2]) {
				// y axial shading
				for (int y = 0; y < r.getHeight(); y++) {
					double tv = computeT(r.x, y + r.y, t, l);

					float[] ff = function.evaluate(new float[] { (float) tv });
					Color c = colorSpace.toColor(ff);
					for (int x = 0; x < r.getWidth(); x++) {
						raster.setPixel(x, y, new int[] { c.getRed(), c.getGreen(), c.getBlue() });
					}
				}
			} else {
				for (int y = 0; y < r.getHeight(); y++) {
					for (int x = 0; x < r.getWidth(); x++) {
						double tv = computeT(x + r.x, y + r.y, t, l);

						float[] ff = function.evaluate(new float[] { (float) tv });
						Color c = colorSpace.toColor(ff);
						raster.setPixel(x, y, new int[] { c.getRed(), c.getGreen(), c.getBlue() });
					}
				}
			}
			g2.drawImage(bi, (int) r.x, (int) r.y, null);
		} catch (Throwable x) {
			x.printStackTrace();
		}

	}

	/**
	 * Distance along the axis from the start point, clamped to 1 of the axis length and mapped
	 * into the domain. For example, axis length 200 and distance 50 give 0.25, and domain 0..2
	 * gives 0.5.
	 */
	private double computeT(double x, double y, double[] t, double l) {
		double distSquared = Line2D.ptLineDistSq(t[0], t[1], t[2], t[3], x, y);
		double distToPoint = Math.sqrt(Point2D.distanceSq(x, y, t[0], t[1]) - distSquared);
		distToPoint = Math.max(0, distToPoint);
		distToPoint = Math.min(1, distToPoint / l);

		return domain[0] + (domain[1] - domain[0]) * distToPoint;
	}
}
