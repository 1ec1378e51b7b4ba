package com.solvalio.pdf.parser;

import java.awt.geom.Line2D;
import java.util.Collections;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Extracts the text and the words from a set of text line items.
 */
public class TextExtractor {
	/**
	 * The TextLineItem's to extract text from.
	 */
	private Vector items;

	/**
	 * Provides a List of the characters which should be used to separate words.
	 */
	private String wordDelimiters = " ,/;\n><():?&";

	/**
	 * Opening quote characters that are trimmed from the start of words.
	 */
	private char[] openQuotes = { '\"', '\u201C', '\u2018', '\u201A' };

	/**
	 * Closing quote characters that are trimmed from the end of words.
	 */
	private char[] closeQuotes = { '\"', '\u201D', '\u2019', '\u201B' };

	/**
	 * Provides a List of punctuation that should be trimmed from strings if
	 * they appear at the end of a word.
	 */
	private String trailingPunctuation = ".";

	private static final String lineSeparator = System
			.getProperty("line.separator"); //$NON-NLS-1$

	/**
	 * Creates a TextExtractor.
	 * 
	 * @param items
	 *            the list of text line items.
	 */
	public TextExtractor(Vector items) {
		this.items = items;
	}

	/**
	 * Returns the text of the items in display order.
	 */
	public String getText() {
		StringBuffer strBuf = new StringBuffer();
		if (items != null) {
			// Sorts the caller's vector in place, so its order changes; the items must be mutually
			// comparable.
			Collections.sort(items);
			appendText(items, strBuf);
		}
		return strBuf.toString();
	}

	/**
	 * Returns the words of the items in display order.
	 */
	public Vector getWords() {
		Vector words = new Vector();

		String str;
		if (items != null) {
			Collections.sort(items);
			StringBuffer sb = new StringBuffer();
			appendText(items, sb);

			// Delimiters are dropped, so runs of them yield no empty tokens.
			StringTokenizer t = new StringTokenizer(sb.toString(),
					wordDelimiters, false);
			while (t.hasMoreElements()) {
				str = t.nextElement().toString();

				// Remove leading and trailing punctuation and quotes
				while ((str.length() > 0)
						&& str.endsWith(trailingPunctuation))
					str = str.substring(0, str.length() - 1);
				// Trailing periods are stripped before quotes, so a quoted word with a period
				// inside the quotes keeps the period: "end." gives end.
				while ((str.length() > 0) && containsChar(openQuotes, str.charAt(0)))
					str = str.substring(1);
				while ((str.length() > 0)
						&& containsChar(closeQuotes, str.charAt(str.length() - 1)))
					str = str.substring(0, str.length() - 1);

				// A token made only of quotes and periods trims to nothing and is skipped.
				if (str.length() >= 1)
					words.add(str);
			}
			return words;
		} else
			return words;
	}

	private boolean containsChar(char[] charArray, char value) {
		for (int i = 0; i < charArray.length; i++) {
			if (charArray[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends the provided vector of text in correct display order to the
	 * provided StringBuffer.
	 * 
	 * @param items
	 *            Vector of TextLineItem instances.
	 * @param strBuf
	 *            StringBuffer instance to append text to.
	 */
	public void appendText(Vector items, StringBuffer strBuf) {
		double avgCharWidth;
		Hashtable charWidths = new Hashtable();
		Hashtable charCounts = new Hashtable();
		// Null or empty input appends nothing.
		if (items == null || items.size() < 1)
			// Exit early if there is nothing to do...
			return;

		TextLineItem previousLine = null;
		for (int index = 0; index < items.size(); index++) {
			TextLineItem currentLine = (TextLineItem) items.get(index);
			String tag = currentLine.getTag();
			int charCount = currentLine.getText().length();
			Line2D lineSegment = currentLine.getLine();
			avgCharWidth = lineSegment.getP1()
					.distance(lineSegment.getP2())
					/ charCount;
			// Running average per tag, weighted by character count: 10 characters at 5.0 then 5 at
			// 8.0 give (50 + 40) / 15 = 6.0.
			if (charWidths.containsKey(tag)) {
				double lastAvg = PdfUtil2.toDouble(charWidths.get(tag));
				int count = PdfUtil2.toInt(charCounts.get(tag));
				// Calculate the weighted average based on how many characters we
				// have seen so far.
				avgCharWidth = ((count * lastAvg) + (avgCharWidth * charCount))
						/ (count + charCount);
				charWidths.put(tag, new Double(avgCharWidth));
				charCounts.put(tag, new Integer(count + charCount));
			} else {
				charWidths.put(tag, new Double(avgCharWidth));
				charCounts.put(tag, new Integer(currentLine.getText().length()));
			}

			// The same text starting within 0.15 of a character width in x and 0.1 in y counts as
			// a duplicate and is skipped.
			if ((index > 0)
					&& (PdfUtil2.equalsText(currentLine.getText(), previousLine
							.getText()))
					&& (Math
							.abs(lineSegment.getX1()
									- previousLine.getLine().getX1()) <= 0.15 * avgCharWidth)
					&& (Math
							.abs(lineSegment.getY1()
									- previousLine.getLine().getY1()) <= 0.1 * avgCharWidth)) {
				// The skipped line still becomes the reference for the next comparison.
				previousLine = currentLine;
				continue;
			}

			// If any of these are true, we should start a new line.
			if ((index > 0)
					&& (lineSegment.getX1() < previousLine.getLine().getX1() || (lineSegment
							.getY1()
							- currentLine.getLineWidth() > previousLine
							.getLine().getY1()))) {
				strBuf.append(lineSeparator);
			} else if ((index > 0)
					&& (lineSegment.getX1() - previousLine.getLine().getX2()) > 0.2 * avgCharWidth) {
				// If there is a large enough space between characters on the
				// same line, insert a space.
				strBuf.append(" "); //$NON-NLS-1
			}

			strBuf.append(currentLine.getText());
			previousLine = currentLine;
		}
	}
}
