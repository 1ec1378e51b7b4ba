/*
 * Renders each list cell as the value itself, cast to ThumbnailPanel, after flagging it selected
 * when selected or focused and storing its index.
 */
package com.solvalio.pdf.parser;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class PageCellRenderer extends DefaultListCellRenderer {

	public PageCellRenderer() {
		super();
	}
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		
		// A model value that isn't a ThumbnailPanel throws ClassCastException here.
		ThumbnailPanel tp = (ThumbnailPanel)value;
		
		tp.setSelected(isSelected || cellHasFocus);
		tp.setIndex(index);

		return tp;
	}

}
