/*
 * Forwards both write methods to the wrapped stream and adds their byte counts to position, which
 * getPosition reads back. writeString goes through the array form.
 */
package com.solvalio.pdf.parser;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The byte stream a PDF file is written to. It counts the bytes written, so
 * that the writer knows each object's offset for the cross-reference table.
 */
public class PdfOutputStream extends FilterOutputStream {
	private long position;

	public PdfOutputStream(OutputStream out) {
		super(out);
	}

	public void write(int b) throws IOException {
		out.write(b);
		position++;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		// Without this override, FilterOutputStream would send arrays one byte at a time through
		// write(int).
		out.write(b, off, len);
		position += len;
	}

	/**
	 * Writes each character of the string as one byte.
	 */
	public void writeString(String s) throws IOException {
		int len = s.length();
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = (byte) s.charAt(i);
		write(b, 0, len);
	}

	/**
	 * @return the number of bytes written so far
	 */
	public long getPosition() {
		return position;
	}
}
