package com.solvalio.render;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.PdfObject;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Hands out unique resource names under one key of a page dictionary, one name per target object.
 */
public class ResourceNamer {
	private int nextId = 1;
	private Hashtable namesByObject = new Hashtable();
	private String namePrefix;
	private Dictionary dict;
	private String dictKey;

	public ResourceNamer(Dictionary dict, String dictKey, String namePrefix) {
		this.dict = dict;
		this.dictKey = dictKey;
		this.namePrefix = namePrefix;
	}

	public Dictionary getDict() {
		return dict;
	}
	
	public boolean hasName(Object obj) {
		return namesByObject.containsKey(obj);
	}

	public String getName(Object obj) {
		return (String) namesByObject.get(obj);
	}

	public String nameFor(Dictionary name_p, IndirectRef ref, Dictionary pg)
			throws PDFException {
		// A target that already has a name gets that name back, and the dictionary is left
		// untouched.
		if (namesByObject.containsKey(ref.getTarget()))
			return (String) namesByObject.get(ref.getTarget());

		// Get resource directory
		Dictionary res = (Dictionary) PdfObject.dereference(pg
				.getIgnoreCase(dictKey));
		if (res == null) {
			res = new Dictionary();
			pg.put(dictKey, res);
			dict = res;
		}

		// Skips names already present, ignoring case: with prefix "F" and F1 and F2 taken, the new
		// name is F3. nextId only grows, so this instance never reuses a number.
		String fntNm = namePrefix + nextId++;
		while (res.getIgnoreCase(fntNm) != null)
			fntNm = namePrefix + nextId++;
		res.put(fntNm, ref);

		namesByObject.put(ref.getTarget(), fntNm);
		return fntNm;
	}

	public Dictionary getResource(String name_p) throws PDFException {
		if (dict != null)
			return (Dictionary) PdfObject.dereference(dict
					.getIgnoreCase(name_p));
		return null;
	}

	/**
	 * Copies the entries shallowly into a new dictionary set on pg; without a source dictionary
	 * the key is removed from pg.
	 */
	public void copyFrom(ResourceNamer n, Dictionary pg) {
		if (n != null && n.dict != null) {
			dict = new Dictionary();
			for (Enumeration e = n.dict.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				dict.put(key, n.dict.get(key));
			}
			pg.put(dictKey, dict);
		} else {
			dict = null;
			if (pg.getIgnoreCase(dictKey) != null)
				pg.remove(dictKey);
		}
	}
}
