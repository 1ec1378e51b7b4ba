/*
 * Lays out and paints a free-text annotation's text by hand when there is no drawing model.
 * updateShape builds the border stroke and rectangle and clears the cached wrapped lines.
 * paintContent then fills, draws the border, optionally rotates, and wraps the text once with
 * splitText and wrapText. It places each line by the horizontal and vertical alignment settings.
 * The wrapped lines stay cached until updateShape or setLines replaces them; setText and setFont
 * do not clear them, so new text or a new font shows only after updateShape.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.parser.PageBox;
import com.solvalio.pdf.parser.PdfUtil;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.action.ActionVisitor;
import com.solvalio.annotation.widget.PlainWidget;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A free text annotation that draws wrapped text inside an optional border.
 */
public class FreeTextAnnotation extends Annotation {

	/**
	 * ALIGN_CENTER serves both axes; any vertical value other than ALIGN_CENTER or ALIGN_BOTTOM
	 * lays text from the top, and any horizontal value other than ALIGN_RIGHT or ALIGN_CENTER lays
	 * it from the left.
	 */
	public static final int ALIGN_LEFT = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2, ALIGN_TOP = 3, ALIGN_BOTTOM = 4;

	private String text;
	private int alignment = ALIGN_LEFT, verticalAlignment = ALIGN_TOP;
	private Font font = new Font("Arial", Font.PLAIN, 12);
	private int rotation;
	private boolean autoSize;
	/**
	 * Cached wrapped lines as Strings; null means they are rebuilt on the next paint.
	 */
	private Vector lines;
	private Rectangle2D.Double borderRect;
	private BasicStroke borderStroke;
	
	protected Color textColor = Color.black;
	protected Color borderColor = Color.black;

	/**
	 * Constructs a FreeTextAnnotation annotation.
	 */
	public FreeTextAnnotation(String s) {
		super();
		// A 1-unit border by default; updateShape turns it into the border stroke, and
		// paintContent uses it as a text inset.
		this.lineWidth = 1;
		this.text = PdfUtil.decodeText(s);
		
		// With the colour null, paintContent skips the background fill.
		this.color = null;
	}

	/**
	 * Return the subtype of this annotation.
	 */
	public String getSubtype() {
		return "FreeText";
	}

	@SuppressWarnings("unchecked")
	public JComponent createView(ActionVisitor actionVisitor) {
		return new PlainWidget(this, actionVisitor);
	}

	/**
	 * Get the text value.
	 */
	public String getValueText() {
		return text;
	}

	public void setText(String s) {
		this.text = PdfUtil.decodeText(s);
	}

	/**
	 * Get the horizontal alignment of the text.
	 */
	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public int getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setVerticalAlignment(int verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	/**
	 * Updates the shape of this annotation.
	 */
	public synchronized void updateShape() {
		lines = null;
		double bw = getLineWidth();

		if (bw > 0) {
			borderStroke = new BasicStroke((float) bw);
			// The rectangle is inset by half the stroke so the stroke stays inside the bounds:
			// bounds 100x50 with bw 2 give (1, 1, 97, 47).
			borderRect = new Rectangle2D.Double(bw / 2, bw / 2, getBounds().getWidth() - (bw) - 1, getBounds().getHeight() - (bw) - 1);
		} else {
			borderStroke = null;
			borderRect = null;
		}
	}

	/**
	 * This method renders the free text annotation in a Graphics context.
	 * 
	 * @param g
	 *            Graphics to paint the free text annotation in.
	 */
	public synchronized void paintContent(Graphics g, boolean bSelected) {
		Graphics2D g2d = (Graphics2D) g;

		// When a drawing model exists, drawScaled paints it and none of the manual layout below
		// runs.
		if (getDrawingModel() != null) {
			drawScaled(g2d);
			return;
		}

		// AlphaComposite.getInstance accepts only an alpha from 0 to 1; here that alpha comes from
		// getBorderWidth().
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getBorderWidth()));
		double width = getBounds().getWidth();
		double height = getBounds().getHeight();

		if (getColor() != null) {
			g2d.setColor(getColor());
			g2d.fillRect(1, 1, (int) getBounds().getWidth() - 2, (int) getBounds().getHeight() - 2);
		}

		g2d.setColor(Color.black);

		if (borderRect != null) {
			g2d.setColor(getBorderColor());
			g2d.setStroke(borderStroke);
			g2d.draw(borderRect);
		}

		// Rotation is applied after the fill and border, so only the text turns; width and height
		// become the rotated extents used for wrapping and alignment.
		if (getRotation() != 0) {
			PageBox pageBoxTransform = PdfUtil2.rotateBounds(-Math.toRadians(getRotation()), getBounds());
			width = Math.abs(pageBoxTransform.point.getX());
			height = Math.abs(pageBoxTransform.point.getY());
			g2d.transform(pageBoxTransform.transform);
		}

		g2d.setFont(font);
		g2d.setColor(getTextColor());

		if (lines == null) {
			float wrappedWidth = (float) (width - (2 * (PADDING + lineWidth)));

			// A box too narrow for text still gets its fill and border but no text, and lines
			// stays null, so wrapping is tried again on the next paint.
			if (wrappedWidth <= 0)
				return;

			lines = wrapText(g2d, wrappedWidth, getValueText(), font);
		}

		if (lines != null) {
			FontMetrics fontMetrics = g2d.getFontMetrics();
			float y;

			// Example: ascent 10, descent 2 and three lines give totalHeight 36; centred in height
			// 100 the first baseline is (100-36)/2+10 = 42; bottom-aligned with lineWidth 1 it is
			// 100-2-36+12 = 74.
			int totalHeight = (fontMetrics.getAscent() + fontMetrics.getDescent()) * lines.size();
			y = (float) (fontMetrics.getAscent() + lineWidth);
			if (verticalAlignment == ALIGN_CENTER) {
				y = ((float) (height - totalHeight) / 2) + fontMetrics.getAscent();
			} else if (verticalAlignment == ALIGN_BOTTOM) {
				y = (float) (height - (2 * lineWidth) - totalHeight) + fontMetrics.getAscent() + fontMetrics.getDescent();
			}

			for (int i = 0; i < lines.size(); i++) {
				String line = (String) lines.get(i);
				// This local shadows the border-width field, which is reached as this.lineWidth
				// below.
				double lineWidth = fontMetrics.getStringBounds(line, g).getWidth();
				float x = PADDING;

				if (alignment == ALIGN_RIGHT) {
					x = (float) (width - this.lineWidth - lineWidth - PADDING);
				} else if (alignment == ALIGN_CENTER) {
					// Centring ignores both the padding and the border width.
					x = (float) ((width - lineWidth) / 2);
				} else {
					x = (float) (PADDING + this.lineWidth);
				}

				g2d.drawString(line, x, y);

				y += fontMetrics.getAscent() + fontMetrics.getDescent();
			}
		}
	}

	/**
	 * Splits every string at each delimiter. Consecutive delimiters give empty entries, a trailing
	 * delimiter adds no empty entry, and an empty input string is kept as one empty entry. With "\n", "a\n\nb"
	 * gives "a", "", "b" and "a\n" gives "a".
	 */
	private static Vector splitText(String delimiter, Vector lines) {
		Vector splittedLines = new Vector();
		String line;

		if (lines == null) {
			return splittedLines;
		}

		for (int i = 0; i < lines.size(); i++) {
			int idx, start, len;
			line = (String) lines.get(i);

			start = 0;
			len = line.length();
			if (len == 0) {
				splittedLines.add(line);
			}
			while (start < len) {
				idx = line.indexOf(delimiter, start);
				if (idx == -1) {
					splittedLines.add(line.substring(start));
					start = len;
				} else {
					splittedLines.add(line.substring(start, idx));
					start = idx + delimiter.length();
				}
			}
		}
		return splittedLines;
	}

	/* Splits the text at line breaks and wraps each line to the given width. */
	private static Vector wrapText(Graphics2D g2d, float fWidth, String text, Font font) {
		Vector splittedLines = new Vector();

		if (text == null) {
			return null;
		}

		Vector lines = new Vector();
		lines.add(text);

		// "\r\n" must be split first: splitting "\r" first turns "a\r\nb" into "a" and "\nb", and
		// the later "\n" split would then add an extra empty line.
		lines = splitText("\r\n", lines);
		lines = splitText("\r", lines);
		lines = splitText("\n", lines);

		String line;
		for (int i = 0; i < lines.size(); i++) {

			line = (String) lines.get(i);
			// Empty lines are kept so blank lines still take up a line of height when painted.
			if (line.length() == 0) {
				splittedLines.add(line);
				continue;
			}

			AttributedString attrString = new AttributedString(line);

			attrString.addAttribute(TextAttribute.FONT, font);

			LineBreakMeasurer measurer = new LineBreakMeasurer(attrString.getIterator(), g2d.getFontRenderContext());
			int startPosition = measurer.getPosition();
			while (startPosition < line.length()) {
				// nextOffset gives the end of the next segment that fits fWidth; the loop records
				// that segment and advances until the line is used up.
				int nextPosition = measurer.nextOffset(fWidth);
				splittedLines.add(line.substring(startPosition, nextPosition));
				measurer.setPosition(nextPosition);
				startPosition = nextPosition;
			}
		}

		return splittedLines;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font f) {
		this.font = f;
	}

	public Color getTextColor() {
		return textColor;
	}

	public void setTextColor(Color c) {
		this.textColor = c;
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(Color c) {
		this.borderColor = c;
	}

	public Rectangle2D.Double getBorderRect() {
		return borderRect;
	}

	public void setBorderRect(Rectangle2D.Double r) {
		this.borderRect = r;
	}

	public Vector getLines() {
		return lines;
	}

	public void setLines(Vector lines) {
		this.lines = lines;
	}

	public boolean isAutoSize() {
		return autoSize;
	}

	public void setAutoSize(boolean b) {
		autoSize = b;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int r) {
		this.rotation = r;
	}

	/**
	 * Gap in pixels between the border and the text on the left and right.
	 */
	private final static int PADDING = 2;
}
