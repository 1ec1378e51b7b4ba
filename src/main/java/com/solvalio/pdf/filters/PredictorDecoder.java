/*
 * Reads the predictor parameters, derives bytes per row and per pixel, and hands the data to the
 * TIFF or the PNG routine. Predictors below 2 return the input array itself. Both routines rebuild
 * each row from left to right, so every neighbour they use is already decoded. The TIFF routine
 * reaches samples of any bit width through getSample and setSample.
 */
package com.solvalio.pdf.filters;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.PdfNames;
import com.solvalio.pdf.parser.PdfUtil2;

/**
 * Undoes the predictor of Flate or LZW data: 1 none, 2 TIFF, 10 and up PNG
 * (each row starting with its filter type byte).
 */
public class PredictorDecoder implements StreamFilter {

	public byte[] decode(byte[] in, Dictionary decodeParams) throws PDFException {
		int predictor = param(decodeParams, PdfNames.PREDICTOR, 1);
		if (predictor < 2)
			return in;
		int colors = param(decodeParams, PdfNames.COLORS, 1);
		int bpc = param(decodeParams, PdfNames.BITS_PER_COMPONENT, 8);
		int columns = param(decodeParams, PdfNames.COLUMNS, 1);
		// Bits per row rounded up to whole bytes: 3 colors of 8 bits over 10 columns give 30, and
		// 1 color of 1 bit over 10 columns gives 2. Zero Colors or Columns give 0, and the next
		// check refuses that.
		int rowBytes = (colors * bpc * columns + 7) / 8;
		if (rowBytes <= 0)
			throw new PDFException("Invalid predictor parameters.");
		if (predictor == 2)
			return decodeTiff(in, colors, bpc, columns, rowBytes);
		// Any predictor from 3 up takes the PNG route, because each row names its own filter. The
		// left neighbour is one whole pixel back, but never less than one byte.
		return decodePng(in, Math.max(1, (colors * bpc + 7) / 8), rowBytes);
	}

	private static int param(Dictionary parms, String key, int dflt) throws PDFException {
		PdfObject value = parms == null ? null : PdfObject.dereference(parms.getIgnoreCase(key));
		return value == null ? dflt : PdfUtil2.toInt(value);
	}

	/**
	 * Each row is preceded by its PNG filter type: 0 none, 1 sub, 2 up,
	 * 3 average, 4 Paeth. A short last row is decoded as far as it goes.
	 */
	private byte[] decodePng(byte[] in, int bpp, int rowBytes) throws PDFException {
		// Rounds the row count up, each row being one type byte plus rowBytes: with rowBytes 4, 10
		// bytes make 2 rows and 12 bytes make 3.
		int rows = (in.length + rowBytes) / (rowBytes + 1);
		byte[] out = new byte[rows * rowBytes];
		int outLen = 0;
		int pos = 0;
		for (int row = 0; row < rows && pos < in.length; row++) {
			int type = in[pos++] & 0xFF;
			int start = row * rowBytes;
			int len = Math.min(rowBytes, in.length - pos);
			for (int i = 0; i < len; i++) {
				int raw = in[pos + i] & 0xFF;
				// Neighbours left of the row start or above the first row count as 0.
				int left = i >= bpp ? out[start + i - bpp] & 0xFF : 0;
				int up = row > 0 ? out[start - rowBytes + i] & 0xFF : 0;
				int upLeft = row > 0 && i >= bpp ? out[start - rowBytes + i - bpp] & 0xFF : 0;
				switch (type) {
				case 0:
					break;
				case 1:
					raw += left;
					break;
				case 2:
					raw += up;
					break;
				case 3:
					raw += (left + up) >> 1;
					break;
				case 4:
					int p = left + up - upLeft;
					int pa = Math.abs(p - left), pb = Math.abs(p - up), pc = Math.abs(p - upLeft);
					raw += (pa <= pb && pa <= pc) ? left : (pb <= pc ? up : upLeft);
					break;
				default:
					throw new PDFException("Invalid PNG predictor: " + type);
				}
				out[start + i] = (byte) raw;
			}
			pos += len;
			// A truncated last row shortens the result instead of leaving zeros at its end.
			outLen = start + len;
		}
		if (outLen == out.length)
			return out;
		byte[] trimmed = new byte[outLen];
		System.arraycopy(out, 0, trimmed, 0, outLen);
		return trimmed;
	}

	/**
	 * Each sample but the first of a row holds its difference to the sample
	 * of the same color before it.
	 */
	private byte[] decodeTiff(byte[] in, int colors, int bpc, int columns, int rowBytes) {
		byte[] out = in.clone();
		// With bpc 4, the samples 9 and 12 add up to 21, and 21 & 15 = 5.
		int mask = (1 << bpc) - 1;
		for (int start = 0; start + rowBytes <= out.length; start += rowBytes) {
			for (int i = colors; i < colors * columns; i++) {
				int value = getSample(out, start, i, bpc) + getSample(out, start, i - colors, bpc);
				setSample(out, start, i, bpc, value & mask);
			}
		}
		return out;
	}

	private static int getSample(byte[] b, int start, int index, int bpc) {
		int value = 0;
		// Bits run most significant first; with bpc 4, index 3 starts at bit 12, which is the low
		// half of byte 1.
		long bit = (long) start * 8 + (long) index * bpc;
		for (int n = 0; n < bpc; n++, bit++)
			value = (value << 1) | ((b[(int) (bit >> 3)] >> (7 - (int) (bit & 7))) & 1);
		return value;
	}

	private static void setSample(byte[] b, int start, int index, int bpc, int value) {
		long bit = (long) start * 8 + (long) index * bpc;
		for (int n = bpc - 1; n >= 0; n--, bit++) {
			int pos = (int) (bit >> 3), shift = 7 - (int) (bit & 7);
			b[pos] = (byte) ((b[pos] & ~(1 << shift)) | (((value >> n) & 1) << shift));
		}
	}
}
