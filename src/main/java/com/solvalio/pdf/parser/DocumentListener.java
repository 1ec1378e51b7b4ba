/*
 * Callback interface for page-level changes to a document, reported by page number.
 */
package com.solvalio.pdf.parser;

public interface DocumentListener {

	void pageChanged(int pageNb);
	void pagesMoved(int origin, int destinationTop);
	void pageInserted(int pageNb);
	void pageRemoved(int pageNb);
	void documentChanged(int pageNb);

}
