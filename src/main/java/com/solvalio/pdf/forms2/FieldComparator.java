/*
 * Sorts form fields by their mapping names, leaving the comparison itself to
 * PdfUtil2.compareValues.
 */
package com.solvalio.pdf.forms2;

import com.solvalio.pdf.parser.PdfUtil2;

import java.util.Comparator;

public class FieldComparator implements Comparator {
	
	/**
	 * Compares two form fields by their mapping names
	 */
	
	public int compare(Object object1, Object object2) {
		// Both arguments must be FormField instances, or the cast throws ClassCastException.
		String name1 = ((FormField)object1).getMappingName();
		String name2 = ((FormField)object2).getMappingName();
		
		return PdfUtil2.compareValues(name1, name2);
		
		
	}
}
