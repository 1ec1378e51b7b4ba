/*
 * Drag-and-drop reordering inside a page list. Starting a drag records the list's selected index
 * and thumbnail in the handler, and a drop calls movePage from that index to the list's selection
 * at drop time. The transferable carries no data, so the drag state lives only in this handler's
 * fields, and one instance must serve both the drag source and the drop target.
 */
package com.solvalio.pdf.parser;

import com.solvalio.license.LicenseCheck;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

public class ListReorderHandler extends TransferHandler {
	private int sourceIndex = -1;
	private ThumbnailPanel draggedValue;
	private int targetIndex = -1;

	public boolean canImport(JComponent component, DataFlavor[] flavors) {
		return true;
	}

	protected Transferable createTransferable(JComponent component) {
		if (component instanceof JList) {
			JList list = (JList) component;

			// Read back by importData as the page to move.
			sourceIndex = list.getSelectedIndex();
			draggedValue = (ThumbnailPanel) list.getSelectedValue();
			
			return new ListTransferable();
		}

		return null;
	}

	public int getSourceActions(JComponent component) {
		return TransferHandler.MOVE | TransferHandler.COPY;
	}

	protected void exportDone(JComponent component, Transferable transferable, int action) {
	}

	public boolean importData(JComponent component, Transferable transferable) {
		if (!canImport(component, transferable.getTransferDataFlavors())) {
			return false;
		}
		
		if (!(component instanceof JList)) {
			return false;
		}
		
		PageList list = (PageList) component;
		targetIndex = list.getSelectedIndex();
		
		if (draggedValue == null || sourceIndex < 0 || targetIndex < 0) {
			return false;
		}
		
		try {
			list.movePage(sourceIndex, targetIndex);
			// Keeps sourceIndex on the moved page, so a later importData without a new drag moves
			// it from its new position.
			sourceIndex = targetIndex;
			targetIndex = -1;
			return true;
		} catch (Throwable t) {
			// Any failure in the move gives false; the stack trace is printed only in debug mode.
			if (LicenseCheck.isDebug()) t.printStackTrace();
			return false;
		} 
	}

	public class ListTransferable implements Transferable {
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[1];		
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return true;
		}

		public Object getTransferData(DataFlavor flavor) {
			return null;
		}

	}
}
