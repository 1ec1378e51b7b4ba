/*
 * Represents one PDF page for reading, rendering and editing. It resolves the page boxes,
 * rotation, resources and content streams from the page dictionary and its parent page tree, turns
 * the streams into a soft-cached command list when painting is needed, and rasterizes the page to
 * images. Drawing calls append PDF operators to a single ContentBuilder stream placed after the
 * page's existing streams, which are wrapped once in a save/restore pair. Each edit clears the
 * cache and fires a document event. Annotations are loaded on first access, and adding or removing
 * one keeps the entry list and the Annots array in step. saveContents, mergeAnnotations and
 * resolveResources write that state back into the page dictionary.
 */
package com.solvalio.document;

import com.solvalio.annotation.widget.AnnotationAppearance;
import com.solvalio.render.ops.TextDraw;
import com.solvalio.render.ContentStreamRenderer;
import com.solvalio.render.PageTree;
import com.solvalio.render.PageResources;
import com.solvalio.render.PageRenderer;
import com.solvalio.render.RenderContext;
import com.solvalio.annotations.AnnotationEntry;
import com.solvalio.annotations.AnnotationWriter;
import com.solvalio.annotations.AppearanceData;
import com.solvalio.annotations.ContentBuilder;
import com.solvalio.annotations.FormXObject;
import com.solvalio.annotations.GradientPattern;
import com.solvalio.annotations.ImageFormatWriter;
import com.solvalio.annotations.ImageXObject;
import com.solvalio.annotations.LayerRef;
import com.solvalio.annotations.PngWriter;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.annotation.BorderedAnnotation;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.annotation.LinkAnnotation;
import com.solvalio.pdf.forms2.FdfDocument;
import com.solvalio.pdf.forms2.FormField;
import com.solvalio.pdf.parser.AnnotationKey;
import com.solvalio.pdf.parser.PdfTextEncoding;
import com.solvalio.pdf.parser.PdfUtil;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.pdf.viewer.PageView;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NullObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.license.LicenseCheck;
import xml.StructTree;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Vector;

/**
 * Geometry is kept in two frames. mediaBox and cropBox are in PDF units as read, while bleedBox
 * and trimBox have y measured down from the top of the media box. Drawing methods take top-down
 * coordinates and flip them with the matrix (1,0,0,-1,0,H), where H is the media box height.
 */
public class PdfPage extends PageRenderer implements PageView 
{
	// The page Dictionary
	protected Dictionary			pageDictionary;
	private PdfDocument				document;						// Back reference to PDF Document
	/**
	 * Holds the page's content in painting order: references to the streams read from Contents,
	 * followed by the ContentBuilder's stream once one is created. saveContents writes the list
	 * back in this same order.
	 */
	private Vector 					contentStreams;
	/**
	 * Created on the first getContentStream call and reused after that, so every drawing call on
	 * this page appends to one stream.
	 */
	private ContentBuilder 		contentStream;					// Current content stream for drawing onto the page
	/**
	 * Built only when LicenseCheck reports unlicensed use. It is never put into contentStreams, so
	 * it stays outside the save/restore pair and is appended last both when rendering and when
	 * saving.
	 */
	private PdfStream				demoWatermark;					// Stream for demo watermark
	/**
	 * Null until getTextRuns loads it. Each element is an AnnotationEntry that pairs an Annotation
	 * with its dictionary. Methods that read it directly, such as mergeAnnotations and
	 * addPageReferences, do nothing while it is null.
	 */
	private Vector					annotations;					// Created on demand
	/**
	 * Held softly, so the garbage collector may drop the commands under memory pressure;
	 * getElements then rebuilds them. It is reset to an empty reference whenever the content
	 * changes.
	 */
	private SoftReference			renderCache;					// Cached rendered graphics commands
	protected PageResources 		resources;					// PageResources object. Cascades from parent page tree
	/**
	 * Created by getGradientName on first use, with one entry per distinct paint as judged by
	 * GradientPattern.samePaint.
	 */
	private Vector					gradients;						// List of Gradient Pattern objects that are used on this page.
	protected Rectangle2D				mediaBox;						// From a parent node
	private Rectangle2D				cropBox;						// From a parent node
	/**
	 * When the dictionary has no entry, bleedBox and trimBox are set to the cropBox object itself.
	 * Otherwise their y is converted to a distance from the top of the media box.
	 */
	private Rectangle2D				bleedBox;
	private Rectangle2D				trimBox;
	private int							rotation;						// From a parent node
	private boolean					contentsClosed;				// True if the content streams are sandwiched
	
	public static final int RENDER_MODE_FILL = 1;
	public static final int RENDER_MODE_NONE = 0;
	public static final int RENDER_MODE_STROKE = 2;

	/**
	 * Builds a blank page of the given size at origin 0,0. The boxes are written as integer
	 * arrays. Because the origin is zero, the third and fourth entries (width and height) are also
	 * the upper-right corner; for example, 612.9 by 792 is written as [0 0 612 792]. Resources
	 * start with no parent and no dictionary, and the watermark is added only when a font is
	 * supplied.
	 */
	protected PdfPage(PdfDocument document, double width, double height, IndirectRef fontReference) throws PDFException {
		contentStreams = new Vector();
		contentsClosed = false;
		renderCache = new SoftReference(null);

		this.document = document;
		mediaBox = new Rectangle2D.Double(0,0,width,height);
		cropBox = new Rectangle2D.Double(0,0,width,height);
		
		pageDictionary = new Dictionary();
		rotation = 0;
		resources = new PageResources((PageResources)null, (Dictionary)null);
		PdfArray mediaBoxArray = new PdfArray();
		mediaBoxArray.add(new NumberObject((int)mediaBox.getX()));
		mediaBoxArray.add(new NumberObject((int)mediaBox.getY()));
		mediaBoxArray.add(new NumberObject((int)mediaBox.getWidth()));
		mediaBoxArray.add(new NumberObject((int)mediaBox.getHeight()));
		pageDictionary.put("MediaBox", mediaBoxArray);
		PdfArray cropBoxArray = new PdfArray();
		cropBoxArray.add(new NumberObject((int)cropBox.getX()));
		cropBoxArray.add(new NumberObject((int)cropBox.getY()));
		cropBoxArray.add(new NumberObject((int)cropBox.getWidth()));
		cropBoxArray.add(new NumberObject((int)cropBox.getHeight()));
		pageDictionary.put("CropBox", cropBoxArray);	
		pageDictionary.put("Type", new NameObject("Page"));
		if(LicenseCheck.isUnlicensed() && fontReference != null) {
			addDemoWatermark(fontReference);
		}
	}

	/**
	 * Reads in the page dictionary and the resources for this page
	 * 
	 * @param document The owning document
	 * @param pageDictionary The page's dictionary
	 * @param pageTree The parent page tree node
	 * @param fontReference Font used for the demo watermark
	 * @throws PDFException 
	 */
	PdfPage(PdfDocument document, Dictionary pageDictionary, PageTree pageTree, IndirectRef fontReference) throws PDFException {
		contentStreams = new Vector();
		contentsClosed = false;
		renderCache = new SoftReference(null);

		// Keep a reference to the dictionary
		this.document = document;
		this.pageDictionary = pageDictionary;
		
		// The page's own Resources entry may be absent. PageResources combines whatever is found
		// here with the resources of the parent page tree.
		Dictionary resourcesDict = (Dictionary)PdfObject.dereference(pageDictionary.getIgnoreCase("Resources"));
		resources = new PageResources(pageTree.getResources(), resourcesDict);

		PdfArray mediaBoxArray = (PdfArray)PdfObject.dereference(pageDictionary.getIgnoreCase("MediaBox"));
		
		// An inherited MediaBox is written back into this page's dictionary as [llx lly urx ury],
		// turning the tree's width and height into corners; for example, origin 0,0 with size
		// 612x792 gives [0 0 612 792]. If neither the page nor the tree has one, toRectangle
		// receives null.
		if(mediaBoxArray == null && pageTree.getMediaBox() != null) {
			mediaBoxArray = new PdfArray();
			mediaBoxArray.add(new PdfReal(pageTree.getMediaBox().getX()));
			mediaBoxArray.add(new PdfReal(pageTree.getMediaBox().getY()));
			mediaBoxArray.add(new PdfReal(pageTree.getMediaBox().getX() + pageTree.getMediaBox().getWidth()));
			mediaBoxArray.add(new PdfReal(pageTree.getMediaBox().getY() + pageTree.getMediaBox().getHeight()));
			pageDictionary.put("MediaBox", mediaBoxArray);
		}
		
		mediaBox = PdfUtil.toRectangle(mediaBoxArray);

		// A missing CropBox is taken from the page tree, or otherwise copied from the media box.
		// It is stored in the dictionary, so the page is saved with an explicit crop box.
		PdfArray cropBoxArray = (PdfArray)PdfObject.dereference(pageDictionary.getIgnoreCase("CropBox"));
		if(cropBoxArray == null) {
			cropBoxArray = new PdfArray();
			if(pageTree.getCropBox() != null){
				cropBoxArray.add(new PdfReal(pageTree.getCropBox().getX()));
				cropBoxArray.add(new PdfReal(pageTree.getCropBox().getY()));
				cropBoxArray.add(new PdfReal(pageTree.getCropBox().getX() + pageTree.getCropBox().getWidth()));
				cropBoxArray.add(new PdfReal(pageTree.getCropBox().getY() + pageTree.getCropBox().getHeight()));
			}else {
				cropBoxArray.add(new PdfReal(mediaBox.getX()));
				cropBoxArray.add(new PdfReal(mediaBox.getY()));
				cropBoxArray.add(new PdfReal(mediaBox.getX() + mediaBox.getWidth()));
				cropBoxArray.add(new PdfReal(mediaBox.getY() + mediaBox.getHeight()));
			}
			pageDictionary.put("CropBox", cropBoxArray);	
		}
		 
		cropBox = PdfUtil.toRectangle(cropBoxArray);
		// Clips the crop box to the media box. For example, a crop box of 0,0,700,900 over a
		// 612x792 media box becomes 0,0,612,792.
		cropBox = cropBox.createIntersection(mediaBox);
		
		bleedBox = PdfUtil.toRectangle((PdfArray)PdfObject.dereference(pageDictionary.getIgnoreCase("BleedBox")));
		if (bleedBox == null) {
			bleedBox = cropBox;
		} else {
			// Converts the bottom-up y into the gap between the box's top and the media box's top.
			// With a media box of 0,0,612,792 and a bleed box at y 9 with height 774, the box top
			// is 783, so y becomes 792 - 783 + 0 = 9.
			double topDifference = mediaBox.getHeight() - (bleedBox.getY() + bleedBox.getHeight()) + mediaBox.getY();
			bleedBox.setRect(bleedBox.getX(), topDifference, bleedBox.getWidth(), bleedBox.getHeight());
		}

		trimBox = PdfUtil.toRectangle((PdfArray)PdfObject.dereference(pageDictionary.getIgnoreCase("TrimBox")));
		if (trimBox == null) {
			trimBox = cropBox;
		} else {
			// Applies the same top-down conversion as for the bleed box, using the trim box's own
			// y and height.
			double topDifference = mediaBox.getHeight() - (trimBox.getY() + trimBox.getHeight()) + mediaBox.getY();
			trimBox.setRect(trimBox.getX(), topDifference, trimBox.getWidth(), trimBox.getHeight());
		}

		rotation = PdfUtil2.toInt(pageDictionary.getIgnoreCase("Rotate"));

		// In the even that the rotation isn't in the page, check the parent page tree to see if it exists.
		if (pageDictionary.getIgnoreCase("Rotate") == null && pageTree != null) {
			rotation = pageTree.getRotate();
		}

		// Look to see how many streams we have
		PdfObject contents = PdfObject.dereference(pageDictionary.getIgnoreCase("Contents"));
		// Contents may be an array of streams or a single stream, and each one is stored as a
		// reference. Array items are cast to PdfStream after dereferencing. Any other object type
		// leaves the list empty.
		if (contents != null) {
			if (contents instanceof PdfArray) {
				PdfArray con = (PdfArray)contents;
				for (int i = 0; i < con.size(); i++) {
					PdfStream stream = (PdfStream)PdfObject.dereference(con.get(i));
					contentStreams.addElement(stream.toReference());
				}
			} else if (contents instanceof PdfStream) {
				PdfStream stream = (PdfStream)contents;
				contentStreams.addElement(stream.toReference());
			}
		}
		
		if (LicenseCheck.isUnlicensed()) {
			addDemoWatermark(fontReference);
		}
	}
	/**
	 * Runs its body only once per page. It prepends a save-state to the first existing stream and
	 * appends a restore-state to the last one, then sets the flag. Streams added after this call,
	 * such as the ContentBuilder stream, sit outside the pair. With no streams, it only sets the
	 * flag.
	 */
	private void closeContentStreams() throws PDFException {
		// Sandwich the exsisting content streams with graphics
		// save/restores so that any odd assumptions left by the author of the PDF
		// don't upset the graphics state
		if (!contentsClosed) {
			if (contentStreams.size() > 0) {
				PdfStream save = (PdfStream)PdfObject.dereference((PdfObject)contentStreams.get(0));
				save.prependSaveState();
				PdfStream restore = (PdfStream)PdfObject.dereference((PdfObject)contentStreams.get(contentStreams.size()-1));
				restore.appendRestoreState();
			}
			contentsClosed = true;
		}
	}
	/**
	 * Closes the existing streams first, so the watermark starts from the restored graphics state.
	 * It then registers the font in the page resources and writes a text object whose matrix turns
	 * the text 45 degrees (0.707 being about cos 45 and sin 45). On a 612x792 page the text starts
	 * at x = 306 - 175 = 131 and y = 396 - 200 = 196, drawn in light gray at size 80.
	 */
	private final void addDemoWatermark(IndirectRef fontReference) throws PDFException {
		closeContentStreams();
		String demoFontName = resources.addFont(pageDictionary, fontReference);
		
		double x = mediaBox.getWidth()/2 - 175;
		double y = mediaBox.getHeight()/2 - 200;
				
		StringBuffer demoStreamBuffer = new StringBuffer();
		demoStreamBuffer.append("BT\n" + "0.707 0.707 -0.707 0.707 " + x + " " + y + " Tm\n");
		demoStreamBuffer.append("0 0 Td\n" + "0.80 0.80 0.80 rg\n");											
		demoStreamBuffer.append("/" + demoFontName + " 80 Tf\n");
		demoStreamBuffer.append("(Demo Version) Tj\n");
		demoStreamBuffer.append("ET");
		demoWatermark = new PdfStream();
		// Length is the character count, which matches the byte count here because the text is
		// plain ASCII.
		demoWatermark.put("Length", new NumberObject(demoStreamBuffer.length()));
		demoWatermark.setCompressedData(demoStreamBuffer.toString().getBytes());
	}
	protected synchronized Vector getElements() throws PDFException {
		Vector elements = (Vector)renderCache.get();
		if (elements == null) {
			try {
				elements = buildRenderObjects();
			} catch (Throwable e) {
				if (LicenseCheck.isDebug()) e.printStackTrace();
				
				int mid_x = (int)(getPageBounds().getWidth() / 2);
				int mid_y = (int)(getPageBounds().getHeight() / 2);
				elements = new Vector();
				elements.add(new TextDraw("Error Rendering Page", mid_x, mid_y, largeFont, Color.red, 0));
				if( e instanceof java.lang.OutOfMemoryError )
				{
					elements.add(new TextDraw("Out Of Memory", mid_x, mid_y + 24, smallFont, Color.red, 0));
				}
				else if( e.getMessage() != null )
				{
					elements.add(new TextDraw(e.getMessage(), mid_x, mid_y + 24, smallFont, Color.red, 0));
				}
			}
			renderCache = new SoftReference(elements);
		}
		
		return elements;
	}
	/**
	 * The renderer is given the media box top, height plus y (792 for a box of 0,0,612,792),
	 * together with the page resources and the document's optional content. Streams are
	 * dereferenced in page order with the watermark appended last, then parsed in one pass.
	 */
	private Vector buildRenderObjects() throws PDFException {
		RenderContext rc = new RenderContext(document.getOptionalContent());
		ContentStreamRenderer renderer = new ContentStreamRenderer((float)(mediaBox.getHeight() + mediaBox.getY()), resources, rc);

		Vector contents = new Vector(contentStreams.size());			
		for (int i = 0; i < contentStreams.size(); i++) {
			contents.addElement(PdfObject.dereference((PdfObject)contentStreams.get(i)));
		}

		if (demoWatermark != null)
			contents.addElement(demoWatermark);
		
		renderer.parseStream(contents, null);		
		return renderer.getCommands();
	}
	
	/**
	 * Loads the page's annotations, including form field widgets.
	 */
	private Vector loadAnnotations() throws PDFException {
		// Entries follow the order of the Annots array. A PDFException on one entry is caught
		// inside the loop, so one unreadable annotation does not drop the rest.
		Vector annotations = new Vector();

		// Try to load any Acroforms so that we can match up the fields
		FdfDocument afm = document.getAnnotationManager();
		
		// Now load up new annotations
		// If "Widget" then we get the associated AcroForm widget
		PdfObject annotsObj = PdfObject.dereference(pageDictionary.getIgnoreCase("Annots"));
		if (annotsObj != null && !(annotsObj instanceof NullObject)) {
			PdfArray annots = (PdfArray)annotsObj;
			RenderContext rc = new RenderContext(document.getOptionalContent());

			for (int i = 0; i < annots.size(); i++) {
				try {
					Dictionary annotDict = (Dictionary)PdfObject.dereference(annots.get(i));
					// create the Annotation object based on the Subtype
					Annotation annot = AnnotationAppearance.createAnnotation(annotDict, document.getCatalogRef(), this, rc);
					// createAnnotation returns null for subtypes it does not build. Those fall
					// through to the widget search when the document has an FdfDocument; otherwise
					// they are only logged in debug mode.
					if (annot != null) {
						annotations.add(new AnnotationEntry(annot, annotDict));
					} else {
						// If "Widget" then we get the associated AcroForm widget
						if (afm != null) {
							NameObject t = (NameObject)annotDict.get("Subtype");
							if (t.equalsName("Widget")) {
								Vector fields = afm.getFields2();
								
								// The widget is looked up by the object key of the Annots entry,
								// so this entry has to be an IndirectRef. The loop stops at the
								// first field that has a widget matching both parts of the key.
								AnnotationKey key = ((IndirectRef)annots.get(i)).getKey();
								FormWidget widget = null;
								for (int j = 0; widget == null && j < fields.size(); j++) {
									widget = FormField.findWidget((FormField)fields.get(j), key.getFirst(), key.getSecond());
								}
								
								// If no widget, then the field is not represented in the AcroForm,
								// create a new field and widget and add it as a widget to AcroForm
								if (widget == null) {
									if( LicenseCheck.isDebug() ) System.out.println("Widget " + i + " not found in acroform field, " + "Will create a Field and Widget from Annotation");
									
									// Creates a field from the annotation, using the form's
									// default resources. Only the field's first widget is used.
									FormField field = afm.createField((Dictionary)IndirectRef.dereference(afm.getDefaultResources()), (IndirectRef)annots.get(i), rc, true, document.getCatalogRef());

									if ((field != null) && (field.getWidgets().size() > 0)) {
										widget = (FormWidget)field.getWidgets().get(0);
									} else if( LicenseCheck.isDebug() ) System.out.println("Couldn't create Widget " + i);
								}

								if (widget != null) {
									// The widget's view bounds are mapped through
									// AnnotationAppearance.transformRect for this page and stored
									// back on the widget before the entry is added.
									Rectangle2D boundingRect = widget.getViewBounds();
									boundingRect = AnnotationAppearance.transformRect(boundingRect, this);
									widget.setBounds(boundingRect);
									annotations.add(new AnnotationEntry(widget, annotDict));
								}
							}
						}else {
							if( LicenseCheck.isDebug() ) System.out.println("Couldn't add annotation index " + i + " in PDFPage.getAnnotations ");
						}
					}
				} catch (PDFException ex) {
					if( LicenseCheck.isDebug() ) ex.printStackTrace();
				}
			}
		}

		return annotations;
	}
	
	/**
	 * Loads the annotation list on the first call and returns a new Vector of the bare Annotation
	 * objects in the same order, so changing that Vector does not change the page's list.
	 * addAnnotation, removeAnnotation and flattenFormFields call it only to make sure the list is
	 * loaded.
	 */
	public Vector getTextRuns() throws PDFException {
		if (annotations == null) {
			annotations = loadAnnotations();
		}
				
		Vector annots = new Vector();
		for (int i = 0; i < annotations.size(); i++)
			annots.add(((AnnotationEntry)annotations.get(i)).getAnnotation());
		
		return annots;
	}
	public Graphics2D createGraphics() throws PDFException {
		// A copy, so that dispose() closes the q it opens and the page's state is left as found
		return (Graphics2D) new PageGraphics(this, getContentStream()).create();
	}
	/**
	 * closeContentStreams must run before the builder's stream is added. That way the save/restore
	 * pair wraps only the original streams, and new drawing begins after the restore. Later calls
	 * return the same builder.
	 */
	protected ContentBuilder getContentStream() throws PDFException {
		closeContentStreams();
		if (contentStream == null) {
			contentStream = new ContentBuilder();
			contentStreams.add(contentStream.getStream());
		}
		return contentStream;
	}
	/**
	 * Drawing goes into a new FormXObject over the media box rather than into this page. The
	 * form's dictionary gets OC set to the layer's reference, the form is registered as a form
	 * resource of this page, and its name is given to this page's ContentBuilder through
	 * addResourceName. The returned PageGraphics writes to the form's own content stream. The
	 * layer must be a LayerRef.
	 */
	public Graphics2D createLayerGraphics(Layer layer) throws PDFException {
		PdfPage xobj = new FormXObject(document, this, mediaBox);
		xobj.getPageDictionary().put("OC", ((LayerRef)layer).getReference());
		
		String formName = resources.addForm(pageDictionary, new IndirectRef(xobj.getPageDictionary()));				
		ContentBuilder contentStream = getContentStream();
		contentStream.addResourceName(formName);
		
		return new PageGraphics(xobj, xobj.getContentStream());
	}
	/**
	 * AppearanceData is used only as a carrier here. drawImage reads lineCount back as the pixel
	 * width and alignment as the pixel height.
	 */
	private AppearanceData createImageInfo(Image image, RenderOptions options) throws PDFException {
		IndirectRef imageRef = document.getImageObject(image, options);
		String imageName = resources.addImage(pageDictionary, imageRef);
		ImageXObject imageDict = (ImageXObject)imageRef.getTarget();
		AppearanceData imageInfo = new AppearanceData();

		// Holds the image's resource name, width, height and reference
		imageInfo.text = imageName;
		imageInfo.lineCount = PdfUtil2.toInt(imageDict.getIgnoreCase("Width"));
		imageInfo.alignment = PdfUtil2.toInt(imageDict.getIgnoreCase("Height"));
		imageInfo.font = imageRef;
		
		return imageInfo;
	}
	/**
	 * Returns null when the document has no font object for this Font; drawText then draws glyph
	 * outlines instead.
	 */
	private String lookupFontName(Font font) throws PDFException {
		IndirectRef fontRef = document.getFontObject(font);	
		if(fontRef != null) {
			return resources.addFont(pageDictionary, fontRef);
		}
		return null;
	}
	/**
	 * Returns the crop box of the page
	 * 
	 * @return Rectangle2D
	 */
	public Rectangle2D getCropBox() {
		return cropBox;
	}
	
	/**
	 * Returns a buffered image of this page, rotated to the angle specified on the page.
	 */
	public BufferedImage getRotatedImage() {
		// Renders at 72 dpi, one pixel per page unit, with the media size truncated to int.
		int docWidth = (int)getMediaWidth();
		int docHeight = (int)getMediaHeight();
		
		int rotate = getRotation();
		double dRotate = Math.toRadians(rotate);
		// The offset moves the turned page back into positive coordinates. For 90 degrees on a
		// 612x792 page, bounds become 792x612 and the offset is (0,-792).
		Point offset = rotatedOffset(rotate, docWidth, docHeight);
		Point bounds = new Point(docWidth, docHeight);
		AffineTransform rx = 
			AffineTransform.getRotateInstance(dRotate);
		rx.transform(bounds, bounds);
		int newWidth = Math.abs(bounds.x);
		int newHeight = Math.abs(bounds.y);
		
		BufferedImage rotatedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D rotGraphics = rotatedImage.createGraphics();
		
		// Fills the whole image with the graphics' current colour before painting.
		rotGraphics.fillRect(0, 0, newWidth, newHeight);
		rotGraphics.rotate(dRotate);
		// The rotation is set before the translation, so the offset is applied in the page's
		// unrotated axes and lands the turned page inside the image.
		rotGraphics.translate(offset.x, offset.y);
		paintPage(rotGraphics);
		paintAnnotations(rotGraphics, false);
		rotGraphics.dispose();		

		return rotatedImage;
	}
	/**
	 * Renders this page to a BufferedImage with the specified DPI setting.
	 */
	public BufferedImage renderImage(double dpi) {
		// The pixel size is the media size times dpi/72, truncated; for example, 612x792 at 150
		// dpi gives 1275x1650.
		int docWidth = (int)(getMediaWidth() * (dpi/72));
		int docHeight = (int)(getMediaHeight() * (dpi/72));
		
		int rotate = getRotation();
		double dRotate = Math.toRadians(rotate);
		Point offset = rotatedOffset(rotate, docWidth, docHeight);
		Point bounds = new Point(docWidth, docHeight);
		AffineTransform rx = 
			AffineTransform.getRotateInstance(dRotate);
		rx.transform(bounds, bounds);
		int newWidth = Math.abs(bounds.x);
		int newHeight = Math.abs(bounds.y);
		
		BufferedImage rotatedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D rotGraphics = rotatedImage.createGraphics();
		
		rotGraphics.fillRect(0, 0, newWidth, newHeight);
		rotGraphics.rotate(dRotate);
		rotGraphics.translate(offset.x, offset.y);
		// Scaling comes last, so painting works in page units, while the offset, which was
		// computed from the scaled sizes, is in pixels.
		rotGraphics.scale(dpi/72, dpi/72);
		paintPage(rotGraphics);
		paintAnnotations(rotGraphics, false);
		rotGraphics.dispose();		

		return rotatedImage;
	}
	/**
	 * Renders with smooth image reduction switched on, then restores the previous global hint
	 * before encoding. The JPEG records dpi, truncated to int, as a dots-per-inch density, and
	 * compressionFactor is passed as the quality.
	 */
	public void writeJpeg(OutputStream out, double dpi, float compressionFactor) throws IOException {
		boolean smoothPreference = PDFRenderHints.getImageSmoothReduction();
		PDFRenderHints.setImageSmoothReduction(true);
		
		BufferedImage thumbnail = renderImage(dpi);
		
		PDFRenderHints.setImageSmoothReduction(smoothPreference);
		
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
		JPEGEncodeParam param = JPEGCodec.getDefaultJPEGEncodeParam(thumbnail);
		param.setDensityUnit(JPEGEncodeParam.DENSITY_UNIT_DOTS_INCH);
		param.setXDensity((int)dpi);
		param.setYDensity((int)dpi);
		param.setQuality(compressionFactor, true);
		encoder.encode(thumbnail, param);
		
		out.flush();
	}
	/**
	 * Uses the same temporary hint as writeJpeg, and passes dpi on to PngWriter.
	 */
	public void writeImage(OutputStream out, double dpi) throws PDFException, IOException {
		boolean smoothPreference = PDFRenderHints.getImageSmoothReduction();
		PDFRenderHints.setImageSmoothReduction(true);
		
		BufferedImage thumbnail = renderImage(dpi);
		
		PDFRenderHints.setImageSmoothReduction(smoothPreference);
		
		PngWriter.writePng(out, thumbnail, dpi);
	}
	/**
	 * In this method the previous hint is restored only after the image has been written.
	 */
	public void writeImageFormat(OutputStream out, double dpi, String format) throws IOException, PDFException {
		boolean smoothPreference = PDFRenderHints.getImageSmoothReduction();
		PDFRenderHints.setImageSmoothReduction(true);
		
		BufferedImage thumbnail = renderImage(dpi);
		
		ImageFormatWriter.write(out, thumbnail, format, dpi);
		
		PDFRenderHints.setImageSmoothReduction(smoothPreference);
	}
	/**
	 * Rotates the corner (width, height) and checks which coordinates became negative. At 90
	 * degrees it becomes (-h, w), so y is shifted by -h; at 180 it becomes (-w, -h), so both are
	 * shifted; at 270 it becomes (h, -w), so x is shifted by -w; 0 gives an offset of (0,0). Point
	 * stores rounded integers, so near-zero trig results read as 0.
	 */
	private Point rotatedOffset(int degrees, int docWidth, int docHeight) {
		AffineTransform at = AffineTransform.getRotateInstance(Math.toRadians(degrees));
		Point p = new Point(docWidth, docHeight);
		at.transform(p, p);
		Point offset = new Point(0, 0);
		if (p.getX() < 0) offset.y = -docHeight;
		if (p.getY() < 0) offset.x = -docWidth;
		return offset;
	}
	/**
	 * Returns the bounabox of the page's mediabox
	 * 
	 * @return java.awt.geom.Rectangle2D
	 */
	public Rectangle2D getPageBounds() {
		return mediaBox;
	}
	/**
	 * The height is narrowed to float before being returned as a double, so very precise box
	 * values lose digits. getMediaWidth does the same.
	 */
	public double getMediaHeight() {
		return (float)mediaBox.getHeight();
	}
	public double getMediaWidth() {
		return (float)mediaBox.getWidth();
	}
	public double getScale() {
		// Width of the crop box
		return cropBox.getWidth();
	}
	/**
	 * Returns the crop box height; mergeAnnotations passes this value on to AnnotationWriter.
	 */
	public double getZoom() {
		// Height of the crop box
		return cropBox.getHeight();
	}
	public int getRotation() {
		return rotation;
	}

	/**
	 * Stores the content streams, including any demo watermark, in the page dictionary's
	 * Contents entry, or removes the entry when there are none.
	 */
	void saveContents() {
		// Builds a fresh array on each call, so saving twice does not duplicate entries. Stream
		// references come first and the watermark reference last, matching the render order. With
		// no streams and no watermark, the Contents entry is removed.
		if (contentStreams.size() > 0 || demoWatermark != null) {
			PdfArray contents = new PdfArray();
			for (int i = 0; i < contentStreams.size(); i++)
				contents.add((PdfObject)contentStreams.get(i));
			
			if (demoWatermark != null)
				contents.add(demoWatermark.toReference());
			
			pageDictionary.put("Contents", contents);
		} else {
			pageDictionary.remove("Contents");
		}
	}
	Dictionary getPageDictionary() {
		return pageDictionary;
	}
	
	void resolveResources() throws PDFException {
		resources.getResources(pageDictionary, true);
	}

	public PdfDocument getDocument() {
		return document;
	}
	/**
	 * Writes each loaded annotation back into its dictionary, using the crop box height from
	 * getZoom. Annotations are only edited after loading, so a null list means there is nothing to
	 * write.
	 */
	void mergeAnnotations(Dictionary pagesDict) throws PDFException {
		// Export the annotations into pdf objects
		if (annotations == null)
			return;
		
		for (int i = 0; i < annotations.size(); i++) {
			AnnotationEntry ve = (AnnotationEntry)annotations.get(i);
			AnnotationWriter.fillAnnotationEntries(ve.getAnnotation(), ve.getDictionary(), getZoom(), pagesDict, document);
		}
	}
	
	/**
	 * Dropping the cache makes the next getElements call rebuild from the streams. The event
	 * carries this page's index.
	 */
	public void fireContentChanged() {
		renderCache = new SoftReference(null);
		document.fireDocumentEvent(new DocumentEvent(document, DocumentEvent.PAGE_CHANGED, document.getPageIndex(this)));		
	}

	public void addAnnotation(Annotation annotation) throws PDFException {
		addAnnotation(annotation, null, true);
	}

	/**
	 * Refused only when permissions exist, the owner password was not entered, and modifying
	 * annotations is not allowed. When dict is null, a new dictionary is built from the
	 * annotation. Callers can pass an existing dictionary with fireEvent false to register it
	 * without firing an event.
	 */
	void addAnnotation(Annotation annotation, Dictionary dict, boolean fireEvent) throws PDFException { 
		PDFPermissions perm = document.getPermissions();
		if (perm != null && !perm.ownerPasswordEntered() && !perm.isModifyAnnotsAllowed()) {
			throw new PDFPermissionException("No permission to modify annotations");
		}
		
		// Loads the annotation list, so it is non-null below.
		getTextRuns();
    	
    	// Now add the annotation to the Page's annotation array
		PdfArray annotArray = (PdfArray)PdfObject.dereference(pageDictionary.getIgnoreCase("Annots"));
    	// A page with no Annots entry gets a new direct array stored in its dictionary.
    	if (annotArray == null) {
    		annotArray = new PdfArray();
    		pageDictionary.put("Annots", annotArray);
    	}

		if (dict == null)
			dict = AnnotationWriter.createAnnotationDict(annotation, pageDictionary);

		// Annots and annotations are appended together.
		annotArray.add(new IndirectRef(dict));
    	annotations.add(new AnnotationEntry(annotation, dict));

    	if (fireEvent) {
    		document.fireDocumentEvent(new DocumentEvent(document, DocumentEvent.ANNOTATION_ADDED, document.getPageIndex(this), annotation));	    	
    	}
	}

	/**
	 * Matches by object identity, not equals. The Annots entry is removed first, so if it is
	 * missing an exception is thrown and the list stays unchanged. Fires PAGE_CHANGED rather than
	 * an annotation event. An annotation that is not on the page throws "Invalid annotation
	 * reference".
	 */
	public void removeAnnotation(Annotation annotation) throws PDFException {
		getTextRuns();

    	for (int i = 0; i < annotations.size(); i++) {
    		AnnotationEntry ve = (AnnotationEntry)annotations.get(i);
    		if (ve.getAnnotation() == annotation) {
    	    	removeAnnotationEntry(ve);
	    		annotations.remove(i);
		    	// A popup added at run time has no Annots entry of its own.
		    	if (ve.getAnnotation().getPopup() != null && ve.getAnnotation().getPopup().getParentMarkup() != null) {
		    		removeAnnotationRef(ve.getAnnotation().getPopup().getParentMarkup());
		    	}
	    		document.fireDocumentEvent(new DocumentEvent(document, DocumentEvent.PAGE_CHANGED, document.getPageIndex(this)));
	    		return;
    		}
    	}
    	
    	throw new PDFException("Invalid annotation reference");
	}

	/**
	 * Matches Annots entries by object key, looking only at indirect references, and removes the
	 * first match. If nothing matches, it throws.
	 */
	private void removeAnnotationRef(AnnotationKey ref) throws PDFException {
		PdfArray annots = (PdfArray)PdfObject.dereference(pageDictionary.getIgnoreCase("Annots"));
		if (annots == null)   throw new PDFException("Inconsistent annotation state.");
		for (int i = 0; i < annots.size(); i++) {
			PdfObject ao = annots.get(i);
			if (ao instanceof IndirectRef && ref.equals(((IndirectRef)ao).getKey())) {
				annots.removeAt(i);
				return;
			}
		}
		throw new PDFException("Inconsistent annotation state.");
	}

	/**
	 * Matches by identity of the dereferenced dictionary, so it finds both a direct dictionary and
	 * a reference to the entry's dictionary.
	 */
	private void removeAnnotationEntry(AnnotationEntry ve) throws PDFException {
		PdfArray annots = (PdfArray)PdfObject.dereference(pageDictionary.getIgnoreCase("Annots"));
		if (annots == null)   throw new PDFException("Inconsistent annotation state.");
		for (int i = 0; i < annots.size(); i++) {
			PdfObject ao = PdfObject.dereference(annots.get(i));
			if (ao == ve.getDictionary()) {
				annots.removeAt(i);
				return;
			}
		}
		throw new PDFException("Inconsistent annotation state.");
	}
	
	/**
	 * Draws an image onto the page.
	 * X,Y and the image dimentions are in user space of a page with no rotations
	 * 
	 * @param image
	 * @param x
	 * @param y
	 * @param bgColor Optional Color to fill background with opaque pixels. Null to skip.
	 * @param transform Optional Transformation to apply (from Graphics), or null			 
	 * @param options type of image compression and quality
	 * @throws PDFException
	 */
	public void drawImage(Image image, int x, int y, Color bgColor, AffineTransform transform, RenderOptions options) throws PDFException {
		AppearanceData imageInfo = createImageInfo(image, options);
		ContentBuilder contentStream = getContentStream();
		contentStream.append("q\n");
		// The background fill goes through fillShape, which writes into the same stream inside
		// this save/restore pair and fires its own change event. The fill uses the image's pixel
		// width and height.
		if (bgColor != null) {
			// Fill the image area with the bgColor specified
			Rectangle2D fillArea = new Rectangle2D.Double(x, y, imageInfo.lineCount, imageInfo.alignment);
			fillShape(fillArea, bgColor, 0, 0, transform);
		}
		// Now draw the actual image
		// Translate into PDF space
		AffineTransform at = new AffineTransform(1,0,0,-1,0,getPageBounds().getHeight());
		if (transform != null) {
			at.concatenate(transform);
		}
		at.translate(x,y);
		// The last matrix maps the unit square onto the image rectangle upside down, so unit y 1,
		// the top row of a PDF image, lands at the top-down y. Example: a 100x50 image at (10,20)
		// on a 792-high page maps unit corner (0,1) to (10,20) and then to PDF (10,772), and
		// corner (0,0) to (10,70), which is PDF (10,722).
		at.concatenate(new AffineTransform(imageInfo.lineCount, 0, 0, -imageInfo.alignment, 0, imageInfo.alignment));
		contentStream.appendTransform(at, " cm");
		contentStream.append("/" + imageInfo.text + " Do\nQ\n");
		
		fireContentChanged();
	}
	
	// Direct access to draw an image file onto a page, given the location and size, saves from first loading in a BufferedImage
	public void drawImageFile(File imageFile, int x, int y, AffineTransform transform) throws PDFException, IOException {
		// Places the image the same way as drawImage, but sizes it from the file's ImageXObject
		// width and height and draws no background.
		ImageXObject imageDictionary = ImageXObject.fromFile(imageFile);
		String imageName = resources.addImage(pageDictionary, new IndirectRef(imageDictionary));
		ContentBuilder contentStream = getContentStream();
		contentStream.append("q\n");
		
		// Translate into PDF space
		AffineTransform at = new AffineTransform(1,0,0,-1,0,getPageBounds().getHeight());
		if (transform != null) {
			at.concatenate(transform);
		}
		at.translate(x,y);
		at.concatenate(new AffineTransform(imageDictionary.getWidth(), 0, 0, -imageDictionary.getHeight(), 0, imageDictionary.getHeight()));
		contentStream.appendTransform(at, " cm");
		contentStream.append("/" + imageName + " Do\nQ\n");
		
		fireContentChanged();

	}
				
	/**
	 * Copies the top-left width x height region of the image into a buffer and draws it onto the page.
	 * @throws PDFException 
	 */
	public void drawScaledImage(Image image, int x, int y, int width, int height, Color bgColor, AffineTransform transform, RenderOptions compressionParams) throws PDFException {
		// The buffer is ARGB, so its pixels start fully transparent. bgColor is used twice: here,
		// behind transparent source pixels, and again in drawImage for the whole rectangle.
		BufferedImage temp = new BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = temp.createGraphics();
		g.drawImage(image, 
					0, 
					0, 
					width-1,
					height-1,
					0, 
					0, 
					width-1,
					height-1,
					bgColor, 
					null);
		g.dispose();
		drawImage(temp, x, y, bgColor, transform, compressionParams);
	}
	/**
	 * Sets the fill paint, then writes the path with operator f, passing the page height, the same
	 * H used by the flip matrices elsewhere. A PDFException is rethrown as a RuntimeException that
	 * carries only the message, because this signature declares no checked exception.
	 */
	public void fillShape(Shape shape, Paint paint, double xOffset, double yOffset, AffineTransform xFrom) {
		try {
			ContentBuilder cs = getContentStream();
			cs.setFillPaint(paint, this);
			cs.appendPath(shape.getPathIterator(xFrom), xOffset, yOffset, "f", getPageBounds().getHeight());
			fireContentChanged();
		} catch(com.solvalio.pdf.PDFException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Draws each selected widget's appearance stream into the page content, then deletes the
	 * widgets. A widget is drawn when it is not bordered or hideBordered is true, and it is
	 * printable or hideNonPrintable is true; for example, a printable bordered widget with
	 * hideBordered false is not drawn. Every FormWidget entry is removed afterwards, whether drawn
	 * or not.
	 */
	void flattenFormFields(boolean hideBordered, boolean hideNonPrintable) throws PDFException {
		getTextRuns();
    	if (annotations == null)  return;

    	ContentBuilder cs = getContentStream();
    	
    	cs.append("\n0 g\n");		// Reset the fill color to black
    	
    	for (int i = 0; i < annotations.size(); i++) {
    		AnnotationEntry ve = (AnnotationEntry)annotations.get(i);
    		Annotation a = ve.getAnnotation();
    		if (a instanceof FormWidget) {
    			FormWidget fw = (FormWidget)a;
    			if ((!(fw instanceof BorderedAnnotation) || hideBordered) && (fw.isPrintable() || hideNonPrintable)) {
	    			PdfStream stream = fw.getAppearanceStream();
	    			if (stream != null) {
	    				stream.normalizeSaveState();
	    				
	    				// The appearance stream's resources are merged into the page's Resources,
	    				// so the names used in the copied stream data still resolve on the page.
	    				PdfObject mergedResources = PdfUtil2.mergeObjects(pageDictionary.getIgnoreCase("Resources"), stream.getIgnoreCase("Resources"));
	    				pageDictionary.put("Resources", mergedResources);

	    				cs.append("\nq\n");
	
						AffineTransform at = new AffineTransform(1,0,0,-1,0,getPageBounds().getHeight());
						Rectangle2D rect = fw.getBounds();

						// Now map the top left corner into our bounds point
						at.translate(rect.getX(), rect.getY() + rect.getHeight());
	
						// After the flip, translating to (x, y+height) puts the origin at the
						// widget's bottom-left corner, and scale(1,-1) restores upward y for the
						// appearance data. A widget at (50,100) of size 200x20 on a 792-high page
						// starts at PDF (50,672).
						at.scale(1,-1);
						cs.appendTransform(at, " cm");
						cs.appendStreamData(stream.decodeData());
	   
		    			cs.append("\nQ\n");
	    			}
    			}
    		}
    	}
		
    	// The old PageResources was built over the previous dictionary. It is rebuilt over the
    	// merged one, keeping the same parent, so it reflects the merged Resources entry.
    	if (resources != null) {
    		// Now repack the resources dictionary
    		Dictionary pageResourceDictionary = (Dictionary)PdfObject.dereference(pageDictionary.getIgnoreCase("Resources"));
    		
    		PageResources parentResources = resources.getParent();
    		resources = new PageResources(parentResources, (Dictionary)PdfObject.dereference(pageResourceDictionary));
    	}
    	
		// Remove all widget annotations.
		for (int i = 0; i < annotations.size(); i++) {
    		Annotation a = ((AnnotationEntry)annotations.get(i)).getAnnotation();
    		if (a instanceof FormWidget) {
        		PdfArray annots = (PdfArray)PdfObject.dereference(pageDictionary.getIgnoreCase("Annots"));
        		// The Annots entry is found by its dictionary. i-- revisits the slot after
        		// the removal shifts the list.
        		if (annots == null || annots.size() <= i) throw new PDFException("Inconsistent annotation state.");
        		removeAnnotationEntry((AnnotationEntry)annotations.get(i));
        		annotations.remove(i);
        		i--;
    		}
    	}
		
		// Mark page as dirty
		renderCache = new SoftReference(null);
		// Only WIDGETS_REMOVED is fired here; PAGE_CHANGED is not.
		document.fireDocumentEvent(new DocumentEvent(document, DocumentEvent.WIDGETS_REMOVED, document.getPageIndex(this)));
	}
	
	/**
	 * Works like fillShape, but with the stroke paint and operator S.
	 */
	public void strokeShape(Shape shape, Paint paint, double xOffset, double yOffset, AffineTransform xFrom) {
		try {
			ContentBuilder cs = getContentStream();
			cs.setStrokePaint(paint, this);
			cs.appendPath(shape.getPathIterator(xFrom), xOffset, yOffset, "S", getPageBounds().getHeight());
			fireContentChanged();
		} catch(com.solvalio.pdf.PDFException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	/**
	 * When the document has no font object, or PdfTextEncoding cannot encode the text (either case
	 * gives null), the glyph outlines are filled as a shape instead.
	 */
	public void drawText(String text, Font font, Paint paint, double xOffset, double yOffset, AffineTransform xFrom) throws PDFException {
		ContentBuilder cs = getContentStream();
		String fontName = lookupFontName(font);
		String textCoded = PdfTextEncoding.encode(text);
		if( fontName == null || textCoded == null )
		{
			fillShape(font.createGlyphVector(new FontRenderContext(xFrom, true, true), text).getOutline((float)xOffset, (float)yOffset), paint, 0, 0, xFrom);
		} 
		else
		{
			cs.setFillPaint(paint, this);
			cs.append("BT\n");
			// The text matrix follows the same chain as images: the flip, then the caller's
			// transform, then a move to (xOffset, yOffset). The font size is written separately
			// after the font name.
			AffineTransform at = new AffineTransform(1,0,0,-1,0,getPageBounds().getHeight());
			if (xFrom != null)
				at.concatenate(xFrom);
			at.translate(xOffset, yOffset);
			// Apply the font's own transform, then flip about the y axis
			at.concatenate(font.getTransform());
			at.scale(1, -1);
			cs.appendTransform(at, " Tm");
			cs.append("/" + fontName + " ");
			cs.appendFontSize(font.getSize2D());
			cs.append(" Tf\n");
			cs.append(PdfUtil.formatString(textCoded, 0));
			cs.append(" Tj\n");
			cs.append("ET\n");
		} 
		
		fireContentChanged();
	}
	/**
	 * The box is in the top-down y form set by the reading constructor, or is the crop box itself
	 * when the page has no BleedBox. Pages made with the size constructor leave bleedBox null.
	 */
	public Rectangle2D getMediaBox() {
		// Returns the bleed box
		return bleedBox;
	}
	
	/**
	 * Follows the same rules as the bleed box: top-down y, the crop box when the entry is absent,
	 * and null for pages made with the size constructor.
	 */
	public Rectangle2D getTrimBox() {
		return trimBox;
	}
	/**
	 * Adds one indirect reference per loaded annotation, skipping links and widgets. Each added
	 * dictionary comes from copyDictionary, with P removed and Page set to the given number.
	 * Nothing is added before the annotations are loaded.
	 */
	public void addPageReferences(PdfArray array, int page) {
		if (annotations == null)
			return;
		
		for (int i = 0; i < annotations.size(); i++) {
			AnnotationEntry entry = (AnnotationEntry)annotations.get(i);
			Annotation an = entry.getAnnotation();
			if (an instanceof LinkAnnotation) continue;
			if (an instanceof FormWidget) continue;	// Leave all Fields with whatever page was previously assigned to them
			Dictionary copy = PdfUtil2.copyDictionary(entry.getDictionary());
			copy.remove("P");	// Forget old Page linking
			copy.put("Page", new NumberObject(page));	// And assign annotation to a particular page.
			array.add(new IndirectRef(copy));
		}		
	}

	/**
	 * Exports each loaded annotation except links and widgets through exportToXfdf, passing the
	 * media height. Null entries are skipped.
	 */
	public void addStructParents(StructTree tree, Integer num) throws PDFException {
		if (annotations == null)
			return;
		
		for (int i = 0; i < annotations.size(); i++) {
			AnnotationEntry entry = (AnnotationEntry)annotations.get(i);
			if (entry == null) continue;
			
			Annotation an = entry.getAnnotation();
			if (an instanceof LinkAnnotation) continue;
			if (an instanceof FormWidget) continue;	// Leave all Fields with whatever page was previously assigned to them
			AnnotationAppearance.exportToXfdf(an, entry.getDictionary(), tree, num, getMediaHeight());
		}		
	}

    /**
     * Returns the resource name of a pattern for the paint, reusing one whose paint matches. A new
     * pattern is created under the name GP, registered as a pattern resource, and then renamed to
     * the name the resources return. The same paint drawn twice therefore yields one pattern.
     */
    public String getGradientName(GradientPaint gp) throws PDFException {
		GradientPattern pattern = null;
		// First see if we already have a shader with the paint specified
    	if (gradients != null) {
		    for (int i = 0; i < gradients.size(); i++) {
		    	GradientPattern test = (GradientPattern)gradients.get(i);
			    if (GradientPattern.samePaint(gp, test.getPaint())) {
		    		pattern = test;
		    		break;
			    }
		    }
    	} else {
    		gradients = new Vector();
    	}
    	
		if (pattern == null) {	// A New Pattern
			pattern = new GradientPattern("GP", gp, getMediaHeight());
			gradients.add(pattern);
	
			String gradName = resources.addPattern(pageDictionary, new IndirectRef(pattern));
			pattern.setName(gradName);
		}

		return pattern.getName();
    }
    
	/**
	 * Asks the document for the graphics state object for these stroke and fill alpha values,
	 * registers it on this page, and returns its resource name.
	 */
	public String getPointReference(double strokeAlpha, double fillAlpha) throws PDFException {
		IndirectRef ref = document.getAlphaState(strokeAlpha, fillAlpha);
		return resources.addExtGState(pageDictionary, ref);
	}
}
