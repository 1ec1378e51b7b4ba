/*
 * Base checked exception of the PDF code, carrying only a message.
 */
package com.solvalio.pdf;

/**
 * Thrown when a PDF file or object can't be read, written or changed.
 */
public class PDFException extends Exception {

	public PDFException(String message) {
		super(message);
	}
}
