/*
 * Builds small PDF files as text for the tests. stream wraps content in a stream object with its
 * length. pdf and pdfTrailer place numbered objects in order, record each object's byte offset,
 * and write the cross-reference table and trailer after them. twoPages uses pdf for a fixed
 * two-page document with an outline. file writes bytes to a temporary file, and rgb reads one
 * pixel without its alpha.
 */
package com.solvalio.document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Hand-written PDF files for the tests of the document and its facades.
 */
public class TestPdfs {

	public static String stream(String dict, String s) {
		// The Length counts chars, which matches the byte count because pdfTrailer writes one
		// ISO-8859-1 byte per char; stream("", "0 0 m") gives "<<  /Length 5 >>".
		return "<< " + dict + " /Length " + s.length() + " >>\nstream\n" + s + "\nendstream";
	}

	/** Writes "n body" objects (object 1 the catalog, 2 the info) with xref and trailer. */
	public static byte[] pdf(String... objects) {
		// The trailer points /Info at object 2, so callers must supply an object numbered 2.
		return pdfTrailer("/Info 2 0 R", objects);
	}

	/** Writes "n body" objects (object 1 the catalog) with xref and a trailer holding the extra entries given. */
	public static byte[] pdfTrailer(String trailer, String... objects) {
		StringBuilder b = new StringBuilder("%PDF-1.4\n");
		// size is the highest object number plus one, and never less than 1; objects 1 to 13 give
		// 14. Text before the first space that isn't a number throws NumberFormatException.
		int size = 1;
		for (String o : objects)
			size = Math.max(size, Integer.parseInt(o.substring(0, o.indexOf(' '))) + 1);
		long[] offsets = new long[size];
		for (String o : objects) {
			int n = Integer.parseInt(o.substring(0, o.indexOf(' ')));
			// The StringBuilder length is the byte offset only because each char becomes one byte.
			// With a duplicate number, the later offset wins while both bodies stay in the file.
			offsets[n] = b.length();
			b.append(n).append(" 0 obj\n").append(o.substring(o.indexOf(' ') + 1)).append("\nendobj\n");
		}
		int xref = b.length();
		b.append("xref\n0 ").append(size).append("\n0000000000 65535 f \n");
		for (int i = 1; i < size; i++)
			b.append(offsets[i] == 0 ? "0000000000 65535 f \n" : String.format("%010d 00000 n \n", offsets[i]));
		b.append("trailer\n<< /Size ").append(size).append(" /Root 1 0 R ").append(trailer).append(" >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		return b.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Two pages: the first 200x200 with "Hello World" and a red square at 10,10-60,60 (PDF space)
	 * and the annotations given; the second 300x100 with "Second".
	 */
	public static byte[] twoPages(String annots) {
		return pdf("1 << /Type /Catalog /Pages 3 0 R /Outlines 8 0 R >>",
				"2 << /Title (The Title) /Author (An Author) /Subject (A Subject) >>",
				"3 << /Type /Pages /Kids [4 0 R 5 0 R] /Count 2 /Resources << /Font << /F1 6 0 R >> >> >>",
				"4 << /Type /Page /Parent 3 0 R /MediaBox [0 0 200 200] /Contents 7 0 R" + annots + " >>",
				"5 << /Type /Page /Parent 3 0 R /MediaBox [0 0 300 100] /Contents 11 0 R >>",
				"6 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				"7 " + stream("", "1 0 0 rg 10 10 50 50 re f BT /F1 12 Tf 20 150 Td (Hello World) Tj ET"),
				"8 << /Type /Outlines /First 9 0 R /Last 10 0 R /Count 2 >>",
				"9 << /Title (Chapter 1) /Parent 8 0 R /Next 10 0 R /Dest [4 0 R /Fit] >>",
				"10 << /Title (Chapter 2) /Parent 8 0 R /Prev 9 0 R /Dest [5 0 R /Fit] >>",
				"11 " + stream("", "BT /F1 12 Tf 20 50 Td (Second) Tj ET"),
				"12 << /Type /Annot /Subtype /Text /Rect [100 100 120 120] /Contents (A note) >>",
				"13 << /Type /Annot /Subtype /Square /Rect [20 20 80 80] /C [0 0 1] >>");
	}

	public static File file(byte[] data) throws IOException {
		File f = File.createTempFile("solvalio", ".pdf");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	public static int rgb(java.awt.image.BufferedImage im, int x, int y) {
		// The mask drops the alpha byte, so opaque black compares as 0 and white as 0xffffff.
		return im.getRGB(x, y) & 0xffffff;
	}
}
