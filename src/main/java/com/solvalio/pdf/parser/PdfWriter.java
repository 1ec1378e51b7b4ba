package com.solvalio.pdf.parser;

import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.security.StandardSecurityHandler;

public class PdfWriter {

	private int offset;
	private StandardSecurityHandler stream;
	private XrefTable pending;
	private PdfWriter2 owner;

	
	private int instanceId;
	private static int instanceCounter = 1;
	
	public PdfWriter(PdfWriter2 owner, int offset, StandardSecurityHandler stream) {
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
	public int nextOffset() {
		return offset++;
	}
	

	public int getInstanceId() {
		return instanceId;
	}

	public PdfObject dereference(PdfObject h) {
		// Follows chained indirect references until a direct object or null.
		while (h != null && h instanceof IndirectRef)
			h = ((IndirectRef) h).getTarget();
		return h;
	}

	public StandardSecurityHandler getStream() {
		return stream;
	}

	public XrefTable getPending() {
		return pending;
	}

	public PdfWriter2 getOwner() {
		return owner;
	}
}
