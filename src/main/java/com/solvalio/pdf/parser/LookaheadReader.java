/*
 * Wraps an InputStream with one byte of lookahead: peek reads and holds a byte, the next read
 * returns it, and skip discards it.
 */
package com.solvalio.pdf.parser;

import java.io.IOException;
import java.io.InputStream;

public class LookaheadReader extends InputStream {
	private InputStream input;
	private int peeked = -1;
	
	public LookaheadReader(InputStream input) {
		this.input = input;
	}
	
	public int read() throws IOException {
		if (peeked != -1) {
			int ret = peeked;
			peeked = -1;
			return ret;
		}
		else
			return input.read();
	}
	
	public int peek() throws IOException {
		if (peeked != -1)
			return peeked;
		
		peeked = input.read();
		
		return peeked;
	}

	public void skip() {
		peeked = -1;
	}
}
