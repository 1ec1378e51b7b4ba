/*
 * Serves a byte array as an InputStream, returning one unsigned byte per read until the end index,
 * which setRange can move.
 */
package com.solvalio.pdf.parser;

import java.io.InputStream;

public class ByteSource extends InputStream {
	private int position, end;
	private byte[] data;
	
	public ByteSource(byte[] data) {
		this.data = data;
		
		position = 0;
		end = data.length;
	}
	
	public void setRange(int offset, int length) {
		end = length;
		position = offset;		
	}
	
	public int read() {
		if (position < end)
			return 255 & data[position++];
		else
			return -1;
	}
}
