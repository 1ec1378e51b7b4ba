/*
 * Picks one of the PDF standard 14 font names for an AWT font. It first looks for the Symbol and
 * ZapfDingbats fonts by exact name. Otherwise it matches the family to the Times, Courier or
 * Helvetica group, then indexes that group's name array by the bold and italic flags.
 */
package com.solvalio.document.content;

import java.awt.Font;

/**
 * Maps an AWT font to the name of one of the 14 standard PDF fonts, by family and style.
 */
public class FontNames {

	/**
	 * Each array is in style order: plain, bold, italic or oblique, bold italic. The index built
	 * from the bold and italic flags depends on this order.
	 */
	private static final String[] HELVETICA = { "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private static final String[] TIMES = { "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private static final String[] COURIER = { "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * Returns the standard font name for the font, or null when its family has none. The logical
	 * fonts map as Serif to Times, SansSerif and Dialog to Helvetica, and Monospaced and
	 * DialogInput to Courier.
	 */
	public static String getStandardName(Font font) {
		String[] names = null;
		// Both the family and the logical name are lowercased, so all the comparisons below ignore
		// case.
		String family = font.getFamily().toLowerCase();
		String logical = font.getName().toLowerCase();
		if (logical.equals("symbol") || family.equals("symbol")) //$NON-NLS-1$ //$NON-NLS-2$
			return "Symbol"; //$NON-NLS-1$
		if (logical.equals("zapfdingbats") || family.equals("zapfdingbats")) //$NON-NLS-1$ //$NON-NLS-2$
			return "ZapfDingbats"; //$NON-NLS-1$
		// The first matching group wins. A family only has to start with the prefix, so "Times New
		// Roman" and "Courier New" match, and so do Arial families through the Dialog check.
		if (isOneOf(logical, family, "serif", "times")) //$NON-NLS-1$ //$NON-NLS-2$
			names = TIMES;
		else if (isOneOf(logical, family, "monospaced", "courier") || isOneOf(logical, family, "dialoginput", "courier")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			names = COURIER;
		else if (isOneOf(logical, family, "sansserif", "helvetica") || isOneOf(logical, family, "dialog", "arial")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			names = HELVETICA;
		if (names == null)
			return null;
		// Bold adds 1 and italic adds 2. A bold italic Courier gives index 3, which is
		// "Courier-BoldOblique"; an italic Times gives index 2, which is "Times-Italic".
		int style = (font.isBold() ? 1 : 0) + (font.isItalic() ? 2 : 0);
		return names[style];
	}

	private static boolean isOneOf(String logical, String family, String logicalName, String familyPrefix) {
		// The logical name is checked against both the font name and the family, but the prefix is
		// checked only against the family.
		return logical.equals(logicalName) || family.equals(logicalName) || family.startsWith(familyPrefix);
	}
}
