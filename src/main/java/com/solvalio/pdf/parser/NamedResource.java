package com.solvalio.pdf.parser;

import java.util.Hashtable;

/**
 * Holds a named resource together with its attributes and dictionary.
 */
public class NamedResource {
	/**
	 * The subtype of this named resource.
	 */
	public String subtype;

	/**
	 * The name of this named resource.
	 */
	public String name;

	/**
	 * Allows for any number of extra attributes to be associated with this
	 * named resource.
	 */
	public Hashtable attributes;

	/**
	 * Provides the dictionary which defines this resource.
	 */
	public com.solvalio.pdf.objects.Dictionary dictionary;

	/**
	 * Constructor.
	 */
	public NamedResource() {
		// The attribute table always exists, so callers can add to it directly; the other fields
		// stay null until set.
		attributes = new Hashtable();
	}
}
