package com.solvalio.pdf.drawing;

import com.solvalio.toolbar.DocumentViewer;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Interface for drawing tools. This will be used by the panel to communicate with the drawing tools. 
 * 
 */
public interface DrawingTool {

	/**
	 * Name of the tool.
	 */
	final String toolName = "DrawingTool";

	/**
	 * This is called by the canvas when a tool is set.
	 * 
	 * @param em
	 * Editor pane that is showing the page.
	 * @param panel
	 * The actual drawing canvas.
	 */
	public void install(DocumentViewer em, ToolPanel panel);

	/**
	 * This will be called by canvas when the tool is no longer needed. 
	 */
	public void reset();

	/**
	 * Call back method when mouse moves. 
	 */
	public void hover(MouseEvent me);

	/**
	 * Call back method when a mouse button is pressed
	 */
	public void press(MouseEvent me);

	/**
	 * Call back method when a mouse button is released.
	 */
	public void release(MouseEvent me);
	/**
	 * Call back called to notify that user is dragging the mouse.
	 */
	public void drag(MouseEvent me);
	/**
	 * Call back when mouse is clicked.
	 */
	public void click(MouseEvent me);

	/**
	 * Handler for key strikes. Useful to cancel drawing.
	 * @param ke
	 */
	public void handleKey(KeyEvent ke);
	
	/**
	 * This will be called by the canvas when it is requested to paint. No erase call is 
	 * made before this call is made. 
	 */
	public void paintOverlay(Graphics2D gr2D);
}
