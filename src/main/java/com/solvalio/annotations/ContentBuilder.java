/*
 * Builds PDF content stream text in memory: every append writes operator text into a byte buffer,
 * with numbers formatted by FormWidget's shared number format. appendPath maps Java2D coordinates,
 * whose y runs down, to PDF's, whose y runs up. decodeData returns the bytes built so far, and
 * writeTo stores them as the stream data just before writing, so anything appended before a write
 * is included in it. getStream hands out a single IndirectRef so that every user points to the
 * same object.
 */
package com.solvalio.annotations;

import com.solvalio.document.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfWriter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A content stream that is being built: operators are appended to a buffer, which is the
 * stream's data when it is read or written.
 */
public class ContentBuilder extends PdfStream {
	/**
	 * Grows with every append and is never cleared; decodeData and writeTo each copy all of it
	 * through toByteArray.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Created on the first call to getStream.
	 */
	private IndirectRef reference;

	public ContentBuilder() {
	}

	/**
	 * Shares the entries of dict, so the dictionary built so far becomes this stream's dictionary.
	 */
	public ContentBuilder(Dictionary dict) {
		super(dict);
	}

	/**
	 * @return one reference to this stream, the same on every call
	 */
	public IndirectRef getStream() {
		if (reference == null)
			reference = new IndirectRef(this);
		return reference;
	}

	/**
	 * Appends the text as it is, one byte per char (chars up to 255, as PDF strings hold).
	 */
	public void append(String text) {
		// ByteArrayOutputStream.write keeps only the low 8 bits of each char.
		for (int i = 0; i < text.length(); i++)
			buffer.write(text.charAt(i));
	}

	public void appendBytes(byte[] bytes) {
		buffer.write(bytes, 0, bytes.length);
	}

	/**
	 * Appends the decoded data of another content stream.
	 */
	public void appendStreamData(byte[] bytes) {
		// Null appends nothing.
		if (bytes != null)
			appendBytes(bytes);
	}

	/**
	 * Appends the six matrix numbers followed by the operator, e.g. "1.0 0.0 0.0 1.0 10.0 20.0 cm".
	 */
	public void appendTransform(AffineTransform at, String operator) {
		// getMatrix fills m00 m10 m01 m11 m02 m12, which is PDF's a b c d e f order; a translation
		// by 10,20 gives 1 0 0 1 10 20.
		double[] m = new double[6];
		at.getMatrix(m);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m.length; i++)
			sb.append(format(m[i])).append(' ');
		// The operator is trimmed so stray spaces do not reach the stream, and a newline ends the
		// line.
		sb.append(operator.trim()).append('\n');
		append(sb.toString());
	}

	public void appendFontSize(float size) {
		append(format(size));
	}

	/**
	 * Appends the path moved by dx,dy with y flipped against pageHeight (Java2D y runs down, PDF y
	 * up), then the painting operator. An even-odd path turns "f" and "W" into "f*" and "W*".
	 */
	public void appendPath(PathIterator pi, double dx, double dy, String operator, double pageHeight) {
		StringBuffer sb = new StringBuffer();
		double[] c = new double[6];
		// The last end point is tracked because a quadratic segment needs its start point to be
		// raised to a cubic.
		double lastX = 0, lastY = 0;
		for (; !pi.isDone(); pi.next()) {
			int type = pi.currentSegment(c);
			switch (type) {
			case PathIterator.SEG_MOVETO:
				point(sb, c[0], c[1], dx, dy, pageHeight).append("m\n");
				lastX = c[0];
				lastY = c[1];
				break;
			case PathIterator.SEG_LINETO:
				point(sb, c[0], c[1], dx, dy, pageHeight).append("l\n");
				lastX = c[0];
				lastY = c[1];
				break;
			case PathIterator.SEG_QUADTO:
				// A quadratic curve is the cubic with control points 2/3 of the way to its one
				// control point.
				point(sb, lastX + 2.0 / 3 * (c[0] - lastX), lastY + 2.0 / 3 * (c[1] - lastY), dx, dy, pageHeight);
				// Example: from (0,0) with control (3,3) and end (6,0), the cubic control points
				// are (2,2) and (4,2).
				point(sb, c[2] + 2.0 / 3 * (c[0] - c[2]), c[3] + 2.0 / 3 * (c[1] - c[3]), dx, dy, pageHeight);
				point(sb, c[2], c[3], dx, dy, pageHeight).append("c\n");
				lastX = c[2];
				lastY = c[3];
				break;
			case PathIterator.SEG_CUBICTO:
				point(sb, c[0], c[1], dx, dy, pageHeight);
				point(sb, c[2], c[3], dx, dy, pageHeight);
				point(sb, c[4], c[5], dx, dy, pageHeight).append("c\n");
				lastX = c[4];
				lastY = c[5];
				break;
			case PathIterator.SEG_CLOSE:
				sb.append("h\n");
				break;
			}
		}
		// Only "f" and clip operators beginning with "W " change; "W n" becomes "W* n", and stroke
		// operators are left as given.
		if (pi.getWindingRule() == PathIterator.WIND_EVEN_ODD) {
			if (operator.equals("f"))
				operator = "f*";
			else if (operator.startsWith("W "))
				operator = "W*" + operator.substring(1);
		}
		sb.append(operator).append('\n');
		append(sb.toString());
	}

	private StringBuffer point(StringBuffer sb, double x, double y, double dx, double dy, double pageHeight) {
		// Example: with pageHeight 800, the point (100,50) moved by dx 10 and dy 0 is written as
		// 110 750.
		return sb.append(format(x + dx)).append(' ').append(format(pageHeight - (y + dy))).append(' ');
	}

	public void setFillPaint(Paint paint, PdfPage page) throws PDFException {
		appendPaint(paint, page, false);
	}

	public void setStrokePaint(Paint paint, PdfPage page) throws PDFException {
		appendPaint(paint, page, true);
	}

	/**
	 * A Color sets rg/RG; a GradientPaint selects the page's shading pattern for it. Alpha is
	 * not set here: the page graphics set it through an ExtGState.
	 */
	private void appendPaint(Paint paint, PdfPage page, boolean stroke) throws PDFException {
		if (paint instanceof Color) {
			Color color = (Color) paint;
			// Components are scaled from 0..255 to 0..1, so red 255 gives 1.0 before formatting.
			append(format(color.getRed() / 255.0) + " " + format(color.getGreen() / 255.0) + " " + format(color.getBlue() / 255.0)
					+ (stroke ? " RG\n" : " rg\n"));
		} else if (paint instanceof GradientPaint) {
			// The page supplies the pattern's resource name, and the colour space is switched to
			// Pattern before it is selected.
			String name = page.getGradientName((GradientPaint) paint);
			append(stroke ? "/Pattern CS /" + name + " SCN\n" : "/Pattern cs /" + name + " scn\n");
		}
	}

	/**
	 * Draws the XObject of the given resource name.
	 */
	public void addResourceName(String name) {
		append("/" + name + " Do\n");
	}

	private static String format(double value) {
		// Every number goes through FormWidget's shared numberFormat, so that format decides the
		// precision and notation.
		return FormWidget.numberFormat.format(value);
	}

	/**
	 * @return the content built so far
	 */
	public byte[] decodeData() throws PDFException {
		return buffer.toByteArray();
	}

	public void writeTo(PdfWriter stream, int filePointerIdx, int writeMode) throws IOException, PDFException {
		// The whole buffer is stored through setCompressedData on every write, so each write
		// carries everything appended up to that point.
		setCompressedData(buffer.toByteArray());
		super.writeTo(stream, filePointerIdx, writeMode);
	}
}
