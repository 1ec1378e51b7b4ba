/*
 * Static helpers for big-endian word reading and writing, unsigned byte comparison and masked
 * 32-bit shifts.
 */
package com.solvalio.jbig2.bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Bit and byte helpers of the JBIG2 encoder (ArithmeticEncoder, TableWriter).
 */
public class BitUtils {

	/**
	 * Reads 4 bytes big-endian from off as an unsigned value; bytes past the end read as 0.
	 */
	public static long readWord(byte[] data, int off) {
		// Example: data {0x12, 0x34} at off 0 gives 0x12340000, with the missing bytes shifted in
		// as zeros.
		long word = 0;
		for (int i = 0; i < 4; i++)
			word = (word << 8) | (off + i < data.length ? data[off + i] & 0xff : 0);
		return word;
	}

	/**
	 * Compares len bytes of a from aOff with b from bOff; 0 when they are equal.
	 */
	public static int compare(byte[] a, int aOff, byte[] b, int bOff, int len) {
		for (int i = 0; i < len; i++) {
			// Bytes are compared unsigned, so 0x80 ranks above 0x7F, and the sign of the result
			// tells which range is larger.
			int d = (a[aOff + i] & 0xff) - (b[bOff + i] & 0xff);
			if (d != 0)
				return d;
		}
		return 0;
	}

	public static int toBit(boolean b) {
		return b ? 1 : 0;
	}

	/**
	 * Shifts a 32-bit word left, keeping the low 32 bits.
	 */
	public static long shiftLeft(long value, int n) {
		// Example: 0x80000001 shifted by 1 gives 0x00000002, because the bit moved past bit 31 is
		// dropped.
		return (value << n) & 0xFFFFFFFFL;
	}

	/**
	 * Writes the low nBytes bytes of value, big-endian.
	 */
	public static void writeInt(OutputStream os, int value, int nBytes) throws IOException {
		// Each write keeps the low 8 bits of the shifted value: 0x010203 with nBytes 2 writes 0x02
		// and then 0x03.
		for (int i = nBytes - 1; i >= 0; i--)
			os.write(value >> (8 * i));
	}
}
