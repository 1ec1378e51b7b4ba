/*
 * Builds renderable font objects from PDF font dictionaries, choosing among Type3, composite Type0
 * and simple fonts by the Subtype entry. getFont is the entry point: it caches each result per
 * dictionary and size, and otherwise calls createFont, which hands off to createType3Font,
 * loadType0Font or the simple-font path. Simple fonts try an embedded program first and otherwise
 * use FontFactory's built-in or fallback fonts. Encodings are resolved by chooseEncoding, with
 * Differences applied to a copy, and widths by loadWidths. Composite fonts build one CharMapFont
 * per descendant and wrap them in a CompositeFont.
 */
package com.solvalio.font;

import com.solvalio.font.type1.metrics.ProfileZeta;
import com.solvalio.font.type1.support.Encoding;
import com.solvalio.font.type1.support.FontProgram;
import com.solvalio.render.RenderContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.PdfUtil2;

import org.apache.fontbox.afm.FontMetrics;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Each instance holds its own cache and Type3 counter, so fonts are shared only between calls on
 * the same factory.
 */
public class FontFactory2 {
	/**
	 * Maps the key built in getFont to the finished font; entries are never removed, so it grows
	 * with each distinct dictionary and size seen.
	 */
	private Hashtable fontCache = new Hashtable();
	/**
	 * Numbers unnamed Type3 fonts; starts at 1 and advances only when a Type3 dictionary has no
	 * Name entry.
	 */
	private int type3Counter = 1;

	private static final String BASE_FONT_KEY = "basefont";
	private static final String FIRST_CHAR_KEY = "firstchar";
	private static final String LAST_CHAR_KEY = "lastchar";
	private static final String WIDTHS_KEY = "widths";
	private static final String FONT_DESCRIPTOR_KEY = "fontdescriptor";
	private static final String MISSING_WIDTH_KEY = "missingwidth";
	private static final String TYPE0_VALUE = "Type0";
	private static final String TYPE3_VALUE = "Type3";
	private static final String CID_TYPE0_VALUE = "CIDFontType0";
	private static final String CID_TYPE2_VALUE = "CIDFontType2";
	private static final String CID_SYSTEM_INFO_KEY = "CIDSystemInfo";
	private static final String REGISTRY_KEY = "registry";
	private static final String ORDERING_KEY = "ordering";
	private static final String ADOBE_VALUE = "Adobe";
	private static final String JAPAN1_VALUE = "Japan1";

	/**
	 * Kind of embedded program chosen in loadFontProgram; KIND_NONE remains only when no font file
	 * entry is set.
	 */
	private static final int KIND_NONE = 0;
	private static final int KIND_TYPE1 = 1;
	private static final int KIND_CID = 2;
	private static final int KIND_TRUETYPE = 3;

	/**
	 * Upper bound for CID ranges in parseCidWidths, so a range ending above 65535 is cut at 65535.
	 */
	private static final int MAX_CID = 0xFFFF;

	/**
	 * Built once when the class loads and shared by every caller of getDefaultFont.
	 */
	private static final BaseFont DEFAULT_FONT = FontFactory.getFont("Helvetica", 10.0F, Encoding.forName("StandardEncoding"),
			ProfileZeta.getInstance());

	/**
	 * Holds the last built-in Japanese program loaded by loadCidFontProgram; it is replaced on
	 * each such load, not read back.
	 */
	private static FontProgram japaneseFontCache;

	public FontFactory2() {

	}

	public BaseFont getFont(Dictionary fontDict, double fontSize, RenderContext renderContext) throws PDFException {
		// The key joins the dictionary's string form and the size, such as "<dict>:12.0", so one
		// dictionary at two sizes yields two cached fonts.
		String key = new StringBuffer(fontDict.toString()).append(":").append(fontSize).toString();
		BaseFont font = (BaseFont) fontCache.get(key);
		if (font != null)
			return font;

		// A PDFException from creation propagates and nothing is cached, so a failing dictionary
		// is tried again on the next call.
		font = createFont(fontDict, fontSize, renderContext);
		fontCache.put(key, font);
		return font;
	}

	private BaseFont createFont(Dictionary fontDict, double fontSize, RenderContext renderContext) throws PDFException {
		ToUnicodeCMap toUnicode = null;
		// The ToUnicode stream is read before dispatch because both the Type0 and the simple-font
		// paths attach it; the Type3 path returns without it.
		PdfStream toUnicodeStream = (PdfStream) PdfObject.dereference(fontDict.getIgnoreCase("ToUnicode"));
		if (toUnicodeStream != null)
			toUnicode = new ToUnicodeCMap(toUnicodeStream);

		if (fontDict.getIgnoreCase("Subtype").equalsName(TYPE3_VALUE)) {
			return createType3Font(fontDict, fontSize, renderContext);
		} else if (fontDict.getIgnoreCase("Subtype").equalsName(TYPE0_VALUE)) {
			BaseFont toret;
			try {
				toret = loadType0Font(fontDict, fontSize);
			} catch (PDFException e) {
				// A CID font that can't be loaded gets a stand-in that draws nothing, as its glyphs are
				// unknown, so the rest of the page and its text survive.
				toret = new AwtFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 1).deriveFont((float) fontSize), "", null, null) {
					// Returns the measured width without drawing, so the text position after this
					// string still advances.
					public double drawText(char[] chrs, com.solvalio.render.ops.RenderContext rc, com.solvalio.render.TextState ts,
							java.awt.Stroke stroke) {
						return measureWidth(chrs, ts);
					}
				};
			}
			// The CMap is marked composite before it is attached to the Type0 font.
			if (toUnicode != null)
				toUnicode.composite = true;
			toret.setTextState(toUnicode);
			return toret;
		} else if (fontDict.getIgnoreCase("Subtype").equalsName(CID_TYPE0_VALUE)
				|| fontDict.getIgnoreCase("Subtype").equalsName(CID_TYPE2_VALUE)) {

			// Descendant CID fonts are only handled through a Type0 parent, so meeting one at top
			// level is an error.
			throw new PDFException(fontDict.getIgnoreCase("Subtype") + " fonts not supported.");
		}

		// Every subtype that reaches here needs a BaseFont name for the font lookup and for the
		// encoding choice.
		PdfObject pdfo = PdfObject.dereference(fontDict.getIgnoreCase(BASE_FONT_KEY));
		if (pdfo == null)
			throw new PDFException("Missing base font name.");

		if (!(pdfo instanceof NameObject))
			throw new PDFException("Invalid font descriptor.");

		String basefont = ((NameObject) pdfo).getValue();

		Dictionary fontDescriptor = null;

		// A missing FontDescriptor gives a null fd, which skips the embedded-program attempt and
		// is passed on to FontFactory as is.
		FontDescriptor fd = wrapFontDescriptor((Dictionary) PdfObject.dereference(fontDict.getIgnoreCase(FONT_DESCRIPTOR_KEY)));

		BaseFont font = null;
		// Any one of the three font file entries is enough to try the embedded program.
		if (fd != null && (fd.getFontFile() != null || fd.getFontFile2() != null || fd.getFontFile3() != null)) {
			try {
				FontProgram fontP = loadFontProgram(fd);
				Encoding encoding2 = chooseEncoding(basefont, fontDict, fontP.getBuiltInEncoding());
				// The name given to ProgramFont is the entry's string form, not the NameObject
				// value read above.
				String basefontS = fontDict.getIgnoreCase(BASE_FONT_KEY).toString();
				font = new ProgramFont(fontP, fontSize, basefontS, encoding2, fd);
			} catch (PDFException e) {
				// An embedded program that can't be loaded is replaced as if the font weren't embedded.
			}
		}
		// Reached when there is no embedded program or its loading threw: first the factory's
		// matching font, then a fallback built from the descriptor.
		if (font == null) {

			Encoding encoding = chooseEncoding(basefont, fontDict, null);

			font = FontFactory.getFont(basefont, (float) fontSize, encoding, fd);

			if (font == null)
				font = FontFactory.createFallbackFont(basefont, fd, (float) fontSize, encoding);
		}

		// Text state, descriptor and widths are set after the font is chosen, so they apply the
		// same way to embedded, built-in and fallback fonts.
		font.setTextState(toUnicode);
		font.setDescriptor(fd);

		loadWidths(font, fontDict, fd);

		return font;
	}

	/**
	 * Resolves the encoding in this order: no entry gives the built-in one, which may be null; a
	 * name gives that named encoding; a dictionary gives its BaseEncoding, else a default picked
	 * by base font name when there is no built-in, else the built-in; Differences then apply on
	 * top.
	 */
	private Encoding chooseEncoding(String baseFont, Dictionary fontDict, Encoding builtinEncoding) throws PDFException {

		// Check for an Encoding entry, if non is specified, the builtin font encoding is used.
		if (fontDict.getIgnoreCase("Encoding") == null)
			return builtinEncoding;

		PdfObject pdfo = fontDict.getIgnoreCase("Encoding");
		if (pdfo instanceof NameObject)
			return Encoding.forName(((NameObject) pdfo).getValue());

		Encoding encoding;
		// Any Encoding entry that is not a name is taken to be, or refer to, a dictionary.
		Dictionary encodingDict = (Dictionary) PdfObject.dereference(pdfo);

		// Check if the encoding dictionary defines a base encoding
		if (encodingDict.getIgnoreCase("BaseEncoding") != null) {
			encoding = Encoding.forName(((NameObject) encodingDict.getIgnoreCase("BaseEncoding")).getValue());
		} else if (builtinEncoding == null) {
			// Without a program's own encoding, the Symbol and ZapfDingbats (or MonotypeSorts)
			// fonts get their named tables and every other font gets the identity encoding.
			if (PdfUtil2.equalsText(baseFont, "Symbol")) {
				encoding = Encoding.forName("Symbol");
			} else if (PdfUtil2.equalsText(baseFont, "ZapfDingbats") || PdfUtil2.equalsText(baseFont, "MonotypeSorts")) {
				encoding = Encoding.forName("ZapfDingbats");
			} else {
				encoding = Encoding.forName("identity");
			}

		} else {
			encoding = builtinEncoding;
		}

		// Apply the differences array
		if (encodingDict.getIgnoreCase("Differences") != null) {
			PdfArray differences = (PdfArray) PdfObject.dereference(encodingDict.getIgnoreCase("Differences"));

			// NOTE: clone the encoding to avoid polluting encoding objects which
			// are shared.
			encoding = (Encoding) encoding.clone();

			applyDifferences(encoding, differences);
		}

		return encoding;
	}

	/**
	 * Walks a Differences array such as [32 /space /exclam 65 /A]: a number sets the current code,
	 * and each name is assigned to that code and advances it, so this maps 32 to space, 33 to
	 * exclam and 65 to A.
	 */
	private void applyDifferences(Encoding encoding, PdfArray differences) throws PDFException {
		if (differences.size() == 0) {
			return;
		}

		// The first element is read as the starting code without a type check.
		int charCode = PdfUtil2.toInt(differences.get(0));

		for (int i = 1; i < differences.size(); i++) {
			PdfObject pdfo = differences.get(i);
			if (pdfo instanceof NumberObject) {
				charCode = PdfUtil2.toInt(pdfo);
			} else {
				String gname = ((NameObject) pdfo).getValue();

				int unicode;

				// The Unicode value comes from the known-name table first and from Encoding.codeOf
				// for names not in it.
				Integer defined = (Integer) Encoding.codesByName.get(gname);
				if (defined != null) {
					unicode = defined.intValue();
				} else {
					unicode = Encoding.codeOf(gname);
				}

				// The cast to char keeps only the low 16 bits of the value.
				encoding.setGlyph(charCode, (char) unicode, gname);
				charCode++;
			}
		}

		// Append Delta to identify that the encoding has been changed to other
		// fonts which share the same encoding object.
		encoding.setName(encoding.getName() + "-Delta");
	}

	/**
	 * Fills the font's width table from FirstChar, LastChar and Widths or, for a standard font
	 * drawn with no Widths, from its AFM metrics over codes 0 to 255.
	 */
	private void loadWidths(BaseFont font, Dictionary fontDict, FontDescriptor descriptor)
			throws PDFException {

		int firstChar = PdfUtil2.toInt(fontDict.getIgnoreCase(FIRST_CHAR_KEY));
		int lastChar = PdfUtil2.toInt(fontDict.getIgnoreCase(LAST_CHAR_KEY));

		PdfArray widthArray = (PdfArray) PdfObject.dereference(fontDict.getIgnoreCase(WIDTHS_KEY));

		int[] widths = null;
		// An empty Widths array is treated the same as a missing one.
		if (widthArray != null && widthArray.size() > 0) {
			widths = new int[widthArray.size()];

			for (int i = 0; i < widthArray.size(); i++)
				widths[i] = PdfUtil2.toInt(widthArray.get(i));
		} else if (font instanceof AwtFont && Standard14Fonts.getAFM(font.getName()) != null) {
			// A standard font drawn without its program takes each code's width from the font's
			// metrics, through the glyph name its encoding gives (or else the name of its Unicode).
			FontMetrics afm = Standard14Fonts.getAFM(font.getName());
			// The range is reset to cover all 256 single-byte codes, whatever FirstChar and
			// LastChar said.
			firstChar = 0;
			lastChar = 255;
			widths = new int[256];
			for (int i = 0; i < widths.length; i++) {
				String glyphName = font.getEncoding().getGlyphName(i);
				if (glyphName == null)
					glyphName = GlyphList.getAdobeGlyphList().codePointToName(font.getEncoding().encodeChar((char) i));
				widths[i] = Math.round(afm.getCharacterWidth(glyphName));
			}
		}

		// widths can still be null here when there is no Widths array and the font is not a
		// standard one handled above.
		font.setWidths(firstChar, lastChar, widths);
		// A MissingWidth of -1 from the descriptor is taken as none given, leaving the fixed width
		// unset.
		if (descriptor != null && descriptor.getMissingWidth() != -1)
			font.setFixedWidth(descriptor.getMissingWidth());
	}

	/**
	 * Picks the font file entry and decodes its stream into a FontProgram; when several entries
	 * are present the later check wins, so FontFile3 beats FontFile2, which beats FontFile.
	 */
	private FontProgram loadFontProgram(FontDescriptor fontDescriptor)
			throws PDFException {
		PdfStream fontFile = null;

		int fontKind = KIND_NONE;
		String subtype = "";

		if (fontDescriptor.getFontFile() != null) {
			fontFile = (PdfStream) PdfObject.dereference(fontDescriptor.getFontFile());
			fontKind = KIND_TYPE1;
			subtype = "Type1";
		}

		if (fontDescriptor.getFontFile2() != null) {
			fontFile = (PdfStream) PdfObject.dereference(fontDescriptor.getFontFile2());
			fontKind = KIND_TRUETYPE;
			subtype = "TrueType";
		}

		if (fontDescriptor.getFontFile3() != null) {
			fontFile = (PdfStream) PdfObject.dereference(fontDescriptor.getFontFile3());

			// For FontFile3 the stream's own Subtype decides the kind: Type1 and MMType1 count as
			// Type1, Type1C and CIDFontType0C as CID, and anything else is rejected.
			subtype = ((NameObject) fontFile.getIgnoreCase("Subtype")).getValue();

			if (fontFile.getIgnoreCase("Subtype").equalsName("Type1")
					|| fontFile.getIgnoreCase("Subtype").equalsName("MMType1")) {
				fontKind = KIND_TYPE1;
			} else if (fontFile.getIgnoreCase("Subtype").equalsName("Type1C")
					|| fontFile.getIgnoreCase("Subtype").equalsName("CIDFontType0C")) {
				fontKind = KIND_CID;
			} else {
				throw new PDFException("Unable to handle "
						+ ((NameObject) fontFile.getIgnoreCase("Subtype")).getValue() + " fonts.");
			}
		}

		if (fontFile == null) {
			throw new PDFException("Missing font file.");
		}

		FontProgram font = null;
		InputStream is;

		try {
			is = new ByteArrayInputStream(fontFile.decodeData());

			if (fontKind == KIND_TRUETYPE) {
				font = new FontProgram(is);
			} else if (fontKind == KIND_TYPE1 || fontKind == KIND_CID) {
				// Only an MMType1 program uses the two-argument constructor with true; for a
				// FontFile entry the subtype stays "Type1".
				if (PdfUtil2.equalsText(subtype, "MMType1")) {
					font = new FontProgram(is, true);
				} else {
					// The font program is either Type1 or CIDFont Type0.
					font = new FontProgram(is);
				}
			} else {
				throw new PDFException("Unsupported font format.");
			}
		} catch (IOException e) {
			throw new PDFException("Error creating embedded font.");
		} catch (FontFormatException e) {
			throw new PDFException("Error creating embedded font.");
		} catch (Throwable e) {
			throw new PDFException("Error creating embedded font.");
		}
		return font;
	}

	/**
	 * Builds a CompositeFont from the DescendantFonts array, one CharMapFont per entry, each with
	 * its own program, CIDToGIDMap, CMap encoding, fixed width and vertical metrics.
	 */
	private BaseFont loadType0Font(Dictionary fontDict, double fontSize) throws PDFException {
		// The BaseFont entry is cast straight to a name, without dereferencing.
		String fontName = ((NameObject) fontDict.getIgnoreCase(BASE_FONT_KEY)).getValue();
		PdfArray descendantFonts = (PdfArray) PdfObject.dereference(fontDict.getIgnoreCase("DescendantFonts"));

		// A CID font consists of three components. First the font file (FontFile, FontFile2, or FontFile3).
		// Second, a CMap entry in the dictionary which maps character codes found in a string displaying text in the
		// font, to character identifiers (CID).
		// Finally, the CIDFont: A PDF object dictionary which contains information about the CID font program.

		PdfArray[] dw2s = new PdfArray[descendantFonts.size()];// DW2 in CIDFont
		PdfArray[] w2s = new PdfArray[descendantFonts.size()];// W2 in CIDFont

		// defaultWidth and defaultWidths live outside the loop, so a DW or W from one descendant
		// carries over to later descendants that lack their own.
		int defaultWidth = 1000; // DW when the CIDFont has none
		GlyphWidths defaultWidths = null;

		String[] descFontNames = new String[descendantFonts.size()];
		CharMapFont[] cmapFonts = new CharMapFont[descendantFonts.size()];

		for (int i = 0; i < descendantFonts.size(); i++) {
			Dictionary descFont = (Dictionary) PdfObject.dereference(descendantFonts.get(i));

			// Only the first descendant takes its BaseFont name; the others are named descFont1,
			// descFont2 and so on.
			if (i == 0 && descFont.getIgnoreCase("BaseFont") != null) {
				descFontNames[i] = ((NameObject) descFont.getIgnoreCase("BaseFont")).getValue();
			} else {
				descFontNames[i] = "descFont" + i;
			}

			if (descFont.getIgnoreCase("DW") != null) {
				defaultWidth = PdfUtil2.toInt(descFont.getIgnoreCase("DW"));
			}

			if (descFont.getIgnoreCase("DW2") != null) {
				dw2s[i] = (PdfArray) PdfObject.dereference(descFont.getIgnoreCase("DW2"));
			}

			if (descFont.getIgnoreCase("W") != null) {
				// W is parsed with the DW in effect at this point, so DW has to be read before it.
				defaultWidths = parseCidWidths((PdfArray) PdfObject.dereference(descFont.getIgnoreCase("W")),
						defaultWidth, fontSize);
			}

			if (descFont.getIgnoreCase("W2") != null) {
				w2s[i] = (PdfArray) PdfObject.dereference(descFont.getIgnoreCase("W2"));
			}

			// Without a descriptor there is no program to find, so the whole Type0 font fails.
			if (descFont.getIgnoreCase("FontDescriptor") == null) {
				throw new PDFException("Missing FontDescriptor in Type0 font.");
			}

			Dictionary fontDescriptor = (Dictionary) PdfObject.dereference(descFont.getIgnoreCase("FontDescriptor"));

			// Read the CIDToGIDMap table.
			StringBuffer cmap = readCidToGid(descFont);

			FontDescriptor fd = wrapFontDescriptor(fontDescriptor);

			FontProgram font = loadCidFontProgram(descFont, fd, fontSize);

			try {
				// The Type0 Encoding is either a predefined CMap name or an embedded CMap stream;
				// every descendant's program gets the same one.
				PdfObject po = fontDict.getIgnoreCase("Encoding");
				if (po instanceof NameObject) {
					font.setEncoding(((NameObject) po).getValue());
				} else {
					PdfStream encodingStream = (PdfStream) PdfObject.dereference(po);
					font.loadCMap(new ByteArrayInputStream(encodingStream.decodeData()));
				}
			} catch (Exception e) {
				throw new PDFException("Error loading CID font: " + e.getMessage());
			}

			cmapFonts[i] = new CharMapFont(font, fontSize, descFontNames[i], cmap, fd);

			// The descriptor's MissingWidth takes precedence over DW as the fixed width.
			if (fontDescriptor.getIgnoreCase(MISSING_WIDTH_KEY) != null) {
				cmapFonts[i].setFixedWidth(PdfUtil2.toInt(fontDescriptor.getIgnoreCase(MISSING_WIDTH_KEY)));
			} else {
				cmapFonts[i].setFixedWidth(defaultWidth);
			}

			// The W widths are installed for codes 0 to 255 only, and defaultWidths is null when
			// no descendant so far had W.
			cmapFonts[i].setWidthTable(0, 255, defaultWidths);

			if (dw2s[i] != null) {
				// Only the first two DW2 entries are used, as the two values passed to
				// setVerticalMetrics.
				cmapFonts[i].setVerticalMetrics(PdfUtil2.toInt(dw2s[i].get(0)), PdfUtil2.toInt(dw2s[i].get(1)));
			}
		}

		return new CompositeFont(fontName, fontSize, cmapFonts);
	}

	/**
	 * Uses the embedded program when the descriptor has one; otherwise only Adobe-Japan1 is
	 * handled, through a bundled resource, and every other registry and ordering fails.
	 */
	private FontProgram loadCidFontProgram(Dictionary descendantFont, FontDescriptor fd, double fontSize)
			throws PDFException {
		if (fd.getFontFile() != null || fd.getFontFile2() != null || fd.getFontFile3() != null) {
			return loadFontProgram(fd);
		}

		// No embedded font file: use a built-in CID font.
		Dictionary cidSystemInfo = (Dictionary) PdfObject
				.dereference(descendantFont.getIgnoreCase(CID_SYSTEM_INFO_KEY));

		if (cidSystemInfo == null) {
			throw new PDFException("Unknown CID font.");
		}

		// Registry and Ordering are cast straight to string objects, without dereferencing.
		String registry = ((StringObject) cidSystemInfo.getIgnoreCase(REGISTRY_KEY)).asString();
		String ordering = ((StringObject) cidSystemInfo.getIgnoreCase(ORDERING_KEY)).asString();

		if (PdfUtil2.equalsText(registry, ADOBE_VALUE) && PdfUtil2.equalsText(ordering, JAPAN1_VALUE)) {
			// Japanese Font
			try {
				InputStream japanFontStream;

				// The path starts with a slash, so the resource is looked up from the classpath
				// root and must be packaged with the application.
				japanFontStream = this.getClass().getResourceAsStream("/fonts/KozMin-Regular-Acro");
				if (japanFontStream == null) {
					throw new PDFException("Japanese fonts need to be installed.");
				}

				// Load the complete font file into a byte array.
				java.io.ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				// Reads in 256-byte chunks until read returns -1 at the end of the stream, or 0.
				byte[] tempByte = new byte[256];
				int bytesRead = japanFontStream.read(tempByte);
				while (bytesRead > 0) {
					buffer.write(tempByte, 0, bytesRead);
					bytesRead = japanFontStream.read(tempByte);
				}
				japanFontStream.close();

				// The whole program is buffered first, so FontProgram parses it from memory.
				japanFontStream = new java.io.ByteArrayInputStream(buffer.toByteArray());

				japaneseFontCache = new FontProgram(japanFontStream, false);
			} catch (PDFException e) {
				// The PDFException for a missing resource is rethrown unchanged so its message is
				// not replaced by the generic one below.
				throw e;
			} catch (java.io.IOException e) {
				throw new PDFException("Error loading font: " + e.getMessage());
			} catch (Exception e) {
				throw new PDFException("Error creating font.");
			}

			return japaneseFontCache;
		} else {
			throw new PDFException("Unknown CID font: " + registry + "::" + ordering);
		}
	}

	/**
	 * Parses a W array into GlyphWidths. For example [1 [500 600] 10 12 250] sets CID 1 to 500 and
	 * CID 2 to 600, then CIDs 10 through 12 to 250; a trailing entry with too few elements ends
	 * parsing without error.
	 */
	private GlyphWidths parseCidWidths(PdfArray widths, int defaultWidth, double fontSize) {
		int i = 0;

		GlyphWidths gw = new GlyphWidths(fontSize, defaultWidth);

		while (i < widths.size()) {
			// If there is an array for the width, then it is an entry of the
			// form: c [w1 w2 ... wn], being c is the first char, and wi the
			// width of the char c+i-1. Otherwise it is c_first c_last w.

			int firstChar = PdfUtil2.toInt(widths.get(i));

			if (i + 1 >= widths.size()) {
				break;
			}

			if (widths.get(i + 1) instanceof PdfArray) {
				PdfArray wc = (PdfArray) widths.get(i + 1);
				for (int j = 0; j < wc.size(); j++)
					gw.setWidth(firstChar + j, PdfUtil2.toInt(wc.get(j)));
				i += 2;
			} else {
				if (i + 2 >= widths.size()) {
					break;
				}

				// lastChar is clamped to MAX_CID and the loop starts no lower than 0, so a range
				// entry -5 70000 300 sets CIDs 0 to 65535 to 300.
				int lastChar = Math.min(PdfUtil2.toInt(widths.get(i + 1)), MAX_CID);
				int width_i = PdfUtil2.toInt(widths.get(i + 2));

				for (int j = Math.max(firstChar, 0); j <= lastChar; j++)
					gw.setWidth(j, width_i);

				i += 3;
			}
		}
		return gw;
	}

	/**
	 * Turns a CIDToGIDMap stream into a string whose char at index n is the glyph id for CID n; a
	 * name value such as Identity, or no entry at all, returns null.
	 */
	private StringBuffer readCidToGid(Dictionary descendantFont) throws PDFException {
		StringBuffer cmap = null;

		PdfObject po = PdfObject.dereference(descendantFont.getIgnoreCase("CIDToGIDMap"));
		if (po != null && po instanceof PdfStream) {
			PdfStream cidToGidStream = (PdfStream) po;

			cmap = new StringBuffer();

			byte[] cidToGid = cidToGidStream.decodeData();
			for (int i = 0; i + 1 < cidToGid.length; i += 2) {
				// Each entry is two bytes, high byte first: 0x01 then 0x2C give glyph 300; a
				// trailing odd byte is ignored.
				int cid = (((int) cidToGid[i]) & 0xff) << 8 | (((int) cidToGid[i + 1]) & 0xff);
				cmap.append((char) cid);
			}
		}
		return cmap;
	}

	/**
	 * Type3 fonts get no ToUnicode and no descriptor, and their widths come only from the
	 * dictionary's Widths.
	 */
	private BaseFont createType3Font(Dictionary fontDict, double fontSize, RenderContext renderContext)
			throws PDFException {
		String type3Name = "Type3-" + type3Counter;

		// A named Type3 font uses its Name and leaves the counter alone, so the next unnamed font
		// gets the current number.
		if (fontDict.getIgnoreCase("name") != null) {
			type3Name = ((NameObject) fontDict.getIgnoreCase("name")).getValue();
		} else {
			type3Counter++;
		}

		// No built-in encoding is passed, so a Type3 encoding dictionary without BaseEncoding gets
		// Symbol, ZapfDingbats or identity by the font's name.
		Encoding encoding = chooseEncoding(type3Name, fontDict, null);

		BaseFont font = new Type3Font(fontDict, type3Name, encoding, fontSize, renderContext);

		loadWidths(font, fontDict, null);

		return font;
	}

	/**
	 * Gets the default font, Helvetica at size 10 with the standard encoding.
	 *
	 * @return the default font
	 */
	public static final BaseFont getDefaultFont() {
		return DEFAULT_FONT;
	}

	/*
	 * Return a wrapped FontDescriptor
	 */
	private FontDescriptor wrapFontDescriptor(Dictionary dict) throws PDFException {
		// A null dictionary gives null, which callers test to tell that no descriptor was given.
		if (dict != null)
			return new FontDescriptor(dict);
		else
			return null;
	}
}
