/*
 * Piecewise function: Bounds splits the single input domain into subdomains, each handled by one
 * sub-function obtained from the shared factory. evaluate finds the subdomain that holds the input
 * and maps the input linearly onto the matching Encode pair. It then returns the sub-function's
 * result unchanged.
 */
package com.solvalio.function;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.parser.PdfUtil2;

import java.util.Vector;

public class StitchingFunction extends Function {

	private Vector subFunctions = new Vector();
	private double bounds[];
	private double encode[];

	private static final String FUNCTIONS_KEY = "Functions";
	private static final String BOUNDS_KEY = "Bounds";
	private static final String ENCODE_KEY= "Encode";

	public StitchingFunction(Dictionary dict, FunctionFactory factory) throws PDFException {
		super(dict);

		PdfArray functionArray = (PdfArray) PdfObject.dereference(dict.getIgnoreCase(FUNCTIONS_KEY));
		for (int i = 0; i < functionArray.size(); i++) {
			// Sub-functions are built through the factory, so indirect ones are shared through its
			// cache.
			Function function = factory.getFunction(functionArray.get(i));
			subFunctions.add(function);
		}

		PdfArray boundsArray = (PdfArray) PdfObject.dereference(dict.getIgnoreCase(BOUNDS_KEY));
		bounds = new double[boundsArray.size()];
		for (int i = 0; i < boundsArray.size(); i++) {
			bounds[i] = PdfUtil2.toDouble(boundsArray.get(i));
		}

		PdfArray encodeArray = (PdfArray) PdfObject.dereference(dict.getIgnoreCase(ENCODE_KEY));
		encode = new double[encodeArray.size()];
		for (int i = 0; i < encodeArray.size(); i++) {
			encode[i] = PdfUtil2.toDouble(encodeArray.get(i));
		}
	}

	public float[] evaluate(float[] input) throws PDFException {
		double low = domain[0][0];
		double high = domain[0][1];

		// Find the subdomain that contains the input
		int i;
		// The loop stops at the first bound above the input, leaving i as the sub-function index.
		// When the input is past every bound, i equals bounds.length and the last subdomain runs
		// to the top of the domain.
		for (i = 0; i < bounds.length; i++) {
			if (input[0] < bounds[i]) {
				high = bounds[i];
				break;
			}
			low = bounds[i];
		}

		// For example, with domain [0 1], Bounds [0.5], Encode [0 1 0 1] and input 0.75, the
		// result is i=1, low 0.5, high 1, t 0.5 and e 0.5.
		double t = (input[0] - low) / (high - low);
		double e = encode[i*2] + t * (encode[i*2+1] - encode[i*2]);

		float[] encoded = new float[] { (float) e };

		return ((Function) subFunctions.get(i)).evaluate(encoded);
	}
}
