/*
 * Gives objects names, made of a prefix plus a counter, inside one subdictionary of a resources
 * dictionary. Each name is remembered by target object, so an object is named only once per namer.
 * The dict field tracks the subdictionary in use. It is replaced when nameFor has to create it or
 * when copyFrom copies another namer's entries.
 */
package com.solvalio.render;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.PdfObject;

import java.util.Enumeration;
import java.util.Hashtable;

public class ResourceNamer {
	private int nextId = 1;
	/**
	 * Keyed by the reference's target rather than the reference, so two references to one object
	 * share a name.
	 */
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

	public String nameFor(Dictionary page, IndirectRef ref, Dictionary resources)
			throws PDFException {
		if (namesByObject.containsKey(ref.getTarget()))
			return (String) namesByObject.get(ref.getTarget());

		// Get resource directory
		Dictionary res = (Dictionary) PdfObject.dereference(resources
				.getIgnoreCase(dictKey));
		if (res == null) {
			res = new Dictionary();
			resources.put(dictKey, res);
			// dict is reassigned only when the subdictionary had to be created; finding an
			// existing one in resources leaves dict unchanged.
			dict = res;
		}

		// Numbering continues from the last name handed out and skips names already present. With
		// prefix F, nextId 1 and F1 already present, the object gets F2 and nextId ends at 3.
		String name = namePrefix + nextId++;
		while (res.getIgnoreCase(name) != null)
			name = namePrefix + nextId++;
		res.put(name, ref);

		namesByObject.put(ref.getTarget(), name);
		return name;
	}

	/**
	 * Looks the name up in the tracked subdictionary and returns null when none is tracked.
	 */
	public Dictionary getResource(String name_p) throws PDFException {
		if (dict != null)
			return (Dictionary) PdfObject.dereference(dict
					.getIgnoreCase(name_p));
		return null;
	}

	/**
	 * Copies the entries shallowly into a new dictionary set on resources; without a source
	 * dictionary the key is removed from resources.
	 */
	public void copyFrom(ResourceNamer n, Dictionary resources) {
		if (n != null && n.dict != null) {
			dict = new Dictionary();
			for (Enumeration e = n.dict.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				dict.put(key, n.dict.get(key));
			}
			resources.put(dictKey, dict);
		} else {
			dict = null;
			if (resources.getIgnoreCase(dictKey) != null)
				resources.remove(dictKey);
		}
	}
}
