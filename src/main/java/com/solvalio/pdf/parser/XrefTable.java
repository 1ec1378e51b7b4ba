package com.solvalio.pdf.parser;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Vector;

public class XrefTable {
	private Vector entries;

	/**
	 * Constructs a new Xref table.
	 */
	public XrefTable() {
		entries = new Vector();
	}

	/**
	 * Adds an entry to the Xref table.
	 * 
	 * @param objectNumber
	 *            object reference number.
	 * @param offsetLocation
	 * 						location within the document where the
	 *            object is located.
	 */
	public void addEntry(int objectNumber, long offsetLocation) {
		entries.addElement(new XrefEntry(objectNumber, offsetLocation));
	}

	/**
	 * Gets the number of entries in the Xref table.
	 * 
	 * @return the number of entries in the Xref table.
	 */
	public int getEntryCount() {
		return entries.size();
	}

	/**
	 * Writes a PDF Xref table.
	 * 
	 * @param pdfw
	 *            Document to write table to.
	 */
	public void write(PdfOutputStream pdfw) throws IOException {
		// The subsection starts at object 0 and counts the free entry plus one line per added
		// entry.
		pdfw.writeString("xref\n0 " + (entries.size() + 1) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// First entry is always free.
		pdfw.writeString("0000000000 65535 f \n"); //$NON-NLS-1$

		// Sort the entries before writing them.
		Collections.sort(entries);
		// Offsets are zero-padded to ten digits, e.g. 1234 becomes 0000001234, which keeps every
		// entry line 20 bytes long.
		DecimalFormat formatter = new DecimalFormat("0000000000"); //$NON-NLS-1$
		long offset;

		// Write out the sorted entries.
		for (int ptr = 0; ptr < entries.size(); ptr++) {
			XrefEntry entry = (XrefEntry) entries.elementAt(ptr);
			offset = entry.getOffset();

			// Lines carry only offsets, so the object a line describes follows from its position
			// after sorting.
			pdfw.writeString(formatter.format(offset) + " 00000 n \n"); //$NON-NLS-1$
		}
	}

}
