package com.solvalio.font;

import com.solvalio.graphics.font.support.FontProgram;
import com.solvalio.graphics.ops.DrawContext;
import com.solvalio.render.TextState;
import com.solvalio.pdf.parser.TextLayout;

import java.awt.Stroke;

/**
 * Program font that remaps character codes through glyphMap and takes widths from an optional
 * table indexed from firstChar.
 */
public class CharMapFont extends ProgramFont {

	private StringBuffer glyphMap;
	private GlyphWidths widthTable;

	/**
	 * Defaults in 1000-unit em space, replaced by setVerticalMetrics.
	 */
	int unitsPerEm = 1000;
	int ascent2 = 880;
	int descent2 = -1000;

	public CharMapFont(FontProgram program, double size, String name, StringBuffer glyphMap, FontDescriptor baseEncoding) {
		super(program, size, name, null, baseEncoding);

		this.glyphMap = glyphMap;
	}

	public void setWidthTable(int firstChar, int lastChar, GlyphWidths widths) {
		this.firstChar = firstChar;
		this.lastChar = lastChar;
		this.widthTable = widths;
	}

	public void setVerticalMetrics(int ascent, int descent) {
		this.ascent2 = ascent;
		this.descent2 = descent;
	}


	public char[] encode(char[] codes) {
		if (glyphMap != null)
			return mapCodes(codes);

		return codes;
	}

	public double drawText(char[] text, DrawContext rc, TextState ts, Stroke dashCap) {
		StringBuffer buf = new StringBuffer();
		int pos = 0;

		// Normalize double characters
		while (pos < text.length) {
			// appendCode must return at least 1, otherwise this loop never ends.
			pos += appendCode(buf, text, pos);
		}

		// 1 is the vertical writing mode
		if (getWritingMode() == 1)
			rc.graphics.translate(-(ascent2 / 2) * getSize() / getTextSpaceScale(), -descent2 * getSize() / getTextSpaceScale());
		return super.drawText(buf.toString().toCharArray(), rc, ts, dashCap);
	}

	public TextLayout layoutText(char[] text, TextState ts) {
		StringBuffer buf = new StringBuffer();
		int pos = 0;

		// Normalize double characters
		while (pos < text.length) {
			pos += appendCode(buf, text, pos);
		}

		return super.layoutText(buf.toString().toCharArray(), ts);
	}

	private char[] mapCodes(char[] text) {
		char[] mappedText = new char[text.length];
		for (int i = 0; i < text.length; i++)
			mappedText[i] = glyphMap.charAt(text[i]);
		return mappedText;
	}

	public double measureWidth(char[] text, TextState ts) {
		StringBuffer buf = new StringBuffer();
		int pos = 0;

		// Normalize double characters
		while (pos < text.length) {
			pos += appendCode(buf, text, pos);
		}

		return super.measureWidth(buf.toString().toCharArray(), ts);
	}

	public double charWidth(char ch) {
		char c = ch;
		return super.charWidth(c);
	}

	public double glyphWidth(char ch, double defFont) {
		char c = ch;
		if (widthTable == null) {
		    // -1.0 means no fixed width is set, so the caller's default is used.
		    if (fixedWidth != -1.0) {
			return fixedWidth;
		    }
		    return defFont;
		}
		// Table index is relative to firstChar. For example, code 65 with firstChar 32 reads entry
		// 33.
		return widthTable.getWidth(c - firstChar);
	}

}
