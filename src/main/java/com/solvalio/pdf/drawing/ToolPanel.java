package com.solvalio.pdf.drawing;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

/**
 *
 * Transparent panel for overlay drawing by tools.
 * 
 */
public class ToolPanel extends JPanel implements MouseListener, MouseMotionListener, KeyListener {
	/**
	 * Reference to current tool. 
	 */
	private DrawingTool tool;

	/**
	 * Default cursor used for tools.
	 */
	public static Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	
	/**
	 * Creates a transparent canvas that can be used for overlay drawing. 
	 */
	public ToolPanel(){
		// Not opaque, so the pages underneath show through and only the tool's overlay is drawn.
		setOpaque(false);
		setCursor(defaultCursor);
		
		//Attach us to listen to mouse
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
	}

	/**
	 * Notifies tool related to mouse clicking. 
	 */
	public void mouseClicked(MouseEvent me) {
		if(tool != null)
			tool.click(me);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent me) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent me) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	public void mouseMoved(MouseEvent me) {
		if(tool != null)
			tool.hover(me);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent me) {
		// we grab focus on mouse press.
		grabFocus();
		// Focus is taken before forwarding so that keys such as Escape reach the tool's handleKey.
		if(tool != null)
			tool.press(me);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent me) {
		if(tool != null)
			tool.release(me);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	public void mouseDragged(MouseEvent me) {
		if(tool != null)
			tool.drag(me);
	}

	/**
	 * Paints the current tool on the overlay canvas. 
	 */
	public void paint(Graphics g) {
		// Overrides paint itself, so no background, border or children are drawn. Without a tool
		// the panel paints nothing.
		if(tool != null)
			tool.paintOverlay((Graphics2D)g);
	}

	/**
	 * Sets/resets current tool.
	 * @param newTool
	 */
	public void setTool(DrawingTool newTool) {
		// Null detaches the tool; every handler checks for it.
		this.tool = newTool;
	}
	
	/**
	 * Returns the drawing tool.
	 * @return the current tool, or null
	 */
	public DrawingTool getTool() {
		return tool;
	}

	public void keyPressed(KeyEvent ke) {
		if(tool != null)
			tool.handleKey(ke);
	}


	public void keyReleased(KeyEvent ke) {
	}

	public void keyTyped(KeyEvent ke) {
	}
	
	/**
	 * Always focusable, so key events arrive even if focusability was switched off.
	 */
	public boolean isFocusable() {
		return true;
	}
	
	public boolean isFocusTraversable() {
		// Tab traversal still follows the component's own focusable setting from super.
		return super.isFocusable();
	}
}
