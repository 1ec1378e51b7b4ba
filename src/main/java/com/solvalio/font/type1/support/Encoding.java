/*
 * Keeps a 256-entry table from single-byte codes to Unicode characters and glyph names. encodeChar
 * and encode(char[]) turn codes into Unicode, and encode(String, boolean) turns text back into
 * bytes. forName builds a table from a pdfbox code-to-name map through setNames and caches one
 * instance per name in a static table shared by all callers, so a caller must clone before calling
 * setGlyph or setName. A new table starts as identity, so any code the source gives no name keeps
 * mapping to itself. codesByName is a separate static name-to-Unicode map read once from pdfbox's
 * glyph list resource.
 */
package com.solvalio.font.type1.support;

import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.font.encoding.MacExpertEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.MacRomanEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.StandardEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.SymbolEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.ZapfDingbatsEncoding;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Maps the single-byte character codes of a simple font to Unicode (through their glyph names),
 * and back.
 * The standard tables (Standard, WinAnsi, MacRoman, MacExpert, Symbol, ZapfDingbats) and the
 * Adobe Glyph List come from pdfbox's encoding classes; "identity" maps each code to itself.
 */
public class Encoding implements Cloneable {

	/** Adobe Glyph List: glyph name to Integer Unicode value. */
	public static Map codesByName = loadGlyphList();

	/**
	 * One instance per normalized encoding name. Instances are shared by every caller of forName.
	 */
	private static Hashtable shared = new Hashtable();

	private String name;
	/**
	 * Filled as identity by the constructor, and changed only for codes that are given a name.
	 */
	private char[] unicodes = new char[256];
	/**
	 * Stays null for codes that are given no name, and getGlyphName then returns null for them.
	 */
	private String[] glyphNames = new String[256];

	Encoding(String name) {
		this.name = name;
		for (int i = 0; i < 256; i++)
			unicodes[i] = (char) i;
	}

	/**
	 * Returns the shared encoding of that name; an unknown name gives the identity encoding.
	 * Clone it before changing it.
	 */
	public static synchronized Encoding forName(String encodingName) {
		org.apache.pdfbox.pdmodel.font.encoding.Encoding table = null;
		GlyphList glyphs = GlyphList.getAdobeGlyphList();
		// Names are matched exactly and with case.
		if ("StandardEncoding".equals(encodingName))
			table = StandardEncoding.INSTANCE;
		else if ("WinAnsiEncoding".equals(encodingName))
			table = WinAnsiEncoding.INSTANCE;
		else if ("MacRomanEncoding".equals(encodingName))
			table = MacRomanEncoding.INSTANCE;
		else if ("MacExpertEncoding".equals(encodingName))
			table = MacExpertEncoding.INSTANCE;
		else if ("Symbol".equals(encodingName))
			table = SymbolEncoding.INSTANCE;
		else if ("ZapfDingbats".equals(encodingName)) {
			table = ZapfDingbatsEncoding.INSTANCE;
			// ZapfDingbats names are looked up in their own glyph list, not in the Adobe list.
			glyphs = GlyphList.getZapfDingbats();
		} else
			encodingName = "identity";

		// The lookup uses the normalized name. Because the method is synchronized, two threads
		// cannot each build and store their own copy.
		Encoding encoding = (Encoding) shared.get(encodingName);
		if (encoding == null) {
			encoding = new Encoding(encodingName);
			// The identity table is given no names, so every code keeps its own value as its
			// Unicode.
			if (!"identity".equals(encodingName))
				encoding.setNames(table.getCodeToNameMap(), glyphs);
			shared.put(encodingName, encoding);
		}
		return encoding;
	}

	/**
	 * Fills the codes from a code-to-glyph-name table, finding the Unicode of each name.
	 */
	void setNames(Map codeToName, GlyphList glyphs) {
		// Codes with no name or with .notdef keep their earlier Unicode and glyph name.
		for (int code = 0; code < 256; code++) {
			String glyphName = (String) codeToName.get(Integer.valueOf(code));
			if (glyphName != null && !".notdef".equals(glyphName)) {
				String unicode = glyphs.toUnicode(glyphName);
				// A name missing from the glyph list maps to 0. Only the first char of the Unicode
				// string is kept.
				setGlyph(code, unicode == null ? (char) 0 : unicode.charAt(0), glyphName);
			}
		}
	}

	/**
	 * Unicode of a glyph name that is not in the glyph list, such as uni20AC or u1F600; 0 if none.
	 */
	public static int codeOf(String glyphName) {
		String unicode = GlyphList.getAdobeGlyphList().toUnicode(glyphName);
		return unicode == null ? 0 : unicode.charAt(0);
	}

	/**
	 * Sets the Unicode of a code; the glyph name is the one unicode was found from.
	 */
	public void setGlyph(int code, char unicode, String glyphName) {
		// Codes outside 0 to 255 are ignored without an error.
		if (code >= 0 && code < 256) {
			unicodes[code] = unicode;
			glyphNames[code] = glyphName;
		}
	}

	/**
	 * The glyph name of a code, or null where the encoding names none.
	 */
	public String getGlyphName(int code) {
		return code >= 0 && code < 256 ? glyphNames[code] : null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object clone() {
		try {
			// The arrays are copied so that changes to the clone do not reach the shared instance
			// stored by forName.
			Encoding copy = (Encoding) super.clone();
			copy.unicodes = unicodes.clone();
			copy.glyphNames = glyphNames.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/**
	 * Unicode of each code; codes above 255 stay as they are.
	 */
	public char[] encode(char[] codes) {
		char[] result = new char[codes.length];
		for (int i = 0; i < codes.length; i++)
			result[i] = encodeChar(codes[i]);
		return result;
	}

	public char encodeChar(char code) {
		// Values of 256 and above cannot be codes, so they pass through unchanged.
		return code < 256 ? unicodes[code] : code;
	}

	/**
	 * Encodes text into the codes of this encoding, for writing a content stream.
	 *
	 * @param skipMissing true leaves out characters the encoding lacks; false writes them as '?'
	 */
	public byte[] encode(String text, boolean skipMissing) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int code = -1;
			// This is the fast path for a character whose own value is a code that maps to it.
			if (c < 256 && unicodes[c] == c)
				code = c;
			// Otherwise the lowest code with that Unicode is used. In WinAnsiEncoding, for
			// example, the euro sign U+20AC is written as code 0x80.
			for (int k = 0; k < 256 && code < 0; k++)
				if (unicodes[k] == c)
					code = k;
			// An ASCII character the encoding does not map is still written as its own byte.
			if (code < 0 && c < 128)
				code = c;
			if (code >= 0)
				out.write(code);
			else if (!skipMissing)
				out.write('?');
		}
		return out.toByteArray();
	}

	private static Map loadGlyphList() {
		Map map = new HashMap();
		// The resource holds lines of the form name;hex. If it is missing or unreadable, the
		// exception is caught and the map stays empty or partly filled.
		try (InputStream in = GlyphList.class.getResourceAsStream("/org/apache/pdfbox/resources/glyphlist/glyphlist.txt")) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
			String line;
			while ((line = reader.readLine()) != null) {
				int semi = line.indexOf(';');
				// Comments and lines whose value has a space, meaning a sequence of several code
				// points, are skipped.
				if (line.startsWith("#") || semi < 0 || line.indexOf(' ', semi) >= 0)
					continue;
				// The value is read as hexadecimal, so "A;0041" stores 65. If a name appears
				// twice, the later line wins.
				map.put(line.substring(0, semi), Integer.valueOf(line.substring(semi + 1).trim(), 16));
			}
		} catch (Exception e) {
			// without the list every name goes through codeOf
		}
		return map;
	}
}
