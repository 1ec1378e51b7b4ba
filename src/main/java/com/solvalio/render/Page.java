/*
 * Builds one page from its page dictionary. It resolves resources and normalises the media, crop,
 * bleed and trim boxes to a y axis measured down from the media box top. It also reads rotation,
 * keeps the raw content object and builds the annotation list, matching widget annotations to form
 * fields. Content is parsed through ContentStreamRenderer on the first getElements call.
 * Afterwards the content, render context and resources are released and the cached vector is
 * returned. Rendering failures become red error text instead of propagating.
 */
package com.solvalio.render;

import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.forms2.FdfDocument;
import com.solvalio.pdf.forms2.FormField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.NullObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.AnnotationKey;
import com.solvalio.pdf.parser.PdfUtil;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.pdf.viewer.PageView;
import com.solvalio.render.ops.TextDraw;
import com.solvalio.annotation.widget.AnnotationAppearance;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/*
 * A single page: its boxes, rotation, annotations and lazily parsed content.
 */
public class Page extends PageRenderer implements PageView {
	/**
	 * Always rebased to origin 0,0, keeping the original media box width and height.
	 */
	protected Rectangle2D mediaBox;
	protected Rectangle2D cropBox;
	protected Rectangle2D bleedBox;
	protected Rectangle2D trimBox;
	protected int rotation;
	private Vector annotations;
	private Vector elements;
	private PdfObject contents;
	/**
	 * Top edge of the original media box (y plus height), handed to the content renderer; for
	 * example, a media box with y 100 and height 792 gives 892.
	 */
	private float pageHeight;
	private PageResources resources;
	private RenderContext objectManager;

	/**
	 * Rotated by minus 45 degrees so the demo watermark runs diagonally across the page.
	 */
	private final static Font DEMO_FONT = new Font("SansSerif", Font.BOLD, 80).deriveFont(AffineTransform.getRotateInstance(-Math.PI / 4));

	public Page(PageTree par, Dictionary dict, NamedDestinations dests, 
			RenderContext objectManager, FdfDocument fdf)
			throws PDFException {
		this.objectManager = objectManager;

		// Combines the parent tree node's resources with the page's own Resources dictionary,
		// which may be null.
		Dictionary resDict = (Dictionary) PdfObject.dereference(dict.getIgnoreCase("Resources"));
		resources = new PageResources(par.getResources(), resDict);

		Rectangle2D mediaBox = PdfUtil.toRectangle((PdfArray) PdfObject.dereference(dict.getIgnoreCase("MediaBox")));
		// The media box is inherited from the parent node when the page has none.
		if (mediaBox == null && par != null)
			mediaBox = par.getMediaBox();
		pageHeight = (float) (mediaBox.getHeight() + mediaBox.getY());
		this.mediaBox = new Rectangle2D.Double(0, 0, mediaBox.getWidth(), mediaBox.getHeight());

		cropBox = PdfUtil.toRectangle((PdfArray) PdfObject.dereference(dict.getIgnoreCase("CropBox")));
		if (cropBox == null && par != null)
			cropBox = par.getCropBox();	
		if (cropBox == null) {
			cropBox = this.mediaBox;
		} else {
			// Flips the box from bottom-up y to y measured down from the media box top. With a
			// media box of y 0 and height 792, a crop box of y 50 and height 700 gets new y 792 -
			// (50 + 700) + 0 = 42.
			double y = mediaBox.getHeight() - (cropBox.getY() + cropBox.getHeight()) + mediaBox.getY();
			cropBox.setRect(cropBox.getX(), y, cropBox.getWidth(), cropBox.getHeight());
		}
		// Clipped to the rebased media box, so the crop box never reaches past the page bounds.
		cropBox = cropBox.createIntersection(this.mediaBox);

		bleedBox = PdfUtil.toRectangle((PdfArray) PdfObject.dereference(dict.getIgnoreCase("BleedBox")));
		// Bleed and trim boxes fall back to the already clipped crop box. Unlike the crop box,
		// they are not inherited from the parent or clipped.
		if (bleedBox == null)
			bleedBox = cropBox;
		else {
			double y = mediaBox.getHeight() - (bleedBox.getY() + bleedBox.getHeight()) + mediaBox.getY();
			bleedBox.setRect(bleedBox.getX(), y, bleedBox.getWidth(), bleedBox.getHeight());	
		}

		trimBox = PdfUtil.toRectangle((PdfArray) PdfObject.dereference(dict.getIgnoreCase("TrimBox")));
		if (trimBox == null)
			trimBox = cropBox;
		else {
			double y = mediaBox.getHeight() - (trimBox.getY() + trimBox.getHeight()) + mediaBox.getY();
			trimBox.setRect(trimBox.getX(), y, trimBox.getWidth(), trimBox.getHeight());	
		}

		// The page's Rotate is replaced by the parent's value only when the page has no Rotate key
		// at all.
		rotation = PdfUtil2.toInt(dict.getIgnoreCase("Rotate"));
		if (dict.getIgnoreCase("Rotate") == null && par != null)
			rotation = par.getRotate();

		// Kept unparsed until getElements first needs it.
		contents = PdfObject.dereferenceQuiet(dict.getIgnoreCase("Contents"));
		// The parent node's dictionary is the one searched for AcroForm when a widget must be
		// turned into a new field.
		annotations = buildAnnotations(fdf, dict, par.getDictionary(), dests, objectManager);
	}

	/**
	 * Returns null when Annots is missing or a null object; otherwise builds a new vector, stores
	 * it in the annotations field, and returns it. Each entry first goes to
	 * AnnotationAppearance.createAnnotation. Entries it declines are kept only if they are widgets
	 * and a form document exists. Such a widget is looked up among the form's fields by its
	 * indirect-reference key, or created as a new field when no field owns it.
	 */
	private Vector buildAnnotations(FdfDocument fdf, Dictionary dict, Dictionary cat, NamedDestinations dests, RenderContext renderContext) throws PDFException {
		PdfObject annObj = PdfObject.dereference(dict.getIgnoreCase("Annots"));
		if (annObj != null && !(annObj instanceof NullObject)) {
			PdfArray ann = (PdfArray) annObj;
			annotations = new Vector();
			for (int i = 0; i < ann.size(); i++) {

				Dictionary tdict = (Dictionary) PdfObject.dereference(ann
						.get(i));
				Annotation annot = AnnotationAppearance.createAnnotation(tdict, dests, this,
						renderContext);
				if (annot != null)
					annotations.add(annot);
				else {
					NameObject type = (NameObject) tdict.get("Subtype");
					// Without an AcroForm there are no fields to match widgets against.
					if (fdf != null && type.equalsName("Widget")) {

						// Widget entries are cast to indirect references here; the key's two parts
						// identify the widget within the form fields.
						AnnotationKey ak = ((IndirectRef) ann.get(i)).getKey();

						Vector fieldsV = fdf.getFields2();
						FormWidget fw = null;
						// Stops at the first field that owns a widget with this key.
						for (int fn = 0; fw == null && fn < fieldsV.size(); fn++) {
							FormField ff = (FormField) fieldsV.get(fn);
							fw = FormField.findWidget(ff, ak.getFirst(), ak.getSecond());
						}

						if (fw == null) {
							if (LicenseCheck.isDebug())
								System.out
										.println("Widget "
												+ i
												+ " not found in acroform field, Will create a Field and Widget from Annotation");

							// Not in AcroForm: create a form field and its
							// widget from the annotation
							Dictionary acro = (Dictionary) PdfObject
									.dereference(cat.getIgnoreCase("AcroForm"));
							// The AcroForm's DR entry is taken without dereferencing and passed to
							// createField with the annotation's reference.
							Dictionary defaultResources = (Dictionary) acro.getIgnoreCase("DR");
							FormField formField = fdf.createField(
									defaultResources, ((IndirectRef) ann.get(i)), renderContext, true, dests);
							if (formField != null && formField.getWidgets().size() > 0)
								fw = (FormWidget) formField.getWidgets().get(0);
							else if (LicenseCheck.isDebug())
								System.out.println("Couldn't create Widget " + i);
						}

						if (fw != null) {
							// The widget's view bounds are converted through this page before the
							// widget joins the list.
							fw.setBounds(AnnotationAppearance.transformRect(fw.getViewBounds(), this));
							annotations.add(fw);
						}
					}
				}
			}
			return annotations;
		}
		return null;
	}

	/**
	 * Returns the annotation vector built in the constructor, or null when the page had no
	 * annotations.
	 */
	public Vector getTextRuns() {
		return annotations;
	}

	public Rectangle2D getCropBox() {
		return cropBox;
	}

	public Rectangle2D getPageBounds() {
		return mediaBox;
	}
	
	/**
	 * Returns the bleed box, which is the clipped crop box when the page defines no BleedBox.
	 */
	public Rectangle2D getMediaBox() {
		return bleedBox;
	}
	
	public Rectangle2D getTrimBox() {
		return trimBox;
	}

	/**
	 * Synchronized so concurrent callers trigger only one parse. The first call with content
	 * renders and caches the result, and later calls return the cached vector. A page without
	 * Contents returns null.
	 */
	protected synchronized Vector getElements() {
		if (contents != null)
			elements = renderPage();
		return elements;
	}

	private Vector renderPage() {
		
		// Error and watermark text is placed around the centre of the rebased media box; a 612 by
		// 792 page centres at 306, 396.
		int x = (int) (getPageBounds().getWidth() / 2);
		int y = (int) (getPageBounds().getHeight() / 2);

		try {
			// Throwable is caught, OutOfMemoryError included, so a page that fails to parse yields
			// red error text instead of an exception.
			elements = renderContents(contents);
		} catch (Throwable e) {
			if (LicenseCheck.isDebug())
				e.printStackTrace();

			elements = new Vector();
			elements.add(new TextDraw("Error Rendering Page", x, y, largeFont, Color.red, 0));
			if (e instanceof OutOfMemoryError)
				elements.add(new TextDraw("Out Of Memory", x, y + 24, smallFont, Color.red, 0));
			else if (e.getMessage() != null)
				elements.add(new TextDraw(e.getMessage(), x, y + 24, smallFont, Color.red, 0));
		}

		contents = null; // page processed.  also used to mark page as processed
		// getElements will not call renderPage again once contents is null, so the render context
		// and resources are no longer needed.
		objectManager = null;
		resources = null;
		
		if (LicenseCheck.isUnlicensed())
			elements.add(new TextDraw("Demo Version", x, y + 175, DEMO_FONT, new Color(.8f, .8f, .8f), 0));

		return elements;
	}

	/**
	 * Accepts either an array of content streams or a single stream. Array entries are
	 * dereferenced and parsed in order as one sequence. Any other object type yields null.
	 */
	private Vector renderContents(PdfObject contents_p) throws PDFException {
		if (contents_p != null) {
			ContentStreamRenderer csp = new ContentStreamRenderer(pageHeight, resources, 
							objectManager);
			if (contents_p instanceof PdfArray) {
				PdfArray conts = (PdfArray) contents_p;
				Vector streams = new Vector();
				for (int i = 0; i < conts.size(); i++)
					streams.addElement(PdfObject.dereference(conts.get(i)));
				csp.parseStream(streams, null);
				return csp.getCommands();
			} 

			if (contents_p instanceof PdfStream) {
				PdfStream ps = (PdfStream) contents_p;
				Vector streams = new Vector();
				streams.addElement(ps);
				csp.parseStream(streams, null);
				return csp.getCommands();
			} 
		}
		return null;
	}

	/**
	 * Returns the crop box height; getScale below returns its width.
	 */
	public double getZoom() {
		return cropBox.getHeight();
	}

	public double getScale() {
		return cropBox.getWidth();
	}

	public int getRotation() {
		return rotation;
	}
}
