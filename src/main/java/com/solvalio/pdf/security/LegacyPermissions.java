/*
 * Hands the permission bits and the owner flag to PDFPermissions unchanged. It overrides only the
 * form-filling and assembly checks, each asking isSet for a single bit, and inherits every other
 * check.
 */
package com.solvalio.pdf.security;

import com.solvalio.pdf.PDFPermissions;

/**
 * Permissions of revision 2 of the standard security handler, which knows
 * only bits 3 to 6: filling forms follows bit 6 and assembling follows bit 4.
 */
public class LegacyPermissions extends PDFPermissions {

	public LegacyPermissions(int bits, boolean ownerAuthorized) {
		super(bits, ownerAuthorized);
	}

	public boolean isFillFormFieldsAllowed() {
		return isSet(6);
	}

	public boolean isAssembleDocumentAllowed() {
		return isSet(4);
	}
}
