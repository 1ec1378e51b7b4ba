/*
 * Draws, lays out and measures text whose bytes are read as one- to four-byte character codes
 * through the glyph source's CMap. drawText, layoutText and measureWidth each turn the input into
 * one char per CID with appendCode, then pass that array to the ProgramFont superclass. encode
 * maps codes through glyphMap when one is given. glyphWidth looks widths up in widthTable, offset
 * by firstChar. In vertical writing mode, drawing first shifts the graphics by the vertical
 * metrics, which are scaled by size over unitsPerEm.
 */
package com.solvalio.font;

import com.solvalio.font.type1.support.FontProgram;
import com.solvalio.render.ops.RenderContext;
import com.solvalio.render.TextState;
import com.solvalio.pdf.parser.TextPath;

import org.apache.fontbox.cmap.CMap;

import java.awt.Stroke;
import java.io.ByteArrayInputStream;
import java.io.IOException;

public class CharMapFont extends ProgramFont {

	/**
	 * Indexed by character code; the char at each index is the code that encode returns for it.
	 * When null, encode returns its input array unchanged.
	 */
	private StringBuffer glyphMap;
	/**
	 * Null until setWidthTable is called; until then glyphWidth returns fixedWidth or the caller's
	 * default.
	 */
	private GlyphWidths widthTable;

	/**
	 * Vertical metrics are in units of unitsPerEm; setVerticalMetrics replaces the ascent2 and
	 * descent2 defaults.
	 */
	int unitsPerEm = 1000;
	int ascent2 = 880;
	int descent2 = -1000;

	public CharMapFont(FontProgram program, double size, String name, StringBuffer glyphMap, FontDescriptor descriptor) {
		super(program, size, name, null, descriptor);

		this.glyphMap = glyphMap;
	}

	/**
	 * Sets the inherited firstChar and lastChar along with the table, because glyphWidth indexes
	 * by code minus firstChar: with firstChar 32, code 65 reads entry 33.
	 */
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

	public double drawText(char[] text, RenderContext rc, TextState ts, Stroke stroke) {
		StringBuffer buf = new StringBuffer();
		int pos = 0;

		// Normalize double characters
		while (pos < text.length) {
			// appendCode returns at least 1, so each pass advances pos and the loop ends; buf gets
			// one char per code.
			pos += appendCode(buf, text, pos);
		}

		// 1 is the vertical writing mode
		if (glyphSource.getWritingMode() == 1)
			rc.graphics.translate(-(ascent2 / 2) * getSize() / unitsPerEm, -descent2 * getSize() / unitsPerEm);
		// The vertical-mode shift is applied to rc.graphics before the superclass draws the CID
		// chars, so the glyphs are placed with it.
		return super.drawText(buf.toString().toCharArray(), rc, ts, stroke);
	}

	public TextPath layoutText(char[] text, TextState ts) {
		StringBuffer buf = new StringBuffer();
		int pos = 0;

		// Normalize double characters
		while (pos < text.length) {
			pos += appendCode(buf, text, pos);
		}

		return super.layoutText(buf.toString().toCharArray(), ts);
	}

	/**
	 * Reads the character code at pos, one to four bytes as the CMap's codespace ranges say,
	 * appends its CID as one char and returns the number of bytes read (at least 1).
	 */
	private int appendCode(StringBuffer buf, char[] text, int pos) {
		CMap cmap = glyphSource.getCMap();
		if (cmap != null) {
			// Takes at most four chars, or fewer near the end of text; the cast keeps each char's
			// low 8 bits as a byte.
			byte[] bytes = new byte[Math.min(4, text.length - pos)];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte) text[pos + i];
			try {
				ByteArrayInputStream in = new ByteArrayInputStream(bytes);
				int code = cmap.readCode(in);
				// The bytes consumed are those readCode took from the stream: with four bytes
				// given and a two-byte code, 4 - 2 = 2. Math.max keeps the count at least 1 so the
				// caller's loop always moves on.
				int length = Math.max(1, bytes.length - in.available());
				buf.append((char) cmap.toCID(code, length));
				return length;
			} catch (IOException e) {
				// taken as a one-byte code below
			}
		}
		// Used when there is no CMap or reading threw; the char passes through unchanged as its
		// own CID.
		buf.append(text[pos]);
		return 1;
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

		// Widths are measured on the same CID chars that drawText draws, so measurement and
		// drawing agree.
		return super.measureWidth(buf.toString().toCharArray(), ts);
	}

	public double charWidth(char ch) {
		return super.charWidth(ch);
	}

	public double glyphWidth(char ch, double defaultWidth) {
		if (widthTable == null) {
		    // A fixedWidth of -1.0 means there is no fixed width.
		    if (fixedWidth != -1.0) {
			return fixedWidth;
		    }
		    return defaultWidth;
		}
		return widthTable.getWidth(ch - firstChar);
	}

}
