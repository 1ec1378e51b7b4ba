/*
 * Loads a PDF into a PdfDocument and prints it through Java printing. Each constructor loads the
 * document once from a path, stream or URL, using the password handler. Every instance method then
 * forwards to that document. The static print methods instead load a fresh document on each call.
 * The class implements Printable, so an instance can be handed straight to a PrinterJob.
 */
package com.solvalio.pdfPrint;

import com.solvalio.document.PdfDocument;
import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.IPasswordHandler;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.viewer.PageView;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.InputStream;
import java.net.URL;

public class PDFPrint implements Printable{
	
	private static final String VERSION = "jPDFPrint v1.70"; //$NON-NLS-1$
	private static final String DEMO_VERSION = VERSION + " - Demo Version"; //$NON-NLS-1$

	/**
	 * Set once by the constructor, so every later call works on the same loaded document.
	 */
	private PdfDocument document;

    public PDFPrint(String sFILE, IPasswordHandler passwordHandler) throws PDFException {
    	document = new PdfDocument(sFILE, passwordHandler);
    }
    
    public PDFPrint(InputStream inDoc, IPasswordHandler passwordHandler) throws PDFException {
    	document = new PdfDocument(inDoc, passwordHandler);
    }
    
    public PDFPrint(URL docURL, IPasswordHandler passwordHandler) throws PDFException {
    	document = new PdfDocument(docURL, passwordHandler);
    }

    public static void print ( String sFILE, PrintSettings pSet, IPasswordHandler passwordHandler) throws PrinterException, PDFException {
    	PdfDocument doc = new PdfDocument(sFILE, passwordHandler);
    	doc.printDocument(pSet);
    }
    
    /**
     * Unlike the overload above, this sends output to the printer named by sPrinter, through
     * printToPrinter.
     */
    public static void print (String sFile, String sPrinter, PrintSettings pSet, IPasswordHandler passwordHandler)
    throws PrinterException, PDFException{
    	PDFPrint p = new PDFPrint(sFile, passwordHandler);
    	p.print(sPrinter, pSet);
    }
    
    public void print (PrintSettings pSet) throws PDFPermissionException, PrinterException{
    	document.printDocument(pSet);
    }
    
    public void print ( String sPrinterName, PrintSettings pSet) throws PDFPermissionException, PrinterException{
    	document.printToPrinter(sPrinterName, pSet);
    }
    
    
    public static void setKey(String key){
    	LicenseCheck.applyKey(key, (byte) 19);
    }
    
    public static void setAppletKey(String key, Applet applet) {
    	LicenseCheck.verifyAppletHost(key, (byte) 19, applet);
    }

    public static String getVersion(){
    	// When no key is applied, this returns "jPDFPrint v1.70 - Demo Version" rather than the
    	// plain version string.
    	if (LicenseCheck.isUnlicensed())
    		return DEMO_VERSION;
    	else
    		return VERSION;
    }

	/**
	 * Forwards to the document, whose return value serves as the Printable page-exists or
	 * no-such-page result that PrinterJob reads.
	 */
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		 return document.print(graphics, pageFormat, pageIndex);
	}
	
	public PrintSettings getPrintSettings(){
		return document.getPrintSettings();
	}

	public Pageable getPageable( PrinterJob printJob )
	{
		return document.getPageable(printJob);
	}
	
	public void setPrintSettings( PrintSettings pSet )
	{
		document.setPrintSettings(pSet);
	}
	
	/**
	 * An out-of-range index surfaces as IndexOutOfBoundsException from getPage.
	 */
	public PageFormat getPageFormat (int index) throws IndexOutOfBoundsException{
		PageView pv = document.getPage(index);
		// The paper takes the page bounds as its size and the crop box as its imageable area. For
		// example, 612x792 bounds give 612x792 paper.
		Paper p = new Paper();
		p.setSize(pv.getPageBounds().getWidth(), pv.getPageBounds().getHeight());
		p.setImageableArea(pv.getCropBox().getX(), pv.getCropBox().getY(), pv.getCropBox().getWidth(), pv.getCropBox().getHeight());
		PageFormat pf = new PageFormat();
		pf.setPaper(p);
		return pf;
	}
	
	public int getNumberOfPages(){
		return document.getPageCount();
	}
	
}
