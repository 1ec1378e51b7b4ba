/*
 * Turns a pattern dictionary into a java.awt.Paint and caches it per dictionary. getPaint checks
 * the cache first. On a miss, createPaint reads PatternType and builds a TilingPattern for type 1,
 * which must be a stream, or a ShadingPaint for type 2. Any other type raises PDFException.
 */
package com.solvalio.paint;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.render.RenderContext;

import java.awt.Paint;
import java.util.Hashtable;

public class PatternFactory {
	/**
	 * Keyed by the pattern dictionary alone, so a later call with the same dictionary returns the
	 * first Paint even when the context or page height differ.
	 */
	private Hashtable cache = new Hashtable();

	protected static final String PATTERN_TYPE = "PatternType";
	protected static final String PAINT_TYPE = "PaintType";

	protected static final int PATTERN_TYPE_TILING = 1;
	protected static final int PATTERN_TYPE_SHADING = 2;

	protected static final String TILING_TYPE = "TilingType";
	protected static final int TILING_CONSTANT_SPACING = 1;
	protected static final int TILING_NO_DISTORTION = 2;
	protected static final int TILING_FAST = 2;
	protected static final String BBOX = "BBox";
	protected static final String X_STEP = "XStep";
	protected static final String Y_STEP = "YStep";
	protected static final String RESOURCES = "Resources";
	protected static final String MATRIX = "Matrix";

	public Paint getPaint(Dictionary patternDictionary, RenderContext context, float pageHeight) throws PDFException {
		Paint cached = (Paint) cache.get(patternDictionary);
		if (cached != null) {
			return cached;
		}

		Paint paint = createPaint(patternDictionary, context, pageHeight);
		// Only reached when createPaint succeeds; a PDFException propagates and nothing is cached,
		// so the next call tries again.
		cache.put(patternDictionary, paint);

		return paint;
	}

	private Paint createPaint(Dictionary patternDictionary, RenderContext context, float pageHeight)
			throws PDFException {
		int patternType = PdfUtil2.toInt((patternDictionary.getIgnoreCase(PATTERN_TYPE)));

		if (patternType == PATTERN_TYPE_TILING) {
			if (!(patternDictionary instanceof PdfStream)) {
				throw new PDFException("Invalid pattern object.");
			}
			return new TilingPattern((PdfStream) patternDictionary, context, pageHeight);
		} else if (patternType == PATTERN_TYPE_SHADING) {
			return new ShadingPaint(patternDictionary, context, pageHeight);
		} else {
			throw new PDFException("Unknown pattern type: " + patternType);
		}
	}
}
