/*
 * Checked exception that carries only a message about a failed JBIG2 step.
 */
package com.solvalio.jbig2.error;

/**
 * Thrown when a JBIG2 bitmap can't be decoded or prepared for encoding.
 */
public class Jbig2Exception extends Exception {

	public Jbig2Exception(String message) {
		super(message);
	}
}
