/*
 * Measures with the pane's current font on every call, so a font change resizes the icon. It swaps
 * the usual sizes: one line height across and the text's advance down. paintIcon draws on a
 * rotated copy of the Graphics, leaving the caller's transform and colour untouched.
 */
package com.solvalio.pdf.parser;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

/**
 * Tab icon that draws its text turned a quarter, for the tabs of a JTabbedPane placed on the left
 * or right. It uses the pane's font and foreground.
 */
public class VerticalTabIcon implements Icon {
	private static final int PADDING = 2;

	private JTabbedPane pane;
	private String text;
	private boolean clockwise;

	/**
	 * @param clockwise true reads the text top to bottom, false bottom to top
	 */
	public VerticalTabIcon(JTabbedPane pane, String text, boolean clockwise) {
		this.pane = pane;
		this.text = text;
		this.clockwise = clockwise;
	}

	private FontMetrics getMetrics() {
		return pane.getFontMetrics(pane.getFont());
	}

	public int getIconWidth() {
		return getMetrics().getHeight() + PADDING;
	}

	public int getIconHeight() {
		return getMetrics().stringWidth(text) + PADDING * 2;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2d = (Graphics2D) g.create();
		FontMetrics fm = getMetrics();
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setFont(pane.getFont());
		g2d.setColor(pane.getForeground());
		if (clockwise) {
			// A quarter turn clockwise makes the glyph tops face right, so the baseline sits one
			// descent in from the left edge and the text runs down from the top padding.
			g2d.translate(x + PADDING / 2 + fm.getDescent(), y + PADDING);
			g2d.rotate(Math.PI / 2);
		} else {
			// Turned the other way, the tops face left, so the baseline sits one ascent in and the
			// text runs up from the bottom padding.
			g2d.translate(x + PADDING / 2 + fm.getAscent(), y + getIconHeight() - PADDING);
			g2d.rotate(-Math.PI / 2);
		}
		g2d.drawString(text, 0, 0);
		g2d.dispose();
	}
}
