/*
 * Walks the input one length byte at a time and writes literal runs or repeated bytes into a
 * ChunkedByteBuffer, until it meets byte 128 or the input ends.
 */
package com.solvalio.pdf.filters;

import com.solvalio.pdf.parser.ChunkedByteBuffer;

/**
 * Decodes RunLengthDecode data: a length byte 0-127 copies the next n+1
 * bytes, 129-255 repeats the next byte 257-n times, and 128 ends the data.
 */
public class RunLengthDecoder {

	public byte[] decode(byte[] in) {
		ChunkedByteBuffer out = new ChunkedByteBuffer();
		int i = 0;
		while (i < in.length) {
			int len = in[i++] & 0xFF;
			if (len == 128)
				break;
			if (len < 128) {
				// A literal run cut off by the end copies only the bytes present; a repeat with no
				// byte after it writes nothing.
				int n = Math.min(len + 1, in.length - i);
				out.writeRange(in, i, n);
				i += n;
			} else if (i < in.length) {
				byte b = in[i++];
				for (int n = 0; n < 257 - len; n++)
					out.writeByte(b);
			}
		}
		return out.toByteArray();
	}
}
