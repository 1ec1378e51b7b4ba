/*
 * Skips whitespace and % comments and returns braces itself. It then passes the reader to a
 * NamedObjectResolver for the next token and turns the PdfObject it gets back into a plain value.
 */
package com.solvalio.pdf.parser;

import java.io.IOException;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.BooleanObject;
import com.solvalio.pdf.objects.Operator;
import com.solvalio.pdf.objects.PdfObject;

/**
 * Splits a PostScript calculator function (type 4) into tokens: "{" and "}"
 * and operator names as Strings, numbers as Integer or Double, booleans as
 * Boolean, and an EndOfStream at the end.
 */
public class Tokenizer {

	/**
	 * Returned at the end of the input.
	 */
	public static class EndOfStream {
	}

	private NamedObjectResolver resolver = new NamedObjectResolver();

	public Object nextToken(LookaheadReader reader) throws PDFException {
		try {
			int ch;
			while ((ch = reader.peek()) != -1) {
				if (ch == '{' || ch == '}') {
					reader.skip();
					return String.valueOf((char) ch);
				} else if (ch == '%') {
					// A comment ends at CR, LF or the end of input; the line break is consumed,
					// and the outer loop skips any whitespace after it.
					while (ch != -1 && ch != '\r' && ch != '\n')
						ch = reader.read();
				} else if (ContentStreamParser.isWhitespace((char) ch)) {
					reader.skip();
				} else {
					break;
				}
			}
		} catch (IOException e) {
			throw new PDFException("Error reading function.");
		}
		PdfObject token = resolver.nextToken(reader);
		if (token instanceof BooleanObject)
			return new EndOfStream();
		// Operators come back as their text, such as add or exch.
		if (token instanceof Operator)
			return ((Operator) token).getText();
		return token.toValue();
	}
}
