/*
 * Keeps a PDF stream as its dictionary plus the raw, still-encoded bytes in data. decodeData runs
 * the Filter entry through applyFilter, one filter after another, each with its matching
 * DecodeParms entry. The editing methods decode, change the content, deflate it again and update
 * Length and Filter. writeTo refreshes Length from data, then writes the dictionary and the bytes,
 * encrypted when the writer has a security handler. width and height come only from setSize.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.ContentStreamParser;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.pdf.parser.PdfWriter;
import com.solvalio.pdf.security.StandardSecurityHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * Represents a stream in a PDF document.
 * 
 *
 */
public class PdfStream extends Dictionary {

	/**
	 * Lower-case keys work because every lookup of them goes through getIgnoreCase.
	 */
	private static final String FILTER_KEY = "filter"; //$NON-NLS-1$
	
	protected static final String FLATE_DECODE = "FlateDecode"; //$NON-NLS-1$
	private static final String FLATE_ABBREV = "Fl"; //$NON-NLS-1$
	public static final String ASCII85_DECODE = "ASCII85Decode"; //$NON-NLS-1$
	public static final String ASCII85_ABBREV = "A85"; //$NON-NLS-1$
	
	public static final String ASCII_HEX_DECODE = "ASCIIHexDecode"; //$NON-NLS-1$
	public static final String ASCII_HEX_ABBREV = "AHx"; //$NON-NLS-1$
	
	private static final String LZW_DECODE = "lzwdecode"; //$NON-NLS-1$
	private static final String LZW_ABBREV = "LZW"; //$NON-NLS-1$
	
	private static final String CCITT_FAX_DECODE = "ccittfaxdecode"; //$NON-NLS-1$
	private static final String CCITT_FAX_ABBREV = "CCF"; //$NON-NLS-1$
	
	private static final String RUN_LENGTH_DECODE = "RunLengthDecode"; //$NON-NLS-1$
	private static final String RUN_LENGTH_ABBREV = "RL"; //$NON-NLS-1$
	
	/**
	 * applyFilter handles neither DCT, JPX nor JBIG2, so decodeData throws for them;
	 * decodeUntilFilter can still return the bytes that precede such a filter.
	 */
	public static final String DCT_DECODE = "DCTDecode"; //$NON-NLS-1$
	public static final String DCT_ABBREV = "DCT"; //$NON-NLS-1$
	
	public static final String JPX_DECODE = "JPXDecode"; //$NON-NLS-1$
	public static final String JBIG2_DECODE = "JBIG2Decode"; //$NON-NLS-1$
	
	private static final String DECODE_PARMS_KEY = "decodeparms"; //$NON-NLS-1$

	protected byte data[];
	protected int width;
	protected int height;

	/**
	 * Create an empty stream.
	 */
	public PdfStream() {
	}

	/**
	 * The stream shares the given dictionary's entries and lowerCaseEntries objects instead of
	 * copying them; data starts out null.
	 */
	public PdfStream(Dictionary dict) {
		entries = dict.entries;
		lowerCaseEntries = dict.lowerCaseEntries;
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public void setData(byte data[]) {
		this.data = data;
	}

	/**
	 * Compress and set the data to the specified byte array.
	 */
	public void setCompressedData(byte data[]) throws PDFException {
		// Filter becomes the single name FlateDecode, replacing any earlier filter chain and its
		// DecodeParms, and Length is set to the compressed size.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DeflaterOutputStream dos = new DeflaterOutputStream(bos);

			dos.write(data);
			dos.finish();
			this.data = bos.toByteArray();

			put("Length", new NumberObject(this.data.length)); //$NON-NLS-1$
			put("Filter", new NameObject(FLATE_DECODE)); //$NON-NLS-1$
			remove("DecodeParms"); //$NON-NLS-1$
		} catch (IOException e) {
			throw new PDFException("Error deflating stream."); //$NON-NLS-1$
		}
	}

	public void encrypt(StandardSecurityHandler ssh, int objectNumber, int generation) {
		// Replaces data with the encrypted bytes; the strings of the stream dictionary follow.
		super.encrypt(ssh, objectNumber, generation);
		data = ssh.encryptBytes(objectNumber, generation, data);
	}

	/**
	 * Balance the save (q) and restore (Q) operators of the content.
	 */
	public void normalizeSaveState() throws PDFException {
		// A stream whose decoding yields null is left alone.
		if (decodeData() == null) {
			return;
		}

		// ISO-8859-1 maps each byte to one char and back, so binary bytes survive the round trip
		// into setCompressedData.
		String streamDataString = new String(decodeData(), java.nio.charset.StandardCharsets.ISO_8859_1);

		int saveCount = 0;
		// Only occurrences that isDelimitedAt accepts as stand-alone tokens count, so a q inside a
		// longer token is skipped.
		for (int i = streamDataString.indexOf("q"); //$NON-NLS-1$
		i >= 0; i = streamDataString.indexOf("q", i + 1)) { //$NON-NLS-1$
			if (isDelimitedAt(streamDataString, i)) {
				saveCount++;
			}
		}

		int restoreCount = 0;
		for (int i = streamDataString.indexOf("Q"); //$NON-NLS-1$
		i >= 0; i = streamDataString.indexOf("Q", i + 1)) { //$NON-NLS-1$
			if (isDelimitedAt(streamDataString, i)) {
				restoreCount++;
			}
		}

		if (saveCount == restoreCount) {
			return;
		}

		// Missing saves go at the front and missing restores at the end: 1 q and 3 Q get two q
		// prefixes, making 3 of each. The result is deflated anew, so Filter becomes FlateDecode.
		for (int i = saveCount; i < restoreCount; i++) {
			streamDataString = new StringBuffer(" q ").append(streamDataString).toString(); //$NON-NLS-1$
		}

		for (int i = restoreCount; i < saveCount; i++) {
			streamDataString = streamDataString.concat(" Q "); //$NON-NLS-1$
		}

		setCompressedData(streamDataString.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	/**
	 * Accepts the character when its neighbours are whitespace per ContentStreamParser: the next
	 * one at the start, the previous one at the end, both in between. A one-character string is
	 * never accepted.
	 */
	private boolean isDelimitedAt(String streamDataString, int i) {
		if (i == 0 && streamDataString.length() >= 2
				&& ContentStreamParser.isWhitespace(streamDataString.charAt(1))) {
			return true;
		} else if (i == streamDataString.length() - 1 && streamDataString.length() >= 2
				&& ContentStreamParser.isWhitespace(streamDataString.charAt(i - 1))) {
			return true;
		} else if (i > 0 && i < streamDataString.length() - 1
				&& ContentStreamParser.isWhitespace(streamDataString.charAt(i - 1))
				&& ContentStreamParser.isWhitespace(streamDataString.charAt(i + 1))) {
			return true;
		}

		return false;
	}

	/**
	 * Return the data until the specified filter.
	 */
	public byte[] decodeUntilFilter(String filterName) throws PDFException {
		// With Filter [ASCII85Decode FlateDecode DCTDecode] and name DCTDecode, ASCII85 and Flate
		// are applied and the bytes DCTDecode would receive are returned. A single matching name
		// returns data as stored; any other single name, or an array without the name, throws.
		PdfObject filter = getIgnoreCase(FILTER_KEY);

		if (filter.equalsName(filterName)) {
			return data;
		}

		if (filter instanceof PdfArray) {
			PdfArray filterArray = (PdfArray) filter;
			byte[] buff = data;

			for (int i = 0; i < filterArray.size(); i++) {
				NameObject filterObj = (NameObject) filterArray.get(i);
				PdfArray decodeParms = (PdfArray) getIgnoreCase(DECODE_PARMS_KEY);

				if (filterObj.equalsName(filterName)) {
					return buff;
				}

				Dictionary dict = null;
				if (decodeParms != null && decodeParms.get(i) != null && decodeParms.get(i) instanceof Dictionary) {
					dict = (Dictionary) decodeParms.get(i);
				}

				buff = applyFilter(filterObj.getValue(), buff, dict);
			}
		} else {
			throw new PDFException("Stream does not contain filter: " + filterName); //$NON-NLS-1$
		}

		throw new PDFException("Stream does not contain filter: " + filterName); //$NON-NLS-1$
	}

	/**
	 * Test whether the last filter of the stream is the specified one.
	 */
	public boolean hasFilter(String filterName) throws PDFException {
		// Only the last filter of an array is checked: [FlateDecode DCTDecode] matches DCTDecode
		// but not FlateDecode. A missing Filter gives false.
		PdfObject filter = getIgnoreCase(FILTER_KEY);

		if (filter == null) {
			return false;
		}

		if (filter instanceof PdfArray) {
			PdfArray filterArray = (PdfArray) filter;
			return filterArray.get(filterArray.size() - 1).equalsName(filterName);
		} else if (filter instanceof NameObject) {
			return filter.equalsName(filterName);
		} else {
			throw new PDFException("Invalid stream filter."); //$NON-NLS-1$
		}
	}

	public byte[] decodeData() throws PDFException {
		// With no Filter entry the stored array itself is returned.
		byte[] buff = data;
		PdfObject filter = getIgnoreCase(FILTER_KEY);

		if (filter == null) {
			// no decompression needed
		} else if (filter instanceof PdfArray) {
			PdfArray filterArray = (PdfArray) filter;
			PdfArray decodeParms = (PdfArray) getIgnoreCase(DECODE_PARMS_KEY);

			for (int i = 0; i < filterArray.size(); i++) {
				NameObject filterObj = (NameObject) filterArray.get(i);

				Dictionary dict = null;
				// A DecodeParms entry is used only when it is a Dictionary at the filter's index;
				// otherwise that filter gets null parameters.
				if (decodeParms != null && decodeParms.get(i) != null && decodeParms.get(i) instanceof Dictionary) {
					dict = (Dictionary) decodeParms.get(i);
				}

				buff = applyFilter(filterObj.getValue(), buff, dict);
			}
		} else if (filter instanceof NameObject) {
			NameObject filterName = (NameObject) filter;
			Dictionary decodeParms = (Dictionary) getIgnoreCase(DECODE_PARMS_KEY);
			buff = applyFilter(filterName.getValue(), buff, decodeParms);
		} else {
			throw new PDFException("Invalid stream filter."); //$NON-NLS-1$
		}

		return buff;
	}

	/**
	 * Names match ignoring case, in full or abbreviated form, so Fl and flatedecode both select
	 * Flate; any other name throws.
	 */
	private byte[] applyFilter(String str, byte[] buff, Dictionary decodeDict) throws PDFException {
		if (PdfUtil2.equalsTextIgnoreCase(str, FLATE_DECODE) || PdfUtil2.equalsTextIgnoreCase(str, FLATE_ABBREV)) {
			return new com.solvalio.pdf.filters.FlateDecoder().decode(buff, decodeDict);
		} else if (PdfUtil2.equalsTextIgnoreCase(str, ASCII85_DECODE) || PdfUtil2.equalsTextIgnoreCase(str, ASCII85_ABBREV)) {
			return new com.solvalio.pdf.filters.Ascii85Decoder().decode(buff);
		} else if (PdfUtil2.equalsTextIgnoreCase(str, ASCII_HEX_DECODE) || PdfUtil2.equalsTextIgnoreCase(str, ASCII_HEX_ABBREV)) {
			return new com.solvalio.pdf.filters.AsciiHexDecoder().decode(buff);
		} else if (PdfUtil2.equalsTextIgnoreCase(str, LZW_DECODE) || PdfUtil2.equalsTextIgnoreCase(str, LZW_ABBREV)) {
			return decodeLzw(buff, decodeDict);
		} else if (PdfUtil2.equalsTextIgnoreCase(str, CCITT_FAX_DECODE) || PdfUtil2.equalsTextIgnoreCase(str, CCITT_FAX_ABBREV)) {
			return decodeCcittFax(buff, decodeDict);
		} else if (PdfUtil2.equalsTextIgnoreCase(str, RUN_LENGTH_DECODE) || PdfUtil2.equalsTextIgnoreCase(str, RUN_LENGTH_ABBREV)) {
			return decodeRunLength(buff);
		}
		throw new PDFException("Unsupported filter: " + str); //$NON-NLS-1$
	}

	private byte[] decodeCcittFax(byte[] buff, Dictionary decodeDict) throws PDFException {
		// Width and Height come from the stream dictionary, not from the width and height fields.
		return com.solvalio.pdf.filters.CcittFaxDecoder.decode(
				buff,
				decodeDict,
				PdfUtil2.toInt(getIgnoreCase("Width")),
				PdfUtil2.toInt(getIgnoreCase("Height"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private byte[] decodeLzw(byte[] buff, Dictionary decodeDict) throws PDFException {
		return new com.solvalio.pdf.filters.LzwDecoder().decode(buff, decodeDict);
	}

	private byte[] decodeRunLength(byte[] buff) {
		return new com.solvalio.pdf.filters.RunLengthDecoder().decode(buff);
	}

	
	public void writeTo(PdfWriter w, int objectNumber, int generation) throws IOException, PDFException {
		// Length is reset from the stored bytes just before the dictionary is written, so it
		// matches data even after setData.
		put("Length", new NumberObject(data.length)); //$NON-NLS-1$
		
		super.writeTo(w, objectNumber, generation);
		w.getOutput().writeString("\nstream\n"); //$NON-NLS-1$
		
		// With a security handler the bytes written are those encryptBytes returns for this object
		// number and generation; the data field is not reassigned.
		if (w.getSecurityHandler() != null) {
			byte datacopy[] = w.getSecurityHandler().encryptBytes(objectNumber, generation, data);
			w.getOutput().write(datacopy);
		} else {
			w.getOutput().write(data);
		}
		w.getOutput().writeString("\nendstream"); //$NON-NLS-1$
	}

	public IndirectRef toReference() {
		return new IndirectRef(this);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Decodes the whole content, puts a q line in front and stores it deflated; Filter becomes the
	 * single name FlateDecode, so any earlier filter chain is dropped.
	 */
	public void prependSaveState() throws PDFException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(bos);

		try {
			dos.write("q\n".getBytes()); //$NON-NLS-1$
			dos.write(decodeData());
			dos.finish();
			data = bos.toByteArray();
			dos.close();
			bos.close();

			put("Length", new NumberObject(data.length)); //$NON-NLS-1$
			put("Filter", new NameObject(FLATE_DECODE)); //$NON-NLS-1$
		} catch (IOException e) {
			throw new PDFException("Error encoding stream."); //$NON-NLS-1$
		}
	}

	/**
	 * Counterpart of prependSaveState: appends a Q line after the decoded content and recompresses
	 * the same way.
	 */
	public void appendRestoreState() throws PDFException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(bos);

		try {
			dos.write(decodeData());
			dos.write("\nQ\n".getBytes()); //$NON-NLS-1$
			dos.finish();
			data = bos.toByteArray();
			dos.close();
			bos.close();

			put("Length", new NumberObject(data.length)); //$NON-NLS-1$
			put("Filter", new NameObject(FLATE_DECODE)); //$NON-NLS-1$
		} catch (IOException e) {
			throw new PDFException("Error encoding stream."); //$NON-NLS-1$
		}
	}
}
