package com.solvalio.render;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.StringObject;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class represents the "Named Destinations" tree in a PDF document. Use
 * this class to resolve a name to a page number.
 * 
 */
public class NamedDestinations {
	/**
	 * Maps a page dictionary to the index (starting at 1) of the Pdf Page
	 * that it corresponds to.
	 */
	private Hashtable pageIndexByRef;

	/**
	 * Maps a named destination to the page index of the Page it
	 * references. This is for the "Dests" dictionary of the catalog.
	 */
	private Hashtable destIndexByName;

	/**
	 * Maps a named destination to the page index of the Page it
	 * references. This is for the "Dests" tree under "Names".
	 */
	private Hashtable namesIndexByName;

	private static final String D = "D";
	private static final String Dests = "Dests";
	private static final String Names = "Names";
	private static final String Kids = "Kids";

	/**
	 * Pages must be numbered before any destination is read, because every destination resolves
	 * through pageIndexByRef. Dests is read before the Names tree so that names in the tree can
	 * refer to it.
	 */
	public NamedDestinations(Dictionary document) throws PDFException {
		pageIndexByRef = new Hashtable();
		destIndexByName = new Hashtable();
		namesIndexByName = new Hashtable();

		// number the pages in page tree order, starting at 1
		Dictionary root = (Dictionary) PdfObject.dereference(document.getIgnoreCase("Pages"));
		assignPageIndices(root, 1);

		// get the "Dests" by looking up the catalog dictionary
		readDests(document);

		// get the "Names" by looking up the catalog, then looking up the "Names"
		Dictionary names = (Dictionary) PdfObject.dereference(document.get(Names));
		if (names != null) {
			Dictionary namesDestTree = (Dictionary) PdfObject.dereference(names.get(Dests));
			if (namesDestTree != null) {
				// read the Names tree
				readNames(namesDestTree);
			}
		}
	}

	/**
	 * Read the "Dests" dictionary from the catalog.
	 */
	private void readDests(Dictionary catalog) throws PDFException {
		// A catalog without Dests leaves destIndexByName empty.
		Dictionary dests = (Dictionary) PdfObject.dereference(catalog.get(Dests));
		if (dests == null)
			return;

		Enumeration keys = dests.keys();

		// for each key, see what it maps to.
		while (keys.hasMoreElements()) {
			// Keys are cast to String. A destination that does not resolve to a page is skipped
			// rather than stored as null.
			String key = (String) keys.nextElement();

			PdfObject value = PdfObject.dereference(dests.get(key));

			Integer pageIndex = resolveDestination(value);
			if (pageIndex != null) {
				destIndexByName.put(key, pageIndex);
			}
		}
	}

	/**
	 * Read the "Names" dictionary.
	 */
	private void readNames(Dictionary namesTree) throws PDFException {
		// read the "Names"
		PdfArray names = (PdfArray) PdfObject.dereference(namesTree.get(Names));
		if (names != null) {
			// The Names array alternates key and value, hence the step of two. Entries whose key
			// or target does not resolve are dropped, and a repeated key overwrites the earlier
			// one.
			for (int i = 0; i < names.size(); i += 2) {
				StringObject key = (StringObject) names.get(i);
				PdfObject dest = PdfObject.dereference(names.get(i + 1));
				Integer pageIndex = resolveDestination(dest);
				if (key != null && key.getChars() != null && pageIndex != null) {
					namesIndexByName.put(new String(key.getChars()), pageIndex);
				}
			}
		}

		// check if there are any "Kids"
		PdfArray kids = (PdfArray) PdfObject.dereference(namesTree.get(Kids));
		// Kids are read depth first in array order, so for a repeated name the last leaf read
		// wins.
		if (kids != null) {
			// go through the names in the kids and process them
			for (int i = 0; i < kids.size(); i++) {
				Dictionary kid = (Dictionary) PdfObject.dereference(kids.get(i));
				readNames(kid);
			}
		}
	}

	/**
	 * Resolve a destination to a page index.
	 */
	public Integer resolveDestination(PdfObject val) {
		// An explicit destination array holds the page reference first; a destination dictionary
		// holds that array under D.
		if (val instanceof PdfArray) {
			return pageIndexOf(((PdfArray) val).get(0));
		} else if (val instanceof Dictionary) {
			return pageIndexOf(((PdfArray) ((Dictionary) val).get(D)).get(0));
		} else if (val instanceof StringObject || val instanceof NameObject) {
			// A string or name is looked up by name, in Dests first and then in the Names tree. A
			// name found in both maps to its Dests page.
			Integer pageIndex = null;

			String str;
			if (val instanceof StringObject) {
				str = new String(((StringObject) val).getChars());
			} else {
				str = ((NameObject) val).getValue();
			}

			// try the Dests
			pageIndex = (Integer) destIndexByName.get(str);
			if (pageIndex == null) {
				pageIndex = (Integer) namesIndexByName.get(str);
			}

			return pageIndex;
		}

		// Any other type, including null, yields null.
		return null;
	}

	/**
	 * Look up the page index of a page given by an indirect reference.
	 * 
	 */
	private Integer pageIndexOf(PdfObject val) {
		// Only an indirect reference resolves. A direct page dictionary or a plain page number
		// yields null.
		if (val instanceof IndirectRef) {
			// Keyed by the page dictionary, so pages made at run time (whose references carry no
			// object number) resolve as well as pages read from a file.
			PdfObject page = PdfObject.dereferenceQuiet(val);
			Integer pageIndex = page == null ? null : (Integer) pageIndexByRef.get(page);
			return pageIndex;
		}

		return null;
	}

	/**
	 * Walk the page tree and give each Page a page index. Returns the next free index.
	 */
	private int assignPageIndices(Dictionary root, int currentIndex) throws PDFException {
		// get the kids of the root
		PdfArray kids = (PdfArray) PdfObject.dereference(root.getIgnoreCase(Kids));

		// Numbering runs depth first in Kids order, so kids [page, Pages{page, page}, page] give
		// pages 1, 2, 3 and 4, and 5 is returned. Each kid must be an IndirectRef or the cast
		// fails.
		for (int i = 0; i < kids.size(); i++) {
			IndirectRef kidRef = (IndirectRef) kids.get(i);
			Dictionary node = (Dictionary) PdfObject.dereference(kidRef);

			String name = PageTree.nodeType(node);
			if (name == "Pages") {

				// intermediate node: number the pages below it first
				currentIndex = assignPageIndices(node, currentIndex);
			} else {
				// a page: assign it the next page index
				pageIndexByRef.put(node, new Integer(currentIndex));
				currentIndex++;
			}
		}

		return currentIndex;
	}
}
