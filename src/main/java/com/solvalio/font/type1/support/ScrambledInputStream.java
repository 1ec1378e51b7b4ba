package com.solvalio.font.type1.support;

import com.solvalio.pdf.parser.PdfUtil2;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * 
 * ScrambledInputStream decrypts an encrypted font stream, given either as binary data or as hex digits.
 * 
 */

public class ScrambledInputStream extends InputStream {
	// cipher constants
	final static int MULTIPLIER = 52845;
	final static int ADDEND = 22719;
	final static int INITIAL_KEY = 55665;
	final static int HEADER_KEY = 4330;
	final static int HEADER_MASK = 4330;
	InputStream source;
	char key;
	int offset;
	public boolean hexMode;
	boolean notLengthPrefixed = false;
	int consumed = 0;

	/**
	 * The first four non-whitespace characters, or eight hex digits in hex mode, only prime the key and are never returned. Any
	 * character that is neither a hex digit nor whitespace switches to binary mode.
	 */
	public ScrambledInputStream(InputStream stream, boolean hasHeader) throws IOException {
		source = stream;
		int[] buf = new int[4];
		hexMode = true;
		if (hasHeader) {
			readHeader();
		} else {
			offset = 4;
		}
		int current = source.read();
		consumed++;
		while (current == ' ' || current == '\t' || current == '\n' || current == '\r') {
			current = source.read();
			consumed++;
		}
		int count = 0;
		// read four characters, starting at the first non-white space one
		while (true) {
			current &= 0xff;
			if (!PdfUtil2.isHexDigit(current) && current != ' ' && current != '\t' && current != '\n' && current != '\r') {
				hexMode = false;
			}
			buf[count] = current;
			count++;
			if (count >= 4) {
				break;
			}
			current = (source.read() & 0xff);
			consumed++;
		}
		// skip initial white space
		while (hexMode && (buf[0] == ' ' || buf[0] == '\t' || buf[0] == '\n' || buf[0] == '\r')) {
			for (int i = 0; i < 3; i++) {
				buf[i] = buf[i + 1];
			}
			offset--;
			buf[3] = source.read();
			consumed++;
		}
		char r = INITIAL_KEY;
		if (hexMode) {
			int val1 = ((PdfUtil2.hexDigitValue(buf[0]) & 0xF) << 4) | (PdfUtil2.hexDigitValue(buf[1]) & 0xF);
			// In hex mode the four characters form two bytes, so the key advances twice here and the
			// remaining two prefix bytes are read below.
			char newr = (char) ((val1 + (r & 0xffff)) * MULTIPLIER + ADDEND);
			val1 = ((PdfUtil2.hexDigitValue(buf[2]) & 0xF) << 4) | (PdfUtil2.hexDigitValue(buf[3]) & 0xF);
			r = (char) ((val1 + (newr & 0xffff)) * MULTIPLIER + ADDEND);
		} else {
			for (int i = 0; i < 4; i++) {
				r = (char) ((buf[i] + (r & 0xffff)) * MULTIPLIER + ADDEND);
			}
		}
		key = r;
		if (hexMode) {
			read();
			read();
		}
	}

	public int available() throws IOException {
		return source.available();
	}

	static void decodeBytes(byte[] in, int start, int end) {
		// Decrypts in place, with end inclusive, starting from HEADER_KEY. Each step feeds the
		// cipher byte, not the plain one, into the key.
		char r = (char) ScrambledInputStream.HEADER_KEY;
		for (int cs = start; cs <= end; cs++) {
			int cipher = in[cs] & 0xff;
			int val = ((cipher ^ (r >> 8)) & 0xff);
			r = (char) ((cipher + (r & 0xffff)) * ScrambledInputStream.MULTIPLIER + ScrambledInputStream.ADDEND);
			in[cs] = (byte) val;
		}
	}

	void readHeader() throws IOException {
		int current = source.read() & 0xff;
		consumed++;
		while (current == ' ' || current == '\t' || current == '\n' || current == '\r') {
			current = source.read() & 0xff;
		}
		// Without the 128 marker there is no length field, and offset keeps its default.
		if (current != 128) {
			notLengthPrefixed = true;
			PushbackInputStream pushback = new PushbackInputStream(source);
			pushback.unread(current);
			source = pushback;
			return;
		}
		source.read(); // skip one more byte
		// Little-endian 32-bit length. Example: bytes 0x10 00 00 00 give 16.
		offset = source.read() + (source.read() << 8) + (source.read() << 16) + (source.read() << 24);
		consumed += 4;
	}

	public int read() throws IOException {
		int curr = 0;
		if (hexMode) {
			int count = 0;
			int current = 0;
			do {
				current = source.read();
				if (PdfUtil2.isHexDigit(current)) {
					// Non-hex characters such as line breaks are skipped, and two digits make one
					// byte.
					curr = (curr << 4) + PdfUtil2.hexDigitValue(current);
					count++;
				}
			} while (count < 2 && current != -1);
			if (current == -1) {
				return -1;
			}
		} else {
			int current = source.read();
			if (current == -1) {
				return -1;
			}
			curr = current & 0xff;
		}
		// The key update is truncated to 16 bits by the char cast. The plain byte is the cipher
		// byte XOR the key's high byte.
		char newkey = (char) ((curr + (key & 0xffff)) * ScrambledInputStream.MULTIPLIER + ScrambledInputStream.ADDEND);
		char val = (char) ((curr ^ (key >> 8)) & 0xff);
		key = newkey;
		return val;
	}

	public void reset() throws IOException {
		source.reset();
	}

	public long skip(long n) throws IOException {
		// Each byte is decrypted anyway, because the key depends on every earlier cipher byte.
		for (long i = 0; i < n; i++) {
			read();
		}
		return n;
	}
}
