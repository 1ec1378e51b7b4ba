/*
 * Exponential interpolation function that reads the exponent N and the endpoint arrays C0 and C1
 * once in the constructor. evaluate then maps a clamped input x to C0 + x^N * (C1 - C0) for each
 * output component, and clips the result to Range when one is given. It relies on the domain and
 * range arrays that Function sets up before these fields are read.
 */
package com.solvalio.function;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.PdfUtil2;

public class ExponentialFunction extends Function {

	private double[] c0;
	private double[] c1;
	private double exponent;

	private static final String C0_KEY = "C0";
	private static final String C1_KEY = "C1";
	private static final String N_KEY = "N";

	public ExponentialFunction(Dictionary dict) throws PDFException {
		super(dict);
		exponent = PdfUtil2.toDouble(dict.getIgnoreCase(N_KEY));

		// C0 and C1 are optional; when one is missing its array stays null, and evaluate falls
		// back to 0 for C0 and 1 for C1.
		PdfArray c0Array = (PdfArray) PdfObject.dereference(dict.getIgnoreCase(C0_KEY));
		if (c0Array != null) {
			c0 = new double[c0Array.size()];
			for (int i = 0; i < c0Array.size(); i++) {
				c0[i] = PdfUtil2.toDouble(c0Array.get(i));
			}
		}

		PdfArray c1Array = (PdfArray) PdfObject.dereference(dict.getIgnoreCase(C1_KEY));
		if (c1Array != null) {
			c1 = new double[c1Array.size()];
			for (int i = 0; i < c1Array.size(); i++) {
				c1[i] = PdfUtil2.toDouble(c1Array.get(i));
			}
		}
	}

	public float[] evaluate(float[] input) throws PDFException {
		float[] clamped = new float[input.length];

		for (int i = 0; i < input.length; i++) {
			clamped[i] = Math.min(Math.max(input[i], domain[i][0]), domain[i][1]);
		}
		
		// The output count comes from Range first, then C0, then C1, and otherwise is one.
		int count = 1;
		
		if (range != null) {
			count = range.length;
		}
		else if (c0 != null) {
			count = c0.length;
		}
		else if (c1 != null) {
			count = c1.length;
		}

		float[] result = new float[count];

		for (int i = 0; i < count; i++) {
			double c0Value = 0;
			if (c0 != null && c0.length > i) {
				c0Value = c0[i];
			}
			
			double c1Value = 1;
			if (c1 != null && c1.length > i) {
				c1Value = c1[i];
			}
			
			// Only the first clamped input is used; for example x=0.5, N=2, C0=0, C1=1 gives 0.25.
			result[i] = (float) (c0Value + Math.pow(clamped[0], exponent) * (c1Value - c0Value));
		}

		if (range != null) {
			for (int i = 0; i < range.length; i++) {
				result[i] = Math.min(Math.max(result[i], range[i][0]), range[i][1]);
			}
		}

		return result;
	}
}
