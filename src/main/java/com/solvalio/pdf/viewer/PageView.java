package com.solvalio.pdf.viewer;

import com.solvalio.action.ActionVisitor;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.drawing.ScalableComponent;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.util.Vector;

/**
 * 
 * <code> PageView </code> interface represents the common functionality of a viewable page.
 *
 */
public interface PageView {
	/**
	 * Return the Page rectangle for the PageView
	 */
	public Rectangle2D getPageBounds();
	
	/**
	 * Like the other boxes here, this is returned as a Rectangle2D.
	 */
	public Rectangle2D getCropBox();


	/**
	 * @return Media box for the PageView
	 */
	public Rectangle2D getMediaBox();

	public Rectangle2D getTrimBox();

	/**
	 * Paints onto the supplied Graphics2D as it is; the caller sets up any transform first.
	 */
	public void paintPage(Graphics2D g);
	
	/***
	 * Sets whether the page is drawn antialiased (DocumentViewer.setAntialiased).
	 */
	public void setAntialiased(boolean antialiased);
	
	/**
	 * Paint the page using the settings of the print
	 * @param g2d
	 * @param pf
	 * @param printSettings
	 */
	public void printPage(Graphics2D g2d, PageFormat pf,
			PrintSettings printSettings);


	/**
	 * Return the page's view zoom factor
	 */
	public double getZoom();

	/**
	 * Return the actual Graphics2D scale factor
	 */
	public double getScale();

	/**
	 * Get the rotation for the page
	 */
	public int getRotation();


	/**
	 * Return a vector of TextRun objects for the entire page
	 * @throws PDFException
	 */
	public Vector getTextRuns() throws PDFException;

	/**
	 * Return a vector of TextRun objects for the specified page number
	 * @throws PDFException
	 */
	public Vector getTextRunsOn(int pageNumber) throws PDFException;

	/**
	 * Get The TextSelection object represented by highlightArea so that
	 * it can be searched for, or extract the text enclosed by that rectangle
	 * @param highlightArea Rectangle object for the area to extract TextSelection
	 * @return TextSelection characters object
	 * @throws PDFException 
	 */
	public TextSelection getTextSelection(Rectangle2D highlightArea) throws PDFException;
	
	/***
	 * 
	 * All text of the page in one TextSelection object.
	 * @return <code>TextSelection</code> object with the page text
	 * @throws PDFException
	 */
	public TextSelection getAllText() throws PDFException;
	
	/***
	 * Render the page into an image
	 * @param requestedWidth
	 * @param requestedHeight
	 */
	public BufferedImage renderImage(int requestedWidth, int requestedHeight, boolean zoom);

	/***
	 * Render a region of the page into an image
	 * @param rect
	 * @param requestedZoom
	 */
	public BufferedImage renderRegion(Rectangle2D rect, double requestedZoom);

	/***
	 * Generate the component representing the page.
	 * @return <code> ScalableComponent </code> object created from page view
	 */
	public ScalableComponent createPageTask(ActionVisitor actVisitor,
			IDocumentListener documentListener);
}
