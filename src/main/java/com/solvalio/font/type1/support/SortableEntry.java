/*
 * Orders entries by start alone, so two entries with the same start compare equal whatever their
 * length.
 */
package com.solvalio.font.type1.support;

public class SortableEntry implements Comparable {
	public int start;
	public int length;

	public int compareTo(Object arg0) {
		if(start < ((SortableEntry)arg0).start)
			return -1;
		if(start > ((SortableEntry)arg0).start)
			return 1;
		return 0;
	}
}
