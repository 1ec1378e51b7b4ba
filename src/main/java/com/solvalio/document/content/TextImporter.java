/*
 * Converts a plain string into new pages appended to a PdfDocument. run splits the text into lines
 * through a PlainDocument, turns tabs into spaces with expandTabs, and breaks each line into rows
 * with wrap using the page graphics' font metrics. It draws the rows top to bottom and adds a new
 * blank page whenever the next row would cross the bottom of the imageable area. The Graphics2D of
 * the current page is the only state carried between rows; it is disposed before each new page and
 * at the end.
 */
package com.solvalio.document.content;

import com.solvalio.document.PageGraphics;
import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.PDFException;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.io.IOException;
import java.util.Vector;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;

/**
 * Lays plain text out on new pages of a document: the text goes into a Swing text document, each
 * of its lines is wrapped at word boundaries to the imageable width of the page format, and the
 * lines are drawn page after page through the page graphics in a monospaced font.
 */
public class TextImporter {
	private static final Font TEXT_FONT = PageGraphics.MONOSPACED_FONT.deriveFont(10f);
	/**
	 * Tab stops fall every 8 columns, counted in characters of the expanded line.
	 */
	private static final int TAB_SIZE = 8;

	private PdfDocument pdf;
	private String text;
	private PageFormat pageFormat;

	public TextImporter(PdfDocument pdf, String text, PageFormat pageFormat) {
		this.pdf = pdf;
		this.text = text;
		this.pageFormat = pageFormat;
	}

	public void run() throws PDFException, IOException, BadLocationException {
		PlainDocument doc = new PlainDocument();
		doc.insertString(0, text, null);

		// The first page is added before any text is read, so an empty string still produces one
		// blank page.
		Graphics2D g = pdf.addBlankPage(pageFormat.getWidth(), pageFormat.getHeight()).createGraphics();
		FontMetrics fm = g.getFontMetrics(TEXT_FONT);
		double lineHeight = fm.getHeight();
		// y is the baseline of the current row, so the first row starts one ascent below the top
		// of the imageable area.
		double top = pageFormat.getImageableY() + fm.getAscent();
		double bottom = pageFormat.getImageableY() + pageFormat.getImageableHeight();
		double y = top;

		Element root = doc.getDefaultRootElement();
		for (int i = 0; i < root.getElementCount(); i++) {
			Element para = root.getElement(i);
			// Each element of the root is one line, and its text includes the line's trailing
			// newline. The replaceAll on the next line strips that newline along with any carriage
			// returns.
			String line = doc.getText(para.getStartOffset(), para.getEndOffset() - para.getStartOffset());
			Vector rows = wrap(expandTabs(line.replaceAll("[\r\n]+$", "")), fm, pageFormat.getImageableWidth()); //$NON-NLS-1$ //$NON-NLS-2$
			for (int r = 0; r < rows.size(); r++) {
				// A new page starts when the bottom of this row would pass the bottom of the area.
				// The y > top test means a fresh page always takes at least one row, even when a
				// row is taller than the area, so the loop cannot add pages forever.
				if (y - fm.getAscent() + lineHeight > bottom && y > top) {
					g.dispose();
					g = pdf.addBlankPage(pageFormat.getWidth(), pageFormat.getHeight()).createGraphics();
					y = top;
				}
				String row = (String) rows.get(r);
				// Blank rows are not drawn but still advance y, so empty lines keep their vertical
				// space.
				if (row.trim().length() > 0) {
					g.setFont(TEXT_FONT);
					g.setColor(Color.black);
					g.drawString(row, (float) pageFormat.getImageableX(), (float) y);
				}
				y += lineHeight;
			}
		}
		g.dispose();
	}

	private static String expandTabs(String line) {
		if (line.indexOf('\t') < 0)
			return line;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// A tab always adds at least one space, then pads to the next multiple of 8. "ab\t"
			// becomes "ab" plus 6 spaces, and a tab at column 8 adds 8 spaces.
			if (c == '\t')
				do
					sb.append(' ');
				while (sb.length() % TAB_SIZE != 0);
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Breaks a line into rows no wider than width, at spaces where possible. An empty line gives
	 * one empty row.
	 */
	private static Vector wrap(String line, FontMetrics fm, double width) {
		Vector rows = new Vector();
		// A line of a single character is never split, even if it is wider than width. This also
		// guarantees the loop ends.
		while (fm.stringWidth(line) > width && line.length() > 1) {
			int end = line.length();
			// The prefix is shortened one character at a time until it fits, but never below one
			// character.
			while (end > 1 && fm.stringWidth(line.substring(0, end)) > width)
				end--;
			// The search starts at end, so a space at the first character that did not fit also
			// counts as a break point.
			int space = line.lastIndexOf(' ', end);
			// With no space after index 0, the line is cut hard at end. For example, if 10
			// characters fit, "hello world again" gives the row "hello" and continues with "world
			// again", because the space at index 5 is dropped.
			int cut = space > 0 ? space : end;
			rows.add(line.substring(0, cut));
			line = line.substring(space > 0 ? cut + 1 : cut);
		}
		rows.add(line);
		return rows;
	}
}
