/*
 * Wraps a double as a PDF real number and writes it with one to eight decimals and always a period
 * as separator, whatever the default locale.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.parser.PdfWriter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 
 *  Represents internal PDF Real object
 *  
 *
 */
public class PdfReal extends PdfObject {
	private double value;

	/**
	 * For example, 2 prints as 2.0 and 0.123456789 as 0.12345679.
	 */
	private static final DecimalFormat FORMAT = new DecimalFormat("0.0#######",new DecimalFormatSymbols( Locale.US ));
	
	public PdfReal(double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}

	public Object toValue() {
		return new Double(value);
	}
	
	public void writeTo(PdfWriter w, int objectNumber, int generation) throws IOException {
		w.getOutput().writeString(FORMAT.format(value));
	}

}
