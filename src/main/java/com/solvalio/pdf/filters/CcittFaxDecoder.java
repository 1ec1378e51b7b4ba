/*
 * Reads the CCITT decode parameters, then decodes the data row by row into a packed bitmap. Each
 * row comes back from row as a list of changing columns, and decode turns these into black runs by
 * toggling bits over a background fill. The decoded row then serves as the reference for the next
 * two-dimensional row, which is why ref and cur swap after every row. Decoding stops at the first
 * row whose data has ended or holds an invalid code, and later rows keep the background.
 */
package com.solvalio.pdf.filters;

import java.util.HashMap;
import java.util.Map;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.PdfUtil2;

/**
 * Decodes CCITTFaxDecode data (Group 3 one- and two-dimensional, Group 4)
 * into rows of 1-bit pixels, 0 for black unless BlackIs1 is set. Rows may
 * begin with EOL codes or not, and are byte-aligned when EncodedByteAlign is set.
 */
public class CcittFaxDecoder {

	public static byte[] decode(byte[] data, Dictionary parms, int width, int height) throws PDFException {
		// Missing entries take K 0, Columns from width (1728 when width is not positive), and Rows
		// from height.
		int k = param(parms, "K", 0);
		int columns = param(parms, "Columns", width > 0 ? width : 1728);
		int rows = param(parms, "Rows", height);
		boolean byteAlign = PdfUtil2.isTrue(value(parms, "EncodedByteAlign"));
		boolean blackIs1 = PdfUtil2.isTrue(value(parms, "BlackIs1"));
		// EOL codes are always accepted, but looked for in byte-aligned rows only when EndOfLine is set
		boolean findEol = k >= 0 && (!byteAlign || PdfUtil2.isTrue(value(parms, "EndOfLine")));
		if (columns <= 0 || rows <= 0)
			throw new PDFException("Invalid CCITT image size.");

		// Rows are padded to whole bytes: 10 columns take 2 bytes and 1728 columns take 216.
		int rowBytes = (columns + 7) / 8;
		byte[] out = new byte[rowBytes * rows];
		// Without BlackIs1 the background is all 1 bits and the XOR below clears black pixels;
		// with BlackIs1 the background is 0 and the XOR sets them.
		if (!blackIs1)
			java.util.Arrays.fill(out, (byte) 0xFF);
		// findEol is false for Group 4 data (K below 0), so those rows are never scanned for EOL
		// codes.
		CcittFaxDecoder in = new CcittFaxDecoder(data, k, columns, byteAlign, findEol);
		int[] ref = new int[columns + 4], cur = new int[columns + 4];
		// The first reference row is all white, with its first change already at columns.
		ref[0] = ref[1] = ref[2] = columns;
		for (int y = 0; y < rows; y++) {
			int n = in.row(ref, cur);
			if (n < 0)
				break;
			// Example: cur {3, 6} blackens pixels 3 to 5, which are bits 0x10, 0x08 and 0x04 of
			// the first byte, turning a 0xFF background into 0xE3. An odd count n leaves the last
			// run black to the end of the row, because cur[n] is columns.
			for (int i = 0; i < n; i += 2) // black runs from cur[i] to cur[i + 1]
				for (int x = cur[i]; x < cur[i + 1]; x++)
					out[y * rowBytes + (x >> 3)] ^= (byte) (0x80 >> (x & 7));
			int[] t = ref;
			ref = cur;
			cur = t;
		}
		return out;
	}

	private static PdfObject value(Dictionary parms, String key) throws PDFException {
		return parms == null ? null : PdfObject.dereference(parms.getIgnoreCase(key));
	}

	private static int param(Dictionary parms, String key, int dflt) throws PDFException {
		PdfObject value = value(parms, key);
		return value == null ? dflt : PdfUtil2.toInt(value);
	}

	/** The codes of T.4 as bit strings: white and black run lengths 0-63, 64-1728 and 1792-2560 by 64. */
	private static final Map<Integer, Integer> WHITE = codes(
			"00110101 000111 0111 1000 1011 1100 1110 1111 10011 10100 00111 01000 001000 000011 110100 110101 " //
			+ "101010 101011 0100111 0001100 0001000 0010111 0000011 0000100 0101000 0101011 0010011 0100100 " //
			+ "0011000 00000010 00000011 00011010 00011011 00010010 00010011 00010100 00010101 00010110 00010111 " //
			+ "00101000 00101001 00101010 00101011 00101100 00101101 00000100 00000101 00001010 00001011 01010010 " //
			+ "01010011 01010100 01010101 00100100 00100101 01011000 01011001 01011010 01011011 01001010 01001011 " //
			+ "00110010 00110011 00110100 11011 10010 010111 0110111 00110110 00110111 01100100 01100101 01101000 " //
			+ "01100111 011001100 011001101 011010010 011010011 011010100 011010101 011010110 011010111 011011000 " //
			+ "011011001 011011010 011011011 010011000 010011001 010011010 011000 010011011", true);
	private static final Map<Integer, Integer> BLACK = codes(
			"0000110111 010 11 10 011 0011 0010 00011 000101 000100 0000100 0000101 0000111 00000100 00000111 " //
			+ "000011000 0000010111 0000011000 0000001000 00001100111 00001101000 00001101100 00000110111 " //
			+ "00000101000 00000010111 00000011000 000011001010 000011001011 000011001100 000011001101 " //
			+ "000001101000 000001101001 000001101010 000001101011 000011010010 000011010011 000011010100 " //
			+ "000011010101 000011010110 000011010111 000001101100 000001101101 000011011010 000011011011 " //
			+ "000001010100 000001010101 000001010110 000001010111 000001100100 000001100101 000001010010 " //
			+ "000001010011 000000100100 000000110111 000000111000 000000100111 000000101000 000001011000 " //
			+ "000001011001 000000101011 000000101100 000001011010 000001100110 000001100111 0000001111 " //
			+ "000011001000 000011001001 000001011011 000000110011 000000110100 000000110101 0000001101100 " //
			+ "0000001101101 0000001001010 0000001001011 0000001001100 0000001001101 0000001110010 0000001110011 " //
			+ "0000001110100 0000001110101 0000001110110 0000001110111 0000001010010 0000001010011 0000001010100 " //
			+ "0000001010101 0000001011010 0000001011011 0000001100100 0000001100101", true);
	/** The two-dimensional modes: pass, horizontal, then vertical with offsets 0, 1, 2, 3, -1, -2, -3. */
	private static final Map<Integer, Integer> MODES = codes("0001 001 1 011 000011 0000011 010 000010 0000010", false);
	private static final int[] OFFSETS = { 0, 1, 2, 3, -1, -2, -3 };

	private final byte[] data;
	private final int k, columns;
	private final boolean byteAlign, findEol;
	private int pos;

	private CcittFaxDecoder(byte[] data, int k, int columns, boolean byteAlign, boolean findEol) {
		this.data = data;
		this.k = k;
		this.columns = columns;
		this.byteAlign = byteAlign;
		this.findEol = findEol;
	}

	/** Maps each code, with a 1 bit put before it, to its value; run lengths get the makeup codes shared by both colours. */
	private static Map<Integer, Integer> codes(String list, boolean runs) {
		if (runs)
			list += " 00000001000 00000001100 00000001101 000000010010 000000010011 000000010100 000000010101 "
					+ "000000010110 000000010111 000000011100 000000011101 000000011110 000000011111";
		Map<Integer, Integer> map = new HashMap<>();
		String[] bits = list.split(" ");
		// Example: "01" becomes key 0b101 = 5 and "001" becomes 0b1001 = 9, so the leading 1 keeps
		// codes of different lengths apart. The first 64 run codes map to 0 to 63, and the makeup
		// codes after them map to 64, 128 and so on.
		for (int i = 0; i < bits.length; i++)
			map.put(Integer.parseInt("1" + bits[i], 2), runs && i > 63 ? (i - 63) * 64 : i);
		return map;
	}

	private int bit() {
		// Bits are read most significant first. Past the data they read as 0 while pos keeps
		// advancing, which is how row detects the end.
		int b = pos < data.length * 8 ? (data[pos >> 3] >> (7 - (pos & 7))) & 1 : 0;
		pos++;
		return b;
	}

	private int code(Map<Integer, Integer> table) {
		// The code is built with the same leading 1 and looked up after every bit, returning the
		// first match; after 13 bits without a match it returns -1.
		for (int code = 1, len = 0; len < 13; len++) {
			code = code << 1 | bit();
			Integer value = table.get(code);
			if (value != null)
				return value;
		}
		return -1;
	}

	/** A run of makeup codes ended by a terminating code, or -1. */
	private int run(boolean white) {
		for (int total = 0;;) {
			int run = code(white ? WHITE : BLACK);
			if (run < 0)
				return -1;
			total += run;
			// Makeup values are 64 or more and terminating values are below 64, so 64 followed by
			// 5 returns 69.
			if (run < 64)
				return total;
		}
	}

	/**
	 * Decodes one row into its changing elements (the columns where the colour
	 * changes, white first), followed by three entries of columns. Returns their
	 * count, or -1 when the data ends or holds no valid code.
	 */
	private int row(int[] ref, int[] cur) {
		int start = pos, end = data.length * 8;
		if (findEol) { // an EOL: eleven or more zero bits and a one
			// The loop also consumes the final 1, so pos - start counts the zeros plus one. Eleven
			// zeros and a 1 give 12 and are kept; 3 zeros and a 1 give 4 and are undone.
			while (pos < end && bit() == 0)
				;
			if (pos - start < 12)
				pos = start;
		}
		// Alignment applies only when no EOL was consumed; for example, pos 13 moves to 16.
		if (byteAlign && pos == start)
			pos = (pos + 7) & ~7;
		if (pos >= end)
			return -1;
		// K below 0 makes every row two-dimensional, K above 0 reads a tag bit in which 0 means
		// two-dimensional, and K 0 reads no tag bit at all.
		boolean twoD = k < 0 || (k > 0 && bit() == 0);
		// A two-dimensional row starts with a0 at -1, before the first column. n counts the
		// changes found so far, and its parity gives the current colour, even meaning white.
		int n = 0, a0 = twoD ? -1 : 0, j = 0;
		while (a0 < columns) {
			int mode = 1, a1, a2 = -1;
			if (twoD) {
				j = Math.max(0, j - 1);
				// ref ends with three entries of columns, which exceed any a0 below columns, so
				// this scan always stops inside the array.
				while (ref[j] <= a0 || (j & 1) != (n & 1)) // b1: the next change on the reference row to the other colour
					j++;
				mode = code(MODES);
			}
			if (mode == 0) { // pass
				a0 = ref[j + 1];
				continue;
			} else if (mode == 1) { // horizontal (and all of a one-dimensional row)
				// A one-dimensional row reads only the first run, and a2 stays -1, so nothing else
				// is recorded.
				int r1 = run(n % 2 == 0), r2 = twoD ? run(n % 2 != 0) : 0;
				if (r1 < 0 || r2 < 0)
					return -1;
				// Example: with a0 at -1 and runs of 10 and 5, a1 is 10 and a2 is 15.
				a1 = Math.max(a0, 0) + r1;
				if (twoD)
					a2 = a1 + r2;
			} else if (mode > 1) {
				// MODES maps the vertical codes to 2 through 8, so OFFSETS[mode - 2] is the shift
				// from b1; b1 20 with an offset of -2 gives 18.
				a1 = ref[j] + OFFSETS[mode - 2];
			} else {
				return -1;
			}
			for (int a : new int[] { a1, a2 }) {
				if (a < 0)
					continue;
				// A change may not lie left of a0, and a count n past columns stops before cur
				// would overflow; positions past the row end are clamped to columns.
				if (n > columns || a < a0)
					return -1;
				cur[n++] = a0 = Math.min(a, columns);
			}
		}
		// These three entries give the next row's b1 and b2 search a stop beyond every real
		// change.
		cur[n] = cur[n + 1] = cur[n + 2] = columns;
		return n;
	}
}
