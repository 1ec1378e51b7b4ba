package com.solvalio.document;

import com.solvalio.annotation.widget.AnnotationAppearance;
import com.solvalio.render.LayerManager;
import com.solvalio.render.NamedDestinations;
import com.solvalio.render.PageTree;
import com.solvalio.render.PrintableDocument;
import com.solvalio.render.RenderContext;
import com.solvalio.document.content.FontNames;
import com.solvalio.document.content.ImagePage;
import com.solvalio.annotations.ImageXObject;
import com.solvalio.annotations.LayerRef;
import com.solvalio.document.content.PointRef;
import com.solvalio.document.content.PostScriptUtil;
import com.solvalio.document.content.TextImporter;
import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.IPasswordHandler;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.forms.FormDocument;
import com.solvalio.pdf.forms2.FdfDocument;
import com.solvalio.pdf.forms2.FormField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.FileDialogs;
import com.solvalio.pdf.parser.NamedResource;
import com.solvalio.pdf.parser.PdfOutputStream;
import com.solvalio.pdf.parser.PdfBookmark;
import com.solvalio.pdf.parser.PdfReader;
import com.solvalio.pdf.parser.PdfStreamReader;
import com.solvalio.pdf.parser.PdfUtil;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.pdf.parser.PdfWriter;
import com.solvalio.pdf.security.StandardSecurityHandler;
import com.solvalio.pdf.viewer.PageView;
import com.solvalio.pdf.viewer.ViewableDocument;
import xml.StructTree;
import xml.StructTreeException;
import com.sun.imageio.plugins.png.PNGMetadata;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.swing.text.BadLocationException;

/**
 * <b>PdfDocument</b> represents a PDF document, which is either read from a
 * data source upon constructing this instance or created empty. It allows
 * printing, appending and inserting pages, saving, importing and exporting
 * annotations, encryption and layer handling.
 */
public class PdfDocument extends PrintableDocument implements
		ViewableDocument
{
	/** The software version */
	private static final String VERSION = "jPDFProcess v3.00"; //$NON-NLS-1$

	/** The software version for the demo */
	private static final String DEMO_PRODUCER = "jPDFProcess v3.00 - Demo Version"; //$NON-NLS-1$

	/**
	 * This is non-null only when unlicensed, and it is then handed to every page this document
	 * creates.
	 */
	protected IndirectRef defaultFontRef;

	/**
	 * The same element name is used for writing and for finding annotations in XFDF, so export and
	 * import stay compatible.
	 */
	private static final String ANNOTS_KEY = "annots"; //$NON-NLS-1$

	/**
	 * The trailer
	 */
	private Dictionary trailer;

	/**
	 * The page objects
	 */
	protected Vector pages = new Vector();

	/**
	 * The interactive form, initially <B><I>null</I></B>
	 */
	protected FdfDocument annotManager;

	/**
	 * The document file
	 */
	private File file;

	/**
	 * The information object, initially <B><I>null</I></B>
	 */
	private DocumentInfo docInfo;

	/**
	 * The listeners
	 */
	private Vector listeners = new Vector();

	/**
	 * to keep track of image streams to be used, so that we don't use the same
	 * data twice.
	 */
	private Hashtable imageCache = new Hashtable();

	/**
	 * to keep track of font resources
	 */
	private Hashtable fontCache = new Hashtable();

	/**
	 * to keep track of the alpha ExtGState objects
	 */
	private Vector alphaStates;

	/**
	 * document layers
	 */
	private LayerManager optionalContent = new LayerManager();

	/**
	 * cached object for reading destinations, initially <B>null</B>
	 */
	private NamedDestinations namedDestinations;

	/**
	 * This is built lazily by defaultFontDict and then reused.
	 */
	private Dictionary fontDict;

	/** PDF version string at top of file */
	private String pdfHeader = "%PDF-1.5"; //$NON-NLS-1$

	/** PDF version specified in the header dictionary */
	private String pdfVersion = "1.5"; //$NON-NLS-1$

	/**
	 * Initializes the document from the InputSream
	 * 
	 * @param in
	 *            the stream to read from
	 * @param pph
	 *            the password handler
	 * @throws PDFException
	 *             when the document cannot be read
	 */
	private void loadDocument(InputStream in, final IPasswordHandler pph)
			throws PDFException
	{
		try
		{
			// The default font exists only when unlicensed. It is created before any page is read,
			// because every PdfPage constructed below receives it.
			if (LicenseCheck.isUnlicensed())
				defaultFontRef = new IndirectRef(defaultFontDict());
			NamedResource nr = PdfStreamReader.read(in);
			pdfHeader = nr.name;
			pdfVersion = nr.subtype;
			trailer = PdfReader.load(nr.attributes, pph);
			// A missing file ID is generated here, because encrypt, getAuthor, getSubject and the
			// FDF and XFDF exports all read the ID array.
			if (trailer.getIgnoreCase("ID") == null) //$NON-NLS-1$
			{
				trailer.put("ID", newFileId()); //$NON-NLS-1$
			}
			final Dictionary rootCatalog = (Dictionary) PdfObject
					.dereference(trailer.getIgnoreCase("Root")); //$NON-NLS-1$
			// The named-destination helper and the layers must exist before outlines and the form
			// are read, because both of those readers take them.
			namedDestinations = new NamedDestinations(rootCatalog);
			optionalContent.readLayers(rootCatalog);
			bookmark = readOutlines(rootCatalog, namedDestinations, true);
			annotManager = readAcroForm(rootCatalog, new RenderContext(
					optionalContent), true, namedDestinations);

			PageTree.PageVisitor pageVisitor = new PageTree.PageVisitor()
			{
				public void visitPage(PageTree pt, Dictionary pagedic)
						throws PDFException
				{
					pages.add(new PdfPage(PdfDocument.this, pagedic, pt,
							defaultFontRef));
				}

				public Dictionary getRootNode()
				{
					return rootCatalog;
				}
			};
			// Pages are appended to the list in tree order as the visitor sees them. The list
			// index is then the zero-based page number used everywhere else.
			PageTree.collectPages((Dictionary) PdfObject.dereference(rootCatalog
					.getIgnoreCase("Pages")), null, 0, pageVisitor, false); //$NON-NLS-1$
			int pageCount = pages.size();
			Dictionary info = (Dictionary) PdfObject.dereference(trailer
					.getIgnoreCase("Info")); //$NON-NLS-1$
			// The info object is sized from the page count collected above, so it has to be built
			// after the tree walk.
			docInfo = new DocumentInfo(pageCount);
			readDocumentInfo(info, docInfo);
		}
		catch (IOException e)
		{
			// Every I/O failure during parsing becomes the same PDFException, and the original
			// message is not kept.
			throw new PDFException("Error reading PDF document."); //$NON-NLS-1$
		}
	}

	/**
	 * Creates a PdfDocument by reading its contents from the URL
	 * 
	 * @param url
	 *            URL to read from
	 * @param pph
	 *            handler to use for password protected files
	 * 
	 * @throws PDFException
	 *             when the document cannot be read
	 */
	public PdfDocument(URL url, IPasswordHandler pph) throws PDFException
	{
		if (url == null)
		{
			throw new PDFException("url is null"); //$NON-NLS-1$
		}

		try
		{
			BufferedInputStream in = new BufferedInputStream(url.openStream());
			loadDocument(in, pph);
			in.close();
		}
		catch (IOException e)
		{
			throw new PDFException("Error opening URL: " + url.toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Creates a PdfDocument by reading its contents from the InputStream.
	 * 
	 * @param in
	 *            InputStream to read from
	 * @param pph
	 *            handler to use for password protected files
	 * 
	 * @throws PDFException
	 *             when the document cannot be read
	 */
	public PdfDocument(InputStream in, IPasswordHandler pph)
			throws PDFException
	{
		loadDocument(in, pph);
	}

	/**
	 * Creates a PdfDocument by reading its contents from the named file.
	 * 
	 * @param filename
	 *            path to the file on the file system
	 * @param pph
	 *            handler to use for password protected files
	 * 
	 * @throws PDFException
	 *             when the document cannot be read
	 */
	public PdfDocument(String filename, IPasswordHandler pph)
			throws PDFException
	{
		if (filename == null)
		{
			throw new PDFException("File name is null"); //$NON-NLS-1$
		}

		BufferedInputStream in = null;
		try
		{
			// file is set before loading, so getTitle and the relative paths used by the FDF and
			// XFDF exports can refer to this file.
			file = new File(filename);
			in = new BufferedInputStream(new FileInputStream(filename));
			loadDocument(in, pph);
		}
		catch (FileNotFoundException e)
		{
			throw new PDFException("File not found: " + filename); //$NON-NLS-1$
		}
		finally
		{
			// Errors while closing are swallowed so they cannot replace an exception thrown by
			// load.
			if (in != null)
				try
				{
					in.close();
				}
				catch (Throwable th)
				{
				}
		}
	}

	/**
	 * Create a new, empty document.
	 * 
	 * @throws PDFException
	 */
	public PdfDocument() throws PDFException
	{
		// A new document starts with a catalog that holds only its Type. The Pages tree is created
		// on first use by pagesDict.
		Dictionary doc = new Dictionary();
		doc.put("Type", new NameObject("Catalog")); //$NON-NLS-1$ //$NON-NLS-2$
		trailer = new Dictionary();
		trailer.put("Size", new NumberObject(0)); //$NON-NLS-1$
		trailer.put("Root", new IndirectRef(doc)); //$NON-NLS-1$
		trailer.put("ID", newFileId()); //$NON-NLS-1$
		if (LicenseCheck.isUnlicensed())
			defaultFontRef = new IndirectRef(defaultFontDict());
		DocumentInfo di = new DocumentInfo(0);
		di.setCreationDate(new Date());
		// A new document's modified date equals its creation date.
		di.setModifiedDate(di.getCreationDate());
		di.setProducer(getProducer());
		setDocumentInfo(di);
	}

	/**
	 * This is built once and the same dictionary is shared by every page that gets defaultFontRef.
	 */
	private Dictionary defaultFontDict()
	{
		if (fontDict == null)
		{
			fontDict = new Dictionary();
			fontDict.put("Type", new NameObject("Font")); //$NON-NLS-1$ //$NON-NLS-2$
			fontDict.put("Subtype", new NameObject("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
			fontDict.put("Name", new NameObject("Helvetica-Bold")); //$NON-NLS-1$ //$NON-NLS-2$
			fontDict.put("BaseFont", new NameObject("Helvetica-Bold")); //$NON-NLS-1$ //$NON-NLS-2$
			fontDict.put("Encoding", new NameObject("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return fontDict;
	}

	/**
	 * Add pages from the secondary PdfDocument to the end of the doc currently
	 * being worked on.
	 * 
	 * @param doc
	 * @throws PDFException
	 */
	public void append(PdfDocument doc) throws PDFException
	{
		PDFPermissions permissions = getPermissions();
		if (permissions != null && !permissions.ownerPasswordEntered()
				&& !permissions.isAssembleDocumentAllowed())
			throw new PDFPermissionException(
					"No permission to assemble the document");

		for (int i = 0; i < doc.getPageCount(); i++)
		{
			addPage(doc.getPdfPage(i));
		}
	}

	/**
	 * Add the given page to the end of the document.
	 * 
	 * @param page
	 * @throws PDFException
	 */
	public void addPage(PdfPage page) throws PDFException
	{
		PDFPermissions permissions = getPermissions();
		if (permissions != null && !permissions.ownerPasswordEntered()
				&& !permissions.isAssembleDocumentAllowed())
			throw new PDFPermissionException(
					"No permission to assemble the document");

		// When unlicensed, a page that would make the count exceed 10 is dropped without an
		// exception or an event. append, importFile and the other helpers that call this method
		// stop the same way.
		if (LicenseCheck.isUnlicensed())
			if (pages.size() + 1 > 10)
				return;

		pages.add(page);
		// Only a page from another document needs its resources resolved and its form fields
		// brought into this document's form. A page created for this document is used as it is.
		if (page.getDocument() != this)
		{
			page.resolveResources();
			copyAnnotations(this, page);
		}
		PageTree.addChild(pagesDict(), page.getPageDictionary());
		namedDestinations = null;
		// The event index is the page's new zero-based position, which is always the last one.
		fireDocumentEvent(new DocumentEvent(this, DocumentEvent.PAGE_ADDED, pages.size() - 1));
	}

	/**
	 * Import a TIFF file into PDF file.
	 * 
	 * @param strPath
	 * @throws PDFException
	 * @throws IOException
	 */
	public void importTiff(String strPath) throws PDFException, IOException
	{
		Iterator iter = ImageIO.getImageReadersBySuffix("tiff"); //$NON-NLS-1$
		if (!iter.hasNext())
			throw new PDFException("no reader for for TIFF files."); //$NON-NLS-1$

		ImageReader reader = (ImageReader) iter.next();

		reader.setInput(ImageIO.createImageInputStream(new File(strPath)));
		int numImages = reader.getNumImages(true);
		// Each image in the TIFF becomes one new page, appended in file order.
		for (int i = 0; i < numImages; i++)
		{
			int[] res = PostScriptUtil.getResolution(reader.getImageMetadata(i));
			int width = (int) Math.ceil(reader.getWidth(i)
					/ (double) res[0] * 72);
			int height = (int) Math.ceil(reader.getHeight(i)
					/ (double) res[1] * 72);
			// TIFF resolution is in pixels per inch and PDF units are 1/72 inch. A 2550-pixel-wide
			// page at 300 dpi becomes ceil(2550 / 300 * 72) = 612 points, and the image is scaled
			// by 72/300 to fill it. Both resolution values must be non-zero.
			AffineTransform trans = AffineTransform.getScaleInstance(72 / (double) res[0], 72 / (double) res[1]);
			addBlankPage(width, height).drawImage(reader.read(i), 0, 0, null,
					trans, new RenderOptions(RenderOptions.MODE_NONE));
		}
	}

	/**
	 * Import an image file into the pdf doc.
	 * 
	 * @param filename
	 * @throws PDFException
	 * @throws IOException
	 */
	public void importFile(String filename) throws PDFException, IOException
	{
		File f = new File(filename);
		if (!f.exists())
			throw new PDFException("File not found: " + filename); //$NON-NLS-1$

		ImageXObject img = ImageXObject.fromFile(f);
		ImagePage page = new ImagePage(this, img, defaultFontRef);
		addPage(page);
	}

	/**
	 * Import an image file into the pdf doc, scaled using the limit size.
	 * @param filename
	 * @param limitSize
	 * @throws PDFException
	 * @throws IOException
	 */
	public void importImageScaled(String filename, int limitSize) throws PDFException, IOException
	{
		File f = new File(filename);
		if (!f.exists())
			throw new PDFException("File not found: " + filename); //$NON-NLS-1$

		ImageXObject img = ImageXObject.fromFile(f);
		// The image is fitted into a square limitSize by limitSize box before its page is built.
		img.scaleToFit(limitSize, limitSize);
		ImagePage page = new ImagePage(this, img, defaultFontRef);
		addPage(page);
	}
	
	/**
	 * Import a PNG file into PDF file.
	 * 
	 * @param strPath
	 * @throws PDFException
	 * @throws IOException
	 */
	public void importPng(String strPath) throws PDFException, IOException
	{
		File f = new File(strPath);
		if (!f.exists())
			throw new PDFException("File not found: " + strPath); //$NON-NLS-1$

		Iterator iter = ImageIO.getImageReadersBySuffix("png"); //$NON-NLS-1$
		if (!iter.hasNext())
			throw new PDFException("no reader for for PNG files."); //$NON-NLS-1$

		ImageReader reader = (ImageReader) iter.next();

		reader.setInput(ImageIO.createImageInputStream(f));
		// get resolution from meta data
		double hRes = 72, vRes = 72;
		PNGMetadata meta = (PNGMetadata) reader.getImageMetadata(0);
		if (meta.pHYs_present)
		{
			if (meta.pHYs_unitSpecifier == 1) // meter
			{
				// When the unit is the metre, pixels per metre are converted to pixels per inch.
				// For example, 2835 / 100 * 2.54 = 72.0.
				hRes = meta.pHYs_pixelsPerUnitXAxis / 100.0 * 2.54;
				vRes = meta.pHYs_pixelsPerUnitYAxis / 100.0 * 2.54;
			}
			else
			{
				hRes = meta.pHYs_pixelsPerUnitXAxis;
				vRes = meta.pHYs_pixelsPerUnitYAxis;
			}
		}
		// calculate size
		double width = reader.getWidth(0) / hRes * 72;
		// A PNG without a pHYs chunk keeps 72 dpi, so one pixel maps to one point. Only the first
		// image of the file is read.
		double height = reader.getHeight(0) / vRes * 72;

		AffineTransform trans = AffineTransform.getScaleInstance(72 / hRes, 72 / vRes);
		addBlankPage(width, height).drawImage(reader.read(0), 0, 0, null,
				trans, new RenderOptions(RenderOptions.MODE_NONE));
	}

	/**
	 * insert the given <B>PdfPage</B> into the document at specified location.
	 * 
	 * @param page
	 *            the page to insert
	 * @param pageNum
	 *            the zero-based page number
	 * @throws PDFException
	 */
	public void insertPage(PdfPage page, int pageNum) throws PDFException
	{
		PDFPermissions permissions = getPermissions();
		if (permissions != null && !permissions.ownerPasswordEntered()
				&& !permissions.isAssembleDocumentAllowed())
			throw new PDFPermissionException(
					"No permission to assemble the document");

		if (LicenseCheck.isUnlicensed())
			if (pages.size() + 1 > 10)
				return;

		// The position is clamped to the range 0 to the page count, so -3 inserts at the front and
		// 99 in a five-page document appends.
		pageNum = Math.max(0, Math.min(pages.size(), pageNum));
		pages.insertElementAt(page, pageNum);
		if (page.getDocument() != this)
		{
			page.resolveResources();
			copyAnnotations(this, page);
		}
		PageTree.insertPage(pagesDict(), page.getPageDictionary(), pageNum);
		namedDestinations = null;
		fireDocumentEvent(new DocumentEvent(this, DocumentEvent.PAGE_ADDED, pageNum));
	}

	/**
	 * Remove the page at the specified location.
	 * 
	 * @param pageNum
	 * @throws PDFException
	 */
	public void removePage(int pageNum) throws PDFException
	{
		PDFPermissions permissions = getPermissions();
		if (permissions != null && !permissions.ownerPasswordEntered()
				&& !permissions.isAssembleDocumentAllowed())
			throw new PDFPermissionException(
					"No permission to assemble the document");

		// This is not clamped. An index out of range throws from Vector.remove before the page
		// tree is touched.
		pages.remove(pageNum);
		PageTree.removePage(pagesDict(), pageNum);
		namedDestinations = null;
		fireDocumentEvent(new DocumentEvent(this, DocumentEvent.PAGE_REMOVED, pageNum));
	}

	/**
	 * @return the existing Pages object, or creates a new one if necessary
	 */
	private Dictionary pagesDict() throws PDFException
	{
		Dictionary root = getCatalog();
		Dictionary tree = (Dictionary) PdfObject.dereference(root
				.getIgnoreCase("Pages")); //$NON-NLS-1$
		if (tree == null)
		{
			tree = new Dictionary();
			tree.put("Type", new NameObject("Pages")); //$NON-NLS-1$ //$NON-NLS-2$
			tree.put("Kids", new PdfArray()); //$NON-NLS-1$
			tree.put("Count", new NumberObject(0)); //$NON-NLS-1$
			root.put("Pages", new IndirectRef(tree)); //$NON-NLS-1$
		}
		return tree;
	}

	/**
	 * Export the annotations of each page into the specified FDF file. The F
	 * attribute of the FDF file refers to the document file relative to the
	 * FDF file's directory.
	 * 
	 * @param fileName
	 *            the local file name to write to
	 */
	public void exportFdf(String fileName) throws PDFException
	{
		try
		{
			FileOutputStream out = new FileOutputStream(fileName);
			try
			{
				File fdfFile = new File(fileName);
				// Without a source file there is no title, so no relative path is needed.
				// The relative path is built with "/" separators.
				String relativePath = getFile() == null ? null : FileDialogs.getRelativePath(fdfFile
						.getAbsoluteFile().getParentFile(), getFile().getAbsoluteFile().getParentFile(), "/");//$NON-NLS-1$
				writeFdf(out, relativePath);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			throw new PDFException("Error writing to file " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Export the annotations of each page into the specified FDF file.
	 * 
	 * @param out
	 *            The stream to write the processed FDF instance
	 * @param relativePath
	 *            The relative file system path from FDF to original PDF
	 * @throws PDFException
	 * @throws IOException
	 */
	public void writeFdf(OutputStream out, String relativePath)
			throws PDFException, IOException
	{
		// Annotations are loaded and merged into the page dictionaries first, so the export holds
		// those read from the file as well as unsaved changes.
		for (int i = 0; i < getPageCount(); i++)
		{
			getPdfPage(i).getTextRuns();
			getPdfPage(i).mergeAnnotations(null);
		}

		PdfOutputStream pw = new PdfOutputStream(out);
		// The FDF is written without encryption, even when the document itself is encrypted.
		PdfWriter writer = new PdfWriter(pw, 1, null);

		pw.writeString("%FDF-1.2\n"); //$NON-NLS-1$

		PdfArray annotsRef = new PdfArray();
		for (int i = 0; i < getPageCount(); i++)
			getPdfPage(i).addPageReferences(annotsRef, i);
		Dictionary catalog = new Dictionary();
		catalog.put("Annots", annotsRef); //$NON-NLS-1$
		String title = getTitle();
		if (title != null)
		{
			if (!PdfUtil2.isAbsolutePath(relativePath))
				title = relativePath + "/" + title;//$NON-NLS-1$
			catalog.put("F", new StringObject(title)); //$NON-NLS-1$
		}
		// getAuthor and getSubject never return null, so the ID array is written whenever a title
		// exists.
		if ((title != null) && (getAuthor() != null) && (getSubject() != null))
		{
			PdfArray ids = new PdfArray();
			ids.add(new StringObject(getAuthor()));
			ids.add(new StringObject(getSubject()));
			catalog.put("ID", ids); //$NON-NLS-1$
		}

		Dictionary root = new Dictionary();
		root.put("FDF", catalog); //$NON-NLS-1$

		// This local trailer is built only for the FDF and leaves the document's trailer
		// unchanged.
		Dictionary trailer = new Dictionary();
		trailer.put("Root", new IndirectRef(root)); //$NON-NLS-1$

		trailer.writeRefs(writer);
		pw.writeString("trailer\n"); //$NON-NLS-1$
		trailer.writeTo(writer, -1, -1);
		pw.writeString("%%EOF\n"); //$NON-NLS-1$
		pw.flush();
	}

	/**
	 * Export the annotations of each page into the specified XFDF file. The
	 * href of the XFDF file refers to the document file relative to the XFDF
	 * file's directory.
	 * 
	 * @param fileName
	 *            the local file name to write to
	 * @throws PDFException
	 */
	public void exportXfdf(String fileName) throws PDFException
	{
		try
		{
			FileOutputStream out = new FileOutputStream(fileName);
			try
			{
				File xfdfFile = new File(fileName);
				String relativePath = getFile() == null ? null : FileDialogs.getRelativePath(xfdfFile
						.getAbsoluteFile().getParentFile(), getFile().getAbsoluteFile().getParentFile(), "/");//$NON-NLS-1$
				exportXfdfStream(out, relativePath);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			throw new PDFException("Error writing to file " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Export the annotations of each page into the specified XFDF file.
	 * 
	 * @param out
	 *            the stream to write the XFDF into
	 * @param relativePath
	 *            The relative file system path from FDF to the original PDF
	 * @throws PDFException
	 * @throws IOException
	 */
	private void writeXfdf(Writer out, String relativePath) throws IOException,
			PDFException
	{
		for (int i = 0; i < getPageCount(); i++)
		{
			getPdfPage(i).getTextRuns();
			getPdfPage(i).mergeAnnotations(null);
		}

		StructTree xfdfRoot = new StructTree("xfdf"); //$NON-NLS-1$
		xfdfRoot.addAttribute("xmlns", "http://ns.adobe.com/xfdf/"); //$NON-NLS-1$ //$NON-NLS-2$
		xfdfRoot.addAttribute("xml:space", "preserve"); //$NON-NLS-1$ //$NON-NLS-2$

		if (getTitle() != null)
		{
			StructTree fTag = new StructTree("f"); //$NON-NLS-1$
			String title = getTitle();
			if (!PdfUtil2.isAbsolutePath(relativePath))
				title = relativePath + "/" + title;//$NON-NLS-1$
			fTag.addAttribute("href", title); //$NON-NLS-1$
			xfdfRoot.addChild(fTag);
		}

		// The ids element holds the two file ID entries. Both getters return "<Unknown>" rather
		// than null, so this element is always written.
		if ((getAuthor() != null) && (getSubject() != null))
		{
			StructTree idsTag = new StructTree("ids"); //$NON-NLS-1$
			idsTag.addAttribute("original", StringObject.format(getAuthor().toCharArray(), false, true)); //$NON-NLS-1$
			idsTag.addAttribute("modified", StringObject.format(getSubject().toCharArray(), false, true)); //$NON-NLS-1$
			xfdfRoot.addChild(idsTag);
		}

		StructTree annotsTag = new StructTree(ANNOTS_KEY);
		xfdfRoot.addChild(annotsTag);

		for (int i = 0; i < getPageCount(); i++)
			getPdfPage(i).addStructParents(annotsTag, new Integer(i));

		try
		{
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
			xfdfRoot.write(out);
		}
		finally
		{
			// Closing here also closes the stream passed to exportXfdfStream, so callers must not
			// write to it afterwards.
			out.close();
		}
	}

	/**
	 * Import Form Data File (FDF) annotations and add them to the doc
	 * 
	 * @param is
	 *            InputStream
	 * @throws PDFException
	 */
	public void importFdf(InputStream is) throws PDFException
	{
		Hashtable importedAnnots = new Hashtable();
		try
		{
			// -----Parse for data
			NamedResource nr = PdfStreamReader.readWithHeader(is, "%FDF-");//$NON-NLS-1$
			Dictionary trailer = PdfReader.load(nr.attributes, null);
			Dictionary fdfRoot = (Dictionary) PdfObject
					.dereference(((Dictionary) PdfObject
							.dereference(trailer.getIgnoreCase("Root"))) //$NON-NLS-1$
							.getIgnoreCase("FDF")); //$NON-NLS-1$
			if (fdfRoot == null)
				throw new PDFException("Invalid FDF File"); //$NON-NLS-1$
			// With no pages, nothing is imported, but the event below still fires with an empty
			// map.
			if (getPageCount() > 0)
			{
				// One Integer per page is reused as the map key, so all annotations of a page
				// collect under the same key.
				Integer[] pageKeys = new Integer[getPageCount()];
				for (int count = 0; count < getPageCount(); ++count)
					pageKeys[count] = new Integer(count);

				PdfArray annots = (PdfArray) PdfObject.dereference(fdfRoot
						.getIgnoreCase("Annots")); //$NON-NLS-1$
				int pageNum = 0;
				Annotation annot = null;
				Dictionary annotDict = null;
				if (annots != null && annots.size() > 0)
				{
					RenderContext vr = new RenderContext();
					for (int i = 0; i < annots.size(); i++)
					{
						annotDict = (Dictionary) PdfObject.dereference(annots
								.get(i));

						// get page number
						if (annotDict.get("Page") != null) //$NON-NLS-1$
							pageNum = ((NumberObject) annotDict.get("Page")).getValue(); //$NON-NLS-1$
						else
						{
							if (LicenseCheck.isDebug())
								System.out
										.println("PDFDocument.ImportAnnotsFDF: " + "Invalid page number for annot index " + i); //$NON-NLS-1$ //$NON-NLS-2$
							continue;
						}
						// Annotations without a Page entry, or with one outside 0 to page count
						// minus 1, are skipped instead of failing the whole import.
						if (pageNum < 0 || pageNum >= getPageCount())
						{
							if (LicenseCheck.isDebug())
								System.out.println("PDFDocument.ImportAnnotsFDF: " + "Invalid page number for annot" + " index " + i); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							continue;
						}

						PdfPage page = getPdfPage(pageNum);
						if (page == null)
							continue;

						annot = AnnotationAppearance.createAnnotation(annotDict, getCatalogRef(),
								page, vr);
						if (annot != null)
						{
							// The FDF's page number gives way to the page reference a PDF
							// annotation holds.
							annotDict.remove("Page"); //$NON-NLS-1$
							annotDict.put("P", new IndirectRef(page.getPageDictionary())); //$NON-NLS-1$
							page.addAnnotation(annot, annotDict, false);
							Integer key = pageKeys[pageNum];
							if (importedAnnots.containsKey(key))
								((Vector) importedAnnots.get(key)).add(annot);
							else
							{
								Vector v = new Vector();
								v.add(annot);
								importedAnnots.put(key, v);
							}
						}
						else
						{
							if (LicenseCheck.isDebug())
								System.out
										.println("PDFDocument.ImportAnnotsFDF: " + "Null annot index " + i); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
			}

		}
		catch (IOException e1)
		{
			throw new PDFException("Error reading PDF document."); //$NON-NLS-1$
		}

		// The event fires after every annotation is added and carries the imported annotations
		// grouped by zero-based page.
		fireDocumentEvent(new DocumentEvent(this, DocumentEvent.ANNOTATIONS_IMPORTED, -1, importedAnnots));
	}

	/**
	 * Read from the given file an FDF annotations file.
	 * 
	 * @param fileName
	 *            the FDF file name
	 */
	public void importFdfFile(String fileName) throws PDFException
	{
		try
		{
			BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(fileName));
			importFdf(in);
			in.close();
		}
		catch (FileNotFoundException e)
		{
			throw new PDFException("File not found: " + fileName); //$NON-NLS-1$
		}
		catch (IOException ioe)
		{
			throw new PDFException("Error reading FDF file: " + fileName); //$NON-NLS-1$
		}
	}

	/**
	 * Read from the given file an annotations file.
	 * 
	 * @param fileName
	 *            the XFDF file name
	 */
	public void importXfdf(String fileName) throws PDFException
	{
		try
		{
			importXfdfReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8")); //$NON-NLS-1$
		}
		catch (IOException e1)
		{
			throw new PDFException("Error reading " + fileName + "(" + e1.getMessage() + ")"); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$

		}
	}

	/**
	 * Read from the given file an annotations file.
	 * 
	 * @param is
	 *            the XFDF file InputStream
	 */
	public void importXfdfStream(InputStream is) throws PDFException
	{
		try
		{
			importXfdfReader(new BufferedReader(new InputStreamReader(is, "UTF-8"))); //$NON-NLS-1$
		}
		catch (IOException e1)
		{
			throw new PDFException("Error reading from InputStream (" + e1.getMessage() + ")"); //$NON-NLS-1$ //$NON-NLS-2$

		}
	}

	/**
	 * Read from the given input stream the annotation files and create
	 * annotations on the PDF
	 * 
	 * @param is
	 *            A Reader containing XFDF data to read
	 */
	private void importXfdfReader(Reader is) throws PDFException, IOException
	{
		Hashtable importedAnnots = new Hashtable();

		StructTree xml = new StructTree();
		try
		{
			xml.parse(is);
		}
		catch (StructTreeException ste)
		{
			throw new PDFException(ste.getMessage());
		}

		StructTree annotsTag = xml.findChild(ANNOTS_KEY);
		Dictionary annotDict = null;
		Annotation annot = null;
		if (annotsTag != null)
		{
			Vector children = annotsTag.getChildren();
			if (children != null)
			{
				RenderContext vr = new RenderContext();
				Integer[] pageKeys = new Integer[getPageCount()];
				for (int count = 0; count < getPageCount(); ++count)
					pageKeys[count] = new Integer(count);
				int pageNum = 0;
				for (int i = 0; i < children.size(); i++)
				{
					// xml is reused for each child, so after this loop it no longer refers to the
					// document root.
					xml = (StructTree) children.get(i);
					// The page attribute is zero-based. Entries whose page is out of range are
					// skipped.
					pageNum = PdfUtil2.toInt(xml.getAttribute("page")); //$NON-NLS-1$
					if (pageNum < 0 || pageNum >= getPageCount())
						continue;

					PdfPage page = getPdfPage(pageNum);
					if (page == null)
						continue;

					annotDict = AnnotationAppearance.createXfdfAnnotation(xml, getCatalog(),
							page);
					if (annotDict != null)
					{
						annot = AnnotationAppearance.createAnnotation(annotDict,
								getCatalogRef(), page, vr);
						if (annot != null)
						{
							page.addAnnotation(annot, annotDict, false);
							Integer key = pageKeys[pageNum];
							if (importedAnnots.containsKey(key))
								((Vector) importedAnnots.get(key)).add(annot);
							else
							{
								Vector v = new Vector();
								v.add(annot);
								importedAnnots.put(key, v);
							}
						}
						else
						{
							if (LicenseCheck.isDebug())
								System.out.println("PDFDocument.importAnnotsXFDF: Null Annot"); //$NON-NLS-1$
						}
					}
					else
					{
						if (LicenseCheck.isDebug())
							System.out.println("PDFDocument.importAnnotsXFDF: Couldn't create Annot Dict"); //$NON-NLS-1$
					}
				}
			}
		}

		// This fires even when nothing was imported, and then the map is empty.
		fireDocumentEvent(new DocumentEvent(this, DocumentEvent.ANNOTATIONS_IMPORTED, -1, importedAnnots));
	}

	/**
	 * Export the annotations of each page into the specified stream as XFDF.
	 * 
	 * @param os
	 *            the output stream
	 * @param relativePath
	 *            The relative file system path from XFDF to original PDF
	 */
	public void exportXfdfStream(OutputStream os, String relativePath)
			throws PDFException
	{
		try
		{
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8")); //$NON-NLS-1$
			writeXfdf(bw, relativePath);
		}
		catch (IOException e1)
		{
			throw new PDFException("Error writing to outputstream (" + e1.getMessage() + ")"); //$NON-NLS-1$ //$NON-NLS-2$

		}
	}

	/**
	 * Add a blank page to the document and then return the blank page
	 * 
	 * @param width
	 *            the width of the page to be created
	 * @param height
	 *            the height of the page to be created
	 */
	public PdfPage addBlankPage(double width, double height) throws PDFException
	{
		PdfPage page = new PdfPage(this, width, height, defaultFontRef);
		addPage(page);
		return page;
	}

	/**
	 * Insert a blank page to the document.
	 * 
	 * @param width
	 *            the width of the page to be created
	 * @param height
	 *            the height of the page to be created
	 * @param pageLocation
	 *            location to insert (0 based)
	 */
	public PdfPage insertBlankPage(double width, double height, int pageLocation)
			throws PDFException
	{
		PdfPage page = new PdfPage(this, width, height, defaultFontRef);
		insertPage(page, pageLocation);
		return page;
	}

	/**
	 * write (save) out the PDF doc to the specified file
	 * 
	 * @param fileName
	 *            the local file name where the file will be written
	 */
	public void save(String fileName) throws IOException, PDFException
	{
		PdfOutputStream pw = null;
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(fileName);
			pw = new PdfOutputStream(out);
			writeDocument(pw);
		}
		finally
		{
			if (pw != null)
				pw.close();
			if (out != null)
				out.close();
		}

	}

	/**
	 * write the PdfDocument out to the specified stream as PostScript.
	 * 
	 * @param out
	 *            the output stream
	 * @param version
	 *            the version
	 * @param lang
	 *            the printer language
	 */
	public void exportPs(OutputStream out, double version, String lang)
			throws PDFException, IOException
	{
		PostScriptUtil.exportPostScript(out, this, lang, version);
	}

	/**
	 * Write the PDF doc out to the specified stream.
	 */
	public void write(OutputStream os) throws IOException, PDFException
	{
		PdfOutputStream pw = new PdfOutputStream(os);
		writeDocument(pw);
		pw.flush();
	}

	/**
	 * A general method to write out all the content of this PDF document.
	 * 
	 * @param pw
	 * @throws IOException
	 * @throws PDFException
	 */
	private void writeDocument(PdfOutputStream pw) throws IOException, PDFException
	{
		// XFA form data is written back, and each page's contents and annotations are merged back
		// into their dictionaries, before anything is written. Otherwise the written objects would
		// not show unsaved edits.
		if (annotManager != null)
			annotManager.saveXfa();

		for (int i = 0; i < pages.size(); i++)
		{
			PdfPage page = (PdfPage) pages.elementAt(i);
			page.saveContents();
			page.mergeAnnotations(pagesDict());
		}

		// An Encrypt entry makes the writer encrypt each object, and a null handler writes the
		// file in plain form. The handler is read at save time, so calls to encrypt or decrypt
		// before saving take effect.
		StandardSecurityHandler encryption = (StandardSecurityHandler) PdfObject
				.dereference(trailer.get("Encrypt")); //$NON-NLS-1$
		PdfWriter writer = new PdfWriter(pw, 1, encryption);

		// The header read from the source file is written back as it was. New documents use the
		// default of 1.5.
		pw.writeString(pdfHeader);
		pw.writeString("\n"); //$NON-NLS-1$

		// remove previous/prev entry (if any)
		trailer.remove("prev"); //$NON-NLS-1$

		// write the referenced objects, then the cross-reference table
		trailer.writeRefs(writer);
		// The offset must be taken after every object is written and before the cross-reference
		// table goes out, because startxref has to point at the first byte of that table.
		long xrefOffset = pw.getPosition();
		writer.getXrefTable().write(pw);

		// update trailer attributes
		trailer.put("Size", new NumberObject(writer.getXrefTable().getEntryCount() + 1)); //$NON-NLS-1$

		// write trailer
		pw.writeString("trailer\n"); //$NON-NLS-1$
		trailer.writeTo(writer, -1, -1);
		pw.writeString("\nstartxref\n" + xrefOffset + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		pw.writeString("%%EOF\n"); //$NON-NLS-1$
	}

	/**
	 * Set license key
	 * 
	 * @param key
	 *            the license key
	 */
	public static void setLicenseKey(String key)
	{
		LicenseCheck.applyKey(key, (byte) 18);
	}

	/**
	 * Import a string as a PDF file.
	 * 
	 * @param aText
	 *            the text
	 * @param aPageFormat
	 *            the page format
	 * @throws PDFException
	 *             If there was an error processing the PDF document.
	 * @throws IOException
	 *             If an I/O problem occurred.
	 * @throws BadLocationException
	 */
	public static PdfDocument fromText(String aText, PageFormat aPageFormat) throws PDFException, IOException, BadLocationException
	{
		PdfDocument pdf = new PdfDocument();
		new TextImporter(pdf, aText, aPageFormat).run();
		return pdf;
	}

	/**
	 * Gets the Image object from hashtable cache, or creates a new one if this
	 * is the first time this image was used
	 */
	IndirectRef getImageObject(Image img, RenderOptions options)
			throws PDFException
	{
		// The cache is keyed by the Image instance, so drawing the same image twice writes its
		// data once. The options used on the first call decide how the cached object is built.
		IndirectRef ir = (IndirectRef) imageCache.get(img);
		if (ir == null)
		{
			ImageXObject st = new ImageXObject(img, options);
			ir = st.toReference();
			imageCache.put(img, ir);
		}
		return ir;
	}

	/**
	 * Gets the Font object from the hashtable cache, or creates a new one if
	 * this is the first time this font was used. Return null if the font has
	 * no standard name.
	 */
	public IndirectRef getFontObject(Font f)
	{
		// The cache is keyed by the font face name. Fonts without a standard name return null and
		// are not cached, so every request for them repeats the lookup.
		IndirectRef ir = (IndirectRef) fontCache.get(f.getFontName());
		if (ir == null)
		{
			String fontName = FontNames.getStandardName(f);
			if (fontName == null)
				return null;

			Dictionary fd = new Dictionary();

			fd.put("Type", new NameObject("Font")); //$NON-NLS-1$ //$NON-NLS-2$
			fd.put("Subtype", new NameObject("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
			fd.put("Name", new NameObject(fontName)); //$NON-NLS-1$
			fd.put("BaseFont", new NameObject(fontName)); //$NON-NLS-1$

			// ZapfDingbats and Symbol get no Encoding entry and keep their built-in encoding. This
			// test uses the logical name, while the cache key above uses the face name.
			if (!("ZapfDingbats".equalsIgnoreCase(f.getName())) && !("Symbol".equalsIgnoreCase(f.getName())))//$NON-NLS-1$
				fd.put("Encoding", new NameObject("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$

			ir = new IndirectRef(fd);
			fontCache.put(f.getFontName(), ir);
		}
		return ir;
	}

	/**
	 * Gets the unique ExtGState for the given stroking and non-stroking alpha,
	 * building a cache of them as they are asked for.
	 * 
	 * @param strokeAlpha
	 * @param fillAlpha
	 * @return indirect reference to the ExtGState object
	 */
	IndirectRef getAlphaState(double strokeAlpha, double fillAlpha)
	{
		PointRef state = null;
		if (alphaStates != null)
		{
			for (int i = 0; i < alphaStates.size(); i++)
			{
				PointRef cached = (PointRef) alphaStates.get(i);
				// States match only on exact double equality, and the search is linear in the
				// number of cached states. A new IndirectRef is returned on each call, but
				// matching alpha values share one PointRef.
				if (cached.getY() == fillAlpha && cached.getX() == strokeAlpha)
				{
					state = cached;
					break;
				}
			}
		}
		else
			alphaStates = new Vector();

		if (state == null)
		{
			state = new PointRef(fillAlpha, strokeAlpha);
			alphaStates.add(state);
		}
		return new IndirectRef(state);
	}

	/**
	 * returns the producer attribute value for a document created by this
	 * version of jPDFProcess.
	 */
	public static String getProducer()
	{
		// Unlicensed use reports the demo producer string, both in new documents and to any
		// caller.
		if (LicenseCheck.isUnlicensed())
			return DEMO_PRODUCER;
		return VERSION;
	}

	/**
	 * Gets the Page at specified index.
	 * 
	 * @param index
	 *            zero-based page number
	 */
	public PdfPage getPdfPage(int index)
	{
		return (PdfPage) pages.get(index);
	}

	/**
	 * Return an object that can produce the document's pages for printing.
	 * 
	 * @param job
	 *            the print job
	 * @return a Pageable object for this document.
	 */
	public Pageable getPageable(PrinterJob job)
	{
		return super.getPageable(job);
	}

	public int getPageCount()
	{
		return pages.size();
	}

	/**
	 * Gets the PageView at specified index.
	 * 
	 * @param index
	 *            zero-based page number
	 */
	public PageView getPage(int index)
	{
		return (PageView) pages.get(index);
	}

	/**
	 * return the original File handle, or null if a file wasn't originally
	 * opened
	 */
	public File getFile()
	{
		return file;
	}

	/**
	 * Return the suggested title for this document
	 */
	public String getTitle()
	{
		if (file == null)
			return null;
		return file.getName();
	}

	/**
	 * Returns the first entry of the file ID.
	 */
	public String getAuthor()
	{
		// Despite its name, this returns the first file ID entry, or "<Unknown>" when the ID is
		// missing or not a string array.
		PdfObject obj = PdfObject.dereferenceQuiet(trailer
				.getIgnoreCase("ID")); //$NON-NLS-1$
		if (obj != null && obj instanceof PdfArray)
		{
			PdfArray ids = (PdfArray) obj;
			if ((ids.size() > 0) && (ids.get(0) != null)
					&& ids.get(0) instanceof StringObject)
			{
				return ((StringObject) ids.get(0)).asString();
			}
		}
		return "<Unknown>"; //$NON-NLS-1$
	}

	/**
	 * Returns the second entry of the file ID.
	 */
	public String getSubject()
	{
		// Despite its name, this returns the second file ID entry, or "<Unknown>" when there is
		// none.
		PdfObject obj = PdfObject.dereferenceQuiet(trailer
				.getIgnoreCase("ID")); //$NON-NLS-1$
		if (obj != null && obj instanceof PdfArray)
		{
			PdfArray ids = (PdfArray) obj;
			if ((ids.size() > 1) && (ids.get(1) != null)
					&& ids.get(1) instanceof StringObject)
			{
				return ((StringObject) ids.get(1)).asString();
			}
		}
		return "<Unknown>"; //$NON-NLS-1$
	}

	/**
	 * create layer with given name and visibility
	 * 
	 * @param layerName
	 * @param visibility
	 *            0 for a layer that is off
	 * @return the new layer
	 * @throws PDFException
	 */
	public Layer addLayer(String layerName, int visibility) throws PDFException
	{
		Dictionary catalog = (Dictionary) PdfObject.dereference(trailer.getIgnoreCase("Root")); //$NON-NLS-1$
		Dictionary ocProps = (Dictionary) PdfObject.dereference(catalog.get("OCProperties")); //$NON-NLS-1$
		// The first layer creates OCProperties with an empty OCGs list and a default
		// configuration. Later layers reuse them.
		if (ocProps == null)
		{
			// new layer, create necessary properties dict
			ocProps = new Dictionary();
			catalog.put("OCProperties", new IndirectRef(ocProps)); //$NON-NLS-1$
			ocProps.put("OCGs", new PdfArray()); //$NON-NLS-1$
			// create OCConfig
			Dictionary ocConfig = new Dictionary();
			ocConfig.put("Name", new StringObject("Default Config".toCharArray())); //$NON-NLS-1$ //$NON-NLS-2$
			ocConfig.put("Creator", new StringObject("Example Vendor - jPDFProcess".toCharArray())); //$NON-NLS-1$ //$NON-NLS-2$
			ocProps.put("D", ocConfig); //$NON-NLS-1$
		}
		// create the OCG layer object
		Dictionary layer = new Dictionary();
		layer.put("Name", new StringObject(layerName.toCharArray())); //$NON-NLS-1$
		layer.put("Type", new NameObject("OCG")); //$NON-NLS-1$ //$NON-NLS-2$
		// create a LayerRef and register it
		LayerRef layerRef = new LayerRef(layer, layerName, visibility);
		optionalContent.registerLayer(layer, layerRef);
		// add ref to layer to OCGs
		((PdfArray) PdfObject.dereference(ocProps.get("OCGs"))).add(layerRef.getReference()); //$NON-NLS-1$
		// add ref to layer to OCConfig's OCOrder
		Dictionary ocConfig = (Dictionary) PdfObject.dereference(ocProps.get("D")); //$NON-NLS-1$
		PdfArray ocOrder = (PdfArray) PdfObject.dereference(ocConfig.get("Order")); //$NON-NLS-1$
		if (ocOrder == null)
		{
			ocOrder = new PdfArray();
			ocConfig.put("Order", ocOrder); //$NON-NLS-1$
		}
		// Every layer is listed in OCGs and in the configuration's Order. The Order array is
		// created on first need.
		ocOrder.add(layerRef.getReference());
		// add ref to layer to specified list
		String listKey = "ON"; //$NON-NLS-1$
		// Only visibility 0 puts the layer in OFF. Every other value puts it in ON.
		if (visibility == 0)
			listKey = "OFF"; //$NON-NLS-1$
		PdfArray layerList = (PdfArray) PdfObject.dereference(ocConfig.get(listKey));
		if (layerList == null)
		{
			layerList = new PdfArray();
			ocConfig.put(listKey, layerList);
		}
		layerList.add(layerRef.getReference());

		fireDocumentEvent(new DocumentEvent(this, DocumentEvent.INSERT_LAYER, -1));
		return layerRef;
	}

	/*
	 * generate a new ID to make a FileID
	 */
	private PdfArray newFileId()
	{
		// A new document has identical original and modified IDs, so the same string object fills
		// both entries.
		String str = new String(PdfUtil2.randomId());
		StringObject sobj = new StringObject(str.toCharArray(), 1);
		PdfArray ids = new PdfArray();
		ids.add(sobj);
		ids.add(sobj);
		return ids;
	}

	/**
	 * loads the the print settings to be used for printing this document to the
	 * PrinterJob
	 * 
	 * @param printSet
	 */
	public void setPrintSettings(PrintSettings printSet)
	{
		super.setPrintSettings(printSet);
	}

	/**
	 * Encrypts this document with the given user and owner passwords and
	 * permissions.
	 * 
	 * @param userPassword
	 *            the user password
	 * @param ownerPassword
	 *            the owner password
	 * @param permission
	 *            the permissions of a user with only a user password
	 * @param currentOwnerPassword
	 *            currently set owner password, verified when the document is
	 *            already encrypted
	 * @throws PDFException
	 */
	public void encrypt(String userPassword, String ownerPassword,
			PDFPermissions permission, String currentOwnerPassword)
			throws PDFException
	{
		StandardSecurityHandler encryption = (StandardSecurityHandler) PdfObject
				.dereference(trailer.get("Encrypt")); //$NON-NLS-1$
		// check for/verify permissions password
		if (encryption != null)
		{
			// When the document is already encrypted, the current owner password is checked before
			// the handler is replaced.
			encryption.verifyPermissionsPassword(currentOwnerPassword);
		}

		// The first file ID entry is used when building the handler. load and the empty
		// constructor both make sure the trailer has an ID.
		char[] fileIDValue = ((StringObject) ((PdfArray) PdfObject
				.dereference(trailer.getIgnoreCase("ID"))).get(0)) //$NON-NLS-1$
				.getChars();
		if (permission == null)
			throw new PDFException("Null permissions object is invalid");

		encryption = new StandardSecurityHandler(ownerPassword, userPassword,
				permission, fileIDValue);
		trailer.put("Encrypt", new IndirectRef(encryption)); //$NON-NLS-1$
		fireDocumentEvent(new DocumentEvent(this, DocumentEvent.DOCUMENT_CHANGED, 0));
	}

	/**
	 * remove the encryption from the doc if the correct owner password was
	 * entered
	 * 
	 * @param ownerPassword
	 * @exception PDFException
	 */
	public void decrypt(String ownerPassword) throws PDFException
	{
		StandardSecurityHandler encryption = (StandardSecurityHandler) PdfObject
				.dereference(trailer.get("Encrypt")); //$NON-NLS-1$
		if (encryption != null)
		{
			// Encrypt is removed only after the owner password check returns. Without an Encrypt
			// entry this method does nothing and fires no event.
			encryption.verifyPermissionsPassword(ownerPassword);
			trailer.remove("Encrypt"); //$NON-NLS-1$
			fireDocumentEvent(new DocumentEvent(this, DocumentEvent.DOCUMENT_CHANGED, 0));
		}
	}

	/**
	 * checks the security handler of an encrypted document
	 * 
	 * @return false if the document is not encrypted
	 */
	public boolean isOwnerPasswordEntered()
	{
		try
		{
			StandardSecurityHandler encryption = (StandardSecurityHandler) PdfObject
					.dereference(trailer.get("Encrypt")); //$NON-NLS-1$
			// An unencrypted document, or a handler that cannot be read, gives false.
			if (encryption == null)
			{
				return false;
			}

			return encryption.isOwnerAuthorized();
		}
		catch (PDFException e)
		{
			return false;
		}
	}

	/**
	 * checks if the document is password encrypted
	 * 
	 * @return true if this document is password encrypted
	 */
	public boolean isEncrypted()
	{
		try
		{
			PdfObject encryption = PdfObject
					.dereference(trailer.get("Encrypt")); //$NON-NLS-1$
			if (encryption == null)
			{
				return false;
			}

			return true;
		}
		catch (PDFException e)
		{
			return false;
		}
	}

	/**
	 * returns the encryption level of this password protected PDF instance.
	 * 
	 * @return the key length, or 0 if the document is not encrypted
	 */
	public int getEncryptionLevel()
	{
		try
		{
			StandardSecurityHandler encryption = (StandardSecurityHandler) PdfObject
					.dereference(trailer.get("Encrypt")); //$NON-NLS-1$
			// Unencrypted documents, and any failure to read the handler, report 0.
			if (encryption == null)
			{
				return 0;
			}

			return encryption.getKeyLength();
		}
		catch (PDFException e)
		{
			return 0;
		}
	}

	/**
	 * Print the document to a Graphics Object
	 * 
	 * @param g
	 *            the graphics object
	 * @param pf
	 *            the page format object to use
	 * @param idx
	 *            the document page to print
	 * @return an integer indicating the result of printing.
	 */
	public int print(Graphics g, PageFormat pf, int idx)
			throws PrinterException
	{
		return super.print(g, pf, idx);
	}

	/**
	 * Prints this document using the given PrintSettings.
	 * 
	 * @throws PDFPermissionException
	 *             if the document does not support printing under its current
	 *             encryption settings
	 */
	public void printDocument(PrintSettings options)
			throws PDFPermissionException, PrinterException
	{
		super.printDocument(options);
	}

	/**
	 * Prints to a named destination printer
	 * 
	 * @param printerName
	 *            exact name of the printer we want to print to
	 * @throws PrinterException
	 */
	public void printToPrinter(String printerName, PrintSettings printSettings)
			throws PDFPermissionException, PrinterException
	{
		super.printToPrinter(printerName, printSettings);
	}

	/**
	 * does this document have encryption-related restrictions?
	 */
	public boolean hasEncryptionRestrictions()
	{
		try
		{
			StandardSecurityHandler encryption = (StandardSecurityHandler) PdfObject
					.dereference(trailer.get("Encrypt")); //$NON-NLS-1$
			if (encryption == null)
			{
				return false;
			}

			return encryption.requiresOwnerPassword();
		}
		catch (PDFException e)
		{
			return false;
		}
	}

	/**
	 * Returns the permissions for this document. If it is not protected, return
	 * a new instance.
	 */
	public final PDFPermissions getPermissions()
	{
		try
		{
			StandardSecurityHandler encryption = (StandardSecurityHandler) PdfObject
					.dereference(trailer.get("Encrypt")); //$NON-NLS-1$
			if (encryption != null)
				return encryption.getPermissions();
		}
		catch (PDFException e)
		{
		}
		// This never returns null. If the document is unencrypted, or the handler cannot be read,
		// it returns a fresh PDFPermissions, so the null tests in callers always pass.
		return new PDFPermissions();
	}

	/**
	 * Get PrintSettings
	 */
	public PrintSettings getPrintSettings()
	{
		return super.getPrintSettings();
	}

	/**
	 * returns the trailer root
	 * 
	 * @return a Dictionary holding the trailer root
	 */
	protected Dictionary getCatalog() throws PDFException
	{
		return (Dictionary) PdfObject.dereference(trailer
				.getIgnoreCase("Root")); //$NON-NLS-1$
	}

	/**
	 * returns the catalog ref NamedDestinations object
	 */
	protected NamedDestinations getCatalogRef() throws PDFException
	{
		// New documents, and documents whose pages were added, inserted or removed, get theirs
		// built here against the current page order.
		if (namedDestinations == null && getCatalog().getIgnoreCase("Pages") != null) //$NON-NLS-1$
			namedDestinations = new NamedDestinations(getCatalog());
		return namedDestinations;
	}

	/**
	 * Extract the text from the document pages.
	 * 
	 * @return the text of the document
	 * @throws PDFException
	 *             if there is an error accessing the document page
	 */
	public String getText() throws PDFException
	{
		// getPageText is one-based, hence i + 1. Pages are joined by single newlines with none
		// after the last, and a document without pages gives "".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < getPageCount(); i++)
		{
			// get the page text
			sb.append(getPageText(i + 1));
			// avoid appending new line to the last page
			if (i != getPageCount() - 1)
				sb.append("\n"); //$NON-NLS-1$
		}
		return sb.toString();
	}

	/**
	 * extract text from the page
	 * 
	 * @param pageNum
	 *            index of the page (1 based)
	 * @return the page text
	 */
	public String getPageText(int pageNum) throws PDFException
	{
		return super.getPageText(pageNum);
	}

	/**
	 * Retrieve all of the document's annotations.
	 * 
	 * @return a Vector of annotation objects.
	 */
	public Vector getAllAnnotations() throws PDFException
	{
		Vector annotations = new Vector();
		for (int i = 0; i < getPageCount(); i++)
		{
			// getPageAnnotations is one-based, hence i + 1.
			annotations.addAll(getPageAnnotations(i + 1));
		}
		return annotations;
	}

	/**
	 * Retrieve the annotations of specified page.
	 * 
	 * @param pageNum
	 *            the page number in the document
	 * @return a Vector of annotation objects.
	 */
	public Vector getPageAnnotations(int pageNum) throws PDFException
	{
		return super.getPageAnnotations(pageNum);
	}

	/**
	 * Returns the bookmark root for this document
	 * 
	 * @return BookMark root
	 */
	public Bookmark getBookmarkRoot()
	{
		return super.getBookmarkRoot();
	}

	/**
	 * number of layers in this doc
	 * 
	 */
	public int getLayerCount()
	{
		return optionalContent.getLayerCount();
	}

	/**
	 * Get the layer at index
	 * 
	 * @param index
	 *            (0-based)
	 * @return layer at index
	 */
	public Layer getLayer(int index)
	{
		return optionalContent.getLayer(index);
	}

	/**
	 * Gets the LayerManager object
	 * 
	 * @return optionalContent;
	 */
	protected LayerManager getOptionalContent()
	{
		return optionalContent;
	}

	/**
	 * Adds a document change listener.
	 */
	public void addDocumentListener(IDocumentListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Removes a document change listener.
	 */
	public void removeDocumentListener(IDocumentListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * notify all document change listeners
	 */
	void fireDocumentEvent(DocumentEvent e)
	{
		// Listeners are called in the order they were added, on the calling thread. An exception
		// from one stops the rest from being notified.
		for (int i = 0; i < listeners.size(); i++)
		{
			((IDocumentListener) listeners.get(i)).documentChanged(e);
		}
	}

	/**
	 * Get a copy of the document's information
	 */
	public DocumentInfo getDocumentInfo()
	{
		// A clone is returned, so changes made by the caller do not reach the document until
		// setDocumentInfo is called.
		return (DocumentInfo) docInfo.clone();
	}

	/**
	 * Set the document's information stored in the Info dictionary of the
	 * current document.
	 * 
	 * @param newInfo
	 *            DocumentInfo
	 */
	public void setDocumentInfo(DocumentInfo newInfo) throws PDFException
	{
		// A clone is kept, so later edits to newInfo are not seen. A missing Info dictionary is
		// created and referenced from the trailer.
		docInfo = (DocumentInfo) newInfo.clone();
		Dictionary d = (Dictionary) PdfObject
				.dereference(trailer.getIgnoreCase("Info")); //$NON-NLS-1$
		if (d == null)
		{
			d = new Dictionary();
			trailer.put("Info", new IndirectRef(d)); //$NON-NLS-1$
		}
		d.putString("Title", newInfo.getTitle()); //$NON-NLS-1$
		d.putString("Author", newInfo.getAuthor()); //$NON-NLS-1$
		d.putString("Subject", newInfo.getSubject()); //$NON-NLS-1$
		d.putString("Keywords", newInfo.getKeywords()); //$NON-NLS-1$
		d.putString("Creator", newInfo.getCreator()); //$NON-NLS-1$
		d.putString("Producer", newInfo.getProducer()); //$NON-NLS-1$
		// A null date removes any existing entry instead of writing an empty value.
		if (newInfo.getCreationDate() != null)
			d.put("CreationDate", PdfUtil.toPdfDate(newInfo.getCreationDate())); //$NON-NLS-1$
		else
		{
			if (d.getIgnoreCase("CreationDate") != null) //$NON-NLS-1$
				d.remove("CreationDate"); //$NON-NLS-1$
		}
		if (newInfo.getModDate() != null)
			d.put("ModDate", PdfUtil.toPdfDate(newInfo.getModDate())); //$NON-NLS-1$
		else
		{
			if (d.getIgnoreCase("ModDate") != null) //$NON-NLS-1$
				d.remove("ModDate"); //$NON-NLS-1$
		}
	}

	/**
	 * returns the annotation manager for this doc. Can be null.
	 * 
	 * @return Returns the annotManager.
	 */
	FdfDocument getAnnotationManager()
	{
		return annotManager;
	}

	/**
	 * Returns the form document of this doc. Can be null.
	 * 
	 * @return the annotManager
	 */
	public FormDocument getFormDocument()
	{
		return annotManager;
	}

	/**
	 * Flattens the form fields of every page and removes the AcroForm.
	 * 
	 * @param keepWidgetAnnotations
	 *            passed on to each page
	 * @param flattenForms
	 *            passed on to each page
	 */
	public void flattenForms(boolean keepWidgetAnnotations, boolean flattenForms)
			throws PDFException
	{
		PDFPermissions permissions = getPermissions();
		if (permissions != null && !permissions.ownerPasswordEntered()
				&& !permissions.isChangeDocumentAllowed())
			throw new PDFPermissionException(
					"No permission to change this document");

		// Every page is flattened before the AcroForm is removed. Clearing annotManager also stops
		// writeDocument from saving the old form and makes getFormDocument return null.
		for (int i = 0; i < getPageCount(); i++)
			getPdfPage(i).flattenFormFields(keepWidgetAnnotations, flattenForms);

		// and kill AcroForm
		Dictionary catalog = (Dictionary) PdfObject.dereference(trailer
				.getIgnoreCase("Root")); //$NON-NLS-1$
		if (catalog != null)
			catalog.remove("AcroForm"); //$NON-NLS-1$
		annotManager = null;
	}

	/**
	 * Creates the Bookmark Root instance for this PDF Document.
	 * 
	 * @return the new bookmark root
	 */
	public Bookmark createOutlines() throws PDFException
	{
		// create new outlines
		Dictionary out = new Dictionary();
		out.put("Type", new NameObject("Outlines")); //$NON-NLS-1$ //$NON-NLS-2$
		out.put("Count", new NumberObject(0)); //$NON-NLS-1$
		Dictionary root = (Dictionary) PdfObject.dereference(trailer.getIgnoreCase("Root")); //$NON-NLS-1$

		// Any existing outline tree is replaced. The new root starts with Count 0.
		bookmark = new PdfBookmark(null, out, root, getCatalogRef(), true);

		root.put("Outlines", new IndirectRef(out)); //$NON-NLS-1$
		return bookmark;
	}

	/**
	 * returns index of the page.
	 */
	int getPageIndex(PdfPage page)
	{
		// Returns -1 when the page is not in this document.
		return pages.indexOf(page);
	}

	/**
	 * copies the form fields of the page's widgets into this doc's annotation
	 * manager
	 * 
	 * @param source
	 * @param page
	 */
	private void copyAnnotations(PdfDocument source, PdfPage page)
			throws PDFException
	{
		Vector annots = page.getTextRuns();
		if ((annots == null) || (annots.size() == 0))
			return;

		Vector fields = new Vector();
		for (int i = 0; i < annots.size(); i++)
		{
			Annotation a = (Annotation) annots.get(i);
			if (a instanceof FormWidget)
				fields.add(((FormWidget) a).getField());
		}
		if (fields.size() == 0)
			return;

		// The source argument is this document, so this branch runs only when this document has no
		// form yet. It creates one and takes its default appearance from the form of the page's
		// own document.
		if (source.annotManager == null)
		{
			annotManager = new FdfDocument(this, true);
			annotManager.setDefaultAppearance(page.getDocument()
					.annotManager.getDefaultAppearance());
		}
		else
		{
			// When a form already exists, the default resources of the page's document are merged
			// into it, or adopted if this form has none.
			Dictionary srcDr = (Dictionary) PdfObject
					.dereference(annotManager.getDefaultResources());
			Dictionary copyDr = (Dictionary) PdfObject
					.dereference(page.getDocument().annotManager.getDefaultResources());
			if (srcDr == null && copyDr != null)
				annotManager.setDefaultResources(copyDr);
			else if (srcDr != null && copyDr != null)
				srcDr.merge(copyDr);
		}
		for (int i = 0; i < fields.size(); i++)
		{
			FormField ff = (FormField) fields.get(i);
			// Each field is walked up to its top-level parent, so a whole field tree is registered
			// once. The hasField check keeps a second widget of the same tree from adding it
			// again.
			while (ff.getParentField() != null)
				ff = ff.getParentField();
			if (!annotManager.hasField(ff))
				annotManager.addField(ff);
		}
		// A form made here is not yet in the catalog.
		if (getCatalog().getIgnoreCase("AcroForm") == null)
			getCatalog().put("AcroForm", new IndirectRef(annotManager.buildFieldsDict()));
	}

	/*
	 * Gets the version of the document
	 */
	public String getVersion()
	{
		// For documents that were read, this is the version parsed from the file header. New
		// documents report "1.5".
		return pdfVersion;
	}
}
