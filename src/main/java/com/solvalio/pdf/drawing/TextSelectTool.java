package com.solvalio.pdf.drawing;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.parser.ImageLoader;
import com.solvalio.pdf.viewer.PageView;
import com.solvalio.toolbar.DocumentViewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * Provides the tool for selecting text on the page.
 * 
 */
public class TextSelectTool implements DrawingTool, ActionListener, ClipboardOwner {

	protected DocumentViewer pageView;
	protected ToolPanel canvas;
	
	/**
	 * Drag started from.
	 */
	private Point startPoint;
	/**
	 * Drag ended at.
	 */
	private Point endPoint;
	
	/**
	 * Selection region page.
	 */
	protected int pageIndex = -1;
	
	/**
	 * Text selection
	 */
	protected TextSelection selection;
	
	/**
	 * A pop-up menu.
	 */
	protected JPopupMenu popupMenu;
	
	/**
	 * Stroke for dashed lines.
	 */
	protected static BasicStroke dashedStroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[]{5}, 0);
	/**
	 * The cursor for select tool.
	 */
	protected static Cursor selectCursor = ImageLoader.loadCursor("/images/tselect.gif", new Point(3, 12));
	
	
	/**
	 * Key shared by the input map and the action map. Both entries must use this same string for
	 * Ctrl+C to reach copyAction.
	 */
	private static final String copyActionName = "Copy";
	
	/**
	 * Creates new tool.
	 */
	public TextSelectTool() {
		//initialize popup menu.
		popupMenu = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem("Copy Text to Clipboard");
		// copyAction is already set here because field initializers run before the constructor
		// body. setAction also replaces the item's text with the action's name.
		menuItem.setAction(copyAction);
		menuItem.addActionListener(this);
		popupMenu.add(menuItem);
	}
	
	/**
	 * Installs the tool.
	 */
	public void install(DocumentViewer em, ToolPanel canvas) {
		this.canvas = canvas;
		this.pageView = em;
		// switch to select tool cursor.
		canvas.setCursor(selectCursor);
		canvas.setTool(this);
		// show the canvas and request focus
		canvas.setVisible(true);
		canvas.grabFocus();
		
		// Attach key stroke to the canvas
		InputMap inputMap = canvas.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// WHEN_IN_FOCUSED_WINDOW lets Ctrl+C fire whenever the window holding the canvas has
		// focus, not only when the canvas itself has it.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK), copyActionName);
		canvas.getActionMap().put(copyActionName, copyAction);
	}

	/**
	 * Call back when user drags the mouse.
	 */
	public void drag(MouseEvent e) {
		// startPoint is null before the first left-button press and after release clears it.
		if(startPoint == null) {
			//mouse press happened outside the page.
			return;
		}
		// figure out page number if we need to.
		if(pageIndex == -1) {
			// The press was not over a page, so the page is taken from the first drag position
			// instead.
			pageIndex = pageView.getPageIndexAt(e.getX(), e.getY());
		}
		
		//repaint
		int oldEndX = endPoint.x;
		int oldEndY = endPoint.y;
		endPoint.x = e.getX();
		endPoint.y = e.getY();

		// The dirty area spans the start, the old end and the new end, so the old outline is
		// erased and the new one drawn. The +1 covers the right and bottom edges that drawRect
		// paints.
		int minX = Math.min(Math.min(startPoint.x, endPoint.x), oldEndX);
		int minY = Math.min(Math.min(startPoint.y, endPoint.y), oldEndY);
		int maxX = Math.max(Math.max(startPoint.x, endPoint.x), oldEndX);
		int maxY = Math.max(Math.max(startPoint.y, endPoint.y), oldEndY);
		
		canvas.paintImmediately(minX, minY, maxX - minX + 1, maxY - minY + 1);		
	}

	/**
	 * Call back when mouse is pressed. 
	 */
	public void press(MouseEvent e) {
		if(e.isPopupTrigger()) {
			showPopup(e);
			return;
		}
		
		// Only the left button starts a selection; other buttons leave the current state alone.
		if(e.getButton() != MouseEvent.BUTTON1)
			return;
		
		//remove existing selection.
		try {
			// get page index at the press position.
			pageIndex = pageView.getPageIndexAt(e.getX(), e.getY());
			if(pageIndex != -1) {
				// Repainting the bounds of all text on the page clears any highlight left by an
				// earlier selection there.
				TextSelection oldSelection = pageView.getDocument().getPage(pageIndex).getAllText();
				// make ourselves dirty
				repaintSelection(oldSelection);
			}
		} catch (PDFException ex) {
			JOptionPane.showMessageDialog(pageView, ex.getMessage());
			//trying to recover.
			reset();
		}

		//remember the press position.
		endPoint = new Point(e.getPoint());
		// The start is placed 8 pixels above the press and clamped at 0, so a click without a drag
		// still covers a strip. For example, a press at (50, 5) starts at (50, 0).
		startPoint = new Point(endPoint.x, Math.max(endPoint.y - 8, 0));
	}


	/**
	 * Shows right-click popup.
	 * 
	 * @param e
	 */
	private void showPopup(MouseEvent e) {
		if(selection != null) {
			//show the popup close to mouse position.
			popupMenu.show(canvas, e.getX(), e.getY());
			popupMenu.grabFocus();
		}	
	}

	/**
	 * Call back when mouse is clicked.
	 */
	public void click(MouseEvent e) {
	}

	/**
	 * Call back when mouse button is released.
	 */
	public void release(MouseEvent e) {
		if(e.isPopupTrigger()) {
			showPopup(e);
			return;
		}

		if(e.getButton() != MouseEvent.BUTTON1)
			return;
		
		// With no page, the outline is erased and the drag state dropped without making a
		// selection.
		if(pageIndex == -1 || endPoint == null || startPoint == null) {
			//drag was never started in a page.
			if(endPoint != null && startPoint != null) {
				Rectangle dirty = new Rectangle(endPoint);
				dirty.add(startPoint);
				dirty.grow(1,1);
				canvas.repaint(dirty);
				startPoint = endPoint = null;
			}
			return;
		}
		
		try {
			PageView page = pageView.getDocument().getPage(pageIndex);
			// getPageComponent is given pageIndex + 1 while getPage takes pageIndex itself.
			// repaintSelection uses the same pairing.
			ScalableComponent comp = (ScalableComponent)pageView.getPageComponent(pageIndex + 1);

			//make selection
			Rectangle2D.Double selectRectangle = new Rectangle2D.Double(
					Math.min(startPoint.x, endPoint.x),  
					Math.min(startPoint.y, endPoint.y),
					Math.abs(endPoint.x - startPoint.x),
					Math.abs(endPoint.y - startPoint.y));	

			//convert screen rectangle into page coordinates.
			selectRectangle.x -= comp.getX();
			// The rectangle goes from canvas to component-local pixels, then the inverse transform
			// maps it into page space. With scale 2 and no rotation, a local 20x10 rectangle at
			// (40, 60) becomes 10x5 at (20, 30). Under rotation the region is the bounding box of
			// the mapped rectangle.
			selectRectangle.y -= comp.getY();

			Rectangle2D.Double region = new Rectangle2D.Double();
			region.setFrame(comp.getInverseTransform().createTransformedShape(selectRectangle).getBounds2D());

			// May be null, in which case the popup and copy do nothing.
			selection = page.getTextSelection(region);
			
			//delete states.
			startPoint = endPoint = null;
			
			//repaint
			Rectangle dirty = selectRectangle.getBounds();
			dirty.grow(1,1);
			
			// make canvas relative
			dirty.x += comp.getX();
			// selectRectangle was shifted into component space above, so the offset is added back
			// for the canvas.
			dirty.y += comp.getY();
			
			if(selection != null) {
				// The selection shape is in page space. It is mapped forward to component pixels
				// and then to canvas coordinates so the new highlight is repainted too.
				Rectangle selBounds = comp.getTransform().createTransformedShape(selection.getSelectionShape()).getBounds();
				selBounds.x += comp.getX();
				selBounds.y += comp.getY();
				
				dirty = dirty.union(selBounds);
			}

			canvas.paintImmediately(dirty);
			
		} catch (PDFException ex) {
			JOptionPane.showMessageDialog(pageView, ex.getMessage());
		} 
	}
	
	/**
	 * Paints itself.
	 */
	public void paintOverlay(Graphics2D gr2D) {
		//paint the select rectangle
		if(startPoint != null && endPoint != null) {
			// XOR against white keeps the dashed outline visible over both light and dark content.
			gr2D.setXORMode(Color.white);
			gr2D.setStroke(dashedStroke);
			gr2D.drawRect( 
					Math.min(startPoint.x, endPoint.x),
					Math.min(startPoint.y, endPoint.y),
					Math.abs(endPoint.x - startPoint.x),
					Math.abs(endPoint.y - startPoint.y)
			);
			
			//restore 
			gr2D.setPaintMode();
		}
	}

	/**
	 * Call back from popup menu.
	 */
	public void actionPerformed(ActionEvent ae) {
		//if copy command then copy it 
		if(ae.getActionCommand() == copyActionName) {
			copySelection();
		}
	}
	
	/**
	 * Initiates repaint for given selection.
	 * @param sel
	 */
	protected void repaintSelection(TextSelection sel) {
		if(sel != null) {
			// Uses the pageIndex field, so it must already name the page sel belongs to. The dirty
			// rectangle ends up in comp's own coordinates, which is why comp paints it.
			ScalableComponent comp = (ScalableComponent)pageView.getPageComponent(pageIndex + 1);
			
			Rectangle dirty = sel.getSelectionShape().getBounds();
			dirty = comp.getTransform().createTransformedShape(dirty).getBounds();
			dirty.grow(1, 1);
			
			comp.paintImmediately(dirty);
		}
	}

	public void reset() {
		if(pageIndex != -1) {
			// Failures here are swallowed so that the canvas is always hidden and detached below.
			try {
				pageView.getDocument().getPage(pageIndex).getAllText();
			} catch (Throwable ex) {
				//ignore errors.
			}
		}

		// hide ourself.
		canvas.setVisible(false);
		// With no tool, the panel stops forwarding mouse and key events and paints nothing.
		canvas.setTool(null);
		
		// remove ctrl-c shortcut.
		canvas.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK));
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.awt.datatransfer.ClipboardOwner#lostOwnership(java.awt.datatransfer.Clipboard, java.awt.datatransfer.Transferable)
	 */
	public void lostOwnership(Clipboard clipboard, Transferable transferable) {
		// nothing to do
	}

	/**
	 * Handle cancel requests
	 */
	public void handleKey(KeyEvent ke) {
		if(ke.getKeyCode() == KeyEvent.VK_ESCAPE)
			reset();
	}

	public void hover(MouseEvent e) {}
	
	/**
	 * Action to copy selection to system clipboard.
	 */
	private AbstractAction copyAction = new AbstractAction("Copy to Clipboard") {
		public void actionPerformed(ActionEvent e) {
			copySelection();
		}
	};
	
	/**
	 * Copies selection to clipboard.
	 */
	protected void copySelection() {
		// initiate copy
		if(selection != null) {
			// This tool becomes the clipboard owner; lostOwnership ignores losing it.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
					new StringSelection(selection.getText()), this);
		}
	}
}
