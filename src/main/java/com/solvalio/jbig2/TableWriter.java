/*
 * Serializes a table description in this order: a 4-byte maxValue, two packed flag bytes, each
 * listed value at the width valueWidth picks, defaultValue in 1 or 2 bytes and a 4-byte flags
 * word.
 */
package com.solvalio.jbig2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import com.solvalio.jbig2.bitmap.BitUtils;

public class TableWriter {
	Vector values = new Vector();
	int maxValue, offsetBits, prefixBits, rangeBits, defaultValue, flags;

	private static class Header {
		int size, flagHigh, flagLow, bitCountLow, bitCountHigh, rangeBits;

		public void writeTo(OutputStream os) throws IOException {
			BitUtils.writeInt(os, size, 4);

			// b1 holds flagHigh in bit 7, flagLow in bit 6 and offsetBits in bits 0-5. b2 holds
			// the low 3 bits of the value count in bits 5-7 and rangeBits in bits 0-4.
			byte b1 = (byte) (flagHigh << 7);
			b1 |= (byte) ((flagLow << 6) & 0x40);
			b1 |= (byte) (bitCountLow & 0x3f);

			byte b2 = (byte) ((bitCountHigh << 5) & 0xe0);
			b2 |= (byte) (rangeBits & 0x1f);

			os.write(b1);
			os.write(b2);
		}
	}

	public int valueWidth() {
		// Example: maxValue 300 exceeds 255 but not 65535, so each value takes 2 bytes.
		if (maxValue <= 255)
			return 1;
		else if (maxValue <= 65535)
			return 2;
		else
			return 4;
	}

	public void writeTo(OutputStream stream) throws IOException {
		Header h = new Header();
		h.size = maxValue;
		h.bitCountLow = offsetBits;
		h.flagHigh = prefixBits;
		h.rangeBits = rangeBits;
		h.bitCountHigh = values.size();

		int defaultBytes = defaultValue <= 255 ? 1 : 2;
		int vBytes = valueWidth();
		// flagLow tells the reader that the default value is written in 2 bytes.
		if (defaultBytes == 2)
			h.flagLow = 1;
		h.writeTo(stream);

		for (int i = 0; i < values.size(); ++i) {
			int val = (Integer) values.get(i);
			BitUtils.writeInt(stream, val, vBytes);
		}

		BitUtils.writeInt(stream, defaultValue, defaultBytes);
		BitUtils.writeInt(stream, flags, 4);
	}
}
