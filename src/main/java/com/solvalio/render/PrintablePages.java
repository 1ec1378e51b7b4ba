/*
 * Adapts a viewable document to the Pageable interface so a PrinterJob can page through it with
 * one borderless format per page.
 */
package com.solvalio.render;

import com.solvalio.pdf.viewer.ViewableDocument;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

public class PrintablePages implements Pageable {

	private ViewableDocument document;
	private PrinterJob printerJob;
	
	public PrintablePages(PrinterJob printerJob, ViewableDocument document) {
		this.printerJob = printerJob;
		this.document = document;
	}

	public PageFormat getPageFormat(int pageIndex) {
		// Every page gets the job's default page with the whole paper as imageable area, clipped
		// by validatePage to printer limits.
		PageFormat pf = this.printerJob.defaultPage();
		Paper p = pf.getPaper();
		
		p.setImageableArea(0, 0, p.getWidth(), p.getHeight());
		pf.setPaper(p);
		
		pf = this.printerJob.validatePage(pf);
		
		return pf;
	}

	public int getNumberOfPages() {
		return this.document.getPageCount();
	}

	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
		// The document itself prints every index.
		return this.document;
	}
}
