/*
 * Renders, measures and lays out PDF text from glyph outlines supplied by a FontProgram. Codes are
 * encoded only when the program asks for it. Each advance is the PDF width for the original code,
 * or else the program's advance times size over units per em, plus text-state spacing. drawText
 * moves the graphics origin glyph by glyph and restores the saved transform at the end;
 * measureWidth and layoutText compute the same sum without drawing.
 */
package com.solvalio.font;

import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.parser.TextPath;
import com.solvalio.font.type1.support.Encoding;
import com.solvalio.font.type1.support.FontProgram;
import com.solvalio.font.type1.support.Glyph;
import com.solvalio.render.ops.RenderContext;
import com.solvalio.render.TextState;

import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.Vector;

public class ProgramFont extends BaseFont {

	protected FontProgram glyphSource;
	private   double ascent;
	private   double descent;
	private   double size;
	
	private ProgramFont(FontProgram glyphSource, double size, String name, Encoding encoding) {
		super (name, encoding);
		this.glyphSource = glyphSource;
		this.size = size;
	}
	
	public ProgramFont(FontProgram glyphSource, double size, String name, Encoding encoding, FontDescriptor descriptor) {
		this(glyphSource, size, name, encoding);
		
		// Bounds are in glyph units, so dividing by units per em gives an em fraction: maxY 800 at
		// 1000 units gives 0.8, and getAscent at size 12 returns 9.6. A zero result falls back to
		// the descriptor value, with descent stored positive.
		ascent = glyphSource.getBounds().getMaxY() / glyphSource.getUnitsPerEm();
		descent=-glyphSource.getBounds().getMinY() / glyphSource.getUnitsPerEm();
		
		if (ascent == 0.0d && descriptor != null) {
			ascent = descriptor.getAscent() / glyphSource.getUnitsPerEm();
		}

		if (descent == 0.0d && descriptor != null) {
			descent=-descriptor.getDescent() / glyphSource.getUnitsPerEm();
		}
	}

		/**
		 * Tries the widths array when c lies in [firstChar, lastChar], then fixedWidth unless it
		 * is -1, then defaultWidth, which callers pass already scaled to text space.
		 */
		protected double glyphWidth(char c, double defaultWidth) {
			if ((widths != null) && (c >= firstChar && c <= lastChar)) {
				return widths[c-firstChar];
			}
			if (fixedWidth != -1.0d) {
				return fixedWidth;
			}
			return defaultWidth;
		}

		public double getSize() {
			return size;
		}
		
		public BaseFont scale(float scale) {
			// The scale value becomes the new size; widths, fixed width and the ToUnicode map are
			// not copied, so the copy uses the program's advances.
			ProgramFont b = new ProgramFont(this.glyphSource, scale, this.getName(), this.getEncoding());
			b.ascent  = this.ascent;
			b.descent = this.descent;
			return b; 
		}
		
		private char[] applyEncoding(char[] chrs) {		
			char[] theChars = chrs;
			// An IOException here leaves the codes unencoded and does not fail the call.
			try {
				if (glyphSource.needsEncoding()) {
					theChars = encode(chrs);
				}
			} catch (IOException e) {}
			
			return theChars;
		}

		public double drawText(char[] chrs, RenderContext renderContext, TextState textState, Stroke stroke) {		
			char[] mapped = applyEncoding (chrs);
			double width = 0;
			double scale = size / glyphSource.getUnitsPerEm();
			AffineTransform oldXForm = renderContext.graphics.getTransform();
			
			// Glyph outlines have y pointing up, so y is scaled by a negative factor; with a font
			// matrix, size scales first and the matrix then maps glyph units.
			if (glyphSource.getFontMatrix() != null) {
				renderContext.graphics.scale(size, -size);
				renderContext.graphics.transform(glyphSource.getFontMatrix());
			} else {
				// no font matrix: scale glyph units by size per em
				renderContext.graphics.scale(scale, -scale);
			}
			
			for (int i = 0; i < mapped.length; i++) {
				try {
					Glyph g = glyphSource.getGlyph(mapped[i]);
					if (textState.isFilled()) {
						renderContext.fillShape(g.getOutline());
					}
					if (textState.isStroked()) {
						renderContext.graphics.setStroke(stroke);
						renderContext.strokeShape(g.getOutline());
					}
					// widths are indexed by the original character codes
					double advance = glyphWidth(chrs[i], g.getAdvance()*scale) + textState.getWordSpacing();
					if (mapped[i] == 0x20){
						advance += textState.getCharSpacing();
					}
					width += advance;
					// advance is in text space; dividing by scale turns it back into glyph units
					// for the translate. Example: size 12 at 1000 units gives a scale of 0.012, so
					// a 6.0 advance moves 500 units.
					advance /= scale;
					
					if (glyphSource.getWritingMode() == 0) {
						renderContext.graphics.translate(advance, 0.0d);
					} else {
						renderContext.graphics.translate(0.0d, -advance);
					}
				} catch (Exception e) {
					// A failing glyph is printed and skipped, adding no advance to width or to the
					// translation.
					e.printStackTrace();
					continue;
				}
			}
			// Undoes the scale, the matrix and every translate applied above.
			renderContext.graphics.setTransform(oldXForm);
			return width;
		}

		public double getHeight3() {
			return glyphSource.getBounds().getHeight() * size / glyphSource.getUnitsPerEm();
		}

		public double getAscent() {
			return ascent*size;
		}

		public double getDescent() {
			return descent*size;
		}

		public double charWidth(char c) {
			double scale = size / glyphSource.getUnitsPerEm();
			try {
				char theChar = c;
				// Encodes this single code only when the program needs it, but the width lookup
				// still uses the original code.
				if (glyphSource.needsEncoding() && encoding != null) {
					theChar = encoding.encodeChar(c);
				}
				return glyphWidth(c, glyphSource.getGlyph(theChar).getAdvance()*scale);
			} catch (Exception e) {
				if (LicenseCheck.isDebug()) {
					e.printStackTrace();
				}
				// On any failure, the width is the fixed width if one is set, otherwise half the
				// size, for example 6.0 at size 12.
				if (fixedWidth != -1.0d) {
					return fixedWidth;				
				}
				return size/2.0d;
			}			
		}

		public TextPath layoutText(char[] series, TextState textState) {
			double width = 0.0d;
			char[] mapped = applyEncoding (series);
			double scale = size / glyphSource.getUnitsPerEm();
			Vector<Double> glyphOffsets = new Vector<Double>();
			for (int i = 0; i < mapped.length; i++) {
				try {
					double advance = glyphSource.getGlyph(mapped[i]).getAdvance()*scale;
					advance = glyphWidth(series[i], advance) + textState.getWordSpacing();
					if (mapped[i] == 0x20){
						advance += textState.getCharSpacing();
					}
					// The offset is recorded only after the glyph is found, so a failing glyph
					// leaves no entry and the list can be shorter than series.
					glyphOffsets.add(new Double(width));
					width += advance;
				} catch (Exception e) {
					if (LicenseCheck.isDebug()) {
						e.printStackTrace();
					}
					continue;
				}
			}
			if (getTextState() == null) {
				// Without a ToUnicode map, the text is encode(series), applied whether or not the
				// program needs encoding.
				char[] encoded = encode (series);
				return new TextPath(new String(encoded),  width, glyphOffsets, getAscent (), getDescent (), charWidth(' '));
			}
			String decoded = getTextState().decode(series);
			return new TextPath(decoded,  width, glyphOffsets, getAscent (), getDescent (), charWidth(' '));
		}

		public double measureWidth(char[] chrs, TextState textState) {
			char[] mapped = applyEncoding (chrs);
			double width = 0;
			double scale = size / glyphSource.getUnitsPerEm();
			
			for (int i = 0; i < mapped.length; i++) {
				try {
					Glyph g = glyphSource.getGlyph(mapped[i]);
					double advance = g.getAdvance()*scale;
					advance = glyphWidth(chrs[i], advance) + textState.getWordSpacing();
					if (mapped[i] == 0x20){
						advance += textState.getCharSpacing();
					}
					width += advance;
				} catch (Exception e) {
					e.printStackTrace ();
					continue;
				}
			}
			
			return width;
	}

	public FontProgram getGlyphSource() {
		return glyphSource;
	}
}
