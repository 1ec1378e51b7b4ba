/*
 * Holds an ordered list of PdfObject items and writes it as a PDF array: writeTo prints the items
 * in brackets, while writeRefs, resolve and encrypt hand each element to its own method.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.PdfWriter;
import com.solvalio.pdf.security.StandardSecurityHandler;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An array is a vector of PdfObject items.
 * 
 *
 */
public class PdfArray extends PdfObject {
	private Vector items;

	/**
	 * Create an empty array.
	 */
	public PdfArray() {
		items = new Vector();
	}

	public void add(PdfObject obj) {
		items.addElement(obj);
	}

	public void insert(PdfObject obj, int idx) {
		items.insertElementAt(obj, idx);
	}

	public void setAt(PdfObject obj, int idx) {
		items.set(idx, obj);
	}

	public int size() {
		return items.size();
	}

	public PdfObject get(int idx) {
		return (PdfObject) items.elementAt(idx);
	}

	/**
	 * Unlike setAt, which throws for an index at or past the end, putAt grows the list first.
	 * Skipped slots hold null, and the methods below call a method on every element, so such gaps
	 * must be filled before those run.
	 */
	public void putAt(int idx, PdfObject obj) {
		if (items.size() <= idx) {
			items.setSize(idx + 1);
		}
		
		items.set(idx, obj);
	}

	public PdfObject removeAt(int idx) {
		return (PdfObject) items.remove(idx);
	}

	/**
	 * Returns the backing vector itself, so changes made through it change this array.
	 */
	public Object toValue() {
		return items;
	}

	public void writeTo(PdfWriter w, int objectNumber, int generation) throws IOException, PDFException {
		w.getOutput().write('[');
		
		for (int i = 0; i < items.size(); i++) {
			PdfObject obj = (PdfObject) items.get(i);
			if (i > 0) {
				// Items are separated by spaces, with a newline instead before indexes 15, 31 and
				// so on.
				if ((i + 1) % 16 == 0) {
					w.getOutput().write('\n');
				} else {
					w.getOutput().write(' ');
				}
			}
			obj.writeTo(w, objectNumber, generation);
		}
		w.getOutput().write(']');
	}

	public void writeRefs(PdfWriter fileWriter) throws IOException, PDFException {
		for (int i = 0; i < items.size(); i++) {
			PdfObject obj = (PdfObject) items.get(i);
			if (obj instanceof IndirectRef) {
				// A referenced object is written only when its file offset differs from the
				// writer's session id.
				PdfObject pdfObj = fileWriter.resolve(obj);
				if (pdfObj.getFileOffset() != fileWriter.getWriteSessionId()) {
					pdfObj.writeObject(fileWriter);
				}
			} else {
				obj.writeRefs(fileWriter);
			}
		}
	}

	public void resolve(Hashtable resolvedObjs) throws PDFException {
		for (int i = 0; i < items.size(); i++) {
			PdfObject obj = (PdfObject) items.get(i);
			obj.resolve(resolvedObjs);
		}
	}

	public void encrypt(StandardSecurityHandler ssh, int objectNumber, int generation) {
		for (int i = 0; i < items.size(); i++) {
			PdfObject obj = (PdfObject) items.get(i);
			obj.encrypt(ssh, objectNumber, generation);
		}
	}
}
