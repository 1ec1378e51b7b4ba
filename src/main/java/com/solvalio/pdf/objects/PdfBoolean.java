package com.solvalio.pdf.objects;

import com.solvalio.pdf.parser.PdfWriter;

import java.io.IOException;

/**
 * Represents a Boolean object in a PDF document.
 * 
 *
 */
public class PdfBoolean extends PdfObject {

	/**
	 * Written as the lowercase PDF keywords true and false; toString gives the same text.
	 */
	private boolean value;

	/**
	 * Create the object with the given value.
	 */
	public PdfBoolean(boolean value) {
		this.value = value;
	}

	/**
	 * Return the value of the Boolean.
	 */
	public boolean getValue() {
		return value;
	}

	public String toString() {
		return new Boolean(value).toString();
	}

	public Object toValue() {
		return new Boolean(value);
	}

	public void writeTo(PdfWriter w, int objectNumber, int generation) throws IOException {
		if (value) {
			w.getOutput().writeString("true");
		} else {
			w.getOutput().writeString("false");
		}
	}
}
