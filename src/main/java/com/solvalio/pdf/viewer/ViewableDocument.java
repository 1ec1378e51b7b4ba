package com.solvalio.pdf.viewer;

import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.forms.FormDocument;

import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;

/**
 * <b>ViewableDocument</b> represents the common functionality of a document
 * that can be viewed and printed.
 */
public interface ViewableDocument extends Printable {

	/**
	 * Also a Printable, so implementations must supply print(Graphics, PageFormat, int) as well as
	 * these methods.
	 */
	public int getPageCount();

	public PDFPermissions getPermissions();

	/**
	 * Return the <code>PageView</code> for the specified page index.
	 * @param index index of the page
	 * @return <code>PageView</code> that represents the desired page
	 */
	public PageView getPage(int index);
	
	public int getLayerCount();
	
	public Layer getLayer(int index);


	public void addDocumentListener(IDocumentListener documentListener);

	public void removeDocumentListener(IDocumentListener documentListener);
	
	/**
	 * Print the document using the given settings.
	 * @param printSettings settings for the print
	 */
	public void printDocument(PrintSettings printSettings) throws PDFPermissionException, PrinterException;
	
	/**
	 * Return the file for this document
	 */
	public File getFile();
	
	/**
	 * Return the title for this document.
	 */
	public String getTitle();

	/**
	 * Return the author of the document.
	 */
	public String getAuthor();

	/**
	 * Return the subject of the document.
	 */
	public String getSubject();

	public DocumentInfo getDocumentInfo(); 
	
	
	/**
	 * Returns the root of the bookmark tree
	 */
	public Bookmark getBookmarkRoot();


	public PrintSettings getPrintSettings();

	/**
	 * Set the PrintSettings on this object
	 * @param printSettings PrintSettings object defining the settings for doing a print.
	 */
	void setPrintSettings(PrintSettings printSettings);
	
	public FormDocument getFormDocument();
	
	/**
	 * For printing
	 * @param pj PrinterJob object
	 * @return <code>Pageable</code> object
	 */
	public Pageable getPageable(PrinterJob pj);
}
