/*
 * Resolves a PDF font name to a drawable font, preferring the fourteen standard fonts and falling
 * back to installed AWT fonts. On the first getFont call, initFonts builds four tables: the
 * standard font table, a map from common variant spellings onto its keys, and two indexes of the
 * installed fonts by lowercased face name and PostScript name. Installed fonts that match a
 * standard name replace its built-in face. getFont then tries the alias map, the standard table
 * and the installed fonts in that order, while createFallbackFont picks a generic serif or
 * sans-serif face for callers that found nothing.
 */
package com.solvalio.font;

import com.solvalio.font.type1.metrics.ProfileNu;
import com.solvalio.font.type1.metrics.ProfileDelta;
import com.solvalio.font.type1.metrics.ProfileTheta;
import com.solvalio.font.type1.metrics.ProfileGamma;
import com.solvalio.font.type1.metrics.ProfileXi;
import com.solvalio.font.type1.metrics.ProfileEta;
import com.solvalio.font.type1.metrics.ProfileMu;
import com.solvalio.font.type1.metrics.ProfileZeta;
import com.solvalio.font.type1.metrics.ProfileKappa;
import com.solvalio.font.type1.metrics.ProfileIota;
import com.solvalio.font.type1.metrics.ProfileBeta;
import com.solvalio.font.type1.metrics.ProfileEpsilon;
import com.solvalio.font.type1.metrics.ProfileAlpha;
import com.solvalio.font.type1.metrics.ProfileLambda;
import com.solvalio.font.type1.support.Encoding;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;

public class FontFactory {
	/**
	 * Lowercased standard font name to PdfFont; it stays null until the first getFont call fills
	 * it, and that null check is how getFont knows it must initialise.
	 */
	public static HashMap fonts;
	/**
	 * Lowercased variant spellings, including comma-suffixed ones, mapped to keys of fonts.
	 */
	private static HashMap aliases;

	private static Font[] systemFonts;
	/**
	 * Installed fonts keyed by lowercased face name; when two installed fonts share a name, the
	 * one later in getAllFonts wins.
	 */
	private static HashMap systemFontsByName;
	private static HashMap systemFontsByPsName;
	
	/**
	 * Generic faces at size 10 that stand in for the standard fonts until an installed font
	 * replaces them; getFont and createFallbackFont derive the wanted size and style from them.
	 */
	private static Font sansSerifFont = new Font("SansSerif", Font.PLAIN, 10);
	private static Font serifFont = new Font("Serif", Font.PLAIN, 10);
	private static Font dialogFont = new Font("DialogInput", Font.PLAIN, 10);

	private final static String BOLD = "bold";
	private final static String ITALIC = "italic";
	private final static String BOLD_ITALIC = "bolditalic";
	/**
	 * Bits of the font descriptor's Flags value, tested only by createFallbackFont.
	 */
	private final static int FLAG_ITALIC = 0x0040;
	private final static int FLAG_SERIF = 0x0002;

	/**
	 * Returns a font for the name at size sz, or null when neither the standard table nor the
	 * installed fonts match. For example, "Arial,Bold" lowercases to "arial,bold", which the alias
	 * map turns into "helvetica-bold", so the standard PdfFont builds the glyph. "Verdana,Bold"
	 * finds no alias and no standard entry, so its suffix sets BOLD and "verdana" is looked up
	 * among the installed fonts. The caller's own spelling, not the key, is what gets passed on to
	 * the font.
	 */
	public static BaseFont getFont(String strFontName, float sz, Encoding encoding, FontDescriptor descriptor) {
		if (fonts == null)
			initFonts();

		// Lowercasing first makes every lookup below case-insensitive, since all map keys are
		// stored in lowercase.
		String strKey = strFontName.toLowerCase();

		// Add aliases.
		if (aliases.containsKey(strKey))
			strKey = (String)aliases.get(strKey);

		PdfFont f = (PdfFont)fonts.get(strKey);
		if (f != null)
			return f.createGlyph(strFontName, sz, encoding, descriptor);

		// Only reached when the name is not a standard font; the text after the first comma picks
		// the style.
		int style = Font.PLAIN;
		if (strKey.indexOf(',') != -1) {
			String strSuffix = strKey.substring(strKey.indexOf(',') + 1);

			if (PdfUtil2.equalsTextIgnoreCase(strSuffix, BOLD)) {
				style = Font.BOLD;
			} else if (PdfUtil2.equalsTextIgnoreCase(strSuffix, ITALIC)) {
				style = Font.ITALIC;
			} else if (PdfUtil2.equalsTextIgnoreCase(strSuffix, BOLD_ITALIC)) {
				style = Font.BOLD | Font.ITALIC;
			}

			// An unknown suffix leaves the comma in the key, so a name such as "foo,black" is
			// looked up whole among the installed fonts.
			if (style != Font.PLAIN) {
				strKey = strKey.substring(0, strKey.indexOf(','));
			}
		}

		// Face names are tried before PostScript names; deriveFont sets both the style and the
		// point size, for example BOLD at 12.
		if (systemFontsByName.containsKey(strKey)) {
			Font font = (Font)systemFontsByName.get(strKey);
			return new AwtFont(font.deriveFont(style, sz), strFontName, encoding, descriptor);
		}
		if (systemFontsByPsName.containsKey(strKey)) {
			Font font = (Font)systemFontsByPsName.get(strKey);
			return new AwtFont(font.deriveFont(style, sz), strFontName, encoding, descriptor);
		}

		return null;
	}

	/**
	 * Must run before any lookup, because getFont dereferences aliases and both system indexes
	 * without null checks. The order of steps inside matters too: the indexes and the install loop
	 * must finish before deriveStyleIfMissing, which relies on the plain faces having already been
	 * replaced.
	 */
	private static void initFonts() {
		fonts = new HashMap();
		// Each entry binds a standard name to a bundled Type 1 resource path, the AWT face used
		// until an installed font replaces it, and its metrics profile singleton.
		fonts.put("courier", new PdfFont("courier", "/fonts/qc.pfb", dialogFont, ProfileGamma.getInstance()));
		fonts.put("courier-bold", new PdfFont("courier-bold", "/fonts/qcb.pfb", dialogFont.deriveFont(Font.BOLD), ProfileDelta.getInstance()));
		fonts.put("courier-oblique", new PdfFont("courier-oblique", "/fonts/qci.pfb", dialogFont.deriveFont(Font.ITALIC), ProfileTheta.getInstance()));
		fonts.put("courier-boldoblique", new PdfFont("courier-boldoblique", "/fonts/qcbi.pfb", dialogFont.deriveFont(Font.BOLD | Font.ITALIC), ProfileNu.getInstance()));
		fonts.put("helvetica", new PdfFont("helvetica", "/fonts/qh.pfb", sansSerifFont, ProfileZeta.getInstance()));
		fonts.put("helvetica-bold", new PdfFont("helvetica-bold", "/fonts/qhb.pfb", sansSerifFont.deriveFont(Font.BOLD), ProfileEta.getInstance()));
		fonts.put("helvetica-oblique", new PdfFont("helvetica-oblique", "/fonts/qhi.pfb", sansSerifFont.deriveFont(Font.ITALIC), ProfileMu.getInstance()));
		fonts.put("helvetica-boldoblique", new PdfFont("helvetica-boldoblique", "/fonts/qhbi.pfb", sansSerifFont.deriveFont(Font.BOLD | Font.ITALIC), ProfileXi.getInstance()));
		fonts.put("times-roman", new PdfFont("times-roman", "/fonts/qt.pfb", serifFont, ProfileAlpha.getInstance()));
		fonts.put("times-bold", new PdfFont("times-bold", "/fonts/qtb.pfb", serifFont.deriveFont(Font.BOLD), ProfileBeta.getInstance()));
		fonts.put("times-italic", new PdfFont("times-italic", "/fonts/qti.pfb", serifFont.deriveFont(Font.ITALIC), ProfileEpsilon.getInstance()));
		fonts.put("times-bolditalic", new PdfFont("times-bolditalic", "/fonts/qtbi.pfb", serifFont.deriveFont(Font.BOLD | Font.ITALIC), ProfileIota.getInstance()));
		fonts.put("symbol", new PdfFont("symbol", "/fonts/qsy.pfb", sansSerifFont, ProfileKappa.getInstance()));
		fonts.put("zapfdingbats", new PdfFont("zapfdingbats", "/fonts/qzd.pfb", sansSerifFont, ProfileLambda.getInstance()));

		// Keys must be lowercase, because both getFont and the install loop lowercase names before
		// looking them up.
		aliases = new HashMap();
		aliases.put("timesroman",  "times-roman");
		aliases.put("timesnewroman",  "times-roman");
		aliases.put("timesnewromanps", "times-roman");
		aliases.put("timesnewromanpsmt", "times-roman");
		aliases.put("timesroman-bold",  "times-bold");
		aliases.put("timesnewroman-bold",  "times-bold");
		aliases.put("timesnewroman,bold",  "times-bold");
		aliases.put("timesnewromanps-bold",  "times-bold");
		aliases.put("timesnewromanps-boldmt",  "times-bold");
		aliases.put("timesroman-italic",  "times-italic");
		aliases.put("timesnewroman-italic",  "times-italic");
		aliases.put("timesnewroman,italic",  "times-italic");
		aliases.put("timesnewromanps-italic",  "times-italic");
		aliases.put("timesnewromanps-italicmt",  "times-italic");
		aliases.put("timesroman-bolditalic",  "times-bolditalic");
		aliases.put("timesnewroman-bolditalic",  "times-bolditalic");
		aliases.put("timesnewroman,bolditalic",  "times-bolditalic");
		aliases.put("timesnewromanps-bolditalic",  "times-bolditalic");
		aliases.put("timesnewromanps-bolditalicmt",  "times-bolditalic");
		aliases.put("arial", "helvetica");
		aliases.put("arialmt", "helvetica");
		aliases.put("helvetica,bold", "helvetica-bold");
		aliases.put("arial-bold", "helvetica-bold");
		aliases.put("arial,bold", "helvetica-bold");
		aliases.put("arial-boldmt", "helvetica-bold");
		aliases.put("helvetica-italic", "helvetica-oblique");
		aliases.put("helvetica,italic", "helvetica-oblique");
		aliases.put("arial-italic", "helvetica-oblique");
		aliases.put("arial,italic", "helvetica-oblique");
		aliases.put("arial-italicmt", "helvetica-oblique");
		aliases.put("helvetica-bolditalic", "helvetica-boldoblique");
		aliases.put("helvetica,bolditalic", "helvetica-boldoblique");
		aliases.put("arial-bolditalic", "helvetica-boldoblique");
		aliases.put("arial,bolditalic", "helvetica-boldoblique");
		aliases.put("arial-bolditalicmt", "helvetica-boldoblique");
		aliases.put("couriernew", "courier");
		aliases.put("couriernewpsmt", "courier");
		aliases.put("courier,bold", "courier-bold");
		aliases.put("couriernew-bold", "courier-bold");
		aliases.put("couriernew,bold", "courier-bold");
		aliases.put("couriernewps-boldmt", "courier-bold");
		aliases.put("courier,italic", "courier-oblique");
		aliases.put("couriernew-italic", "courier-oblique");
		aliases.put("couriernew,italic", "courier-oblique");
		aliases.put("couriernewps-italicmt", "courier-oblique");
		aliases.put("courier,bolditalic", "courier-boldoblique");
		aliases.put("couriernew-bolditalic", "courier-boldoblique");
		aliases.put("couriernew,bolditalic", "courier-boldoblique");
		aliases.put("couriernewps-bolditalicmt", "courier-boldoblique");

		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		systemFonts = ge.getAllFonts();

		systemFontsByName = new HashMap();
		systemFontsByPsName = new HashMap();

		// Both indexes are filled for every installed font, so getFont can later reach installed
		// fonts that replace no standard font.
		for (int i = 0; i < systemFonts.length; i++) {
			systemFontsByName.put(systemFonts[i].getFontName().toLowerCase(), systemFonts[i]);
			systemFontsByPsName.put(systemFonts[i].getPSName().toLowerCase(), systemFonts[i]);
		}

		// install matching system fonts into our font dictionary
		for (int i = 0; i < systemFonts.length; i++) {
			// An installed font's face name may hit a standard key directly or through an alias,
			// while its PostScript name is tried against aliases only. For example, a face named
			// "Arial" maps through "arial" to helvetica. When several installed fonts map to the
			// same slot, the last one set wins.
			if (fonts.containsKey(systemFonts[i].getFontName().toLowerCase()))
				((PdfFont)fonts.get(systemFonts[i].getFontName().toLowerCase())).setFont(systemFonts[i]);
			else if (aliases.containsKey(systemFonts[i].getFontName().toLowerCase()))
				((PdfFont)fonts.get(aliases.get(systemFonts[i].getFontName().toLowerCase()))).setFont(systemFonts[i]);
			else if (aliases.containsKey(systemFonts[i].getPSName().toLowerCase()))
				((PdfFont)fonts.get(aliases.get(systemFonts[i].getPSName().toLowerCase()))).setFont(systemFonts[i]);
		}

		// Styled slots that no installed font filled borrow the plain family's installed face with
		// the style applied; with only Arial installed, helvetica-bold becomes Arial derived to
		// BOLD. If the plain slot also kept its default, the styled slot keeps its own default.
		deriveStyleIfMissing(fonts, "courier-bold", "courier", Font.BOLD);
		deriveStyleIfMissing(fonts, "helvetica-bold", "helvetica", Font.BOLD);
		deriveStyleIfMissing(fonts, "times-bold", "times-roman", Font.BOLD);

		deriveStyleIfMissing(fonts, "courier-oblique", "courier", Font.ITALIC);
		deriveStyleIfMissing(fonts, "helvetica-oblique", "helvetica", Font.ITALIC);
		deriveStyleIfMissing(fonts, "times-italic", "times-roman", Font.ITALIC);

		deriveStyleIfMissing(fonts, "courier-boldoblique", "courier", Font.BOLD | Font.ITALIC);
		deriveStyleIfMissing(fonts, "helvetica-boldoblique", "helvetica", Font.BOLD | Font.ITALIC);
		deriveStyleIfMissing(fonts, "times-bolditalic", "times-roman", Font.BOLD | Font.ITALIC);
	}
	
	/**
	 * Both keys must exist in fonts, since neither lookup is null-checked; every call in initFonts
	 * passes keys put there at its start. The face is replaced only when key still reports a
	 * default font and backupFontKey does not.
	 */
	private static void deriveStyleIfMissing(HashMap fonts, String key, String backupFontKey, int style) {
		PdfFont font = (PdfFont)fonts.get(key);
		PdfFont backupFont = (PdfFont)fonts.get(backupFontKey);
		if (font.isDefaultFont()) {
			if (!backupFont.isDefaultFont()) {
				font.setFont(backupFont.getFont().deriveFont(style));
			}
		}
	}


	/**
	 * Creates a generic serif or sans-serif font, styled from the name suffix
	 * and the descriptor flags.
	 */
	public static AwtFont createFallbackFont(String sFontName, FontDescriptor fd, float sz, Encoding encoding) {
		// Takes the style from the suffix after the first comma, matched the same way as in
		// getFont; an unknown suffix gives PLAIN.
		int style = Font.PLAIN;
		if (sFontName.indexOf(',') != -1) {
			String strSuffix = sFontName.substring(sFontName.indexOf(',') + 1);

			if (PdfUtil2.equalsTextIgnoreCase(strSuffix, BOLD)) {
				style = Font.BOLD;
			} else if (PdfUtil2.equalsTextIgnoreCase(strSuffix, ITALIC)) {
				style = Font.ITALIC;
			} else if (PdfUtil2.equalsTextIgnoreCase(strSuffix, BOLD_ITALIC)) {
				style = Font.BOLD | Font.ITALIC;
			}
		}

		// A null descriptor counts as no flags set, which yields a sans-serif face styled only by
		// the name suffix.
		int iFlags = 0;
		if (fd != null)
			iFlags = fd.getFlags(); 
		
		// The italic flag adds to the suffix style, so "Foo,Bold" with flags 0x42 gives
		// BOLD|ITALIC; bold is only ever taken from the name.
		if ((iFlags & FLAG_ITALIC) > 0) {
			style |= Font.ITALIC;
		} 

		// The serif flag picks the serif base, so the example above yields a bold italic serif
		// face at size sz.
		if ((iFlags & FLAG_SERIF) > 0) {
			return new AwtFont(serifFont.deriveFont(style, sz), sFontName, encoding, fd);
		} 
		
		return new AwtFont(sansSerifFont.deriveFont(style, sz), sFontName, encoding, fd);
	}

}
