/*
 * Scans the first 1024 bytes for the header, rewinds, skips up to the header, and lets
 * ContentStreamParser call process with each operator and the operands stacked before it. obj
 * records the pending object number and generation. endobj files the value left on the stack under
 * them. startxref or %%EOF picks up a trailer dictionary found on the stack. Cross-reference
 * streams and trailers both pass through addTrailer, which merges each one into the trailer before
 * it.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.Operator;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Reads a PDF or FDF file into its object table: each "N G obj" body keyed
 * by AnnotationKey(N, G), and the trailer under PdfNames.TRAILER. Objects of
 * incremental updates replace the earlier ones, and a later trailer wins over
 * an earlier one, keeping the keys that it lacks. A cross-reference stream
 * serves as the trailer of files without one. The table is handed to
 * PdfReader.load.
 */
public class PdfStreamReader implements OperatorHandler {
	private static final int HEADER_SEARCH = 1024;
	private static final String[] XREF_STREAM_KEYS = { "Root", "Info", "ID", "Encrypt" };

	private Hashtable objects = new Hashtable();
	private Dictionary trailer;
	/**
	 * -1 means no obj header is pending, and endobj refuses to file a value then.
	 */
	private int objectNumber = -1;
	private int generation;

	private PdfStreamReader() {
	}

	/**
	 * Reads a PDF file.
	 */
	public static NamedResource read(InputStream in) throws PDFException, IOException {
		return readWithHeader(in, "%PDF-");
	}

	/**
	 * Reads a file whose header starts with the given prefix ("%PDF-" or
	 * "%FDF-").
	 * @return the header line as name, the version after the prefix as subtype
	 * and the object table as attributes
	 */
	public static NamedResource readWithHeader(InputStream in, String prefix) throws PDFException, IOException {
		BufferedInputStream bin = new BufferedInputStream(in);
		// The mark covers the whole search buffer, so reset can rewind after the read and the
		// parser still sees the stream from its first byte.
		bin.mark(HEADER_SEARCH);
		byte[] head = new byte[HEADER_SEARCH];
		int len = 0, n;
		// read may return fewer bytes than asked, so the loop runs until the buffer is full or the
		// stream ends.
		while (len < head.length && (n = bin.read(head, len, head.length - len)) > 0)
			len += n;
		bin.reset();

		// ISO-8859-1 maps each byte to one char, so string positions are byte offsets and start
		// can be skipped as a byte count below.
		String text = new String(head, 0, len, "ISO-8859-1");
		int start = text.indexOf(prefix);
		if (start < 0)
			throw new PDFException("Invalid file header, " + prefix + " expected.");
		int end = start;
		while (end < len && text.charAt(end) != '\r' && text.charAt(end) != '\n')
			end++;

		NamedResource result = new NamedResource();
		result.name = text.substring(start, end).trim();
		// A header line such as %FDF-1.2 x gives the name %FDF-1.2 x and the subtype 1.2.
		result.subtype = text.substring(start + prefix.length(), end).trim().split("\\s")[0];

		// anything before the header is not PDF syntax
		for (long skip = start; skip > 0;)
			skip -= bin.skip(skip);

		PdfStreamReader reader = new PdfStreamReader();
		new ContentStreamParser().parseContent(reader, bin);
		if (reader.trailer != null)
			reader.objects.put(PdfNames.TRAILER, reader.trailer);
		result.attributes = reader.objects;
		return result;
	}

	public void process(Operator op, Stack operands) throws PDFException {
		if (op.matches(Operator.OBJ)) {
			if (operands.size() < 2)
				throw new PDFException("Invalid object header.");
			// The generation was pushed last, so it comes off first.
			generation = ((NumberObject) operands.pop()).getValue();
			objectNumber = ((NumberObject) operands.pop()).getValue();
		} else if (op.matches(Operator.ENDOBJ)) {
			if (objectNumber < 0 || operands.isEmpty())
				throw new PDFException("Invalid object " + objectNumber + ".");
			PdfObject value = (PdfObject) operands.pop();
			if (value instanceof PdfStream && ((PdfStream) value).getIgnoreCase("Type") != null
					&& ((PdfStream) value).getIgnoreCase("Type").equalsName("XRef")) {
				// a cross-reference stream is the trailer of its section, not an object
				Dictionary section = new Dictionary();
				for (int i = 0; i < XREF_STREAM_KEYS.length; i++) {
					PdfObject entry = ((PdfStream) value).getIgnoreCase(XREF_STREAM_KEYS[i]);
					if (entry != null)
						section.put(XREF_STREAM_KEYS[i], entry);
				}
				addTrailer(section);
			} else {
				// A later object with the same number and generation replaces the earlier one in
				// the table.
				objects.put(new AnnotationKey(objectNumber, generation), value);
			}
			objectNumber = -1;
		} else if (op.matches(Operator.STARTXREF) || op.matches(Operator.EOF_MARK)) {
			// an FDF trailer is followed by %%EOF without startxref
			if (!operands.isEmpty() && operands.peek() instanceof Dictionary)
				addTrailer((Dictionary) operands.peek());
		}
		// Every other operator empties the stack, so leftovers of one object never reach the next
		// object's endobj.
		if (!op.matches(Operator.OBJ))
			operands.clear();
	}

	private void addTrailer(Dictionary next) {
		// the offset of a hybrid file's cross-reference stream is stale once the file is rewritten
		next.remove("XRefStm");
		if (trailer != null) {
			for (Enumeration e = trailer.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				// Only keys the newer trailer lacks are copied; for example, an update trailer
				// without Root takes Root from the trailer before it.
				if (next.getIgnoreCase(key) == null)
					next.put(key, trailer.get(key));
			}
		}
		trailer = next;
	}
}
