/*
 * Uses a fresh windows-1252 encoder on each call and returns null if any character can't be
 * encoded. Otherwise it widens each encoded byte back to a char from 0 to 255.
 */
package com.solvalio.pdf.parser;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Turns Unicode text into the single-byte codes of a standard font
 * (WinAnsiEncoding), each code as one char.
 */
public class PdfTextEncoding {
	private static final Charset WIN_ANSI = Charset.forName("windows-1252");

	/**
	 * @return the encoded text, or null when a character can't be encoded
	 */
	public static String encode(String text) {
		if (text == null)
			return null;
		CharsetEncoder encoder = WIN_ANSI.newEncoder();
		if (!encoder.canEncode(text))
			return null;
		ByteBuffer bytes;
		try {
			bytes = encoder.encode(CharBuffer.wrap(text));
		} catch (CharacterCodingException e) {
			return null;
		}
		StringBuffer buf = new StringBuffer(bytes.remaining());
		while (bytes.hasRemaining())
			buf.append((char) (bytes.get() & 0xFF));
		return buf.toString();
	}
}
