/*
 * Pairs an object index with its offset; ordering compares only the index, so sorting arranges
 * entries by object number whatever their offsets.
 */
package com.solvalio.pdf.parser;

public class XrefEntry implements Comparable {
	private int index;
	private long offset;
	
	public XrefEntry(int index, long offset) {
		this.index = index;
		this.offset = offset;
	}

	public int compareTo(Object obj) {
		if (obj instanceof XrefEntry) {
			XrefEntry b = (XrefEntry) obj;
			if (getIndex() < b.getIndex())
				return -1;
			if (getIndex() > b.getIndex())
				return 1;
			return 0;
		} else {
			// Comparing with anything other than an XrefEntry throws ClassCastException.
			throw new ClassCastException();
		}
	}

	public long getOffset() {
		return offset;
	}


	public int getIndex() {
		return index;
	}
	
}
