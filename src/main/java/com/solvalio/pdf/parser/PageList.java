package com.solvalio.pdf.parser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The visual page list component.
 */
public class PageList extends JList implements ActionListener,
		ListSelectionListener, MouseListener {

	private DocumentListener controller;

	/**
	 * Mouse event that occurred with the first mouse button down, held until
	 * the next selection event has been fired.
	 */
	MouseEvent pendingEvent;

	int selectionAnchor;

	/** The single, reusable popup menu */
	private JPopupMenu popupMenu;

	/**
	 * Whether selection changes are passed on to the controller. Default is
	 * true.
	 */
	private boolean selectionEnabled = true;

	private final String deleteCommand = "delete";
	private final String cutCommand = "cut";
	private final String pasteCommand = "paste";

	private boolean contextMenuEnabled;

	public PageList(DocumentListener controller, boolean contextMenuEnabled) {
		this.controller = controller;

		// A zero minimum size places no lower bound on how far an enclosing layout may shrink the
		// list.
		setMinimumSize(new Dimension(0, 0));
		setBorder(new EmptyBorder(0, 10, 0, 10));
		// With HORIZONTAL_WRAP, a visible row count of -1 fills each row with as many cells as the
		// width allows and wraps the rest.
		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		setVisibleRowCount(-1);
		// A selection is always one contiguous run of pages.
		setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		setBackground(Color.white);

		addListSelectionListener(this);
		this.addMouseListener(this);

		PageCellRenderer renderer = new PageCellRenderer();
		setCellRenderer(renderer);

		// Drag reordering is installed only together with the context menu, so a list built
		// without the menu also cannot be reordered.
		if (contextMenuEnabled) {
			setDragEnabled(true);
			setTransferHandler(new ListReorderHandler());
		}

		this.contextMenuEnabled = contextMenuEnabled;
	}

	/**
	 * Re-dispatches a held mouse event, if any, before firing the selection
	 * change.
	 */
	protected void fireSelectionValueChanged(int firstIndex, int lastIndex,
			boolean isAdjusting) {
		// The held event is replayed through the superclass handler so that this class's override
		// does not capture it again.
		if (pendingEvent != null) {
			// Fire the held event again now that the selection is changing.
			super.processMouseEvent(new MouseEvent((Component) pendingEvent
					.getSource(), pendingEvent.getID(), pendingEvent.getWhen(),
					pendingEvent.getModifiers(), pendingEvent.getX(),
					pendingEvent.getY(), pendingEvent.getClickCount(),
					pendingEvent.isPopupTrigger()));
			// Cleared so that each held event is replayed at most once.
			pendingEvent = null;
		}

		super.fireSelectionValueChanged(firstIndex, lastIndex, isAdjusting);
	}

	/**
	 * Holds on to mouse events that occur with the first mouse button down.
	 */
	protected void processMouseEvent(MouseEvent e) {

		// Determine if an event has occured which requires queuing.
		if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0)
			pendingEvent = e;

		// The event is always dispatched at once; holding it with button 1 down only adds a later
		// replay when the selection next changes.
		super.processMouseEvent(e);
	}

	/**
	 * Replaces the model with a new, empty page list model.
	 */
	public void resetModel() {
		setModel(new PageListModel());
	}

	/**
	 * Turns passing selection changes on to the controller on or off.
	 */
	public void setSelectionEnabled(boolean enable) {
		selectionEnabled = enable;
	}

	public void setSelectedIndex(int index) {
		super.setSelectedIndex(index);
		// Also scrolls, so a page selected from code or by right click is always in view.
		ensureIndexIsVisible(index);
	}

	/**
	 * Lazy initialization of our common singleton popup menu.
	 */
	private JPopupMenu getPopupMenu() {
		// Built once and reused; all three items report to actionPerformed, told apart by their
		// action commands.
		if (popupMenu == null) {

			popupMenu = new JPopupMenu();
			JMenuItem mi = new JMenuItem("Delete Page"); //$NON-NLS-1$

			mi.addActionListener(this);
			mi.setActionCommand(deleteCommand);
			popupMenu.add(mi);

			mi = new JMenuItem("Cut Page"); //$NON-NLS-1$
			mi.addActionListener(this);
			mi.setActionCommand(cutCommand);
			popupMenu.add(mi);

			mi = new JMenuItem("Paste Page"); //$NON-NLS-1$
			mi.addActionListener(this);
			mi.setActionCommand(pasteCommand);
			popupMenu.add(mi);
		}
		return popupMenu;
	}

	/**
	 * Handles a page move by delegating the call to the controller.
	 * 
	 * @param fromIndex
	 *            source index
	 * @param toIndex
	 *            target index
	 */
	public void movePage(int fromIndex, int toIndex) {
		// Negative indices and moves onto the same slot are dropped, so the controller only sees
		// real moves.
		if (fromIndex < 0 || toIndex < 0 || fromIndex == toIndex)
			return;

		controller.pagesMoved(fromIndex, toIndex);
	}

	/**
	 * Retrieves the list data model cast as page model.
	 */
	public PageListModel getPageModel() {
		return (PageListModel) getModel();
	}

	/*
	 * The following section implements the listeners registered on this
	 * component: ListSelectionListener, MouseListener, ActionListener.
	 */

	/**
	 * Selection event capture method, called to handle basic selection.
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Intermediate events and events while selection is disabled are ignored; only the settled
		// selection reaches the controller.
		if (e.getValueIsAdjusting() || !selectionEnabled)
			return;

		// A cleared selection gives -1 and is not reported.
		int index = getSelectedIndex();
		if (index >= 0)
			controller.pageChanged(index);
	}

	/** Mouse event capture, needed to show the context menu */
	public void mouseClicked(MouseEvent e) {
		// Equality, not a mask test, so only a plain right click matches; one with Shift or Ctrl
		// held does not.
		if (e.getModifiers() == MouseEvent.BUTTON3_MASK) {
			Point p = e.getPoint();

			// The menu opens at the click point even when no cell lies under it.
			if (contextMenuEnabled)
				getPopupMenu().show(PageList.this, p.x, p.y);

			// locationToIndex gives the nearest cell and returns -1 only for an empty list.
			int index = locationToIndex(p);
			if (index >= 0)
				setSelectedIndex(index);
		}
	}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	public void mousePressed(MouseEvent e) {}

	public void mouseReleased(MouseEvent e) {}

	public void actionPerformed(ActionEvent e) {
		int pageIndex = getSelectedIndex();

		// Guards against a selection left over after the model has shrunk or been replaced.
		if (pageIndex >= 0 && pageIndex < getPageModel().getSize()) {
			if (e.getActionCommand() == deleteCommand)
				controller.pageRemoved(pageIndex);
			else if (e.getActionCommand() == cutCommand)
				controller.documentChanged(pageIndex);
			else if (e.getActionCommand() == pasteCommand)
				controller.pageInserted(pageIndex);
		}
	}
}
