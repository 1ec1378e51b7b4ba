/*
 * Holds a tiling pattern for TilingPaintContext. The constructor reads BBox, XStep, YStep and
 * Matrix from the pattern stream, builds patternMatrix and bounds, and parses the stream once into
 * the graphics commands for one tile. createContext gives these fields, with the color last passed
 * to setColor, to a new TilingPaintContext on each call.
 */
package com.solvalio.paint;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfUtil;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.render.ContentStreamRenderer;
import com.solvalio.render.PageResources;
import com.solvalio.render.RenderContext;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.util.Vector;

public class TilingPattern implements Paint {

	/** Pattern to java2d space transformation */
	protected AffineTransform patternMatrix;

	/** Contents for a single tile at 0,0 */
	protected Vector contents;

	protected double xStep;
	protected double yStep;

	// Location of the bounds in pattern space. Used for scaling before
	// transformation.
	protected Rectangle2D.Float bounds;

	/**
	 * Null until setColor is called; TilingPaintContext uses it as both fill and stroke paint for
	 * every tile.
	 */
	private Color color;

	public TilingPattern(PdfStream stream, RenderContext context, float pageHeight) throws PDFException {
		Rectangle2D bbox = PdfUtil.toRectangle((PdfArray) PdfObject.dereference(stream.getIgnoreCase(PatternFactory.BBOX)));
		xStep = PdfUtil2.toDouble(stream.getIgnoreCase(PatternFactory.X_STEP));
		yStep = PdfUtil2.toDouble(stream.getIgnoreCase(PatternFactory.Y_STEP));

		AffineTransform patternToPDFPage = new AffineTransform();
		// Without a Matrix entry, pattern space is the page's default space.
		if (stream.getIgnoreCase(PatternFactory.MATRIX) != null) {
			PdfArray array = (PdfArray) PdfObject.dereference(stream.getIgnoreCase(PatternFactory.MATRIX));
			patternToPDFPage = new AffineTransform(PdfUtil2.toDouble(array.get(0)), PdfUtil2.toDouble(array.get(1)),
					PdfUtil2.toDouble(array.get(2)), PdfUtil2.toDouble(array.get(3)), PdfUtil2.toDouble(array.get(4)), PdfUtil2
							.toDouble(array.get(5)));
		}

		// Create a pattern to java2d space transform. This will be used for
		// aligning patterns.
		patternMatrix = new AffineTransform(1.0F, 0.0F, 0.0F, -1.0F, 0.0F, pageHeight);
		patternMatrix.concatenate(patternToPDFPage);
		// With an identity Matrix the two flips cancel, which leaves scales of 1, 1 and a
		// translation of (0, pageHeight), e.g. (0, 792).
		patternMatrix.scale(1, -1);
		// The origin comes from the matrix translation and the size from the BBox maximum corner
		// times the matrix scales; TilingPaintContext aligns tiles on bounds.x and on a top edge
		// bounds.height above bounds.y.
		bounds = new Rectangle2D.Float((float) patternMatrix.getTranslateX(), (float) patternMatrix.getTranslateY(),
				(float) (bbox.getMaxX() * patternMatrix.getScaleX()), (float) (bbox.getMaxY() * patternMatrix
						.getScaleY()));

		PageResources resources = new PageResources(null, (Dictionary) PdfObject
				.dereference(stream.getIgnoreCase(PatternFactory.RESOURCES)));
		Vector streamVector = new Vector();
		streamVector.addElement(stream);

		ContentStreamRenderer csr = new ContentStreamRenderer((float) bbox.getMaxY(), resources, context);
		// Parsed once here; the resulting commands are replayed for every tile of every raster.
		csr.parseStream(streamVector, null);

		contents = csr.getCommands();
	}

	@Override
	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform,
			RenderingHints hints) {
		return new TilingPaintContext(this, color, xform, userBounds, deviceBounds);
	}

	@Override
	public int getTransparency() {
		return Paint.TRANSLUCENT;
	}

	public void setColor(Color c) {
		this.color = c;
	}
}
