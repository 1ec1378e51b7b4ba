/*
 * Pulls codes most significant bit first from a bit accumulator, grows the string table as entries
 * arrive, and widens the codes from 9 up to 12 bits. The joined output goes through
 * PredictorDecoder whenever decode parameters exist, even when they hold no Predictor entry.
 */
package com.solvalio.pdf.filters;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.ChunkedByteBuffer;
import com.solvalio.pdf.parser.PdfNames;
import com.solvalio.pdf.parser.PdfUtil2;

/**
 * Decodes LZWDecode data (9 to 12 bit codes, 256 clears the table, 257 ends
 * the data), then undoes the predictor when decode parameters are given.
 */
public class LzwDecoder implements StreamFilter {
	private static final int CLEAR = 256;
	private static final int END = 257;

	public byte[] decode(byte[] in, Dictionary decodeParams) throws PDFException {
		int earlyChange = 1;
		if (decodeParams != null) {
			PdfObject value = PdfObject.dereference(decodeParams.getIgnoreCase(PdfNames.EARLY_CHANGE));
			if (value != null)
				earlyChange = PdfUtil2.toInt(value);
		}

		ChunkedByteBuffer out = new ChunkedByteBuffer();
		byte[][] table = new byte[4096][];
		for (int i = 0; i < 256; i++)
			table[i] = new byte[] { (byte) i };
		int next = 258;
		int codeLength = 9;
		byte[] previous = null;

		long bits = 0;
		int bitCount = 0;
		int pos = 0;
		while (true) {
			while (bitCount < codeLength && pos < in.length) {
				bits = (bits << 8) | (in[pos++] & 0xFF);
				bitCount += 8;
			}
			if (bitCount < codeLength)
				break;
			int code = (int) (bits >> (bitCount - codeLength)) & ((1 << codeLength) - 1);
			bitCount -= codeLength;

			if (code == CLEAR) {
				next = 258;
				codeLength = 9;
				previous = null;
				continue;
			}
			if (code == END)
				break;

			byte[] entry;
			// Codes below 256 and already filled entries decode directly. After a clear, previous
			// is null, so the next code must be below 256 or decoding fails.
			if (code < next && table[code] != null) {
				entry = table[code];
			} else if (code == next && previous != null) {
				// A code equal to next is the entry about to be added: previous followed by its
				// own first byte.
				entry = append(previous, previous[0]);
			} else {
				throw new PDFException("Invalid LZW code.");
			}
			out.writeBytes(entry);
			// No entries are added once all 4096 exist, and the first code after the start or
			// after a clear adds none.
			if (previous != null && next < table.length)
				table[next++] = append(previous, entry[0]);
			previous = entry;

			// With EarlyChange 1 the code width grows to 10 bits when next reaches 511; with
			// EarlyChange 0 it grows at 512.
			if (next + earlyChange >= (1 << codeLength) && codeLength < 12)
				codeLength++;
		}

		byte[] decoded = out.toByteArray();
		if (decodeParams == null)
			return decoded;
		return new PredictorDecoder().decode(decoded, decodeParams);
	}

	private static byte[] append(byte[] b, byte last) {
		byte[] r = new byte[b.length + 1];
		System.arraycopy(b, 0, r, 0, b.length);
		r[b.length] = last;
		return r;
	}
}
