/*
 * Declares the document-level form contract: fields are found, removed, deleted, renamed and
 * validated by name, values are read from FDF, XFDF or XML streams or files and written back to
 * those formats with a chosen encoding, and flush closes out pending work.
 */
package com.solvalio.pdf.forms;

import com.solvalio.pdf.PDFException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import xml.StructTree;

public interface FormDocument {
	public void removeField(String fieldName) throws PDFException;

	public void renameField(String fieldName) throws PDFException;

	public void validateField(String fieldName) throws PDFException, IOException;

	public void writeXfdf(OutputStream out, String encoding) throws PDFException, IOException;

	public void writeFdf(OutputStream out, String encoding) throws PDFException;

	public void writeXml(OutputStream out, String encoding) throws PDFException;

	public Vector getFields();

	public FormField getField(String fieldName);

	public void deleteField(String fieldName) throws PDFException;

	public void readFdf(InputStream in) throws PDFException;

	public void loadXml(String file) throws PDFException;

	public void loadFile(String file) throws PDFException, IOException;

	public void readXml(InputStream in) throws PDFException, IOException;

	/**
	 * Takes an already parsed StructTree, unlike the other readers, which take a stream or a file
	 * name.
	 */
	public void setDocument(StructTree fdfDom) throws PDFException;

	public void readXfdf(InputStream in) throws PDFException;

	public void flush() throws PDFException;
}
