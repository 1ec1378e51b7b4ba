/*
 * Loads a PDF from a URL, an input stream or a file path and exposes its pages, layers,
 * permissions, form data and trailer IDs through the ViewableDocument interface. Every constructor
 * passes its stream to loadDocument. loadDocument reads the raw objects, resolves the trailer with
 * the password handler, then reads layers, outlines and the AcroForm. It then walks the page tree,
 * building each Page with the same NamedDestinations, RenderContext and form document. The page
 * vector is filled in page-tree order during that walk, and the document info is sized from its
 * final count.
 */
package com.solvalio.render;

import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.IPasswordHandler;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.forms.FormDocument;
import com.solvalio.pdf.forms2.FdfDocument;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.NamedResource;
import com.solvalio.pdf.parser.PdfReader;
import com.solvalio.pdf.parser.PdfStreamReader;
import com.solvalio.pdf.security.StandardSecurityHandler;
import com.solvalio.pdf.viewer.PageView;
import com.solvalio.pdf.viewer.ViewableDocument;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

public class Document extends PrintableDocument implements ViewableDocument {
	/**
	 * Page objects in page-tree order, appended by the visitor in loadDocument; getPage casts
	 * entries to PageView.
	 */
	protected Vector pages = new Vector();
	/**
	 * Replaced during loading by the vector that the render context's document state returns after
	 * reading the catalog's layer definitions.
	 */
	protected Vector layers = new Vector();
	private DocumentInfo docInfo;
	private File file;
	/**
	 * First and second strings of the trailer ID array; each stays null when the array is absent,
	 * too short, or holds a non-string in that slot.
	 */
	private String permanentId, changingId;
	/** The header line at the top of the file, e.g. "%PDF-1.4". */
	private String header;
	/**
	 * Read from the catalog before pages are collected, so each Page can match its widget
	 * annotations against the form's fields.
	 */
	protected FdfDocument formDocument;
	/**
	 * Starts as PDFPermissions(true) and is replaced only when the trailer's Encrypt entry
	 * dereferences to a security handler.
	 */
	PDFPermissions permissions;

	/**
	 * Opens the URL's stream, loads from it, and closes it whether or not loading succeeds; an
	 * IOException from opening is rethrown as a PDFException naming the URL.
	 */
	public Document(URL url, IPasswordHandler handler) throws PDFException {
		super();
		if (url == null)
			throw new PDFException("URL is null");
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(url.openStream());
			loadDocument(in, handler);
		} catch (IOException e) {
			throw new PDFException("Error opening URL: " + url.toString());
		} finally {
			if (in != null)
				try{in.close();} catch (IOException e) {}
		}
	}

	/**
	 * Reads from the caller's stream and does not close it, so the caller keeps ownership of the
	 * stream.
	 */
	public Document(InputStream in, IPasswordHandler handler)
			throws PDFException {
		super();
		loadDocument(in, handler);
	}

	/**
	 * Creates a new instance of an <code>Document</code>. Construct a document
	 * given the path to the document.
	 * 
	 * @param path
	 *            path to PDF file
	 * @exception com.solvalio.pdf.PDFException
	 *                Document could not be read for any reason.
	 */
	public Document(String path, IPasswordHandler handler) throws PDFException {
		super();

		if (path == null)
			throw new PDFException("File name is null");

		BufferedInputStream in = null;
		try {
			// Only this constructor records a file, so getFile and getTitle return null for
			// documents loaded from a URL or stream.
			file = new File(path);
			in = new BufferedInputStream(new FileInputStream(path));
			loadDocument(in, handler);
		} catch (FileNotFoundException e) {
			throw new PDFException("File not found: " + path);
		} finally {
			if (in != null)
				try {in.close();} catch (IOException e) {}
		}
	}

	/**
	 * The order matters here. The trailer must be loaded with the password handler before the
	 * catalog can be dereferenced. Outlines, named destinations and the form document must exist
	 * before collectPages runs, because each Page constructor takes them. The DocumentInfo is
	 * created only after the page walk because it is sized from the page count. An IOException
	 * anywhere is rethrown as a generic PDFException without its cause.
	 */
	protected void loadDocument(InputStream in, IPasswordHandler handler)
			throws PDFException {
		try {
			long time = System.currentTimeMillis();
			// The returned named resource carries the header line as its name and the parsed
			// objects as its attributes.
			NamedResource nr = PdfStreamReader.read(in);
			header = nr.name;
			Dictionary trailer = PdfReader.load(nr.attributes, handler);

			Object pageRoot = null;

			final Dictionary cat = (Dictionary) PdfObject
					.dereference(trailer.getIgnoreCase("Root"));

			// One render context is shared by every page built below, so all pages see the same
			// document state, including the layers read from it.
			final RenderContext objectManager = new RenderContext();
			StandardSecurityHandler ssh = (StandardSecurityHandler) PdfObject
					.dereference(trailer.get("Encrypt"));
			permissions = new PDFPermissions(true);
			if (ssh != null)
				permissions = ssh.getPermissions();

			layers = objectManager.getDocumentState().readLayers(cat);

			final NamedDestinations dests = new NamedDestinations(cat);
			bookmark = readOutlines(cat, dests, false);
			formDocument = readAcroForm(cat, objectManager, false, dests);

			// The visitor appends pages in the order collectPages visits them and supplies the
			// catalog as the root node.
			PageTree.PageVisitor pv = new PageTree.PageVisitor() {

				public void visitPage(PageTree pt, Dictionary dict)
						throws PDFException {
					pages.add(new Page(pt, dict, dests, objectManager, formDocument));
				}

				public Dictionary getRootNode() {
					return cat;
				}
			};
			PageTree.collectPages((Dictionary) PdfObject.dereference(cat
					.getIgnoreCase("Pages")), null, 0, pv,  true);

			int pgCnt = pages.size();
			docInfo = new DocumentInfo(pgCnt);

			/* Read info dictionary */
			Dictionary info = (Dictionary) PdfObject.dereference(trailer
					.getIgnoreCase("Info"));
			readDocumentInfo(info, docInfo);

			PdfObject idObj = PdfObject.dereferenceQuiet(trailer
					.getIgnoreCase("ID"));
			// A missing, non-array or short ID entry leaves one or both ID fields null.
			if (idObj != null && idObj instanceof PdfArray) {
				PdfArray idsArr = (PdfArray) idObj;
				if (idsArr.size() > 0
						&& idsArr.get(0) != null
						&& idsArr.get(0) instanceof StringObject)
					permanentId = ((StringObject) idsArr.get(0)).asString();
				if (idsArr.size() > 1
						&& idsArr.get(1) != null
						&& idsArr.get(1) instanceof StringObject)
					changingId = ((StringObject) idsArr.get(1)).asString();
			}

			// Load timing is printed only in debug mode.
			if (LicenseCheck.isDebug()) {
				System.out.println("Time: "
						+ (System.currentTimeMillis() - time) + "ms");
			}

		} catch (IOException e) {
			throw new PDFException("Error reading PDF document.");
		}
	}

	public FormDocument getFormDocument() {
		return formDocument;
	}

	/**
	 * Returns the header line read from the top of the file.
	 */
	public String getDocumentString() {
		return header;
	}

	public DocumentInfo getDocumentInfo() {
		return docInfo;
	}

	/**
	 * Returns the page count of this document
	 */
	public int getPageCount() {
		return pages.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.viewer.ViewableDocument#getPermissions()
	 */
	final public PDFPermissions getPermissions() {
		return permissions;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.viewer.ViewableDocument#getPage(int)
	 */
	public PageView getPage(int i) {
		// The index is zero-based and not checked here; an out-of-range index makes the Vector
		// throw ArrayIndexOutOfBoundsException.
		return (PageView) pages.get(i);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.viewer.ViewableDocument#getLayerCount()
	 */
	public int getLayerCount() {
		return layers.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.viewer.ViewableDocument#getLayer(int)
	 */
	public Layer getLayer(int i) {
		return (Layer) layers.get(i);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.solvalio.pdf.viewer.ViewableDocument#addDocumentListener(com.solvalio.pdf
	 * .IDocumentListener)
	 */
	public void addDocumentListener(IDocumentListener l) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.solvalio.pdf.viewer.ViewableDocument#removeDocumentListener(com.solvalio
	 * .pdf.IDocumentListener)
	 */
	public void removeDocumentListener(IDocumentListener l) {
	}
	
	/**
	 * Returns the second trailer ID string, or null when it is absent.
	 */
	public String getSubject() {
		return changingId;
	}
	
	public File getFile() {
		return file;
	}

	/**
	 * Returns the file name without its directory, or null when the document was not loaded from a
	 * path.
	 */
	public String getTitle() {
		if (file != null)
			return file.getName();
		return null;
	}
	
	/**
	 * Returns the first trailer ID string, or null when it is absent.
	 */
	public String getAuthor() {
		return permanentId;
	}
}
