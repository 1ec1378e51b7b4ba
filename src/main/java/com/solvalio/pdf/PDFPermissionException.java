/*
 * Because this is a PDFException subtype, handlers that catch PDFException also catch permission
 * refusals.
 */
package com.solvalio.pdf;

/**
 * Thrown when the document's permissions don't allow the requested operation.
 */
public class PDFPermissionException extends PDFException {

	public PDFPermissionException(String message) {
		super(message);
	}
}
