package com.solvalio.paint;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.colorspace.ColorSpace2;
import com.solvalio.function.Function;
import com.solvalio.render.RenderContext;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Paints an axial (type 2) or radial (type 3) shading. matrix maps shading space to the page's
 * default space: the pattern Matrix for a shading pattern, the CTM for sh (set by fillShape).
 */
public class AxialShadingPaint implements Paint {
	private double coords[];
	private double domain[] = { 0, 1 };
	private boolean extend[] = new boolean[2];
	private int colors[] = new int[1024];
	private double pageHeight;
	AffineTransform matrix = new AffineTransform();

	private static final String COORDS = "Coords"; //$NON-NLS-1$
	private static final String DOMAIN = "Domain"; //$NON-NLS-1$
	private static final String FUNCTION = "Function"; //$NON-NLS-1$
	private static final String EXTEND = "Extend"; //$NON-NLS-1$

	/**
	 * Coords holds x0 y0 x1 y1 (axial) or x0 y0 r0 x1 y1 r1 (radial), and a missing entry fails
	 * with NullPointerException. Domain defaults to 0..1 and Extend to false at both ends. The
	 * function is sampled once here over the domain.
	 */
	public AxialShadingPaint(Dictionary shadingDictionary, RenderContext context, ColorSpace2 colorSpace,
			double pageHeight) throws PDFException {
		this.pageHeight = pageHeight;
		PdfArray x = (PdfArray) PdfObject.dereference(shadingDictionary.getIgnoreCase(COORDS));

		coords = new double[x.size()];
		for (int i = 0; i < coords.length; i++) {
			coords[i] = PdfUtil2.toDouble(x.get(i));
		}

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

		Function function = context.getColorSpaces().getFunction(shadingDictionary.getIgnoreCase(FUNCTION));
		for (int i = 0; i < colors.length; i++) {
			double t = domain[0] + (domain[1] - domain[0]) * i / (colors.length - 1);
			colors[i] = colorSpace.toColor(function.evaluate(new float[] { (float) t })).getRGB();
		}
	}

	/**
	 * Colors each device pixel by the shading parameter at its centre; pixels where the shading
	 * paints nothing (outside the axis or circles, not extended) stay transparent.
	 */
	@Override
	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		// shading space -> page space flipped against the page height -> device space
		AffineTransform toDevice = new AffineTransform(xform);
		toDevice.concatenate(new AffineTransform(1, 0, 0, -1, 0, pageHeight));
		toDevice.concatenate(matrix);
		final AffineTransform inverse;
		try {
			inverse = toDevice.createInverse();
		} catch (NoninvertibleTransformException e) {
			return new EmptyPaintContext();
		}
		return new EmptyPaintContext() {
			public Raster getRaster(int x, int y, int w, int h) {
				WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
				int[] pixels = new int[w * h];
				double[] p = new double[2];
				for (int j = 0; j < h; j++) {
					for (int i = 0; i < w; i++) {
						p[0] = x + i + 0.5;
						p[1] = y + j + 0.5;
						inverse.transform(p, 0, p, 0, 1);
						double s = computeT(p[0], p[1]);
						if (!Double.isNaN(s)) {
							pixels[j * w + i] = colors[(int) Math.round(s * (colors.length - 1))];
						}
					}
				}
				raster.setDataElements(0, 0, w, h, pixels);
				return raster;
			}
		};
	}

	@Override
	public int getTransparency() {
		return Paint.BITMASK;
	}

	/**
	 * Fills the shape (sh), with transform as the CTM that maps shading space to the page.
	 */
	public void fillShape(Graphics2D g2, Shape s, AffineTransform transform) {
		matrix = transform;
		g2.setPaint(this);
		g2.fill(s);
	}

	/**
	 * The shading parameter, 0..1, at x,y of shading space, or NaN where nothing is painted.
	 * Axial: the projection on the axis, so with an axis of length 200 a point 50 along it gives
	 * 0.25. Radial: the largest s whose circle (centre and radius interpolated, radius not
	 * negative) passes through the point. Beyond 0 or 1 it is the end value if that end is
	 * extended, else NaN.
	 */
	private double computeT(double x, double y) {
		int n = coords.length / 2;
		double dx = coords[n] - coords[0], dy = coords[n + 1] - coords[1], px = x - coords[0], py = y - coords[1];
		if (n == 2) {
			return extended((px * dx + py * dy) / (dx * dx + dy * dy));
		}
		double r0 = coords[2], dr = coords[5] - r0;
		double a = dx * dx + dy * dy - dr * dr, b = px * dx + py * dy + r0 * dr, c = px * px + py * py - r0 * r0;
		double d = Math.sqrt(b * b - a * c);
		double[] roots = a == 0 ? new double[] { c / (2 * b) }
				: new double[] { Math.max((b + d) / a, (b - d) / a), Math.min((b + d) / a, (b - d) / a) };
		for (double s : roots) {
			if (r0 + s * dr >= 0 && !Double.isNaN(extended(s))) {
				return extended(s);
			}
		}
		return Double.NaN;
	}

	private double extended(double s) {
		return s < 0 ? (extend[0] ? 0 : Double.NaN) : s > 1 ? (extend[1] ? 1 : Double.NaN) : s;
	}
}
