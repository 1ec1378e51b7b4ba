/*
 * Hashtable of action lists keyed by one-letter codes; each getter returns the Vector stored under
 * its code, or null when nothing was stored there.
 */
package com.solvalio.action;

import java.util.Hashtable;
import java.util.Vector;

public class AnnotationActions extends Hashtable {
	private static final long SERIAL_VERSION = 1L;

	/**
	 * Whatever fills this table must use these same single-letter strings, or the getters will not
	 * find the lists.
	 */
	private static String ENTER_KEY = "E";
	private static String EXIT_KEY = "X";
	private static String UP_KEY = "U";
	private static String DOWN_KEY = "D";
	
	public Vector getEnter() {
		if (containsKey(ENTER_KEY)) {
			return (Vector) get(ENTER_KEY);
		}
		return null;
	}
	
	public Vector getExit() {
		if (containsKey(EXIT_KEY)) {
			return (Vector) get(EXIT_KEY);
		}
		return null;
	}
	
	public Vector getDown() {
		if (containsKey(DOWN_KEY)) {
			return (Vector) get(DOWN_KEY);
		}
		return null;
	}
	
	public Vector getUp() {
		if (containsKey(UP_KEY)) {
			return (Vector) get(UP_KEY);
		}
		return null;
	}
}
