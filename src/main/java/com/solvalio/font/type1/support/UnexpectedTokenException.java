/*
 * Checked exception whose localized message is always the fixed text UnexpectedTokenException.
 */
package com.solvalio.font.type1.support;

public class UnexpectedTokenException extends Exception {
	@Override
	public String getLocalizedMessage() {
		return "UnexpectedTokenException";
	}
}
