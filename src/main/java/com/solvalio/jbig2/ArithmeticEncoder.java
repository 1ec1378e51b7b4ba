/*
 * Compresses a PackedBitmap with an adaptive binary arithmetic coder whose state lives in an
 * EncoderState. encodeBitmap walks the rows, can optionally signal rows identical to the one
 * above, and passes each remaining pixel to encodeBit under a 16-bit context built from pixels
 * that are already coded. encodeBit narrows the interval and moves the per-context probability
 * state through QE_TABLE. renormalize rescales the interval and calls byteOut, which propagates
 * carries and stuffs a bit after 0xFF. flush must run once after the last pixel.
 */
package com.solvalio.jbig2;

import com.solvalio.jbig2.bitmap.BitUtils;

public class ArithmeticEncoder {
	private final static int TYPICAL_CONTEXT = 0x9b25;

	public static void encodeBitmap(EncoderState context, com.solvalio.bitmap.PackedBitmap image, boolean typical) {
		boolean hlast = false, lastskip = false;

		for (int y = 0; y < image.getHeight(); ++y) {
			int context9 = 0;
			long above1 = 0, above2 = 0, line = 0;

			if (y >= 2)
				above2 = BitUtils.readWord(image.data, (y - 2) * image.rowBytes);
			if (y >= 1) {
				above1 = BitUtils.readWord(image.data, (y - 1) * image.rowBytes);

				if (typical) {
					if (BitUtils.compare(image.data, y * image.rowBytes, image.data, (y - 1) * image.rowBytes, image.rowBytes) == 0) {
						// lastskip ends up true exactly when this row's same-as-above status
						// differs from the previous row's, so only changes are coded. A row equal
						// to the one above is then skipped entirely.
						lastskip = !hlast;
						hlast = true;
					} else {
						lastskip = hlast;
						hlast = false;
					}
				}
			}

			if (typical) {
				ArithmeticEncoder.encodeBit(context, TYPICAL_CONTEXT, (byte) BitUtils.toBit(lastskip));
				if (hlast)
					continue;
			}

			line = BitUtils.readWord(image.data, y * image.rowBytes);

			// At x 0, tcontext1 holds pixels 0-2 of row y-2 and tcontext2 holds pixels 0-3 of row
			// y-1. tabove2 and tabove1 are pre-shifted so that their top bit is the next pixel
			// each window needs.
			char tcontext1 = (char) ((above2 >> 29) & 0x7);
			char tcontext2 = (char) ((above1 >> 28) & 0xf);

			long tabove2 = BitUtils.shiftLeft(above2, 3);
			long tabove1 = BitUtils.shiftLeft(above1, 4);
			char tline = 0;

			for (int x = 0; x < image.getWidth(); ++x) {
				// The index is built from 5 bits of row y-2 (pixels x-2..x+2), 7 bits of row y-1
				// (x-3..x+3) and the 4 previous pixels of this row.
				context9 = (tcontext1 << 11) | (tcontext2 << 4) | tline;

				// The current pixel is taken from bit 31, where getPackedWord places the first
				// pixel of a word.
				byte val = (byte) ((line & ~0x7fffffffL) >> 31);
				ArithmeticEncoder.encodeBit(context, context9, val);

				tcontext1 <<= 1;
				tcontext2 <<= 1;
				tline <<= 1;

				tcontext1 |= (char) ((tabove2 & ~0x7fffffffL) >> 31);
				tcontext2 |= (char) ((tabove1 & ~0x7fffffffL) >> 31);
				tline |= val;

				// reload the 32-bit words just before their bits run out
				if (x%32 == 28 && y >= 2) tabove2 = image.getPackedWord(y-2, x/32+1);
				else tabove2 = BitUtils.shiftLeft(tabove2, 1);

				// tabove2 runs 3 pixels ahead and tabove1 runs 4 ahead. So after x 28 and x 27
				// respectively, the next needed pixel is 32, the first pixel of word x/32 + 1;
				// line reloads after x 31.
				if (x%32 == 27 && y >= 1) tabove1 = image.getPackedWord(y-1, x/32+1);
				else tabove1 = BitUtils.shiftLeft(tabove1, 1);

				if (x%32 == 31) line = image.getPackedWord(y, x/32+1);
				else line = BitUtils.shiftLeft(line, 1);

				// The masks trim each window back to its width, dropping the pixel that slid out
				// on the left.
				tcontext1 &= 0x1f;
				tcontext2 &= 0x7f;
				tline &= 0x0f;
			}
		}
	}

	private static void encodeBit(EncoderState context, int pos, byte bit) {
		// The state index chooses the Qe value and, through the > 46 test, which symbol is treated
		// as more probable.
		int scontext = ((int) context.states[pos]) & 0xff;
		byte icx = (byte) (scontext > 46 ? 1 : 0);
		char q_e = QE_TABLE[scontext].qe;
		if (bit == icx) {
			// If range falls below 0x8000 and is then smaller than Qe, the subintervals swap by
			// taking Qe as the range; the state only adapts when renormalization is needed.
			context.range -= q_e;
			if ((context.range & 0x8000) == 0) {
				if (context.range < q_e)
					context.range = q_e;
				else
					context.low += q_e;
				context.states[pos] = QE_TABLE[scontext].nextMps;
				renormalize(context);
			} else {
				context.low += q_e;
			}
		} else {
			// Example: Qe 0x5601 with range 0x8000 leaves 0x29FF, which is smaller than Qe, so low
			// advances by Qe and range stays 0x29FF. This path always renormalizes.
			context.range -= q_e;
			if (context.range < q_e) {
				context.low += q_e;
			} else {
				context.range = q_e;
			}
			context.states[pos] = QE_TABLE[scontext].nextLps;
			renormalize(context);
		}
	}

	private static void renormalize(EncoderState context) {
		do {
			// Doubles range until bit 15 is set again; counter holds the shifts remaining before
			// the next byte is complete in low.
			context.range <<= 1;
			context.low = (context.low << 1) & 0xffffffffffffffffL;

			if (--context.counter == 0)
				byteOut(context);

		} while ((context.range & 0x8000) == 0);
	}

	public static void flush(EncoderState context) {
		// The final low gets as many trailing one bits as possible while staying below low +
		// range.
		long tempval = context.low + context.range;
		context.low |= 0xffff;

		if (context.low >= tempval)
			context.low -= 0x8000;

		context.low = (context.low << context.counter) & 0xffffffffffffffffL;
		ArithmeticEncoder.byteOut(context);

		context.low = (context.low << context.counter) & 0xffffffffffffffffL;
		ArithmeticEncoder.byteOut(context);

		// emit the buffered byte, then terminate with 0xFF 0xAC
		context.emit();
		if (context.buffer != (byte) 0xff) {
			context.buffer = (byte) 0xff;
			context.emit();
		}
		context.buffer = (byte) 0xac;
		context.emit();
	}

	private static void byteOut(EncoderState context) {
		if (context.buffer == (byte) 0xff) {
			ArithmeticEncoder.writeByteWide(context);
		} else {
			// Bit 27 of low is a carry into the buffered byte. When incrementing makes the buffer
			// 0xFF, the carry is cleared and the next byte takes only 7 bits. In the narrow case
			// the carry becomes bit 8 after the shift and is lost in the byte cast.
			if (context.low < 0x8000000) {
				ArithmeticEncoder.writeByteNarrow(context);
			} else {
				context.buffer++;
				if (context.buffer == (byte) 0xff) {
					context.low &= 0x7ffffff;
					ArithmeticEncoder.writeByteWide(context);
				} else {
					ArithmeticEncoder.writeByteNarrow(context);
				}
			}
		}
	}

	private static void writeByteWide(EncoderState context) {
		if (context.bytesOut >= 0)
			context.emit();

		// After 0xFF only bits 20-26 are taken, so the next byte's top bit stays 0; counter 7
		// matches.
		context.buffer = (byte) (context.low >> 20);
		context.bytesOut++;
		context.low &= 0xfffff;
		context.counter = 7;
	}

	private static void writeByteNarrow(EncoderState context) {
		if (context.bytesOut >= 0)
			context.emit();

		// A normal byte takes bits 19-26 of low and leaves 8 shifts before the next one.
		context.buffer = (byte) (context.low >> 19);
		context.bytesOut++;
		context.low &= 0x7ffff;
		context.counter = 8;
	}

	// probability states: 0-45 for MPS 0, 46-91 the same states for MPS 1
	private static QeEntry[] QE_TABLE = { new QeEntry((char) 0x5601, (byte) 0x01, (byte) 0x2f), // 0
			new QeEntry((char) 0x3401, (byte) 0x02, (byte) 0x06), // 1
			new QeEntry((char) 0x1801, (byte) 0x03, (byte) 0x09), // 2
			new QeEntry((char) 0x0ac1, (byte) 0x04, (byte) 0x0c), // 3
			new QeEntry((char) 0x0521, (byte) 0x05, (byte) 0x1d), // 4
			new QeEntry((char) 0x0221, (byte) 0x26, (byte) 0x21), // 5
			new QeEntry((char) 0x5601, (byte) 0x07, (byte) 0x34), // 6
			new QeEntry((char) 0x5401, (byte) 0x08, (byte) 0x0e), // 7
			new QeEntry((char) 0x4801, (byte) 0x09, (byte) 0x0e), // 8
			new QeEntry((char) 0x3801, (byte) 0x0a, (byte) 0x0e), // 9
			new QeEntry((char) 0x3001, (byte) 0x0b, (byte) 0x11), // 10
			new QeEntry((char) 0x2401, (byte) 0x0c, (byte) 0x12), // 11
			new QeEntry((char) 0x1c01, (byte) 0x0d, (byte) 0x14), // 12
			new QeEntry((char) 0x1601, (byte) 0x1d, (byte) 0x15), // 13
			new QeEntry((char) 0x5601, (byte) 0x0f, (byte) 0x3c), // 14
			new QeEntry((char) 0x5401, (byte) 0x10, (byte) 0x0e), // 15
			new QeEntry((char) 0x5101, (byte) 0x11, (byte) 0x0f), // 16
			new QeEntry((char) 0x4801, (byte) 0x12, (byte) 0x10), // 17
			new QeEntry((char) 0x3801, (byte) 0x13, (byte) 0x11), // 18
			new QeEntry((char) 0x3401, (byte) 0x14, (byte) 0x12), // 19
			new QeEntry((char) 0x3001, (byte) 0x15, (byte) 0x13), // 20
			new QeEntry((char) 0x2801, (byte) 0x16, (byte) 0x13), // 21
			new QeEntry((char) 0x2401, (byte) 0x17, (byte) 0x14), // 22
			new QeEntry((char) 0x2201, (byte) 0x18, (byte) 0x15), // 23
			new QeEntry((char) 0x1c01, (byte) 0x19, (byte) 0x16), // 24
			new QeEntry((char) 0x1801, (byte) 0x1a, (byte) 0x17), // 25
			new QeEntry((char) 0x1601, (byte) 0x1b, (byte) 0x18), // 26
			new QeEntry((char) 0x1401, (byte) 0x1c, (byte) 0x19), // 27
			new QeEntry((char) 0x1201, (byte) 0x1d, (byte) 0x1a), // 28
			new QeEntry((char) 0x1101, (byte) 0x1e, (byte) 0x1b), // 29
			new QeEntry((char) 0x0ac1, (byte) 0x1f, (byte) 0x1c), // 30
			new QeEntry((char) 0x09c1, (byte) 0x20, (byte) 0x1d), // 31
			new QeEntry((char) 0x08a1, (byte) 0x21, (byte) 0x1e), // 32
			new QeEntry((char) 0x0521, (byte) 0x22, (byte) 0x1f), // 33
			new QeEntry((char) 0x0441, (byte) 0x23, (byte) 0x20), // 34
			new QeEntry((char) 0x02a1, (byte) 0x24, (byte) 0x21), // 35
			new QeEntry((char) 0x0221, (byte) 0x25, (byte) 0x22), // 36
			new QeEntry((char) 0x0141, (byte) 0x26, (byte) 0x23), // 37
			new QeEntry((char) 0x0111, (byte) 0x27, (byte) 0x24), // 38
			new QeEntry((char) 0x0085, (byte) 0x28, (byte) 0x25), // 39
			new QeEntry((char) 0x0049, (byte) 0x29, (byte) 0x26), // 40
			new QeEntry((char) 0x0025, (byte) 0x2a, (byte) 0x27), // 41
			new QeEntry((char) 0x0015, (byte) 0x2b, (byte) 0x28), // 42
			new QeEntry((char) 0x0009, (byte) 0x2c, (byte) 0x29), // 43
			new QeEntry((char) 0x0005, (byte) 0x2d, (byte) 0x2a), // 44
			new QeEntry((char) 0x0001, (byte) 0x2d, (byte) 0x2b), // 45
			new QeEntry((char) 0x5601, (byte) 0x2f, (byte) 0x01), // 46
			new QeEntry((char) 0x3401, (byte) 0x30, (byte) 0x34), // 47
			new QeEntry((char) 0x1801, (byte) 0x31, (byte) 0x37), // 48
			new QeEntry((char) 0x0ac1, (byte) 0x32, (byte) 0x3a), // 49
			new QeEntry((char) 0x0521, (byte) 0x33, (byte) 0x4b), // 50
			new QeEntry((char) 0x0221, (byte) 0x54, (byte) 0x4f), // 51
			new QeEntry((char) 0x5601, (byte) 0x35, (byte) 0x06), // 52
			new QeEntry((char) 0x5401, (byte) 0x36, (byte) 0x3c), // 53
			new QeEntry((char) 0x4801, (byte) 0x37, (byte) 0x3c), // 54
			new QeEntry((char) 0x3801, (byte) 0x38, (byte) 0x3c), // 55
			new QeEntry((char) 0x3001, (byte) 0x39, (byte) 0x3f), // 56
			new QeEntry((char) 0x2401, (byte) 0x3a, (byte) 0x40), // 57
			new QeEntry((char) 0x1c01, (byte) 0x3b, (byte) 0x42), // 58
			new QeEntry((char) 0x1601, (byte) 0x4b, (byte) 0x43), // 59
			new QeEntry((char) 0x5601, (byte) 0x3d, (byte) 0x0e), // 60
			new QeEntry((char) 0x5401, (byte) 0x3e, (byte) 0x3c), // 61
			new QeEntry((char) 0x5101, (byte) 0x3f, (byte) 0x3d), // 62
			new QeEntry((char) 0x4801, (byte) 0x40, (byte) 0x3e), // 63
			new QeEntry((char) 0x3801, (byte) 0x41, (byte) 0x3f), // 64
			new QeEntry((char) 0x3401, (byte) 0x42, (byte) 0x40), // 65
			new QeEntry((char) 0x3001, (byte) 0x43, (byte) 0x41), // 66
			new QeEntry((char) 0x2801, (byte) 0x44, (byte) 0x41), // 67
			new QeEntry((char) 0x2401, (byte) 0x45, (byte) 0x42), // 68
			new QeEntry((char) 0x2201, (byte) 0x46, (byte) 0x43), // 69
			new QeEntry((char) 0x1c01, (byte) 0x47, (byte) 0x44), // 70
			new QeEntry((char) 0x1801, (byte) 0x48, (byte) 0x45), // 71
			new QeEntry((char) 0x1601, (byte) 0x49, (byte) 0x46), // 72
			new QeEntry((char) 0x1401, (byte) 0x4a, (byte) 0x47), // 73
			new QeEntry((char) 0x1201, (byte) 0x4b, (byte) 0x48), // 74
			new QeEntry((char) 0x1101, (byte) 0x4c, (byte) 0x49), // 75
			new QeEntry((char) 0x0ac1, (byte) 0x4d, (byte) 0x4a), // 76
			new QeEntry((char) 0x09c1, (byte) 0x4e, (byte) 0x4b), // 77
			new QeEntry((char) 0x08a1, (byte) 0x4f, (byte) 0x4c), // 78
			new QeEntry((char) 0x0521, (byte) 0x50, (byte) 0x4d), // 79
			new QeEntry((char) 0x0441, (byte) 0x51, (byte) 0x4e), // 80
			new QeEntry((char) 0x02a1, (byte) 0x52, (byte) 0x4f), // 81
			new QeEntry((char) 0x0221, (byte) 0x53, (byte) 0x50), // 82
			new QeEntry((char) 0x0141, (byte) 0x54, (byte) 0x51), // 83
			new QeEntry((char) 0x0111, (byte) 0x55, (byte) 0x52), // 84
			new QeEntry((char) 0x0085, (byte) 0x56, (byte) 0x53), // 85
			new QeEntry((char) 0x0049, (byte) 0x57, (byte) 0x54), // 86
			new QeEntry((char) 0x0025, (byte) 0x58, (byte) 0x55), // 87
			new QeEntry((char) 0x0015, (byte) 0x59, (byte) 0x56), // 88
			new QeEntry((char) 0x0009, (byte) 0x5a, (byte) 0x57), // 89
			new QeEntry((char) 0x0005, (byte) 0x5b, (byte) 0x58), // 90
			new QeEntry((char) 0x0001, (byte) 0x5b, (byte) 0x59), // 91
	};

	/**
	 * qe is the size of the less probable symbol's subinterval, and nextMps and nextLps are the
	 * states after each symbol.
	 */
	private static class QeEntry {
		char qe;
		byte nextMps, nextLps;

		public QeEntry(char qe, byte nextMps, byte nextLps) {
			this.qe = qe;
			this.nextMps = nextMps;
			this.nextLps = nextLps;
		}
	}
}
