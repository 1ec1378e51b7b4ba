package com.solvalio.pdf.filters;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.PdfUtil2;

/**
 * Decodes CCITTFaxDecode data (Group 3 one- and two-dimensional, Group 4)
 * into rows of 1-bit pixels, 0 for black unless BlackIs1 is set. The data is
 * wrapped in a minimal TIFF file and decoded by the JDK's TIFF reader.
 */
public class CcittFaxDecoder {

	public static byte[] decode(byte[] data, Dictionary parms, int width, int height) throws PDFException {
		int k = param(parms, "K", 0);
		int columns = param(parms, "Columns", width > 0 ? width : 1728);
		int rows = param(parms, "Rows", height);
		boolean byteAlign = PdfUtil2.isTrue(value(parms, "EncodedByteAlign"));
		boolean blackIs1 = PdfUtil2.isTrue(value(parms, "BlackIs1"));
		if (columns <= 0 || rows <= 0)
			throw new PDFException("Invalid CCITT image size.");

		BufferedImage image;
		try {
			byte[] tiff = wrap(data, columns, rows, k, byteAlign);
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
			if (!readers.hasNext())
				throw new PDFException("No TIFF reader for CCITT data.");
			ImageReader reader = readers.next();
			try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff))) {
				reader.setInput(iis);
				image = reader.read(0);
			} finally {
				reader.dispose();
			}
		} catch (IOException | RuntimeException e) {
			throw new PDFException("Error decoding CCITT data.");
		}

		int rowBytes = (columns + 7) / 8;
		byte[] out = new byte[rowBytes * rows];
		int w = Math.min(columns, image.getWidth());
		int h = Math.min(rows, image.getHeight());
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				boolean white = (image.getRGB(x, y) & 0xFFFFFF) != 0;
				if (white != blackIs1)
					out[y * rowBytes + (x >> 3)] |= (byte) (0x80 >> (x & 7));
			}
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

	/**
	 * A little-endian TIFF with one IFD and the data as its only strip: K &lt; 0
	 * is compression 4 (T.6), else 3 (T.4, whose reader needs the EOL codes)
	 * with 2-D coding when K &gt; 0, or 2 (byte-aligned rows without EOL codes).
	 */
	private static byte[] wrap(byte[] data, int columns, int rows, int k, boolean byteAlign) {
		int compression = k < 0 ? 4 : (k == 0 && byteAlign && !startsWithEol(data) ? 2 : 3);
		int[][] entries = {
				{ 256, 4, columns }, // ImageWidth
				{ 257, 4, rows }, // ImageLength
				{ 258, 3, 1 }, // BitsPerSample
				{ 259, 3, compression }, // Compression
				{ 262, 3, 0 }, // PhotometricInterpretation: WhiteIsZero
				{ 273, 4, 0 }, // StripOffsets, set below
				{ 277, 3, 1 }, // SamplesPerPixel
				{ 278, 4, rows }, // RowsPerStrip
				{ 279, 4, data.length }, // StripByteCounts
				{ k < 0 ? 293 : 292, 4, k < 0 ? 0 : (k > 0 ? 1 : 0) | (byteAlign ? 4 : 0) }, // T6Options or T4Options
		};
		if (compression == 2)
			entries = java.util.Arrays.copyOf(entries, entries.length - 1);
		int ifdSize = 2 + entries.length * 12 + 4;
		int dataOffset = 8 + ifdSize;
		entries[5][2] = dataOffset;

		byte[] tiff = new byte[dataOffset + data.length];
		tiff[0] = 'I';
		tiff[1] = 'I';
		putInt(tiff, 2, 42, 2);
		putInt(tiff, 4, 8, 4);
		putInt(tiff, 8, entries.length, 2);
		int pos = 10;
		for (int[] e : entries) {
			putInt(tiff, pos, e[0], 2);
			putInt(tiff, pos + 2, e[1], 2);
			putInt(tiff, pos + 4, 1, 4);
			putInt(tiff, pos + 8, e[2], e[1] == 3 ? 2 : 4);
			pos += 12;
		}
		System.arraycopy(data, 0, tiff, dataOffset, data.length);
		return tiff;
	}

	/**
	 * True when the data begins with an EOL code: eleven or more zero bits and a one.
	 */
	private static boolean startsWithEol(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			if (data[i] != 0)
				return i * 8 + Integer.numberOfLeadingZeros(data[i] & 0xFF) - 24 >= 11;
		}
		return false;
	}

	private static void putInt(byte[] b, int pos, int value, int n) {
		for (int i = 0; i < n; i++)
			b[pos + i] = (byte) (value >> (8 * i));
	}
}
