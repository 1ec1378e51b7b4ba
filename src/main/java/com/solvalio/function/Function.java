/*
 * Base for functions: the constructor reads Domain as one bounds pair per input and the optional
 * Range as one pair per output, and subclasses clamp against these arrays in evaluate. Subclass
 * constructors call super first, so domain and range are filled before their own keys are read.
 */
package com.solvalio.function;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.PdfUtil2;

public abstract class Function {

	private static final String DOMAIN_KEY = "Domain";
	private static final String RANGE_KEY = "Range";

	protected float[][] domain;
	protected float[][] range;

	public Function(Dictionary dict) throws PDFException {
		PdfArray domainArray = (PdfArray) PdfObject.dereference(dict.getIgnoreCase(DOMAIN_KEY));
		// Domain is required, and its entries are taken two at a time; for example [0 1 0 2] gives
		// {{0,1},{0,2}}.
		domain = new float[domainArray.size() / 2][2];

		for (int i = 0; i < domainArray.size(); i += 2) {
			domain[i / 2][0] = PdfUtil2.toFloat(domainArray.get(i));
			domain[i / 2][1] = PdfUtil2.toFloat(domainArray.get(i + 1));
		}

		range = parseRangePairs((PdfArray) PdfObject.dereference(dict.getIgnoreCase(RANGE_KEY)));
	}

	/**
	 * Returns null when the array is absent, so callers such as SampledFunction can supply their
	 * own defaults.
	 */
	protected float[][] parseRangePairs(PdfArray array) {
		if (array != null) {
			float[][] result = new float[array.size() / 2][2];

			for (int i = 0; i < array.size(); i += 2) {
				result[i / 2][0] = PdfUtil2.toFloat(array.get(i));
				result[i / 2][1] = PdfUtil2.toFloat(array.get(i + 1));
			}

			return result;
		}
		else {
			return null;
		}
	}

	public abstract float[] evaluate(float[] input) throws PDFException;

	/**
	 * Clamps each value in place into its matching low/high pair; bounds needs at least as many
	 * pairs as there are values.
	 */
	protected void clip(float[] values, float[][] bounds) {
		for (int i = 0; i < values.length; i++) {
			values[i] = Math.max(values[i], bounds[i][0]);
			values[i] = Math.min(values[i], bounds[i][1]);
		}
	}
}
