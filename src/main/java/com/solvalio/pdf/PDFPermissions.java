/*
 * Wraps a P value and tests single 1-based bits of it. Every permission check reads only these
 * bits and never the owner flag, which callers query separately through ownerPasswordEntered. Form
 * filling and page assembly each accept either of two bits, so granting the broader permission
 * also grants the narrower one.
 */
package com.solvalio.pdf;

/**
 * The access permissions of a document: the P bits of the standard security
 * handler (bit numbers 1-based, as in the PDF specification) and whether the
 * owner password was entered. Without bits, everything is allowed.
 */
public class PDFPermissions {
	/** P value with every permission bit set (bits 1 and 2 are reserved as 0). */
	public static final int ALL = 0xFFFFFFFC;

	private int bits;
	private boolean ownerAuthorized;

	/**
	 * Permissions of an unencrypted document: everything is allowed.
	 */
	public PDFPermissions() {
		this(ALL, false);
	}

	/**
	 * Permissions allowing everything.
	 * @param ownerAuthorized whether the owner password was entered
	 */
	public PDFPermissions(boolean ownerAuthorized) {
		this(ALL, ownerAuthorized);
	}

	/**
	 * @param bits the P value of the encryption dictionary
	 * @param ownerAuthorized whether the owner password was entered
	 */
	public PDFPermissions(int bits, boolean ownerAuthorized) {
		// The value is stored unchanged, and bits 1 and 2 are not cleared.
		this.bits = bits;
		this.ownerAuthorized = ownerAuthorized;
	}

	/**
	 * @return the P value
	 */
	public int getPermFlag() {
		return bits;
	}

	public boolean ownerPasswordEntered() {
		return ownerAuthorized;
	}

	/**
	 * @param bit 1-based bit number
	 */
	protected final boolean isSet(int bit) {
		// Bit n is tested with the mask 1 << (n - 1): bit 3 uses mask 4, so P = 0xFFFFFFFC allows
		// printing and P = 0 allows nothing. The bit must lie between 1 and 32.
		return (bits & (1 << (bit - 1))) != 0;
	}

	/** Bit 3: print the document. */
	public boolean isPrintAllowed() {
		return isSet(3);
	}

	/** Bit 4: modify the contents of the document. */
	public boolean isChangeDocumentAllowed() {
		return isSet(4);
	}

	/** Bit 5: copy or extract text and graphics. */
	public boolean isExtractTextGraphicsAllowed() {
		return isSet(5);
	}

	/** Bit 6: add or modify annotations. */
	public boolean isModifyAnnotsAllowed() {
		return isSet(6);
	}

	/** Bit 6 or bit 9: fill in form fields. */
	public boolean isFillFormFieldsAllowed() {
		return isSet(6) || isSet(9);
	}

	/** Bit 4 or bit 11: insert, rotate or delete pages. */
	public boolean isAssembleDocumentAllowed() {
		return isSet(4) || isSet(11);
	}
}
