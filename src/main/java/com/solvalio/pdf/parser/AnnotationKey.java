/*
 * Pairs two ints as a value key: equals matches both fields in order, and hashCode XORs them so
 * equal keys always hash alike, with no setters after construction.
 */
package com.solvalio.pdf.parser;

public class AnnotationKey {
	private int first, second;

	public AnnotationKey(int a, int b) {
		first = a;
		second = b;
	}

	public int hashCode() {
		return first ^ second;
	}

	public boolean equals(Object b) {
		if (b instanceof AnnotationKey) {
			AnnotationKey k = (AnnotationKey) b;
			if (k.first == first && k.second == second)
				return true;
			return false;
		}
		return false;
	}

	public int getFirst() {
		return first;
	}

	public int getSecond() {
		return second;
	}
}
