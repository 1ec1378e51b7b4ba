/*
 * Looks up a string key in a PDF name tree and dereferences each entry it reads. A node whose
 * Limits exclude the key is skipped. A node with Names is searched as alternating key/value pairs,
 * and otherwise each Kids child is searched depth-first, returning the first hit.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.StringObject;

public class NameTree {
	public final static String NAMES_KEY = "Names";
	private final static String KIDS_KEY = "Kids";
	private final static String LIMITS_KEY = "Limits";
	
	public static PdfObject findInNameTree(Dictionary nameTree, String name) throws PDFException {
		PdfArray minAndMax = (PdfArray)PdfObject.dereference(nameTree.get(LIMITS_KEY));
		if (minAndMax != null) {
			// Skip this node if the name lies outside its limits.
			String min = new String(((StringObject) minAndMax.get(0)).getChars());
			String max = new String(((StringObject) minAndMax.get(1)).getChars());
		
			// Both limits are inclusive, so a key equal to min or max is still searched.
			if (name.compareTo(min) < 0 || name.compareTo(max) > 0 )
				// Not in there. Bail.
				return null;
		}
		
		PdfArray nameTreeValues = (PdfArray)PdfObject.dereference(nameTree.get(NAMES_KEY));
		if (nameTreeValues != null) {
			// Steps by two because Names alternates key and value; the matching value at i+1 is
			// dereferenced before it is returned.
			for (int i=0; i < nameTreeValues.size(); i += 2) {
				StringObject strName = (StringObject) nameTreeValues.get(i);
			
				if (name.equals(new String(strName.getChars())))
					return PdfObject.dereference(nameTreeValues.get(i+1));
			}
			
			// When a node has Names, its search ends here and Kids is never consulted.
			return null;
		}
		
		PdfArray kids = (PdfArray)PdfObject.dereference(nameTree.get(KIDS_KEY));
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				Dictionary kid = (Dictionary)PdfObject.dereference(kids.get(i));
				PdfObject ref = findInNameTree(kid, name);
		
				if (ref != null)
					return ref;
			}
		}
		
		return null;
	}
}
