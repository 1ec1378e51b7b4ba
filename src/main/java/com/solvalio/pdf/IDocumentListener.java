/*
 * Callback interface that receives a DocumentEvent each time a document changes.
 */
package com.solvalio.pdf;

/**
 * Told when a document changes.
 */
public interface IDocumentListener {

	void documentChanged(DocumentEvent event);
}
