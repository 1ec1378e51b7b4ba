package com.solvalio.pdf.filters;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.NullObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;

/**
 * Each stream filter decoding known data, through PdfStream.decodeData.
 */
class StreamFiltersTest {

	static byte[] decode(byte[] data, PdfObjectPair... entries) throws PDFException {
		PdfStream stream = new PdfStream(new Dictionary());
		for (PdfObjectPair e : entries)
			stream.put(e.key, e.value);
		stream.setData(data);
		return stream.decodeData();
	}

	record PdfObjectPair(String key, com.solvalio.pdf.objects.PdfObject value) {
	}

	static PdfObjectPair filter(String name) {
		return new PdfObjectPair("Filter", new NameObject(name));
	}

	static Dictionary parms(int predictor, int colors, int bpc, int columns) {
		Dictionary d = new Dictionary();
		d.put("Predictor", new NumberObject(predictor));
		d.put("Colors", new NumberObject(colors));
		d.put("BitsPerComponent", new NumberObject(bpc));
		d.put("Columns", new NumberObject(columns));
		return d;
	}

	static byte[] bytes(int... b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte) b[i];
		return r;
	}

	static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	void asciiFilters() throws Exception {
		assertArrayEquals(ascii("Hello, PDF world!"), decode(ascii("87cURD_*#-6q/;CDfTZ)+T~>"), filter("ASCII85Decode")));
		assertArrayEquals(ascii("Hello"), decode(ascii("48 65 6c6C6F>"), filter("AHx")));
		// an odd last digit counts as followed by 0
		assertArrayEquals(bytes(0xAB, 0x70), decode(ascii("AB7>"), filter("ASCIIHexDecode")));
	}

	@Test
	void lzwWithEarlyChange() throws Exception {
		// the example of the PDF specification
		byte[] encoded = bytes(0x80, 0x0B, 0x60, 0x50, 0x22, 0x0C, 0x0C, 0x85, 0x01);
		assertArrayEquals(bytes(45, 45, 45, 45, 45, 65, 45, 45, 45, 66), decode(encoded, filter("LZWDecode")));
	}

	@Test
	void lzwCodeLengthGrows() throws Exception {
		// 300 distinct pairs push the table past 511 entries, so codes grow to 10 bits
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		for (int i = 0; i < 600; i++)
			plain.write((i * 7 + i / 256) & 0xFF);
		byte[] expected = plain.toByteArray();
		assertArrayEquals(expected, new LzwDecoder().decode(lzwEncode(expected), null));
	}

	@Test
	void runLength() throws Exception {
		byte[] encoded = bytes(2, 'a', 'b', 'c', 254, 'x', 0, 'y', 128, 'z');
		assertArrayEquals(ascii("abcxxxy"), decode(encoded, filter("RunLengthDecode")));
	}

	@Test
	void flateWithPredictors() throws Exception {
		// PNG rows: None, Sub, Up, Average, Paeth; 2 colors of 8 bits, 2 columns
		byte[] png = bytes(0, 10, 20, 30, 40,
				1, 10, 20, 5, 5,
				2, 1, 1, 1, 1,
				3, 1, 1, 1, 1,
				4, 0, 0, 0, 0);
		byte[] expected = bytes(10, 20, 30, 40,
				10, 20, 15, 25,
				11, 21, 16, 26,
				6, 11, 12, 19,
				6, 11, 12, 19);
		assertArrayEquals(expected, decode(deflate(png), filter("FlateDecode"),
				new PdfObjectPair("DecodeParms", parms(12, 2, 8, 2))));

		// TIFF predictor, also for samples of 4 bits, and a filter chain with parameters per filter
		PdfArray filters = new PdfArray();
		filters.add(new NameObject("AHx"));
		filters.add(new NameObject("Fl"));
		PdfArray parmArray = new PdfArray();
		parmArray.add(new NullObject());
		parmArray.add(parms(2, 1, 4, 4));
		StringBuilder hex = new StringBuilder();
		for (byte b : deflate(bytes(0x11, 0x11, 0x21, 0xD1)))
			hex.append(String.format("%02x", b));
		assertArrayEquals(bytes(0x12, 0x34, 0x23, 0x01),
				decode(ascii(hex + ">"), new PdfObjectPair("Filter", filters), new PdfObjectPair("DecodeParms", parmArray)));
		// deflated anew, the stream drops the parameters of its old chain
		PdfStream redeflated = new PdfStream(new Dictionary());
		redeflated.put("Filter", filters);
		redeflated.put("DecodeParms", parmArray);
		redeflated.setCompressedData(ascii("q Q"));
		assertArrayEquals(ascii("q Q"), redeflated.decodeData());

		assertThrows(PDFException.class, () -> new PredictorDecoder().decode(bytes(7, 1), parms(10, 1, 8, 1)));
	}

	@Test
	void ccittFax() throws Exception {
		// two rows of 4 white and 4 black pixels: horizontal mode, then two vertical V0 codes
		Dictionary parms = new Dictionary();
		parms.put("K", new NumberObject(-1));
		parms.put("Columns", new NumberObject(8));
		parms.put("Rows", new NumberObject(2));
		byte[] encoded = bytes(0x36, 0xF0);
		assertArrayEquals(bytes(0xF0, 0xF0), decode(encoded, filter("CCITTFaxDecode"), new PdfObjectPair("DecodeParms", parms)));

		parms.put("BlackIs1", new com.solvalio.pdf.objects.PdfBoolean(true));
		assertArrayEquals(bytes(0x0F, 0x0F), CcittFaxDecoder.decode(encoded, parms, 0, 0));

		// Group 3, two-dimensional with EOL codes: a one-dimensional row, then a V0 V0 row
		parms.put("K", new NumberObject(1));
		assertArrayEquals(bytes(0x0F, 0x0F), CcittFaxDecoder.decode(bytes(0x00, 0x1D, 0xB0, 0x01, 0x60), parms, 0, 0));
		// Group 3, one-dimensional, byte-aligned rows without EOL codes; the size from the image
		Dictionary aligned = new Dictionary();
		aligned.put("EncodedByteAlign", new com.solvalio.pdf.objects.PdfBoolean(true));
		assertArrayEquals(bytes(0xF0, 0xF0), CcittFaxDecoder.decode(bytes(0xB6, 0xB6), aligned, 8, 2));
		// Group 3, one-dimensional with the defaults (no EOL codes, not byte-aligned) and an end of block,
		// as Ghostscript's CCITTFaxEncode writes 16 x 4 pixels FF0F F00F 0FF0 8001
		byte[] g3 = bytes(0x9B, 0xBB, 0x16, 0xCD, 0x5C, 0xD8, 0xE0, 0xE3, 0x80, 0x08, 0x00, 0x80, 0x08, 0x00, 0x80, 0x08, 0x00, 0x80);
		assertArrayEquals(bytes(0xFF, 0x0F, 0xF0, 0x0F, 0x0F, 0xF0, 0x80, 0x01), CcittFaxDecoder.decode(g3, null, 16, 4));
	}

	@Test
	void unknownFilterIsRefused() {
		assertThrows(PDFException.class, () -> decode(bytes(1), filter("NoSuchDecode")));
	}

	static byte[] deflate(byte[] data) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(bos)) {
			out.write(data);
		}
		return bos.toByteArray();
	}

	/**
	 * A plain LZW encoder with early change, for test data.
	 */
	static byte[] lzwEncode(byte[] data) {
		java.util.Map<String, Integer> table = new java.util.HashMap<>();
		for (int i = 0; i < 256; i++)
			table.put(String.valueOf((char) i), i);
		int next = 258, codeLength = 9;
		long bits = 0;
		int bitCount = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		java.util.List<Integer> codes = new java.util.ArrayList<>();
		codes.add(256);
		String w = "";
		java.util.List<Integer> lengths = new java.util.ArrayList<>();
		lengths.add(9);
		for (byte b : data) {
			String wc = w + (char) (b & 0xFF);
			if (table.containsKey(wc)) {
				w = wc;
			} else {
				codes.add(table.get(w));
				lengths.add(codeLength);
				table.put(wc, next++);
				if (next + 1 > (1 << codeLength))
					codeLength++;
				w = String.valueOf((char) (b & 0xFF));
			}
		}
		codes.add(table.get(w));
		lengths.add(codeLength);
		codes.add(257);
		lengths.add(codeLength);
		for (int i = 0; i < codes.size(); i++) {
			bits = (bits << lengths.get(i)) | codes.get(i);
			bitCount += lengths.get(i);
			while (bitCount >= 8) {
				out.write((int) (bits >> (bitCount - 8)) & 0xFF);
				bitCount -= 8;
			}
		}
		if (bitCount > 0)
			out.write((int) (bits << (8 - bitCount)) & 0xFF);
		return out.toByteArray();
	}
}
