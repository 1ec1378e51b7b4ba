/*
 * Turns a Vector into a PDF array: an opening bracket line, one formatted string per element, then
 * a closing bracket line.
 */
package com.solvalio.pdf.forms2;

import com.solvalio.pdf.objects.StringObject;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * Utility for writing Vectors as PDF arrays.
 */

public class ArrayWriter {
	
	
	public static void writeArray(Vector array, PrintWriter writer) {
		writer.println("[");
		for (int i = 0; i < array.size(); i++) {
			// String.valueOf writes a null element as the text "null" instead of failing.
			writer.println(StringObject.format(String.valueOf(array.get(i)).toCharArray(), true, false));
		}
		writer.println("]");
	}
}
