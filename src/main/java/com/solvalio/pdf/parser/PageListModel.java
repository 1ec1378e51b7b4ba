/*
 * List model that makes fireContentsChanged public so callers can report updated index ranges.
 */
package com.solvalio.pdf.parser;

import javax.swing.DefaultListModel;

public class PageListModel extends DefaultListModel {

	public void notifyChanged(int start, int end) {
		fireContentsChanged(this, start, end);
	}
}
