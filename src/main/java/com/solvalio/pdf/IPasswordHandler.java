package com.solvalio.pdf;

/**
 * Supplies the password of an encrypted document when it is opened.
 */
public interface IPasswordHandler {

	/**
	 * @return the password's bytes, or null when none is given
	 */
	byte[] getPassword();
}
