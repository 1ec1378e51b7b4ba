/*
 * Renders, measures and lays out PDF text through a Java AWT Font. drawText, measureWidth and
 * layoutText share one loop: encode the codes, build a GlyphVector, move glyph i to the running
 * width, then add that glyph's advance plus text-state spacing. Each advance comes from the PDF
 * widths array, then from a fixed width, then from AWT's own glyph metrics. Ascent and descent are
 * stored as factors that are multiplied by the current point size when read, so scale copies them
 * unchanged.
 */
package com.solvalio.font;

import com.solvalio.pdf.parser.TextPath;
import com.solvalio.font.type1.support.Encoding;
import com.solvalio.render.ops.RenderContext;
import com.solvalio.render.TextState;

import java.awt.Font;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class AwtFont extends BaseFont {
	private Font font;
	private double ascent;
	private double descent;
	
	private AwtFont(Font font, String name, Encoding encoding) {
		super(name, encoding);
		this.font = font;
	}
	
	public AwtFont(Font font, String name, Encoding encoding, FontDescriptor descriptor) {
		this(font, name, encoding);

		// Uses an identity transform with anti-aliasing and fractional metrics on. Descriptor
		// values are thousandths of an em, so Ascent 750 and Descent -250 give 0.75 and 0.25
		// (descent stored positive); at size 12, getAscent returns 9.0 and getDescent returns 3.0.
		// Without a descriptor, AWT's bounds are used, whose minY lies above the baseline and is
		// negative.
		Rectangle2D fontRect = font.getMaxCharBounds(new FontRenderContext(new AffineTransform(), true, true));
		if (descriptor != null) {
			ascent = descriptor.getAscent()/1000.0d;
			descent =-descriptor.getDescent()/1000.0d;
		} else {
			ascent = Math.abs(fontRect.getMinY());
			descent= fontRect.getMaxY();
		}
	}
	
	public BaseFont scale(float scale) {
		// The copy carries the name, encoding, ascent and descent; widths, fixed width and the
		// ToUnicode map set on this font are not copied.
		Font f = font.deriveFont(scale);
		AwtFont f2 = new AwtFont(f, this.getName(), this.getEncoding());
		f2.ascent  = this.ascent;
		f2.descent = this.descent;
		return f2; 
	}
	
	/**
	 * Width sources are tried in order: the widths array when c lies in [firstChar, lastChar],
	 * then fixedWidth unless it holds the -1 sentinel, then AWT's own advance. Example: with
	 * firstChar 32, c 'A' (65) reads widths[33].
	 */
	protected double glyphAdvance(char c, GlyphMetrics metrics){
		if ((widths != null) && (c >= firstChar && c <= lastChar)) {
			return widths[c-firstChar];
		}
		if (fixedWidth != -1.0d) {
			return fixedWidth;
		}
		return metrics.getAdvance();
	}
	
	public double charWidth (char c) {
		// Measures the unencoded character's string bounds and ignores the widths array;
		// layoutText passes a space here.
		FontRenderContext frc = new FontRenderContext(null, true, true);
		String sample = Character.toString (c);
		Rectangle2D rect = font.getStringBounds(sample, frc);
		return rect.getWidth ();
	}

	public double getSize() {
		return font.getSize2D();
	}
	
	public double drawText(char[] chrs, RenderContext renderContext, TextState textState, Stroke stroke) {
		renderContext.graphics.setFont(font);
		FontRenderContext frc = renderContext.graphics.getFontRenderContext();
		// chrs[i] is read below for each encoded index, so encode must not return more codes than
		// it was given.
		char[] encoded = encode(chrs);
		GlyphVector glyphs = font.createGlyphVector(frc, encoded);
		
		double width = 0.0;
		for (int i = 0; i < encoded.length; i++) {
			Point2D pt = glyphs.getGlyphPosition(i);
			// Overrides AWT's own layout: glyph i goes to the running width on x and keeps its y,
			// so the PDF widths decide the spacing.
			pt.setLocation(width, pt.getY());
			glyphs.setGlyphPosition(i, pt);
			
			GlyphMetrics metrics = glyphs.getGlyphMetrics(i);
			
			// widths are indexed by the original character codes
			double advance = glyphAdvance(chrs[i], metrics) + textState.getWordSpacing();
			// Every glyph adds the word-spacing value, and an encoded space (0x20) also adds the
			// char-spacing value.
			if (encoded[i] == 0x20){
				advance += textState.getCharSpacing();
			}

			width += advance;
		}
		
		if (textState.isFilled()) {
			// Drawn at the origin, since each glyph's x offset is already stored in the vector.
			renderContext.drawGlyphs(glyphs, 0.0f, 0.0f);
		}
		
		if (textState.isStroked()) {
			renderContext.graphics.setStroke(stroke);
			renderContext.strokeShape(glyphs.getOutline());
		}
		
		return width;
	}
	
	public double measureWidth(char[] chrs, TextState textState) {
		char[] encoded = encode(chrs);
		// Uses an identity-transform context in place of the graphics context, so no RenderContext
		// is needed; the advance formula is the same as in drawText.
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		GlyphVector glyphs = font.createGlyphVector(frc, encoded);
		
		double width = 0.0;
		for (int i = 0; i < encoded.length; i++) {
			Point2D pt = glyphs.getGlyphPosition(i);
			pt.setLocation(width, pt.getY());
			glyphs.setGlyphPosition(i, pt);
			
			GlyphMetrics metrics = glyphs.getGlyphMetrics(i);
			
			double advance = glyphAdvance(chrs[i], metrics) + textState.getWordSpacing();
			if (encoded[i] == 0x20){
				advance += textState.getCharSpacing();
			}

			width += advance;
		}
		
		return width;
	}

	public TextPath layoutText(char[] series, TextState textState) {
		char[] encoded = encode(series);
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		GlyphVector glyphs = font.createGlyphVector(frc, encoded);
		double width = 0.0;
		Vector<Double> glyphOffsets = new Vector<Double>();
		for (int i = 0; i < encoded.length; i++) {
			Point2D pt = glyphs.getGlyphPosition(i);
			pt.setLocation(width, pt.getY());
			glyphs.setGlyphPosition(i, pt);
			
			GlyphMetrics metrics = glyphs.getGlyphMetrics(i);
			
			double advance = glyphAdvance(series[i], metrics);
			// The offset is recorded before advancing, so each entry is the glyph's start:
			// advances 6 and 3 with no spacing give offsets 0 and 6 and a width of 9.
			glyphOffsets.add(new Double(width));
			advance += textState.getWordSpacing();
			if (encoded[i] == 0x20){
				advance += textState.getCharSpacing();
			}

			width += advance;
		}
		// Without a ToUnicode map, the text is the encoded codes taken as chars; with one, the
		// original codes are decoded.
		if (getTextState() == null) {
			return new TextPath(new String(encoded), width, glyphOffsets, getAscent (), getDescent (), charWidth(' '));
		}
		String decoded = getTextState().decode(series);
		return new TextPath(decoded,  width, glyphOffsets, getAscent (), getDescent (), charWidth(' '));
	}

	public double getHeight3() {
		return font.getMaxCharBounds(new FontRenderContext(new AffineTransform(), true, true)).getHeight();
	}

	public double getAscent() {
		return ascent*font.getSize2D();
	}

	public double getDescent() {
		return descent*font.getSize2D();
	}
}
