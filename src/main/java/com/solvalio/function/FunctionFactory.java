/*
 * Builds Function objects from dictionaries according to their FunctionType. Functions reached
 * through indirect references are cached, so repeated lookups of the same object return one shared
 * instance. Stitching functions receive this factory, so their sub-functions go through the same
 * cache.
 */
package com.solvalio.function;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfUtil2;

import java.util.Hashtable;

public class FunctionFactory {

	private Hashtable cache = new Hashtable();
	
	private static final String FUNCTION_TYPE_KEY = "FunctionType";

	private static final int TYPE_SAMPLED = 0;
	private static final int TYPE_EXPONENTIAL = 2;
	private static final int TYPE_STITCHING = 3;
	private static final int TYPE_POSTSCRIPT = 4;
	
	public Function getFunction(PdfObject obj) throws PDFException {

		Dictionary dict = (Dictionary) PdfObject.dereference(obj);
		
		// The cache is keyed by the dereferenced dictionary, so a hit returns the instance built
		// on an earlier indirect lookup, even when the current object is direct.
		Function cached = (Function) cache.get(dict);
		if (cached != null) {
			return cached;
		}
		
		Function function =  createFunction(dict);
		
		// Only functions reached through an indirect reference can be shared
		if (obj instanceof IndirectRef) {
			cache.put(dict, function);
		}
		
		return function;
	}

	private Function createFunction(Dictionary dict) throws PDFException {
		// Types 0 and 4 keep their data in a stream body, so the cast fails if a plain dictionary
		// carries those types. Any other unlisted type, such as 1, raises PDFException.
		int functionType = PdfUtil2.toInt(dict.getIgnoreCase(FUNCTION_TYPE_KEY));
		
		if (functionType == TYPE_SAMPLED) {
			return new SampledFunction((PdfStream) dict);
		}
		else if (functionType == TYPE_EXPONENTIAL) {
			return new ExponentialFunction(dict);
		}
		else if (functionType == TYPE_STITCHING) {
			return new StitchingFunction(dict, this);
		}
		else if (functionType == TYPE_POSTSCRIPT) {
			return new PostScriptFunction((PdfStream) dict);
		}
		else {
			throw new PDFException("Unable to handle functions of type " + functionType);
		}
	}
}
