/*
 * Wraps the Paint built for a shading pattern and forwards transparency and context creation to
 * it. The constructor passes the pattern's Shading entry to createShadingPaint, which resolves the
 * color space and picks the Paint by ShadingType. If the result is an AxialShadingPaint and the
 * pattern has a Matrix, that matrix becomes the paint's shading-to-page transform.
 * createShadingPaint is public and static, so it can also build a shading Paint without a pattern
 * dictionary.
 */
package com.solvalio.paint;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.colorspace.ColorSpace2;
import com.solvalio.render.RenderContext;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public class ShadingPaint implements Paint {
	private Paint delegate;

	protected static final String SHADING_TYPE = "ShadingType";
	protected static final int SHADING_FUNCTION = 1;
	protected static final int SHADING_AXIAL = 2;
	protected static final int SHADING_RADIAL = 3;
	protected static final int SHADING_FREE_FORM = 4;
	protected static final int SHADING_LATTICE = 5;
	protected static final int SHADING_COONS = 6;
	protected static final int SHADING_TENSOR = 7;

	protected static final String COLOR_SPACE = "ColorSpace";
	private static final String BACKGROUND = "Background";

	public ShadingPaint(Dictionary patternDictionary, RenderContext context, float pageHeight) throws PDFException {
		delegate = createShadingPaint((Dictionary) PdfObject.dereference(patternDictionary.getIgnoreCase("Shading")),
				context, pageHeight);
		// The pattern Matrix maps the shading to the page's default space, whatever the CTM.
		PdfArray m = (PdfArray) PdfObject.dereference(patternDictionary.getIgnoreCase(PatternFactory.MATRIX));
		// Only the first six Matrix entries are read; a delegate that is not an AxialShadingPaint
		// never receives the matrix.
		if (m != null && delegate instanceof AxialShadingPaint) {
			double[] values = new double[6];
			for (int i = 0; i < values.length; i++) {
				values[i] = PdfUtil2.toDouble(m.get(i));
			}
			((AxialShadingPaint) delegate).matrix = new AffineTransform(values);
		}
	}

	public static Paint createShadingPaint(Dictionary shadingDict, RenderContext context, double pageHeight)
			throws PDFException {
		int shadingType = PdfUtil2.toInt(shadingDict.getIgnoreCase(SHADING_TYPE));
		PdfObject cso = PdfObject.dereference(shadingDict.getIgnoreCase(COLOR_SPACE));
		// The color space is resolved for every shading type, but only the AxialShadingPaint
		// receives it.
		ColorSpace2 cs = context.getLayers().getColorSpace(cso, null, context);
		PdfArray x = (PdfArray) shadingDict.getIgnoreCase(BACKGROUND);
		float floats[];
		if (x != null) {
			floats = new float[x.size()];
			for (int i = 0; i < x.size(); i++) {
				floats[i] = PdfUtil2.toFloat(x.get(i));
			}
		}

		// Axial and radial shadings get an AxialShadingPaint. Every other type returns a fixed
		// red-to-green cyclic GradientPaint.
		if (shadingType == SHADING_AXIAL || shadingType == SHADING_RADIAL) {
			// AxialShadingPaint tells the two apart by the length of Coords, 4 for axial and 6 for
			// radial.
			return new AxialShadingPaint(shadingDict, context, cs, pageHeight);
		} else {
			return new GradientPaint(0, 0, Color.red, 100, 100, Color.green, true);
		}
	}

	public int getTransparency() {
		return delegate.getTransparency();
	}

	@Override
	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform,
			RenderingHints hints) {
		// An AxialShadingPaint delegate ignores cm and hints and builds its own transform from
		// xform, the page height and its matrix.
		return delegate.createContext(cm, deviceBounds, userBounds, xform, hints);
	}
}
