/*
 * Holds the state for one write: the next object number, security handler, cross-reference table
 * and output stream, plus a session id that is unique per instance and taken from a static
 * counter.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.security.StandardSecurityHandler;

public class PdfWriter {

	private int objectNumber;
	private StandardSecurityHandler securityHandler;
	private XrefTable xrefTable;
	private PdfOutputStream output;

	
	private int instanceId;
	private static int instanceCounter = 1;
	
	public PdfWriter(PdfOutputStream output, int firstObjectNumber, StandardSecurityHandler securityHandler) {
		this.objectNumber = firstObjectNumber;
		this.securityHandler = securityHandler;
		this.xrefTable = new XrefTable();
		this.output = output;
		
		// Locking on the class makes concurrent constructors read and increment the shared counter
		// one at a time, so no two writers get the same id.
		synchronized(getClass()) {
			instanceId = instanceCounter++;
		}
	}
	
	/**
	 * Post-increment: returns the current value, so the first call yields the constructor's
	 * firstObjectNumber.
	 */
	public int nextObjectNumber() {
		return objectNumber++;
	}
	

	public int getWriteSessionId() {
		return instanceId;
	}

	public PdfObject resolve(PdfObject h) {
		// Follows chains of references until it reaches a non-reference object; a null target ends
		// the loop and null is returned.
		while (h != null && h instanceof IndirectRef)
			h = ((IndirectRef) h).getTarget();
		return h;
	}

	public StandardSecurityHandler getSecurityHandler() {
		return securityHandler;
	}

	public XrefTable getXrefTable() {
		return xrefTable;
	}

	public PdfOutputStream getOutput() {
		return output;
	}
}
