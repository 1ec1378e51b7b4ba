/*
 * Forwards page-change events from the document listener interface to the DocumentViewer, adding
 * one to the page index; the other four notifications are accepted and ignored.
 */
package com.solvalio.toolbar;

import com.solvalio.pdf.parser.DocumentListener;

public class PageNavigationAdapter implements DocumentListener {
	
	private DocumentViewer viewer;

	public PageNavigationAdapter(DocumentViewer dv) {
		super();
		viewer = dv;
	}

	// page indices are zero-based, the viewer's page numbers one-based
	public void pageChanged(int page) {
		viewer.setCurrentPage(page+1);
	}

	public void pagesMoved(int startPage, int endPage) {
	}

	public void pageInserted(int pageIdx) {
	}

	public void pageRemoved(int pageIdx) {
	}

	public void documentChanged(int pages) {
	}

}
