/*
 * Pairs an annotation with its dictionary; both are fixed by the constructor with no null checks,
 * have no setters, and are returned as stored.
 */
package com.solvalio.annotations;

import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.objects.Dictionary;

/**
 * An annotation of a page together with the dictionary it was read from or is written to.
 */
public class AnnotationEntry {
	private Annotation annotation;
	private Dictionary dictionary;

	public AnnotationEntry(Annotation annotation, Dictionary dictionary) {
		this.annotation = annotation;
		this.dictionary = dictionary;
	}

	public Annotation getAnnotation() {
		return annotation;
	}

	public Dictionary getDictionary() {
		return dictionary;
	}
}
