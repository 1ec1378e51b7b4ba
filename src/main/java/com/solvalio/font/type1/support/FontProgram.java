/*
 * Loads a font program from raw bytes, choosing the fontbox parser by the leading bytes, and then
 * answers outline and advance queries. The constructor sets exactly one of type1, cff and
 * trueType, together with the units per em and bounding box, and for non-TrueType fonts the font
 * matrix. A Type 0 font then calls setEncoding or loadCMap, and the presence of that CMap changes
 * how getGlyph reads its argument. getGlyph uses trueTypeGid for TrueType and glyphName for simple
 * Type 1 and CFF fonts. glyphName fills its lookup maps on first use and keeps them for later
 * calls.
 */
package com.solvalio.font.type1.support;

import com.solvalio.pdf.PDFException;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.cff.CFFType1Font;
import org.apache.fontbox.cff.Type2CharString;
import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.cmap.CMapParser;
import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.HeaderTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.type1.Type1Font;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

import java.awt.FontFormatException;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An embedded or bundled font program (Type 1, CFF, TrueType, OpenType, CID-keyed CFF) with the
 * CMap of a Type 0 font. The parsing is handed on to fontbox; this class gives the outlines,
 * advances and metrics the fonts draw with, in glyph units.
 *
 * A simple font asks for glyphs by Unicode (the codes after its Encoding); once a CMap is set
 * (Type 0 font) glyphs are asked for by CID, or by GID where a CIDToGIDMap applies.
 */
public class FontProgram {
	/** Work buffer of the block decoder (font.type1.support.BlockDecoder). */
	short[] decodeBuffer = new short[4096];

	/**
	 * After construction exactly one of type1, cff and trueType is non-null, and every lookup
	 * below branches on which one it is.
	 */
	private Type1Font type1;
	private CFFFont cff;
	private TrueTypeFont trueType;
	/**
	 * Null until setEncoding or loadCMap is called. Once it is set, getGlyph takes its argument as
	 * a CID or GID instead of Unicode.
	 */
	private CMap cmap;

	private Rectangle2D bounds;
	/**
	 * 1000 is kept when a font matrix has a zero first entry.
	 */
	private double unitsPerEm = 1000;
	private AffineTransform fontMatrix;

	/**
	 * The three TrueType tables are tried in order by trueTypeGid, and any of them may be null.
	 */
	private CmapLookup unicodeCmap;
	private CmapSubtable symbolCmap;
	private CmapSubtable macCmap;
	/** Unicode to glyph name for the glyphs of a Type 1 or CFF font, built on first use */
	private Map namesByUnicode;
	/** code to glyph name of the built-in encoding, read on first use */
	private Map builtInNames;

	public FontProgram(InputStream in) throws IOException, FontFormatException {
		this(in, false);
	}

	/**
	 * @param hasHeader true when the data carries PFB segment headers; the format is also
	 *            recognised from the data itself
	 */
	public FontProgram(InputStream in, boolean hasHeader) throws IOException, FontFormatException {
		// The whole stream is read into memory, and the format is chosen from the first bytes.
		byte[] data = in.readAllBytes();
		try {
			// 0x80 followed by 1 is the PFB segment marker.
			if (data.length > 1 && (data[0] & 0xff) == 0x80 && data[1] == 1) {
				type1 = Type1Font.createWithPFB(data);
			} else if (startsWith(data, new byte[] { 0, 1, 0, 0 }) || startsWith(data, "true".getBytes())) {
				trueType = new TTFParser(true).parse(new RandomAccessReadBuffer(data));
			} else if (startsWith(data, "OTTO".getBytes())) {
				OpenTypeFont otf = new OTFParser(true).parse(new RandomAccessReadBuffer(data));
				// OpenType with CFF outlines is handled as CFF, and any other OpenType as
				// TrueType.
				if (otf.isPostScript())
					cff = otf.getCFF().getFont();
				else
					trueType = otf;
			} else if (startsWith(data, "%!".getBytes())) {
				type1 = parseType1(data);
			} else if (data.length > 4 && data[0] == 1) {
				cff = (CFFFont) new CFFParser().parse(new RandomAccessReadBuffer(data)).get(0);
			} else {
				throw new FontFormatException("Unknown font program format.");
			}
		} catch (FontFormatException e) {
			// FontFormatException passes through unchanged. Any other parser failure becomes an
			// IOException that keeps only the message.
			throw e;
		} catch (Exception e) {
			throw new IOException("Invalid font program: " + e.getMessage());
		}

		if (trueType != null) {
			HeaderTable head = trueType.getHeader();
			unitsPerEm = head.getUnitsPerEm();
			// The head table bounds are converted from corners to x, y, width and height, in font
			// units.
			bounds = new Rectangle2D.Double(head.getXMin(), head.getYMin(), head.getXMax() - head.getXMin(), head.getYMax() - head.getYMin());
			CmapTable cmaps = trueType.getCmap();
			if (cmaps != null) {
				try {
					// A font with no Unicode table throws here. The exception is ignored, so
					// unicodeCmap stays null.
					unicodeCmap = trueType.getUnicodeCmapLookup(false);
				} catch (IOException e) {
					// no Unicode table: the symbol and Macintosh tables below serve
				}
				symbolCmap = cmaps.getSubtable(CmapTable.PLATFORM_WINDOWS, CmapTable.ENCODING_WIN_SYMBOL);
				macCmap = cmaps.getSubtable(CmapTable.PLATFORM_MACINTOSH, CmapTable.ENCODING_MAC_ROMAN);
			}
		} else {
			List matrix = type1 != null ? type1.getFontMatrix() : cff.getFontMatrix();
			double[] m = new double[6];
			for (int i = 0; i < 6; i++)
				m[i] = Double.parseDouble(String.valueOf(matrix.get(i))); // 0.001, not the float widened
			fontMatrix = new AffineTransform(m);
			// The horizontal scale is the reciprocal of the units per em, and a zero entry would
			// divide by zero.
			if (m[0] != 0)
				unitsPerEm = 1 / m[0];
			BoundingBox box = type1 != null ? type1.getFontBBox() : cff.getFontBBox();
			bounds = new Rectangle2D.Double(box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight());
		}
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		if (data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
			if (data[i] != prefix[i])
				return false;
		return true;
	}

	/**
	 * A Type 1 program as embedded in PDF: the cleartext part up to "eexec", then the encrypted
	 * part, then the trailer of zeros and cleartomark, which is dropped.
	 */
	private static Type1Font parseType1(byte[] data) throws IOException {
		// ISO-8859-1 maps each byte to one char, so string indices are byte offsets.
		String text = new String(data, "ISO-8859-1");
		int eexec = text.indexOf("eexec");
		if (eexec < 0)
			throw new IOException("Missing eexec.");
		// The encrypted part starts after "eexec" and the whitespace that follows it.
		int start = eexec + 5;
		while (start < data.length && (data[start] == '\r' || data[start] == '\n' || data[start] == ' ' || data[start] == '\t'))
			start++;
		int end = text.lastIndexOf("cleartomark");
		// Without a cleartomark after the start, everything to the end of the data is treated as
		// the encrypted part.
		if (end < start) {
			end = data.length;
		} else {
			// The zeros and whitespace before cleartomark are trimmed back from that point.
			while (end > start && (data[end - 1] == '0' || Character.isWhitespace((char) data[end - 1])))
				end--;
		}
		// The cleartext segment includes "eexec" and the whitespace after it.
		byte[] clear = new byte[start];
		System.arraycopy(data, 0, clear, 0, start);
		byte[] binary = new byte[end - start];
		System.arraycopy(data, start, binary, 0, binary.length);
		return Type1Font.createWithSegments(clear, binary);
	}

	/**
	 * The built-in encoding of a Type 1 or CFF program; null for TrueType and CID-keyed fonts.
	 */
	public Encoding getBuiltInEncoding() throws PDFException {
		org.apache.fontbox.encoding.Encoding builtIn = null;
		if (type1 != null)
			builtIn = type1.getEncoding();
		else if (cff instanceof CFFType1Font)
			builtIn = ((CFFType1Font) cff).getEncoding();
		if (builtIn == null)
			return null;
		// A new instance is built on every call and is not shared. Codes with no name in the
		// built-in encoding keep identity values.
		Encoding encoding = new Encoding("builtin");
		encoding.setNames(builtIn.getCodeToNameMap(), GlyphList.getAdobeGlyphList());
		return encoding;
	}

	/** FontBBox in glyph units */
	public Rectangle2D getBounds() {
		return bounds;
	}

	public double getUnitsPerEm() {
		return unitsPerEm;
	}

	/** The FontMatrix of a Type 1 or CFF program; null for TrueType. */
	public AffineTransform getFontMatrix() {
		return fontMatrix;
	}

	/**
	 * Glyphs are always asked for by the code after the font's encode().
	 */
	public boolean needsEncoding() throws IOException {
		return true;
	}

	public int getWritingMode() {
		// A font without a CMap is always horizontal.
		return cmap == null ? 0 : cmap.getWMode();
	}

	/** Sets a predefined CMap of a Type 0 font, such as Identity-H. */
	public void setEncoding(String cmapName) throws IOException {
		// This replaces any CMap set before.
		cmap = new CMapParser().parsePredefined(cmapName);
	}

	/** Reads the embedded CMap of a Type 0 font. */
	public void loadCMap(InputStream in) throws IOException {
		cmap = new CMapParser().parse(new RandomAccessReadBuffer(in));
	}

	/** The CMap of a Type 0 font, or null for a simple font. */
	public CMap getCMap() {
		return cmap;
	}

	/**
	 * @param c Unicode for a simple font; CID or GID for a Type 0 font
	 */
	public Glyph getGlyph(char c) throws IOException {
		if (trueType != null) {
			// With a CMap, c is already a glyph id. Otherwise it is looked up as Unicode.
			int gid = cmap != null ? c : trueTypeGid(c);
			GlyphData data = trueType.getGlyph().getGlyph(gid);
			// A missing outline gives an empty path, but the advance is still read for that gid.
			Shape outline = data == null ? new GeneralPath() : data.getPath();
			return new Glyph(outline, trueType.getAdvanceWidth(gid));
		}
		if (cmap != null || cff instanceof CFFCIDFont) {
			// c is passed straight through as the CID or GID key.
			Type2CharString charString = cff.getType2CharString(c);
			return new Glyph(charString.getPath(), charString.getWidth());
		}
		// Simple Type 1 and CFF fonts are reached through a glyph name.
		String glyphName = glyphName(c);
		if (type1 != null)
			return new Glyph(type1.getPath(glyphName), type1.getWidth(glyphName));
		CFFType1Font font = (CFFType1Font) cff;
		return new Glyph(font.getPath(glyphName), font.getWidth(glyphName));
	}

	private int trueTypeGid(char c) throws IOException {
		// The tables are tried in order: Unicode, symbol, Macintosh, then the glyph name in the
		// font. Zero means not found.
		int gid = unicodeCmap == null ? 0 : unicodeCmap.getGlyphId(c);
		// symbolic fonts map their codes into F000-F0FF, or use the Macintosh table
		for (int high = 0; gid == 0 && symbolCmap != null && high <= 0xF200; high += (high == 0 ? 0xF000 : 0x100))
			gid = symbolCmap.getGlyphId(high + (c & 0xff));
		if (gid == 0 && macCmap != null && c < 256)
			gid = macCmap.getGlyphId(c);
		if (gid == 0) {
			String name = GlyphList.getAdobeGlyphList().codePointToName(c);
			// A negative result from nameToGID becomes 0, the .notdef glyph.
			gid = Math.max(0, trueType.nameToGID(name));
		}
		return gid;
	}

	/**
	 * Glyph name of a Unicode value in a Type 1 or CFF font: the Adobe Glyph List name, else a
	 * glyph of the font whose name stands for that value, else the built-in encoding of the code.
	 */
	private String glyphName(char c) throws IOException {
		String name = GlyphList.getAdobeGlyphList().codePointToName(c);
		// The font is asked first for the Adobe name of c.
		if (hasGlyph(name))
			return name;
		if (namesByUnicode == null) {
			// The reverse map is built once over every glyph of the font. The first glyph found
			// for a Unicode value wins, and names whose Unicode is more than one char are left
			// out.
			namesByUnicode = new HashMap();
			Iterator names = glyphNames();
			while (names.hasNext()) {
				String glyph = (String) names.next();
				String unicode = GlyphList.getAdobeGlyphList().toUnicode(glyph);
				if (unicode == null)
					unicode = GlyphList.getZapfDingbats().toUnicode(glyph);
				if (unicode != null && unicode.length() == 1 && !namesByUnicode.containsKey(unicode))
					namesByUnicode.put(unicode, glyph);
			}
		}
		name = (String) namesByUnicode.get(String.valueOf(c));
		if (name != null)
			return name;
		if (builtInNames == null) {
			// As a last step c is read as a code of the built-in encoding.
			org.apache.fontbox.encoding.Encoding builtIn = type1 != null ? type1.getEncoding() : ((CFFType1Font) cff).getEncoding();
			builtInNames = builtIn == null ? new HashMap() : builtIn.getCodeToNameMap();
		}
		name = (String) builtInNames.get(Integer.valueOf(c));
		return name != null ? name : ".notdef";
	}

	private boolean hasGlyph(String name) {
		// The cast is reached only for non-CID CFF fonts, because getGlyph handles CID-keyed fonts
		// before calling glyphName.
		return type1 != null ? type1.hasGlyph(name) : ((CFFType1Font) cff).hasGlyph(name);
	}

	private Iterator glyphNames() {
		if (type1 != null)
			return type1.getCharStringsDict().keySet().iterator();
		List names = new java.util.ArrayList();
		// In CFF, glyph names come from the charset, one per GID.
		for (int gid = 0; gid < cff.getNumCharStrings(); gid++)
			names.add(cff.getCharset().getNameForGID(gid));
		return names.iterator();
	}

	/**
	 * Copies len bytes of a block into out as unsigned values; returns the count written.
	 */
	int decode(byte[] in, int len, int encoding, short[] out, int off, int window) {
		// The copy is capped at the room left after off. For example, len 10 with off 4090 in a
		// 4096 buffer copies and returns 6.
		int n = Math.min(len, out.length - off);
		for (int i = 0; i < n; i++)
			out[off + i] = (short) (in[i] & 0xff);
		return n;
	}

	void visit(Leaf leaf) {
		// a leaf holds no glyph data of its own
	}
}
