/*
 * Supplies printing, outline and form reading, text extraction and info-dictionary loading on top
 * of getPage, getPageCount and getPermissions, which come from the implementing class. Printing
 * goes through PrintablePages, which hands the document itself back as the Printable, so the print
 * job calls print once per 0-based page index using the settings stored in printSettings. Printing
 * and text extraction are checked against the document permissions first. Extraction maps the
 * public 1-based page numbers to 0-based pages, and when no license is present it replaces every
 * so many words of its output.
 */
package com.solvalio.render;

import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IPasswordHandler;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.forms2.FdfDocument;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.NamedResource;
import com.solvalio.pdf.parser.PdfBookmark;
import com.solvalio.pdf.parser.PdfReader;
import com.solvalio.pdf.parser.PdfStreamReader;
import com.solvalio.pdf.parser.PdfUtil;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.pdf.parser.PrinterSetup;
import com.solvalio.pdf.parser.TextExtractor;
import com.solvalio.pdf.viewer.ViewableDocument;
import com.solvalio.license.LicenseCheck;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterGraphics;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class PrintableDocument implements ViewableDocument {
	
	/** The print setting. */
	private PrintSettings printSettings = new PrintSettings(true, true, false, true);

	/**
	 * The root bookmark.
	 */
	protected Bookmark bookmark;
	
	/**
	 * Prints all the pages of this document, using the specified <code>PrintSettings</code>,
	 * after the user confirms the print dialog.
	 *
	 * @param settings the settings
	 * @throws PDFPermissionException if printing is not permitted
	 * @throws PrinterException the printer exception
	 */
	public void printDocument(PrintSettings settings) throws PDFPermissionException, PrinterException {
		// A null permission object puts no limit on printing; otherwise printing is refused unless
		// the owner password was entered or the print right is granted.
		PDFPermissions perms = getPermissions();
		if (perms != null && !perms.ownerPasswordEntered() && !perms.isPrintAllowed()) {
			throw new PDFPermissionException("No permission to print");
		}
		
		// A null argument keeps the settings already stored, which print later reads for each
		// page.
		if (settings != null) {
			this.printSettings = settings;
		}
		
		PrinterJob pj = PrinterJob.getPrinterJob();
		PrintablePages pp = new PrintablePages(pj, this);
		pj.setPageable(pp);
		// Cancelling the dialog returns quietly without printing.
		if (!pj.printDialog()) {
			return;
		}
		
		pj.print();
	}

	public void printToPrinter(String printerName, PrintSettings settings) throws PDFPermissionException, PrinterException {
		PDFPermissions perms = getPermissions();
		if (perms != null && !perms.ownerPasswordEntered() && !perms.isPrintAllowed()) {
			throw new PDFPermissionException("No permission to print");
		}
		
		if (settings != null) {
			this.printSettings = settings;
		}
		
		PrinterJob pj = PrinterJob.getPrinterJob();

		// With a null name the job keeps its default printer.
		if (printerName != null) {
			try {
				PrinterSetup.selectPrinter(pj, printerName);
			} catch (PrinterException pe) {
				// A PrinterException from selecting the printer passes through unchanged; any
				// other throwable from that call is turned into a PrinterException.
				throw pe;
			}
			catch (Throwable t) {
				throw new PrinterException("Java 1.4.2 is needed to use this method.");
			}
		}
		
		PrintablePages pp = new PrintablePages(pj, this);
		pj.setPageable(pp);		
		// Unlike printDocument, no dialog is shown and the job prints at once.
		pj.print();
	}
	
	public Pageable getPageable(PrinterJob pj) {
		// Each call builds a new PrintablePages bound to the given job.
		return new PrintablePages(pj, this);
	}
	
	/**
	 * Returns the bookmarks root object
	 * @return the bookmarks root object
	 */
	public Bookmark getBookmarkRoot() {
		return bookmark;
	}
	
	/**
	 * This method reads the outlines for this PDF document.
	 * 
	 * @param catalog
	 * @throws PDFException
	 * @return Returns the Root node of the Bookmark tree corresponding to the
	 *         outlines of this PDF document.
	 */
	protected Bookmark readOutlines(Dictionary catalog, NamedDestinations namedDests, boolean keepRefs) throws PDFException {
		// Without an Outlines entry the result is null and no bookmark tree is built.
		Dictionary outlines = (Dictionary)PdfObject.dereference(catalog.getIgnoreCase("Outlines"));

		if (outlines != null) {
			return new PdfBookmark(null, outlines, catalog, namedDests, keepRefs);
		}
		
		return null;
	}
	
	/**
	 * Reads the Acro Forms for this PDF document.
	 * 
	 * @throws PDFException
	 */
	protected FdfDocument readAcroForm(Dictionary catalog, RenderContext rc, boolean withDict, NamedDestinations namedDests) throws PDFException {
		// A null result means the catalog has no AcroForm entry.
		Dictionary acroForm = (Dictionary)PdfObject.dereference(catalog.getIgnoreCase("AcroForm"));
		if (acroForm != null) {
			return new FdfDocument(this, acroForm, rc, withDict, namedDests);
		}
		
		return null;
	}

	/**
	 * Prints the specified page to the graphics context given.
	 */
	public int print (Graphics graphics, PageFormat pf, int pageIndex) throws PrinterException {		
		PDFPermissions perms = getPermissions();
		if (perms != null && !perms.ownerPasswordEntered() && !perms.isPrintAllowed()) {
			throw new PrinterException("No permission to print");
		}
		
		PageFormat pageFormat = pf;
		
		// Unless user margins are forced, the incoming format is dropped for the printer's default
		// page with its imageable area widened to the whole paper, and validatePage then lets the
		// printer shrink it to what it can print; this path needs graphics to be a
		// PrinterGraphics.
		if (!printSettings.isForceUserMargins()) {
			pageFormat = ((PrinterGraphics) graphics).getPrinterJob().defaultPage();
			
			// use the whole paper as imageable area
			Paper p = pageFormat.getPaper();
			p.setImageableArea(0, 0, p.getWidth(), p.getHeight());
			pageFormat.setPaper(p);
			pageFormat = ((PrinterGraphics) graphics).getPrinterJob().validatePage(pageFormat);

		}
		
		// pageIndex is 0-based here, so a job asking for index 5 of a 5-page document gets
		// NO_SUCH_PAGE, which ends printing.
		if (pageIndex < getPageCount()) {
		    getPage(pageIndex).printPage((Graphics2D) graphics, pageFormat, printSettings);
		} else {
			return Printable.NO_SUCH_PAGE;
		}
		return Printable.PAGE_EXISTS;
	}
	
	public PrintSettings getPrintSettings() {
		return printSettings;
	}
	
	public void setPrintSettings(PrintSettings printSettings) {
		this.printSettings = printSettings;
	}

	/**
	 * Gets the text runs of a page. Internally, the page numbers are 0-based, but externally, they are 1-based.
	 */
	private Vector getPageTextRuns(int pageNumber) throws PDFException {
		// Page number 1 is read from getPage(0); 0 or anything above the page count is rejected.
		if (pageNumber >= 1 && pageNumber <= getPageCount() ) {
			return getPage(pageNumber - 1).getTextRunsOn(pageNumber - 1);
		} else {
			throw new PDFException("Invalid Page Number");
		}		
	}
	
	public abstract PDFPermissions getPermissions();
	
	/**
	 * Gets the annotations of a page; the page number is 1-based.
	 */
	public Vector getPageAnnotations(int pageNumber) throws PDFException {
		// Same 1-based range check as getPageTextRuns, with the page taken at pageNumber - 1.
		if (pageNumber >= 1 && pageNumber <= getPageCount() ) {
			return getPage(pageNumber - 1).getTextRuns();
		}
		throw new PDFException("Invalid Page Number");
	}
	
	/**
	 * Gets the words extracted from a page in the PDF.
	 */
	public Vector getPageGraphics(int pageNumber) throws PDFException {
		PDFPermissions perms = getPermissions();
		if (perms != null && !perms.ownerPasswordEntered() && !perms.isExtractTextGraphicsAllowed()) {
			throw new PDFPermissionException("No permission to extract text");
		}

		// The runs of the page are grouped into words by TextExtractor; a bad page number throws
		// before any extraction.
		Vector graphics = new TextExtractor(getPageTextRuns(pageNumber)).getWords();
		
		if (LicenseCheck.isUnlicensed() && graphics != null) {
			// Starting at index 20 and stepping by 20, so for 45 words the entries at 20 and 40
			// become Demo while index 0 is never touched.
			for (int i = 20; i < graphics.size(); i += 20) {
				graphics.set(i, "Demo");
			}
			return graphics;
		} else {
			return graphics;
		}
	}
		
	/**
	 * Extracts the text from a specific page.
	 */
	public String getPageText(int pageNumber) throws PDFException {
		PDFPermissions perms = getPermissions();
		if (perms != null && !perms.ownerPasswordEntered() && !perms.isExtractTextGraphicsAllowed()) {
			throw new PDFPermissionException("No permission to extract text");
		}

		String extractedText = new TextExtractor(getPageTextRuns(pageNumber)).getText();
		
		if (LicenseCheck.isUnlicensed() && extractedText != null) {
			String delim = " ,/\";\n><():?&'";
			// Passing true makes the tokenizer return each delimiter as its own token, so the
			// output can be rebuilt exactly by appending tokens in order.
			StringTokenizer toke = new StringTokenizer(extractedText, delim, true);
			StringBuffer buf = new StringBuffer();
			// i counts every token, delimiters included; only a word token whose count is a
			// multiple of 25 becomes DEMO, and a delimiter at such a count is copied as is, so
			// that slot is simply skipped. For "a b", the tokens a, space and b get counts 1, 2
			// and 3.
			int i = 1;
			while (toke.hasMoreTokens()) {
				String word = toke.nextToken();
				if (delim.indexOf(word) == -1 && i % 25 == 0) {
					buf.append("DEMO");
				} else {
					buf.append(word);
				}
				i++;
			}
			return buf.toString();
		} else {
			return extractedText;
		}
	}
	
	/**
	 * Read the "Info" dictionary for this document.
	 * 
	 * @param info
	 *            The "Info" dictionary of this PdfDocument.
	 * @param docInfo
	 *            The document info to fill in.
	 * @throws PDFException 
	 */
	protected static void readDocumentInfo(Dictionary info, DocumentInfo docInfo) throws PDFException {
		// A null info dictionary leaves docInfo unchanged; each entry is copied only when present,
		// so absent fields keep whatever docInfo already holds.
		if (info != null) {
			if (info.getIgnoreCase("Title") != null) {
				StringObject title = (StringObject)PdfObject.dereference(info.getIgnoreCase("Title"));
				docInfo.setTitle(new String(title.getChars()));
			}
		
			if (info.getIgnoreCase("Author") != null) {
				StringObject author = (StringObject)PdfObject.dereference(info.getIgnoreCase("Author"));
				docInfo.setAuthor(new String(author.getChars()));
			}
		
			if (info.getIgnoreCase("Subject") != null) {
				StringObject subject = (StringObject)PdfObject.dereference(info.getIgnoreCase("Subject"));
				docInfo.setSubject(new String(subject.getChars()));
			}
		
			if (info.getIgnoreCase("Keywords") != null)  {
				StringObject keywords = (StringObject)PdfObject.dereference(info.getIgnoreCase("Keywords"));
				docInfo.setKeywords(new String(keywords.getChars()));
			}
		
			if (info.getIgnoreCase("Creator") != null)  {
				StringObject creator = (StringObject)PdfObject.dereference(info.getIgnoreCase("Creator"));
				docInfo.setCreator(new String(creator.getChars()));
			}
		
			if (info.getIgnoreCase("Producer") != null) {
				StringObject producer = (StringObject)PdfObject.dereference(info.getIgnoreCase("Producer"));
				docInfo.setProducer(new String(producer.getChars()));
			}
		
			// The two date entries are PDF date strings turned into values by
			// PdfUtil.parsePdfDate; the other six are copied as plain strings.
			if (info.getIgnoreCase("CreationDate") != null) {
				StringObject creationDate = (StringObject)PdfObject.dereference(info.getIgnoreCase("CreationDate"));
				docInfo.setCreationDate(PdfUtil.parsePdfDate(new String(creationDate.getChars())));
			}
		
			if (info.getIgnoreCase("ModDate") != null)  {
				StringObject modDate = (StringObject)PdfObject.dereference(info.getIgnoreCase("ModDate"));
				docInfo.setModifiedDate(PdfUtil.parsePdfDate(new String(modDate.getChars())));
			}
		}
	}
	
	/**
	 * Reads only the page count and the "Info" dictionary of a PDF document.
	 */
	public static DocumentInfo load(InputStream input, IPasswordHandler pwdHandler) throws PDFException {
		// Only the trailer, catalog, page tree Count and Info are read, so no page is parsed; the
		// count is taken as stored in the page tree root.
		try {
			NamedResource readPdf = PdfStreamReader.read(input);
			Dictionary trailer = PdfReader.load(readPdf.attributes, pwdHandler);

			Dictionary docCatalog = (Dictionary)PdfObject.dereference(trailer.getIgnoreCase("Root"));
			Dictionary pageTree = (Dictionary)PdfObject.dereference(docCatalog.getIgnoreCase("Pages"));
			
			int numPages = PdfUtil2.toInt(pageTree.getIgnoreCase("Count"));
			DocumentInfo docInfo = new DocumentInfo(numPages);
		
			Dictionary info = (Dictionary)PdfObject.dereference(trailer.getIgnoreCase("Info"));
			readDocumentInfo(info, docInfo);
			
			return docInfo;
		} catch (IOException e) {
			// Any IOException during reading is reported as a PDFException with a fixed message.
			throw new PDFException("Error reading PDF document.");
		}
	}
}
