/*
 * Wraps one PDF object's text in a minimal file as object 1 0, parses it with PdfStreamReader and
 * returns that object; stream builds the stream text that parse expects.
 */
package com.solvalio.function;

import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.AnnotationKey;
import com.solvalio.pdf.parser.PdfStreamReader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: reads one PDF object written as text (chars map to bytes one to one) with the
 * project's own parser.
 */
public class PdfObjects {

	public static PdfObject parse(String text) throws Exception {
		// Object number 1, generation 0, matches the key looked up on the next line.
		String file = "%PDF-1.4\n1 0 obj\n" + text + "\nendobj\n";
		return (PdfObject) PdfStreamReader.read(new ByteArrayInputStream(file.getBytes(StandardCharsets.ISO_8859_1)))
				.attributes.get(new AnnotationKey(1, 0));
	}

	public static String stream(String dict, String data) {
		return "<< " + dict + " /Length " + data.length() + " >>\nstream\n" + data + "\nendstream";
	}
}
