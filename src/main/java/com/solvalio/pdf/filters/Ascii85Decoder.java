/*
 * Decodes ASCII85 text into bytes. ByteReader hands out input bytes with whitespace skipped, and
 * decode adds each character's base-85 digit into a five-character group value. writeBytes then
 * emits that value's bytes, high byte first, into a ChunkedByteBuffer. A 'z' stands for four zero
 * bytes, and '~>' flushes any partial group and ends decoding. Input that runs out before '~>'
 * throws PDFException.
 */
package com.solvalio.pdf.filters;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.ChunkedByteBuffer;
import com.solvalio.pdf.parser.ContentStreamParser;

/**
 * A simple decoder for the ASCII85 filter.  
 * 
 */
public class Ascii85Decoder {

	public byte[] decode(byte[] in) throws PDFException {
		int bytesInGroup = 0;
		int groupVal = 0;
		final byte zeroByte = 0;
		byte [] zeroGroup = new byte[] {zeroByte, zeroByte, zeroByte, zeroByte};
		// Weights of the five digits in a group, most significant first; for example, digits
		// 0,0,0,1,2 give 85 + 2 = 87.
		final int [] placeValues = {85 * 85 * 85 * 85, 85 * 85 * 85, 85 * 85, 85, 1};
		int byteVal;
		
			
		ChunkedByteBuffer cbuf = new ChunkedByteBuffer(128);
		ByteReader br = new ByteReader(in);
		
		byteVal = br.next();
		while (byteVal != -1) {
			if (byteVal >= '!' && byteVal <= 'u') {
				// groupVal is an int, so a full group above 2^31-1 wraps negative; writeBytes only
				// reads masked shifts of the low 32 bits, so the bytes still come out right.
				groupVal += (byteVal - '!') * placeValues[bytesInGroup++];
				if (bytesInGroup == 5) {
					writeBytes(groupVal, 4, cbuf);
					bytesInGroup = 0;
					groupVal = 0;
				}
			} else if (byteVal == 'z') {
				// 'z' is only accepted between groups; inside a partial group it throws.
				if (bytesInGroup == 0)
					cbuf.writeBytes(zeroGroup);				
				else
					throw new PDFException("Invalid ASCII85 stream.");	 //$NON-NLS-1$
			} else if (byteVal == '~') {
				
				// The '>' is read through the same whitespace-skipping reader, so whitespace
				// between '~' and '>' is accepted.
				if (br.next() == '>') {					
					if (bytesInGroup > 0) {
						bytesInGroup--;
						// A partial group of n characters yields n-1 bytes, and the weight of the
						// first unfilled place is added before the high bytes are taken; for
						// example, two pending characters write one byte.
						writeBytes(groupVal + placeValues[bytesInGroup], bytesInGroup, cbuf);
					}
					break;
				} else {
					throw new PDFException("Invalid ASCII85 stream.");	 //$NON-NLS-1$
				}
			}
			
			byteVal = br.next();
		}

		// The '~>' branch breaks with byteVal still at '~', so -1 here means the data ended
		// without an end marker.
		if (byteVal == -1)
			throw new PDFException("Invalid ASCII85 stream."); //$NON-NLS-1$
		
		return cbuf.toByteArray();
	}

	/**
	 * Writes the top numBytes bytes of groupVal, most significant first; any other count writes
	 * nothing.
	 */
	private void writeBytes(int groupVal, int numBytes, ChunkedByteBuffer cbb) {
		switch(numBytes) {
		case 4:
			cbb.writeByte((byte)((groupVal >> 24) & 0xFF));
			cbb.writeByte((byte)((groupVal >> 16) & 0xFF));
			cbb.writeByte((byte)((groupVal >> 8) & 0xFF));
			cbb.writeByte((byte)(groupVal & 0xFF));
			break;
		case 3:
			cbb.writeByte((byte)((groupVal >> 24) & 0xFF));
			cbb.writeByte((byte)((groupVal >> 16) & 0xFF));
			cbb.writeByte((byte)((groupVal >> 8) & 0xFF));
			break;
		case 2:
			cbb.writeByte((byte)((groupVal >> 24) & 0xFF));
			cbb.writeByte((byte)((groupVal >> 16) & 0xFF));
			break;
		case 1:
			cbb.writeByte((byte)((groupVal >> 24) & 0xFF));
			break;
		}
	}

	private class ByteReader {
		
		private int next;
		private byte data[];
		
		public ByteReader(byte [] in) {
			data = in;
			next = 0;
		}
		
		/**
		 * Returns the next byte as 0 to 255, or -1 at the end, passing over bytes that
		 * ContentStreamParser.isWhitespace accepts.
		 */
		public int next() {
			int ret;
			do {
				if (next < data.length)
					ret = 0xFF & data[next++];
				else
					ret = -1;
			} while (ret != -1 && (ContentStreamParser.isWhitespace((char)ret)));
			return ret;
		}
		
	}
	
		
}
