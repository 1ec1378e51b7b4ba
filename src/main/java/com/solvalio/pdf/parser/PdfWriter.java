package com.solvalio.pdf.parser;

import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.security.StandardSecurityHandler;

public class PdfWriter {

	private int offset;
	private StandardSecurityHandler stream;
	private XrefTable pending;
	private PdfOutputStream owner;

	
	private int instanceId;
	private static int instanceCounter = 1;
	
	public PdfWriter(PdfOutputStream owner, int offset, StandardSecurityHandler stream) {
		this.offset = offset;
		this.stream = stream;
		this.pending = new XrefTable();
		this.owner = owner;
		
		// The class lock guards the static counter, so concurrent constructors get distinct ids.
		synchronized(getClass()) {
			instanceId = instanceCounter++;
		}
	}
	
	/**
	 * Post-increment: returns the current value, so the first call yields the constructor's
	 * offset.
	 */
	public int nextObjectNumber() {
		return offset++;
	}
	

	public int getWriteSessionId() {
		return instanceId;
	}

	public PdfObject resolve(PdfObject h) {
		// Follows chained indirect references until a direct object or null.
		while (h != null && h instanceof IndirectRef)
			h = ((IndirectRef) h).getTarget();
		return h;
	}

	public StandardSecurityHandler getSecurityHandler() {
		return stream;
	}

	public XrefTable getXrefTable() {
		return pending;
	}

	public PdfOutputStream getOutput() {
		return owner;
	}
}
