/*
 * Converts PDF annotation dictionaries into the viewer's annotation and form-widget objects, and
 * converts annotations to and from XFDF-style XML trees. createAnnotation picks a per-type builder
 * from Subtype and then runs applyCommonProperties, which fills the id, border, rectangle,
 * actions, color and flags. It then builds a linked Popup recursively and turns the AP dictionary
 * into a ValueHolder through createAppearance. createFormWidget does the same for form fields, and
 * also sizes auto-sized fonts and rewrites some appearances. createXfdfAnnotation builds a fresh
 * dictionary from an XML element, and exportToXfdf writes an annotation and its nested popup back
 * out, flipping y against a page height. Page points become view points by subtracting the crop
 * box origin and flipping y against the crop box height.
 */
package com.solvalio.annotation.widget;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.annotation.BorderedAnnotation;
import com.solvalio.pdf.annotation.CheckBoxAnnotation;
import com.solvalio.pdf.annotation.CheckBoxWidget;
import com.solvalio.pdf.annotation.CircleAnnotation;
import com.solvalio.pdf.annotation.FileAttachmentAnnotation;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.annotation.FreeTextAnnotation;
import com.solvalio.pdf.annotation.ComboBoxAnnotation;
import com.solvalio.pdf.annotation.InkAnnotation;
import com.solvalio.pdf.annotation.LineAnnotation;
import com.solvalio.pdf.annotation.LinkAnnotation;
import com.solvalio.pdf.annotation.ListBoxAnnotation;
import com.solvalio.pdf.annotation.PolygonAnnotation;
import com.solvalio.pdf.annotation.PopupAnnotation;
import com.solvalio.pdf.annotation.SignatureWidget;
import com.solvalio.pdf.annotation.SoundAnnotation;
import com.solvalio.pdf.annotation.SquareAnnotation;
import com.solvalio.pdf.annotation.StampAnnotation;
import com.solvalio.pdf.annotation.TextAnnotation;
import com.solvalio.pdf.annotation.TextFieldWidget;
import com.solvalio.pdf.annotation.TextMarkupAnnotation;
import com.solvalio.pdf.forms2.CheckBoxField;
import com.solvalio.pdf.forms2.ComboBoxField;
import com.solvalio.pdf.forms2.FormField;
import com.solvalio.pdf.forms2.ListBoxField;
import com.solvalio.pdf.forms2.PushButtonField;
import com.solvalio.pdf.forms2.RadioButtonField;
import com.solvalio.pdf.forms2.SignatureField;
import com.solvalio.pdf.forms2.TextField;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.ChunkedByteBuffer;
import com.solvalio.pdf.parser.PdfUtil;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.action.Action;
import com.solvalio.action.AnnotationActions;
import com.solvalio.action.GoToAction;
import com.solvalio.action.HideAction;
import com.solvalio.colorspace.DeviceCMYKColorSpace;
import com.solvalio.font.BaseFont;
import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.viewer.PageView;
import com.solvalio.render.FormGroup;
import com.solvalio.render.NamedDestinations;
import com.solvalio.render.RenderContext;
import xml.StructTree;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * All fields and methods are static, so the class is used only through its static entry points.
 */
public class AnnotationAppearance {
	
	/**
	 * Key names shared by several methods; CA is read both as the MK caption in createFormWidget
	 * and from the annotation dictionary in applyCommonProperties.
	 */
	private static final String APPEARANCE_KEY = "AP"; //$NON-NLS-1$
	private static final String WIDTH_KEY = "W"; //$NON-NLS-1$
	private static final String STYLE_KEY = "S"; //$NON-NLS-1$
	private static final String BORDER_COLOR_KEY = "BC"; //$NON-NLS-1$
	private static final String BACKGROUND_KEY = "BG"; //$NON-NLS-1$
	private static final String CAPTION_KEY = "CA"; //$NON-NLS-1$
	private static final String FLAGS_KEY = "F"; //$NON-NLS-1$
	
	/**
	 * Prints at least one and at most four decimals with a period whatever the default locale: 2
	 * gives "2.0" and 1.23456 gives "1.2346".
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0###", new DecimalFormatSymbols(Locale.US));
	
	
	/**
	 * Create an annotation from a PDF object, resolving destinations using the
	 * specified resolver, and transforming page coords using the page view.
	 * 
	 * @param pdfObject
	 * @param destinationResolver
	 * @param view
	 * @param renderData
	 * @throws PDFException
	 */
	public static Annotation createAnnotation(Dictionary pdfObject, NamedDestinations destinationResolver, PageView view, RenderContext renderData) throws PDFException{
		// Delegates with forcePopup false, so a dictionary whose Subtype is Popup yields null
		// here; popups are only built by following a parent's Popup entry.
		return createAnnotation(pdfObject, destinationResolver, view, renderData, false);
	}
	
	/**
	 * Create an annotation from a PDF object, resolving destinations using the
	 * specified resolver, and transforming page coords using the page view.
	 * Popup annotations are only created when forcePopup is set.
	 * 
	 * @param pdfObject
	 * @param destinationResolver
	 * @param view
	 * @param renderData
	 * @param forcePopup
	 * @throws PDFException
	 */
	private static Annotation createAnnotation(Dictionary pdfObject, NamedDestinations destinationResolver, PageView view, RenderContext renderData, boolean forcePopup) throws PDFException{
		//Generate the unique id if there is no name key
		if (pdfObject.getIgnoreCase("NM") == null){
			// When NM is missing, a random hex id is generated and written into the given
			// dictionary itself, so the caller's dictionary changes and later reads see the same
			// id; applyCommonProperties then copies NM into the annotation's unique id.
			String uID = PdfUtil2.toHexString(PdfUtil2.randomBytes());
			pdfObject.put("NM", new StringObject(uID.toCharArray()));
		}
		// Common attributes
		Annotation obj = null;			
		
		// Subtype must be present as a direct name object; neither the cast nor equalsName has a
		// fallback.
		NameObject subType = (NameObject) pdfObject.get("Subtype");
		if (subType.equalsName("Link")){
			obj = createLinkAnnotation(pdfObject, destinationResolver);
		} else if (subType.equalsName("Text")){
			obj = createTextAnnotation(pdfObject);
		} else if (subType.equalsName("FreeText")){
			obj = createFreeTextAnnotation(pdfObject);
		} else if (subType.equalsName("Sound")){
			obj = createSoundAnnotation(pdfObject);
		} else if (subType.equalsName("Line")){	
			obj = createLineAnnotation(pdfObject, view);
		} else if (subType.equalsName("Square")){
			obj = createSquareAnnotation(pdfObject);
		} else if (subType.equalsName("Circle")){
			obj = createCircleAnnotation(pdfObject);
		} else if (subType.equalsName("Ink")){
			obj = createInkAnnotation(pdfObject, view);
		} else if (subType.equalsName("Polygon") || subType.equalsName("Polyline")){
			// Polygon and Polyline share one builder; the name object is passed on so that only
			// Polygon gets closed.
			obj = createPolygonAnnotation(pdfObject, view, subType);
		} else if (subType.equalsName("Highlight") 
				|| subType.equalsName("Underline") 
				|| subType.equalsName("StrikeOut")
				|| subType.equalsName("Squiggly")){
			// The subtype text, for example "Squiggly", is kept by TextMarkupAnnotation, and
			// exportToXfdf maps it back to a lowercase element name.
			obj = createMarkupAnnotation(pdfObject, view, subType.getValue());
		} else if (subType.equalsName("FileAttachment")){
			obj = createFileAttachmentAnnotation(pdfObject);
		} else if (subType.equalsName("Stamp")){
			obj = createStampAnnotation(pdfObject);
		} else if (subType.equalsName("Popup")){
			// At top level, popups are skipped. The recursive call made for a parent's Popup entry
			// passes forcePopup true, so the popup is only built there.
			if (!forcePopup)
				return null;
			obj = createPopupAnnotation(pdfObject);
		} else if (subType.equalsName("Widget")){
			// Widget annotations are not created here
			return null;
		} else {
			// In debug mode an unknown subtype is logged and null returned. Otherwise obj stays
			// null, applyCommonProperties ignores the null, and the method still returns null.
			if (LicenseCheck.isDebug()) {
				System.out.println("Unsupported annotation type: " + subType.getValue()); //$NON-NLS-1$
				return null;
			}
		}	
		
		// common stuff
		applyCommonProperties(obj, pdfObject, view, destinationResolver);

		// The Popup entry is only followed once a parent annotation exists. The popup dictionary
		// goes through this same method with forcePopup true, so it also gets common properties
		// and its own appearance.
		if (obj != null && pdfObject.getIgnoreCase("Popup") != null){
			PdfObject popupDict = pdfObject.getIgnoreCase("Popup");
			Dictionary popupDictDEREFED = (Dictionary) PdfObject.dereferenceQuiet(popupDict);
			// A Popup entry that does not dereference to a dictionary leaves the parent without a
			// popup.
			if (popupDictDEREFED != null){
				PopupAnnotation popup = (PopupAnnotation) AnnotationAppearance.createAnnotation(popupDictDEREFED, destinationResolver, view, renderData, true);
				// The popup is stored with setPopup; exportToXfdf reads it back with getPopup to
				// nest it under its parent.
				obj.setPopup(popup);
				
				// The key of the Popup reference is only passed to the popup when Popup is an
				// indirect reference; a direct dictionary leaves it unset.
				PdfObject popObj = pdfObject.getIgnoreCase("Popup");
				if (popObj instanceof IndirectRef)
					popup.setParentMarkup(((IndirectRef)popObj).getKey());
			}
		}

		// Appearances are built last. createAppearance turns the AP dictionary into a ValueHolder,
		// and an annotation without AP gets no drawing model.
		if (obj != null){
			Dictionary apDict = (Dictionary) PdfObject.dereferenceQuiet(pdfObject.getIgnoreCase(APPEARANCE_KEY));
			if (apDict != null)
				obj.setDrawingModel(createAppearance(apDict, renderData));
		}
		
		return obj;
	}
	
	/**
	 * Find the color in a given PdfArray
	 * 
	 * @param pdfArray
	 * @return
	 */
	private static Color toColor(PdfArray pdfArray) {
		// The array length picks the color space: one entry is gray, three RGB, four CMYK
		// converted by DeviceCMYKColorSpace. Any other length, including an empty array, gives
		// null, and callers then leave the color unset. Components are 0..1 floats, so [0.5] is
		// mid gray; values outside that range make the float Color constructor throw.
		if (pdfArray != null){
			if (pdfArray.size() == 1){
				float g = PdfUtil2.toFloat(pdfArray.get(0));
				return new Color(g, g, g);
			} else if (pdfArray.size() == 3){
				return new Color(PdfUtil2.toFloat(pdfArray.get(0)), PdfUtil2.toFloat(pdfArray.get(1)), PdfUtil2.toFloat(pdfArray.get(2)));
			} else if (pdfArray.size() == 4){
				return DeviceCMYKColorSpace.getInstance().toColor(new float[]{PdfUtil2.toFloat(pdfArray.get(0)), PdfUtil2.toFloat(pdfArray.get(1)), PdfUtil2.toFloat(pdfArray.get(2)), PdfUtil2.toFloat(pdfArray.get(3))});
			}
		}
		
		return null;
	}
	
	/**
	 * Create a BasicStroke from a border style dictionary.
	 * 
	 * @param borderStyle
	 * @return
	 */
	private static BasicStroke createBorderStroke(Dictionary borderStyle){
		// Width defaults to 1 when W is absent. Style D together with a D array gives a dashed
		// stroke using that array as its pattern, so [3 2] means 3 on and 2 off. Any other style,
		// or D without an array, gives a solid stroke. A null dictionary gives a solid stroke of
		// width 1.
		if (borderStyle != null){
			float w = 1;
			if (borderStyle.getIgnoreCase(WIDTH_KEY) != null)
				w = PdfUtil2.toFloat(borderStyle.getIgnoreCase(WIDTH_KEY));
			if (borderStyle.getIgnoreCase(STYLE_KEY) != null 
					&& ((NameObject)borderStyle.getIgnoreCase(STYLE_KEY)).equalsName ("D")){
				PdfArray dashes = (PdfArray) borderStyle.getIgnoreCase("D");
				if (dashes != null){
					float[] dash = new float[0];
					float[] d = new float[dashes.size()];
					for (int i = 0; i < dashes.size(); i ++)
						d[i] = PdfUtil2.toFloat(dashes.get(i));
					return new BasicStroke(w, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, d, 0.0f);
				}
			}
			return new BasicStroke (w, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
		}
		return new BasicStroke (1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
	}
	
	/**
	 * Build a LinkAnnotation from its PDF object.  
	 * 
	 * @param pdfObject
	 * @param destinationResolver
	 * @return
	 * @throws PDFException
	 */
	private static LinkAnnotation createLinkAnnotation(Dictionary pdfObject, NamedDestinations destinationResolver) throws PDFException{
		LinkAnnotation annot = new LinkAnnotation();
		
		// An A action dictionary wins over Dest; Dest is only consulted when A is absent.
		PdfObject dest = pdfObject.get("Dest");
		Dictionary action = (Dictionary) PdfObject.dereference(pdfObject.get("A"));
		
		if (action != null){
			Vector<Action> actions = new Vector<Action>();
			DestinationResolver.collectDestinations(action, actions, destinationResolver);
			// When collectDestinations adds nothing, the link keeps no values.
			if (actions.size() > 0)
				annot.setValues(actions);
		} else if (dest != null){
			// A Dest that does not resolve to a page index leaves the link without actions; a
			// resolved one becomes a single GoTo action.
			Integer pageIndex = destinationResolver.resolveDestination(dest);
			if (pageIndex != null){
				Vector<Action> actions = new Vector<Action>();
				actions.add(new GoToAction(pageIndex.intValue()));
				annot.setValues(actions);
			}
		}
		
		return annot;
	}
	
	/**
	 * Create a text annotation from a given PDF object
	 * 
	 * @param pdfObject
	 * @return
	 */
	private static TextAnnotation createTextAnnotation(Dictionary pdfObject){
		// pull and parse the annotation values
		String content = null;
		if (pdfObject.getIgnoreCase("Contents") != null){
			// When present, Contents must be a string object; when absent, content stays null.
			content = ((StringObject) pdfObject.getIgnoreCase("Contents")).asString();
		}
		// Open defaults to false and the icon name defaults to Note.
		boolean isOpen = PdfUtil2.toBooleanOr(pdfObject.getIgnoreCase("Open"), false);
		String type = "Note";
		if (pdfObject.getIgnoreCase("Name") != null){
			type = ((NameObject) pdfObject.getIgnoreCase("Name")).getValue();
		}

		return new TextAnnotation(content, isOpen, type);
	}
	
	/**
	 * Create a FreeTextAnnotation from a PDF object.
	 * 
	 * @param pdfObject
	 * @return
	 */
	private static FreeTextAnnotation createFreeTextAnnotation(Dictionary pdfObject){
		// pull and parse the annotation values
		String content = null;
		if (pdfObject.getIgnoreCase("Contents") != null){
			content = ((StringObject) pdfObject.getIgnoreCase("Contents")).asString();
		}
		// Q and Rotate are read through toInt. Q has the meaning createXfdfAnnotation writes: 0
		// left, 1 center, 2 right.
		int Q = PdfUtil2.toInt(pdfObject.getIgnoreCase("Q"));
		int Rotate = PdfUtil2.toInt(pdfObject.getIgnoreCase("Rotate"));
		
		FreeTextAnnotation freeText = new FreeTextAnnotation(content);
		freeText.setAlignment(Q);
		freeText.setRotation(Rotate);
		
		return freeText;
	}
	
	/**
	 * Create a SoundAnnotation from its PDF object.
	 * 
	 * @param pdfObject
	 * @return
	 * @throws PDFException
	 */
	private static SoundAnnotation createSoundAnnotation(Dictionary pdfObject) throws PDFException{
		// The sound data is a stream in the Sound key
		PdfStream soundStream = (PdfStream) PdfObject.dereference(pdfObject.getIgnoreCase("Sound"));
		
		// Without a Sound stream the annotation carries no format and no data.
		if (soundStream == null)
			return new SoundAnnotation();
		
		// Parse the sound parameters
		float sampleRate = PdfUtil2.toFloat(soundStream.getIgnoreCase("R"));
		int channels = PdfUtil2.toInt(soundStream.getIgnoreCase("C"));
		// A channel count or sample size that reads as zero falls back to 1 channel or 8 bits.
		if (channels == 0)
			channels = 1;  
		int bitsPerSample = PdfUtil2.toInt(soundStream.getIgnoreCase("B"));
		if (bitsPerSample == 0)
			bitsPerSample = 8;
		NameObject encoding = (NameObject)soundStream.getIgnoreCase("E");
		if (encoding == null)
			encoding = new NameObject("Raw");
		
		AudioFormat.Encoding formatEncoding = null;
		// Encoding names map onto Java Sound encodings: Raw to unsigned PCM, Signed to signed PCM,
		// muLaw and ALaw to their companded forms. A missing E counts as Raw, and any other name
		// throws.
		if (encoding.equalsName("Raw"))
			formatEncoding = AudioFormat.Encoding.PCM_UNSIGNED;
		else if (encoding.equalsName("Signed"))
			formatEncoding = AudioFormat.Encoding.PCM_SIGNED;
		else if (encoding.equalsName("muLaw"))
			formatEncoding = AudioFormat.Encoding.ULAW;
		else if (encoding.equalsName("ALaw"))
			formatEncoding = AudioFormat.Encoding.ALAW;
		else 
			throw new PDFException("Unsupported audio format: " + encoding);
		
		// Frame size is channels times bits per sample over eight, so 2 channels of 16 bits give 4
		// bytes. Frame rate equals sample rate, and samples are taken as big-endian.
		AudioFormat fmt = new AudioFormat(formatEncoding, sampleRate, bitsPerSample, channels, (int) (channels * bitsPerSample / 8.0), sampleRate, true);
		
		// The stream's decoded bytes are stored together with the format; encodeSoundData later
		// reads both back for export.
		return new SoundAnnotation(fmt, soundStream.decodeData());
	}
	
	/**
	 * Create a LineAnnotation from a given PDF object.
	 * 
	 * @param pdfObject
	 * @param view
	 * @return
	 * @throws PDFException
	 */
	private static LineAnnotation createLineAnnotation(Dictionary pdfObject, PageView view) throws PDFException{
		// parse the values
		String content = null;
		if (pdfObject.getIgnoreCase("Contents") != null){
			content = ((StringObject) pdfObject.getIgnoreCase("Contents")).asString();
		}
		// Without an L array no line annotation is made, and createAnnotation then returns null
		// for it.
		PdfArray linePoints = (PdfArray) pdfObject.getIgnoreCase("L");
		if(linePoints == null)
			return null;
		
		// transform to view
		double x1 = PdfUtil2.toDouble(linePoints.get(0)) - view.getCropBox().getX();
		double y1 = view.getCropBox().getHeight() - PdfUtil2.toDouble(linePoints.get(1)) + view.getCropBox().getY();
		double x2 = PdfUtil2.toDouble(linePoints.get(2)) - view.getCropBox().getX();
		double y2 = view.getCropBox().getHeight() - PdfUtil2.toDouble(linePoints.get(3)) + view.getCropBox().getY();
		
		LineAnnotation annot = new LineAnnotation(content, x1, y1, x2, y2);
		
		// border style
		annot.setStroke(createBorderStroke ((Dictionary) PdfObject.dereference (pdfObject.getIgnoreCase ("BS"))));
		
		// LE must hold at least two names, the start ending first and the end ending second.
		if (pdfObject.getIgnoreCase("LE") != null){
			PdfArray endingArray = (PdfArray) pdfObject.getIgnoreCase("LE");
			annot.setStartStyleByName(((NameObject) endingArray.get(0)).getValue());
			annot.setEndStyleByName(((NameObject) endingArray.get(1)).getValue());
		}
		
		return annot;
	}
	
	/**
	 * Create a SquareAnnotation
	 * 
	 * @param pdfObject
	 * @return
	 * @throws PDFException
	 */
	private static SquareAnnotation createSquareAnnotation(Dictionary pdfObject) throws PDFException{
		String content = null;
		if (pdfObject.getIgnoreCase("Contents") != null){
			content = ((StringObject) pdfObject.getIgnoreCase("Contents")).asString();
		}
		
		SquareAnnotation square = new SquareAnnotation(content);
		
		// The stroke comes from BS the same way as for lines.
		square.setStroke(createBorderStroke((Dictionary) PdfObject.dereference(pdfObject.getIgnoreCase("BS"))));
		
		// An IC interior color that converts becomes the fill; otherwise no fill is set here.
		Color C = toColor ((PdfArray) pdfObject.getIgnoreCase("IC"));
		if (C != null)
			square.setFillColor(C);
		
		return square;
	}
	
	/**
	 * Create a CircleAnnotation from a PDF object.
	 * 
	 * @param pdfObject
	 * @return
	 * @throws PDFException
	 */
	private static CircleAnnotation createCircleAnnotation(Dictionary pdfObject) throws PDFException{
		String content = null;
		if (pdfObject.getIgnoreCase("Contents") != null){
			content = ((StringObject) pdfObject.getIgnoreCase("Contents")).asString();
		}
		CircleAnnotation annot = new CircleAnnotation(content);
		
		// Same stroke and IC fill handling as the square builder.
		annot.setStroke(createBorderStroke ((Dictionary) PdfObject.dereference (pdfObject.getIgnoreCase ("BS"))));
		
		Color C = toColor ((PdfArray) pdfObject.getIgnoreCase("IC"));
		if (C != null)
			annot.setFillColor(C);
		
		return annot;
	}
	
	/**
	 * Create an InkAnnotation from a PDF object.
	 * 
	 * @param pdfObject
	 * @param view
	 * @return
	 * @throws PDFException
	 */
	private static InkAnnotation createInkAnnotation(Dictionary pdfObject, PageView view) throws PDFException{
		// parse the values
		String content = null;
		if (pdfObject.getIgnoreCase("Contents") != null){
			content = ((StringObject) pdfObject.getIgnoreCase("Contents")).asString();
		}
		// Each InkList entry is one stroke of alternating x and y numbers, read in pairs and
		// transformed like line points: [10 700 20 690] with a (0,0,612,792) crop box gives
		// (10,92) and (20,102).
		PdfArray inkListArray = (PdfArray)pdfObject.getIgnoreCase("InkList");
		Vector<Vector<Point2D>> inkList = new Vector<Vector<Point2D>>();
		if (inkListArray != null){
			
			for (int i = 0; i < inkListArray.size(); i++){
				PdfArray pointArray = (PdfArray)inkListArray.get(i);
				Vector<Point2D> points = new Vector<Point2D>();
				for (int j = 0; j < pointArray.size(); j+=2){
					double x = PdfUtil2.toDouble(pointArray.get(j));
					double y = PdfUtil2.toDouble(pointArray.get(j + 1));
					// transform to the view
					points.add(new Point2D.Double(x - view.getCropBox().getX(), view.getCropBox().getHeight() - y + view.getCropBox().getY()));
				}
				inkList.add(points);
			}
		}
		
		InkAnnotation annot = new InkAnnotation (content, inkList);
		
		// InkList is optional; without it the annotation gets an empty stroke list but still a
		// border stroke.
		annot.setStroke(createBorderStroke ((Dictionary) PdfObject.dereference (pdfObject.getIgnoreCase ("BS"))));
		
		return annot;
	}
	
	/**
	 * General markup annotation creation.
	 * 
	 * @param pdfObject
	 * @param view
	 * @param type
	 * @return
	 * @throws PDFException
	 */
	private static TextMarkupAnnotation createMarkupAnnotation(Dictionary pdfObject, PageView view, String type) throws PDFException{
		String contents = null;
		if (pdfObject.getIgnoreCase("Contents") != null){
			contents = ((StringObject) pdfObject.getIgnoreCase("Contents")).asString();
		}
		Vector<Point2D[]> points = new Vector<Point2D[]>();

		// QuadPoints may be indirect. They hold groups of eight numbers, four x,y corners per
		// quadrilateral.
		PdfArray pointArray = (PdfArray) PdfObject.dereference(pdfObject.getIgnoreCase("QuadPoints"));
		if (pointArray != null){
			// The loop runs while a full group of eight remains, so sixteen numbers give two quads
			// and any trailing numbers short of eight are ignored.
			for (int i = 0; pointArray.size() >= i + 8; i+=8){
				Point2D[] quad = new Point2D.Double[4];
				for (int j = 0; j < 4; j++){
					double x = PdfUtil2.toDouble(pointArray.get(i + (j * 2)));
					double y = PdfUtil2.toDouble(pointArray.get(i + (j * 2) + 1));
					// transform to view
					quad[j] = new Point2D.Double(x - view.getCropBox().getX(), (view.getCropBox().getHeight() - y + view.getCropBox().getY()));
				}
				points.add(quad);
			}
		}
				
		return new TextMarkupAnnotation(contents, points, type);
	}
	
	/**
	 * Create a polygon annotation from a pdf object. 
	 * 
	 * @param pdfObject
	 * @param view
	 * @param type
	 * @return
	 * @throws PDFException
	 */
	private static PolygonAnnotation createPolygonAnnotation(Dictionary pdfObject, PageView view, NameObject type) throws PDFException{
		String contents = null;
		if (pdfObject.getIgnoreCase("Contents") != null){
			contents = ((StringObject) pdfObject.getIgnoreCase("Contents")).asString();
		}
		// Vertices are read as x,y pairs and transformed like the other point lists; a missing
		// array gives no vertices.
		PdfArray vertexArray = (PdfArray) PdfObject.dereference(pdfObject.getIgnoreCase("Vertices"));
		Vector<Point2D> vertices = new Vector<Point2D>();
		if (vertexArray != null){
			for(int i = 0; i < vertexArray.size(); i += 2){
				double x = PdfUtil2.toDouble(vertexArray.get(i));
				double y = PdfUtil2.toDouble(vertexArray.get(i+1));
				// transform to view
				vertices.add(new Point2D.Double(x - view.getCropBox().getX(), (view.getCropBox().getHeight() - y + view.getCropBox().getY())));
			}
			
		}
		
		PolygonAnnotation polyAnnot = new PolygonAnnotation(contents, vertices);
		
		polyAnnot.setStroke(createBorderStroke ((Dictionary) PdfObject.dereference (pdfObject.getIgnoreCase ("BS"))));
		
		// Line endings are optional and, when present, need two names as for lines.
		if (pdfObject.getIgnoreCase("LE") != null){
			PdfArray endingArray = (PdfArray) pdfObject.getIgnoreCase("LE");
			polyAnnot.setStartEndingByName(((NameObject) endingArray.get(0)).getValue());
			polyAnnot.setEndEndingByName(((NameObject) endingArray.get(1)).getValue());
		}
		
		// close for polygons
		if (type.equalsName("Polygon"))
			polyAnnot.setClosed(true);
		
		// Is there a border effect?
		if (pdfObject.getIgnoreCase("BE") != null){
			Dictionary effect = (Dictionary) PdfObject.dereference(pdfObject.getIgnoreCase("BE"));
			NameObject style = (NameObject) effect.getIgnoreCase("S");
			if (style != null){
				int intensity = PdfUtil2.toInt(effect.getIgnoreCase("I"));
				polyAnnot.setDashPattern(style.getValue(), intensity);
			}
		}
		
		Color C = toColor ((PdfArray) pdfObject.getIgnoreCase("IC"));
		if (C != null)
			polyAnnot.setFillColor(C);
		
		return polyAnnot;
	}
	
	/**
	 * Create a file attachment annotation from a PDF object.
	 * 
	 * @param pdfObject
	 * @return
	 * @throws PDFException
	 */
	private static FileAttachmentAnnotation createFileAttachmentAnnotation(Dictionary pdfObject) throws PDFException{
		// Nothing is read from the dictionary here; the attached file is only reached through FS
		// in exportToXfdf.
		return new FileAttachmentAnnotation();
	}
	
	/**
	 * Create a stamp annotation from a PDF object.
	 * 
	 * @param pdfObject
	 * @return
	 * @throws PDFException
	 */
	private static StampAnnotation createStampAnnotation(Dictionary pdfObject ) throws PDFException{
		StampAnnotation stampAnnot = new StampAnnotation();
		
		String contents = null;
		if(pdfObject.getIgnoreCase("Contents") != null){
			contents = ((StringObject) pdfObject.getIgnoreCase("Contents")).asString();
			// Custom text and stamp name are only set when present, so otherwise the stamp keeps
			// whatever defaults it was constructed with.
			stampAnnot.setCustomText(contents);
		}
		
		String name = null;
		if(pdfObject.getIgnoreCase("Name") != null){
			name = ((NameObject) pdfObject.getIgnoreCase("Name")).getValue();
			stampAnnot.setStampName(name);
		}
		
		return stampAnnot;
	}
	
	/**
	 * Create a popup annotation from a PDF object.
	 * 
	 * @param pdfObject
	 * @return
	 * @throws PDFException
	 */
	private static PopupAnnotation createPopupAnnotation(Dictionary pdfObject) throws PDFException{
		// Open may be indirect and must be a boolean when present.
		PdfBoolean open = (PdfBoolean) PdfObject.dereference(pdfObject.getIgnoreCase("Open"));
		// a missing Open entry means closed
		return new PopupAnnotation(open != null && open.getValue());
	}
	
	/**
	 * Create a form widget for a form field.
	 * 
	 * @param formField
	 * @param pdfObject
	 * @param pdfObjectPDFobj
	 * @param renderData
	 * @param objectNumber
	 * @param generationNumber
	 * @param saveDict
	 * @param destinations
	 * @return
	 * @throws PDFException
	 */
	public static FormWidget createFormWidget(FormField formField, Dictionary pdfObject, PdfObject pdfObjectPDFobj, RenderContext renderData, int objectNumber, int generationNumber, boolean saveDict, NamedDestinations destinations) throws PDFException{
		
		FormWidget widget = null;
		
		// A null type skips all set-up and the method returns null.
		String type = formField.getType2();
		
		if (type != null){
			if (formField instanceof RadioButtonField) {
				// Radio buttons get CheckBoxAnnotation and check boxes get CheckBoxWidget. Both
				// take the first non-Off normal appearance name as their on value and AS as their
				// current state.
				widget = new CheckBoxAnnotation(formField, pdfObject, saveDict);
				((CheckBoxAnnotation) widget).setValue2(getOnState(pdfObject));
				
				// get the initial value
				NameObject as = (NameObject) pdfObject.getIgnoreCase("AS");
				if (as != null)
					widget.setAppearanceState(as.getValue());
				
			} else if (formField instanceof CheckBoxField) {
				widget = new CheckBoxWidget(formField, pdfObject, saveDict);
				((CheckBoxWidget) widget).setValue2(getOnState(pdfObject));

				// get the initial value
				NameObject as = (NameObject) pdfObject.getIgnoreCase("AS");
				if (as != null)
					widget.setAppearanceState(as.getValue());
				
			} else if (formField instanceof PushButtonField) {
				widget = new BorderedAnnotation(formField, pdfObject, saveDict);
				
				// get the initial value
				NameObject as = (NameObject) pdfObject.getIgnoreCase("AS");
				if (as != null)
					widget.setAppearanceState(as.getValue());

			} else if (formField instanceof TextField) {
				widget = new TextFieldWidget(formField, pdfObject, saveDict);
				((TextFieldWidget) widget).setMaxLength(PdfUtil2.toInt(pdfObject.getIgnoreCase("MaxLen")));
				
			} else if (formField instanceof ComboBoxField) {
				widget = new ComboBoxAnnotation(formField, pdfObject, saveDict);
				
				// get the initial value
				NameObject as = (NameObject) pdfObject.getIgnoreCase("AS");
				if (as != null)
					widget.setAppearanceState(as.getValue());

			} else if (formField instanceof ListBoxField) {
				widget = new ListBoxAnnotation (formField, pdfObject, saveDict);
				
				// get the initial value
				NameObject as = (NameObject) pdfObject.getIgnoreCase("AS");
				if (as != null)
					widget.setAppearanceState(as.getValue());

			} else if (formField instanceof SignatureField) {
				widget = new SignatureWidget(formField, pdfObject, saveDict);

			} else {
				// Any other field class throws, so the caller gets no widget.
				throw new PDFException("Unsupported widget type: " + type); //$NON-NLS-1$
			}
			
			// highlighting mode
			int hl = 0;
			NameObject highlight = (NameObject) pdfObject.getIgnoreCase("H");
			if (highlight != null){
				if (highlight.equalsName("I"))
					hl = 0;
				else if (highlight.equalsName("O"))
					hl = FormWidget.HIGHLIGHT_OUTLINE;
				else if (highlight.equalsName("P"))
					hl = FormWidget.HIGHLIGHT_PUSH;
				else if (highlight.equalsName("T"))
					hl = FormWidget.HIGHLIGHT_TOGGLE;
			}
			widget.setRotation(hl);
			
			// From MK, a border color also sets the line width to 1, a background color is stored
			// as given, and the CA caption string becomes the alternate name.
			Dictionary mkDict = (Dictionary) PdfObject.dereference(pdfObject.get("MK"));
			if (mkDict != null){
				// MK entries are read with get rather than getIgnoreCase and are not dereferenced,
				// so BC, BG and CA must be direct values.
				Color borderColor = toColor((PdfArray) mkDict.get(BORDER_COLOR_KEY));
				if (borderColor != null){
					widget.setBorderColor(borderColor);
					widget.setLineWidth(1.0);
				}
				
				Color backgroundColor = toColor((PdfArray) mkDict.get(BACKGROUND_KEY));
				if (backgroundColor != null)
					widget.setBackgroundColor(backgroundColor);
				
				if (mkDict.get(CAPTION_KEY) != null)
					widget.setAlternateName(((StringObject) mkDict.get(CAPTION_KEY)).asString());
			}
			
			// set up this widget
			widget.setObjectNumber(objectNumber);
			widget.setGenerationNumber(generationNumber);
			applyCommonProperties(widget, pdfObject, null, destinations);
			
			// Set the font for the form widget element
			BaseFont widgetFont = formField.getAppearance().getFont();
			
			// Scale the default font size if it requires sizing to fit widget
			if (widgetFont.getSize() == 0) {
				
				// Resize the font to 75% of the widget height
				float scaledFontHeight = (float) (widget.getViewBounds().getHeight() * 0.75);
				
				// Limit the font to 42 pt, or 12 pt for comb text fields
				float maxFontSize = 42;
				// A zero font size means auto size: the font gets 75% of the Rect height, capped
				// at 42, or at 12 for comb text fields. A field 20 units high gives 15; one 100
				// units high gives 75, capped to 42.
				if (formField instanceof com.solvalio.pdf.forms2.TextField && ((com.solvalio.pdf.forms2.TextField)formField).isComb()) {
					maxFontSize = 12;
				}

				// Limit font size
				scaledFontHeight = Math.min(maxFontSize, scaledFontHeight);
				
				// Set font and font size in text field's default appearance
				widget.setFont(widgetFont.scale(scaledFontHeight));
				
				// Position of the font name in the DA string
				int fsIndex = formField.getDefaultAppearance().indexOf(formField.getAppearance().getText());
				
				// Position of the Tf operator in the DA string
				int tfIndex = formField.getDefaultAppearance().indexOf(" Tf"); //$NON-NLS-1$ 
				
				// The DA string is rebuilt as the text before the font name, the font name, the
				// formatted size, and everything from " Tf" on. With font text /Helv, DA "/Helv 0
				// Tf 0 g" and size 15, it becomes "/Helv 15 Tf 0 g", with the size as
				// FormWidget.numberFormat prints it. Both the font name and " Tf" must occur in
				// DA, or substring throws.
				widget.setValue(formField.getDefaultAppearance().substring(0, fsIndex) + 
						formField.getAppearance().getText() + " " +  //$NON-NLS-1$
						FormWidget.numberFormat.format(scaledFontHeight) + 
						formField.getDefaultAppearance().substring(tfIndex));
			} else {
				// A fixed size keeps the font and the DA string unchanged.
				widget.setFont(widgetFont);
				widget.setValue(formField.getDefaultAppearance());
			}
			
			// Set the value of the widget's text field
			if (widget instanceof TextFieldWidget && (PdfUtil2.isBlank(((com.solvalio.pdf.forms2.TextField) widget.getField()).getFormat()) || PdfObject.dereference(pdfObject.getIgnoreCase("AP")) == null)) {
				((TextFieldWidget) widget).updateAppearance(pdfObject, pdfObjectPDFobj, ((com.solvalio.pdf.forms2.TextField) widget.getField()).getFormat());
			}
			
			// Set the value of the widget's combobox
			if (widget instanceof ComboBoxAnnotation && (PdfUtil2.isBlank(((ComboBoxField) widget.getField()).getSelectedText()) || PdfObject.dereference(pdfObject.getIgnoreCase("AP")) == null)) {
				// Text fields and combo boxes regenerate their appearance when their format or
				// selected text is blank, or when AP is missing altogether. A combo box writes the
				// display label of its selected export value.
				ComboBoxField combo = (ComboBoxField) widget.getField();
				((ComboBoxAnnotation) widget).writeAppearance(pdfObject, pdfObjectPDFobj, combo.getOptionLabel(combo.getSelectedText()));
			} 
			
			// Set the selected items for list box widgets
			if (widget instanceof ListBoxAnnotation) {
				// When the selection is null, an empty vector is passed to updateAppearance
				// instead.
				ListBoxField lbf = (ListBoxField) widget.getField();
				
				// The list box appearance is rewritten from the current selection when nothing is
				// selected or there is no AP.
				if (lbf.getSelectedIndices() == null || lbf.getSelectedIndices().size() == 0 || PdfObject.dereference(pdfObject.getIgnoreCase("AP")) == null) {				
					((ListBoxAnnotation) widget).updateAppearance(pdfObject, pdfObjectPDFobj, lbf.getSelectedIndices() == null ? new Vector<Object[]>() : lbf.getSelectedIndices());
				}
			}
			
			// create the appearance streams
			Dictionary apDict = (Dictionary) PdfObject.dereference(pdfObject.getIgnoreCase("AP"));
			// AP is read only after the updates above, which receive pdfObject, so the drawing
			// model reflects the dictionary as they left it.
			if (apDict != null)
				widget.setDrawingModel(createAppearance(apDict, renderData));
		}
		
		// The result is null only when getType2 returned null; every other path either returns a
		// widget or throws.
		return widget;
	}
	
	/**
	 * Create the normal, rollover and down appearances from an appearance dictionary.
	 * 
	 * @param apDict
	 * @param renderData
	 * @throws PDFException
	 */
	public static ValueHolder createAppearance(Dictionary apDict, RenderContext renderData) throws PDFException{
		
		// N is either a single stream or a dictionary of named states such as On and Off. In the
		// ValueHolder, the normal appearance goes into the constructor, rollover R into setValue
		// and down D into setPendingValue.
		PdfObject n = PdfObject.dereference(apDict.getIgnoreCase("N"));
		
		if (n instanceof PdfStream){
			FormGroup normal = renderData.getForms().buildForm((PdfStream)n, renderData, null, null);
			ValueHolder holder = new ValueHolder(normal);
			
			// In the single-stream case R and D are cast to streams, so they are expected in the
			// same form as N.
			PdfStream rs = (PdfStream) PdfObject.dereference(apDict.getIgnoreCase("R"));
			if (rs != null)
				holder.setValue(renderData.getForms().buildForm(rs, renderData, null, null));
			
			PdfStream ds = (PdfStream) PdfObject.dereference(apDict.getIgnoreCase("D"));
			if (ds != null)
				holder.setPendingValue(renderData.getForms().buildForm(ds, renderData, null, null));
			
			return holder;
		} else if (n instanceof Dictionary){
			// one appearance per state
			Hashtable<String, FormGroup> normalAP = new Hashtable<String, FormGroup>();
			Hashtable<String, FormGroup> rolloverAP = new Hashtable<String, FormGroup>();
			Hashtable<String, FormGroup>downAP = new Hashtable<String, FormGroup>();
			// R and D are looked up only by the state names found in N, so a rollover or down
			// state with no matching normal state is never built.
			Dictionary r = (Dictionary) PdfObject.dereference(apDict.getIgnoreCase("R"));
			Dictionary d = (Dictionary) PdfObject.dereference(apDict.getIgnoreCase("D"));
			
			//do the normal
			for (Enumeration<String> e = ((Dictionary)n).keys(); e.hasMoreElements();){
				String key = e.nextElement();
				PdfObject oo = PdfObject.dereference(((Dictionary)n).getIgnoreCase(key));
				// A state value that is not a stream is skipped, so that state gets no form.
				if (oo instanceof PdfStream){
					PdfStream ps = (PdfStream) oo;
					normalAP.put(key, renderData.getForms().buildForm(ps, renderData, null, null));
				}
				
				if (r != null){
					oo = PdfObject.dereference(r.getIgnoreCase(key));
					if (oo instanceof PdfStream){
						PdfStream ps = (PdfStream) oo;
						rolloverAP.put(key, renderData.getForms().buildForm(ps, renderData, null, null));
					}
				}
				
				if (d != null){
					oo = PdfObject.dereference(d.getIgnoreCase(key));
					if (oo instanceof PdfStream){
						PdfStream ps = (PdfStream) oo;
						downAP.put(key, renderData.getForms().buildForm(ps, renderData, null, null));
					}
				}
			}	

			ValueHolder holder = new ValueHolder(normalAP);
			// Empty rollover or down tables are not stored; the holder has those slots only when
			// at least one state stream was found.
			if (!rolloverAP.isEmpty())
				holder.setValue(rolloverAP);
			if (!downAP.isEmpty())
				holder.setPendingValue(downAP);
			
			return holder;
		}
		
		// A missing N, or one that is neither a stream nor a dictionary, gives null.
		return null;
	}
	
	/**
	 * Translate the Rect from PDF to view
	 */
	public static Rectangle2D transformRect(Rectangle2D rect, PageView view){
		
		// Moves a PDF rectangle, whose y is its bottom edge, into view space, where y is the top
		// edge. With crop box (0,0,612,792) and rect x=50, y=700, w=100, h=20, the result is
		// (50,72,100,20).
		if (rect != null){
			return new Rectangle2D.Double(
					rect.getX() - view.getCropBox().getX(), 
					view.getCropBox().getHeight() - rect.getY() - rect.getHeight()  + view.getCropBox().getY(),
					rect.getWidth(), 
					rect.getHeight()
					);
		}
		
		// A null rect gives a 10 by 10 box at the origin rather than null.
		return new Rectangle2D.Double(0, 0, 10, 10);
	}
	
	/**
	 * Resolve the target fields of the hide actions of a widget.
	 * 
	 * @param widget
	 * @param fields
	 */
	public static void applyFieldActions(FormWidget widget, Hashtable fields){
		// The widget's own actions (A) and those of each trigger (AA).
		Vector actionVectors = new Vector();
		// getValues holds the actions from A, and getAppearance holds the AA table of
		// trigger-to-action vectors, both as set in applyCommonProperties; every vector is
		// scanned.
		actionVectors.add(widget.getValues());
		if (widget.getAppearance() != null)
			actionVectors.addAll(widget.getAppearance().values());
		
		for (int v = 0; v < actionVectors.size(); v++){
			Vector actVect = (Vector) actionVectors.get(v);
			if (actVect != null){
				for (int i = 0; i < actVect.size(); i++){
					Action ac = (Action) actVect.get(i);
					if (ac instanceof HideAction){
						HideAction hide = (HideAction)ac;
						// Each hide action gets the field whose name matches its target; a name
						// missing from the table stores null.
						hide.setAnnotation((FormField)fields.get(hide.getTargetName()));
					} 
				}
			}
		}
	}
	
	/**
	 * Apply the common set of properties to an Annotation subclass instance.
	 */
	private static void applyCommonProperties(Annotation annotation, Dictionary pdfObject, PageView view, NamedDestinations destinationResolver) throws PDFException{
		if (annotation != null){
			// NM must be a string object; createAnnotation has already ensured one exists for
			// non-widget annotations.
			if (pdfObject.get("NM") != null){
				annotation.setUniqueId (((StringObject)pdfObject.get("NM")).asString());
			}
			
			// line width, used with the border
			if (pdfObject.get("Border") != null){
				// Border is [h v w], optionally followed by a dash array. Arrays of up to two
				// entries use the first element as width and longer ones the third, so [0 0 2]
				// gives width 2.
				PdfArray borderArray = (PdfArray) PdfObject.dereference(pdfObject.get("Border"));
				if (borderArray.size() <= 2)
					annotation.setLineWidth ((double)(PdfUtil2.toInt(borderArray.get(0))));
				else
					annotation.setLineWidth ((double)(PdfUtil2.toInt(borderArray.get(2))));
			}
			
			PdfObject ca = PdfObject.dereference(pdfObject.get(CAPTION_KEY));
			if (ca != null && ca instanceof PdfReal){
				annotation.setBorderWidth(PdfUtil2.toFloat(ca));
			}
			
			// BS runs after Border, so its W overrides any width set from Border. The style is
			// stored as the first character of its name, for example D for dashed.
			Dictionary borderStyle = (Dictionary) PdfObject.dereference(pdfObject.get("BS"));
			if (borderStyle != null){
				if (borderStyle.get(STYLE_KEY) != null)
					annotation.setBorderStyle (((NameObject)borderStyle.get(STYLE_KEY)).getValue().charAt(0));
				annotation.setLineWidth ((double)(PdfUtil2.toInt(borderStyle.get(WIDTH_KEY))));
			}
			
			// rect
			Rectangle2D pdfRect = PdfUtil.toRectangle ((PdfArray) PdfObject.dereference(pdfObject.getIgnoreCase("Rect")));
			
			// View bounds always hold the untransformed PDF Rect. Transformed bounds are only set
			// when a view is given, and form widgets pass none.
			if (view != null){
				annotation.setViewBounds (pdfRect);
				annotation.setBounds (transformRect (pdfRect, view));
			}else{
				annotation.setViewBounds (pdfRect);
			}
			
			// Link destinations
			Dictionary actionDict = (Dictionary) PdfObject.dereference(pdfObject.get("A"));
			// A replaces any values the type builder set. A link built from Dest alone has no A,
			// so its GoTo action survives.
			if (actionDict != null){
				Vector<Action> actions = new Vector<Action>();
				DestinationResolver.collectDestinations(actionDict, actions, destinationResolver);
				annotation.setValues(actions);
			}
			
			// check for additional actions
			actionDict = (Dictionary) PdfObject.dereference(pdfObject.get("AA"));
			// Each AA key, a trigger name, maps to its own action vector. A key whose value does
			// not dereference to a dictionary still gets an empty vector.
			if (actionDict != null){
				AnnotationActions actions = new AnnotationActions();
				for (Enumeration<?> e = actionDict.keys(); e.hasMoreElements(); ){
					String key = (String) e.nextElement();
					Dictionary action = ((Dictionary)PdfObject.dereference(actionDict.getIgnoreCase(key)));
					Vector<Action> actionVector = new Vector<Action>();
					if (action != null){
						DestinationResolver.collectDestinations(action, actionVector, destinationResolver);
					}
					actions.put(key, actionVector);
				}
				annotation.setAppearance(actions);
			}
			
			// C goes through toColor, so an empty or odd-length array leaves the color unset.
			Color C = toColor ((PdfArray) pdfObject.get ("C"));
			if (C != null)
				annotation.setColor(C);
			
			// flags
			if (pdfObject.getIgnoreCase(FLAGS_KEY) != null) {
				// F is read through toInt, and a missing F sets the flags to 0.
				annotation.setFlags(PdfUtil2.toInt(pdfObject.getIgnoreCase(FLAGS_KEY)));
			} else {
				annotation.setFlags(0);
			}
		}
		
	}

	/**
	 * Get the name assigned to the switch on state for a toggle type button,
	 * i.e. the first normal appearance state that is not Off.
	 * 
	 * @return
	 */
	public static String getOnState (Dictionary widgetDict)
	{
		// Returns the first normal-appearance key other than Off, compared with equalsText, so
		// with states Off and Yes it returns Yes. With several non-Off states, the pick follows
		// the dictionary's key enumeration order.
		String	strOnState = null;
		Dictionary apDict = null; 
		
		if (widgetDict != null)
		{
			apDict = (Dictionary) PdfObject.dereferenceQuiet (widgetDict.getIgnoreCase ("AP"));
			if (apDict != null)
			{
				Dictionary	nDict = (Dictionary) PdfObject.dereferenceQuiet (apDict.getIgnoreCase ("N"));
				// A null dictionary, a missing AP or an N that is not a dictionary leaves the
				// result null.
				if (nDict != null)
				{
				    Enumeration<?> en = nDict.keys();
				    while (en.hasMoreElements ())
				    {
						String strKey = (String) en.nextElement ();
						if (!PdfUtil2.equalsText(strKey, "Off")) //$NON-NLS-1$
						{
							strOnState = strKey;
							break;
						}
				    }
				}
			}
		}
	    
		return strOnState;
	}
	
	/**
	 * put an attribute in the specified element
	 * @param body
	 * @param name
	 * @param color
	 */
	private static void putColor(StructTree body, String name, Color color) {
		if (color == null)
			return;
		// Alpha is masked off and the hex is padded to six digits: Color(0,0,255) gives "ff",
		// written as #0000ff.
		String colorStr = Long.toHexString(color.getRGB() & 0xFFFFFF);
		while (colorStr.length() < 6)
			colorStr = "0" + colorStr; //$NON-NLS-1$
		body.setAttribute(name, "#" + colorStr); //$NON-NLS-1$
	}

	/**
	 * Create and add a new element with the specified
	 * name, and set its value to the specified string.
	 * 
	 * @param parent the parent element
	 * @param name the new element to add name
	 * @param str the text to set the new element to
	 */
	private static void putString(StructTree parent, String name, String str) {
		// Adds a new child element each time it is called, even when one with the same name
		// exists.
		StructTree child = new StructTree (name);
		child.setText(str);
		parent.addChild(child);
	}
	
	/**
	 * Create an appropriate border style dictionary.
	 * 
	 * @param style
	 * @param width
	 * @return
	 */
	private static Dictionary createBorderStyle (Object style, Object width){
		// Returns null only when both style and width are missing. A style of dash maps to S=D,
		// and anything else maps to solid S. W is always written from width, even when only style
		// was given.
		if (style ==  null && width == null)
			return null;
		
		Dictionary bs = new Dictionary();
		if(style != null && PdfUtil2.equalsText(style, "dash"))  //$NON-NLS-1$
			bs.put("S", new NameObject("D")); //$NON-NLS-1$ //$NON-NLS-2$
		else
			bs.put("S", new NameObject("S")); //$NON-NLS-1$ //$NON-NLS-2$
		
		bs.put("W", new PdfReal(PdfUtil2.toDouble(width))); //$NON-NLS-1$
		
		return bs; 
	}

	/**
	 * Convert a "#rrggbb" color into an RGB array, black by default.
	 * 
	 * @param color
	 * @return
	 */
	private static PdfArray colorArray (String color)
	{	
		// Parses #rrggbb as a hex number and scales each channel to 0..1, so #ff8000 gives [1.0,
		// 0.50196, 0.0]. Null and strings without a leading # give black.
		Color	c = Color.black;
		
		if (color != null)
		{
			if (color.startsWith("#")) //$NON-NLS-1$
				c = new Color (Integer.parseInt (color.substring (1), 16));
		}
		
		PdfArray pdfArr = new PdfArray();
		pdfArr.add(new PdfReal (c.getRed ()/255D));
		pdfArr.add(new PdfReal (c.getGreen ()/255D));
		pdfArr.add(new PdfReal (c.getBlue ()/255D));
		
		return pdfArr; 
	}
	
	/**
	 * 
	 * @param flags
	 * @return
	 */
	private static NumberObject flagsFromString (String flags)
	{	
		// Matches substrings, so "print,nozoom" sets the print and no-zoom bits; a null string
		// gives 0.
		int	f = 0;
		
		if (flags != null)
		{
			if (flags.indexOf ("print") >= 0) //$NON-NLS-1$
				f |= Annotation.FLAG_PRINT;
			
			if (flags.indexOf ("norotate") >= 0) //$NON-NLS-1$
				f |= Annotation.FLAG_NO_ROTATE;
			
			if (flags.indexOf ("nozoom") >= 0) //$NON-NLS-1$
				f |= Annotation.FLAG_NO_ZOOM;
		}
		 
		return new NumberObject (f);
	}
	
	/**
	 * 
	 * @param annot
	 * @return
	 */
	private static String flagsToString (Annotation annot)
	{	
		// Builds a comma list in the fixed order print, nozoom, norotate. With print and norotate
		// set it yields "print,norotate", and with none it yields an empty string.
		String	f = ""; //$NON-NLS-1$
				
		if (annot.isPrintable())
		{
			if (PdfUtil2.isBlank(f))
				f = "print"; //$NON-NLS-1$
			else
				f = f + ",print"; //$NON-NLS-1$
		}
		
		if (annot.isNoZoom())
		{
			if (PdfUtil2.isBlank(f))
				f = "nozoom"; //$NON-NLS-1$
			else
				f = f + ",nozoom"; //$NON-NLS-1$
		}
		
		if (annot.isNoRotate())
		{
			if (PdfUtil2.isBlank(f))
				f = "norotate"; //$NON-NLS-1$
			else
				f = f + ",norotate"; //$NON-NLS-1$
		}
		
		return f; 
	}
	
	/**
	 * 
	 * @param borderStyle
	 * @return
	 */
	private static String getBorderStyleName (Dictionary borderStyle)
	{
		// Only the name D maps to dash; any other or missing style is solid.
		NameObject nmStyle = (NameObject) borderStyle.getIgnoreCase ("S");
		if (nmStyle != null)
		{
			if (PdfUtil2.equalsText(nmStyle, "D")) //$NON-NLS-1$
				return "dash"; //$NON-NLS-1$
		}
		
		return "solid"; //$NON-NLS-1$
		
	}
	
	/**
	 * Builds a new annotation dictionary from one XML element. The element name, ignoring case,
	 * picks Subtype and the type-specific entries, after which shared attributes and children fill
	 * the common keys. Unknown element names give null. Coordinates are copied as written in the
	 * XML, with no view transform.
	 */
	public static Dictionary createXfdfAnnotation (StructTree annotElem, Dictionary pageTree, PageView view) throws PDFException
	{
		Dictionary annotDict = new Dictionary();
		annotDict.put ("Type", new NameObject ("Annot")); //$NON-NLS-1$
		
		String type = annotElem.getName();
		
		if (PdfUtil2.equalsTextIgnoreCase(type, "text"))  //$NON-NLS-1$
		{
			annotDict.put ("Subtype", new NameObject ("Text")); //$NON-NLS-1$
		} else if (PdfUtil2.equalsTextIgnoreCase(type, "freetext")) { //$NON-NLS-1$
			annotDict.put ("Subtype", new NameObject ("FreeText")); //$NON-NLS-1$
			String just = annotElem.getAttribute ("justification"); //$NON-NLS-1$
			// A justification of right, center or anything else gives Q of 2, 1 or 0.
			if (PdfUtil2.equalsTextIgnoreCase(just, "right")) //$NON-NLS-1$
				annotDict.put ("Q", new NumberObject (2));
			else if (PdfUtil2.equalsTextIgnoreCase(just, "center")) //$NON-NLS-1$
				annotDict.put ("Q", new NumberObject (1));
			else
				annotDict.put ("Q", new NumberObject (0));
			String fringe = annotElem.getAttribute ("fringe"); //$NON-NLS-1$
			// fringe is a comma list such as "1,2,1,2" stored as RD. Any failure while parsing it
			// is swallowed, printed only in debug mode, and leaves RD absent.
			try{
				if (fringe != null){
					PdfArray arr = new PdfArray();
					StringTokenizer st = new StringTokenizer (fringe, ","); //$NON-NLS-1$
					while (st.hasMoreElements ())
					{
						String s = st.nextToken ();
						if (s != null)
						{
							arr.add(new PdfReal (PdfUtil2.toDouble(s.trim ())));
						}
					}
					annotDict.put("RD", arr);
				}
			}catch (Throwable th){
				if (LicenseCheck.isDebug()) {
					th.printStackTrace();
				}
			}
		} else if (PdfUtil2.equalsTextIgnoreCase(type, "sound")) { //$NON-NLS-1$
			annotDict.put ("Subtype", new NameObject ("Sound")); //$NON-NLS-1$
			PdfStream sound = new PdfStream();
			// rate is stored as given; channels and bits are read with 1 and 8 passed as defaults.
			sound.put ("R", new PdfReal (annotElem.getNumberAttribute ("rate"))); //$NON-NLS-1$
			sound.put ("C", new NumberObject (annotElem.getIntAttribute ("channels", 1))); //$NON-NLS-1$
			sound.put ("B", new NumberObject (annotElem.getIntAttribute ("bits", 8))); //$NON-NLS-1$
			
			String encoding = annotElem.getAttribute ("encoding"); //$NON-NLS-1$
			if (encoding == null)
				encoding = "Raw"; //$NON-NLS-1$
			
			// The encoding attribute is matched without case and stored under the exact names
			// createSoundAnnotation expects. Raw is assumed when the attribute is missing, and any
			// other value throws.
			String enc = null;
			if (PdfUtil2.equalsTextIgnoreCase(encoding, "raw")) //$NON-NLS-1$
				enc = "Raw"; //$NON-NLS-1$
			else if (PdfUtil2.equalsTextIgnoreCase(encoding, "signed")) //$NON-NLS-1$
				enc = "Signed"; //$NON-NLS-1$
			else if (PdfUtil2.equalsTextIgnoreCase(encoding, "muLaw")) //$NON-NLS-1$
				enc = "muLaw"; //$NON-NLS-1$
			else if (PdfUtil2.equalsTextIgnoreCase(encoding, "ALaw")) //$NON-NLS-1$
				enc = "ALaw"; //$NON-NLS-1$
			else
				throw new PDFException ("Unsupported audio format: " + encoding); //$NON-NLS-1$
	
			sound.put ("E", new NameObject (enc));
			
			StructTree dataElem = annotElem.getChild ("data"); //$NON-NLS-1$
			if (dataElem != null)
				readStreamData (dataElem, sound);
			
			// The sound stream is attached through an IndirectRef wrapping it, not as a direct
			// value.
			annotDict.put ("Sound", new IndirectRef (sound));
			
		} else if (PdfUtil2.equalsTextIgnoreCase(type, "fileattachment")) { //$NON-NLS-1$
			annotDict.put ("Subtype", new NameObject ("FileAttachment")); //$NON-NLS-1$
			PdfStream data = new PdfStream(); 

			StructTree dataElem = annotElem.getChild ("data"); //$NON-NLS-1$
			if (dataElem != null)
				readStreamData (dataElem, data);

			// The file specification holds the name under F and the embedded stream under EF, F;
			// these are the same keys exportToXfdf reads back.
			Dictionary fsDict = new Dictionary();

			if (annotElem.getRawAttribute ("file") != null) //$NON-NLS-1$
			{
				fsDict.put ("F", new StringObject (annotElem.getAttribute ("file"))); //$NON-NLS-1$ //$NON-NLS-2$
			}

			Dictionary efDict = new Dictionary();
			efDict.put ("F", new IndirectRef (data)); //$NON-NLS-1$

			fsDict.put ("EF", efDict); //$NON-NLS-1$

			annotDict.put ("FS", fsDict); //$NON-NLS-1$
			
		} else if (PdfUtil2.equalsTextIgnoreCase(type, "line")) { //$NON-NLS-1$
			annotDict.put ("Subtype", new NameObject ("Line")); //$NON-NLS-1$
			
			PdfArray linArr = new PdfArray();
			Point2D start = parsePoint (annotElem.getAttribute ("start"));			 //$NON-NLS-1$
			Point2D end = parsePoint (annotElem.getAttribute ("end"));  //$NON-NLS-1$
			
			// When either point fails to parse, L is written as an empty array.
			if (start != null && end != null)
			{
				linArr.add(new PdfReal (start.getX()));
				linArr.add(new PdfReal (start.getY()));
				linArr.add(new PdfReal (end.getX()));
				linArr.add(new PdfReal (end.getY()));
			}
			annotDict.put ("L", linArr);
			PdfArray endingStyle = new PdfArray();
			// head and tail become the two LE names, start first.
			endingStyle.add(new NameObject (annotElem.getAttribute ("head"))); //$NON-NLS-1$
			endingStyle.add(new NameObject (annotElem.getAttribute ("tail"))); //$NON-NLS-1$
			annotDict.put ("LE", endingStyle);

		} else if (PdfUtil2.equalsTextIgnoreCase(type, "square")) { //$NON-NLS-1$
			annotDict.put ("Subtype", new NameObject ("Square")); //$NON-NLS-1$
			
			// A missing interior-color writes no IC; a value without # becomes black through
			// colorArray.
			if (annotElem.getAttribute ("interior-color") != null) //$NON-NLS-1$
				annotDict.put ("IC", colorArray (annotElem.getAttribute("interior-color"))); 

		} else if (PdfUtil2.equalsTextIgnoreCase(type, "circle")) { //$NON-NLS-1$
			annotDict.put ("Subtype", new NameObject ("Circle")); //$NON-NLS-1$
			
			if (annotElem.getAttribute ("interior-color") != null) //$NON-NLS-1$
				annotDict.put ("IC", colorArray (annotElem.getAttribute("interior-color"))); 

		} else if (PdfUtil2.equalsTextIgnoreCase(type, "ink")) { //$NON-NLS-1$
			annotDict.put ("Subtype", new NameObject ("Ink")); //$NON-NLS-1$
			// readInkList always returns an array, empty when there is no inklist child.
			annotDict.put ("InkList", readInkList (annotElem));

		} else if (PdfUtil2.equalsTextIgnoreCase(type, "stamp")) { //$NON-NLS-1$
			annotDict.put ("Subtype", new NameObject ("Stamp")); //$NON-NLS-1$

		} else {
			if (LicenseCheck.isDebug()) 
				System.out.println ("Type of annotations not handled " + type); //$NON-NLS-1$
			
			return null;
		}
		
		// The shared entries below apply to every handled type.
		StructTree defaultStyle = annotElem.getChild ("defaultstyle"); //$NON-NLS-1$
		if (defaultStyle != null)
			annotDict.put ("DS", new StringObject(defaultStyle.getText ()));
		
		StructTree annotContents = annotElem.getChild ("contents"); //$NON-NLS-1$
		if (annotContents != null)
			annotDict.put ("Contents", new StringObject(annotContents.getText ()));
		
		StructTree defaultAppearance = annotElem.getChild ("defaultappearance"); //$NON-NLS-1$
		if (defaultAppearance != null)
			annotDict.put ("DA", new StringObject (defaultAppearance.getText()));
		
		// page is a zero-based index resolved through the page tree; a negative or out-of-range
		// value falls back to the first page.
		if (annotElem.getRawAttribute ("page") != null) //$NON-NLS-1$
			annotDict.put ("P", findPageRef (pageTree, PdfUtil2.toInt (annotElem.getRawAttribute ("page")))); //$NON-NLS-1$
		
		if (annotElem.getAttribute ("title") != null) //$NON-NLS-1$
			annotDict.put ("T", new StringObject (annotElem.getAttribute ("title"))); //$NON-NLS-1$
		
		if (annotElem.getAttribute ("flags") != null) //$NON-NLS-1$
			annotDict.put ("F", flagsFromString (annotElem.getAttribute ("flags"))); //$NON-NLS-1$
			
		if (annotElem.getAttribute ("date") != null) //$NON-NLS-1$
			annotDict.put ("M", new StringObject (annotElem.getAttribute ("date"))); //$NON-NLS-1$

		if (annotElem.getAttribute ("color") != null) //$NON-NLS-1$
			annotDict.put ("C", colorArray (annotElem.getAttribute ("color"))); //$NON-NLS-1$

		// style and width are read raw and passed to createBorderStyle, which adds no BS when both
		// are absent.
		Dictionary borderDict = createBorderStyle(annotElem.getRawAttribute("style"), annotElem.getRawAttribute("width")); //$NON-NLS-1$ //$NON-NLS-2$
		if (borderDict != null)
			annotDict.put ("BS", borderDict);
		
		if (annotElem.getAttribute ("icon") != null) //$NON-NLS-1$
			annotDict.put ("Name", new NameObject (annotElem.getAttribute ("icon"))); //$NON-NLS-1$
		
		if (annotElem.getAttribute ("name") != null) //$NON-NLS-1$
			annotDict.put ("NM", new StringObject (annotElem.getAttribute ("name"))); //$NON-NLS-1$
		
		if (annotElem.getAttribute ("icon") != null) //$NON-NLS-1$
			annotDict.put ("Name", new NameObject (annotElem.getAttribute ("icon"))); //$NON-NLS-1$
		
		// Rect is always written, as an empty array when the rect attribute is missing.
		PdfArray rect = parseRect (annotElem.getAttribute ("rect"));  //$NON-NLS-1$
		annotDict.put ("Rect", rect);
		
		return annotDict;
	}
	
	/**
	 * parse the string and write its coords in a pdf array
	 * 
	 * @param str
	 * @return
	 */
	public static PdfArray parseRect (String str)
	{	
		// Splits on commas and spaces together, so "10, 20,30 40" gives four reals. Runs of
		// separators make no empty tokens, and the number of values is not checked.
		PdfArray rect = new PdfArray();
		
		if (str != null)
		{
			StringTokenizer st = new StringTokenizer (str, ", "); //$NON-NLS-1$
			if (st != null)
			{
				while (st.hasMoreElements ())
				{
					rect.add(new PdfReal (PdfUtil2.toDouble(st.nextElement ())));
				}
			}
		}
		
		return rect; 
	}
	
	/**
	 * 
	 * @param pageTree
	 * @param pageNum
	 * @return
	 * @throws PDFException
	 */
	private static PdfObject findPageRef (Dictionary pageTree, int pageNum) throws PDFException
	{
		// pageTree must hold a Pages entry, and its Kids must be a direct array with at least one
		// entry, or the result is null.
		Dictionary pages = (Dictionary) PdfObject.dereference (pageTree.getIgnoreCase ("Pages"));
		
		PdfArray Kids = (PdfArray) pages.getIgnoreCase ("Kids");
		if (Kids == null || Kids.size () < 1)
			return null;
		
		// A negative number skips the search. Both negative and too-large numbers then fall back
		// to the first leaf.
		PdfObject pageRef = (pageNum < 0) ? null : findLeafRef (pages, new int[] {pageNum});
		// page number out of range, use first one
		if (pageRef == null)
			return findLeafRef (pages, new int[] {0});
		
		return pageRef;
	}
	
	/**
	 * Walks the tree depth-first, counting leaves with the shared one-element array. Each leaf
	 * decrements the count, and the leaf met at zero is returned as its original reference. For
	 * Kids [A, Node[B, C], D] and index 2, A leaves 1, B leaves 0, and C is returned. Entries
	 * without Kids, or that do not dereference, count as leaves.
	 */
	private static PdfObject findLeafRef (Dictionary node, int[] index) throws PDFException
	{
		PdfArray kids = (PdfArray) PdfObject.dereference (node.getIgnoreCase ("Kids"));
		if (kids == null)
			return null;
		for (int i = 0; i < kids.size (); i++)
		{
			PdfObject kidRef = kids.get (i);
			Dictionary kid = (Dictionary) PdfObject.dereference (kidRef);
			if (kid != null && kid.getIgnoreCase ("Kids") != null)
			{
				PdfObject found = findLeafRef (kid, index);
				if (found != null)
					return found;
			}
			else if (index[0]-- == 0)
				return kidRef;
		}
		return null;
	}
	
	public static void exportToXfdf (Annotation annot, Dictionary annotDict, StructTree parentElem, Integer pageNum, double pageHeight) throws PDFException
	{
		// Passes isPopup false, so a PopupAnnotation given directly produces no element.
		exportToXfdf (annot, annotDict, parentElem, pageNum, pageHeight, false);
	}
	
	/**
	 * 
	 * @param annot
	 * @param annotDict
	 * @param parentElem
	 * @param pageNum
	 * @param pageHeight
	 * @param isPopup
	 * @throws PDFException
	 */
	private static void exportToXfdf (Annotation annot, Dictionary annotDict, StructTree parentElem, Integer pageNum, double pageHeight, boolean isPopup) throws PDFException
	{
		// The class of annot picks the element name and the type-specific attributes; when no
		// branch matches, annotElem stays null and nothing is written. The shared attributes are
		// read mostly from annotDict, except flags, color and rect, which come from the
		// annotation.
		StructTree annotElem = null;
		
		if (annot instanceof SoundAnnotation)
		{
			SoundAnnotation sndAnnot = (SoundAnnotation) annot;
			
			annotElem = new StructTree ("sound"); //$NON-NLS-1$
			
			// sound stuff
			Dictionary pdf = (Dictionary) PdfObject.dereferenceQuiet (annotDict.getIgnoreCase ("Sound"));
			// The encoding is written lowercase, so muLaw becomes mulaw, which
			// createXfdfAnnotation accepts again because it ignores case.
			if (pdf != null)
			{
				annotElem.setAttribute ("rate",  //$NON-NLS-1$
						DECIMAL_FORMAT.format(PdfUtil2.toDouble(pdf.getIgnoreCase ("R"))));

				annotElem.setAttribute ("encoding", ((NameObject)pdf.getIgnoreCase ( //$NON-NLS-1$
						"E")).getValue ().toLowerCase ());
				annotElem.setAttribute ("channels", new Integer (PdfUtil2.toInt (pdf.getIgnoreCase ("C")))); //$NON-NLS-1$
				annotElem.setAttribute ("bits", new Integer (PdfUtil2.toInt (pdf.getIgnoreCase ("B")))); //$NON-NLS-1$
			}
			
			// data
			String data = encodeSoundData (sndAnnot);
			if (data != null)
			{
				StructTree dataElem = new StructTree ("data"); //$NON-NLS-1$
				dataElem.setAttribute ("mode", "raw"); //$NON-NLS-1$ //$NON-NLS-2$
				dataElem.setAttribute ("encoding", "hex"); //$NON-NLS-1$ //$NON-NLS-2$
				dataElem.setAttribute ("filter", "FlateDecode"); //$NON-NLS-1$ //$NON-NLS-2$
				dataElem.setText(data);
				dataElem.setAttribute ("length", data.length()/2); //$NON-NLS-1$
				annotElem.addChild(dataElem);
			}
		} else if (annot instanceof TextMarkupAnnotation){
			TextMarkupAnnotation markAnnot = (TextMarkupAnnotation) annot;
			
			// A markup subtype other than the four listed leaves annotElem null, so that
			// annotation is not exported.
			if (PdfUtil2.equalsText(markAnnot.getSubtype(), "Highlight")){
				annotElem = new StructTree ("highlight"); //$NON-NLS-1$
			} else if (PdfUtil2.equalsText(markAnnot.getSubtype(), "Underline")){
				annotElem = new StructTree ("underline"); //$NON-NLS-1$
			} else if (PdfUtil2.equalsText(markAnnot.getSubtype(), "Squiggly")){
				annotElem = new StructTree ("squiggly"); //$NON-NLS-1$
			} else if (PdfUtil2.equalsText(markAnnot.getSubtype(), "StrikeOut")){
				annotElem = new StructTree ("strikeout"); //$NON-NLS-1$
			}
				
		} else if (annot instanceof StampAnnotation) {
			annotElem = new StructTree ("stamp"); //$NON-NLS-1$

		} else if (annot instanceof FileAttachmentAnnotation) {
			annotElem = new StructTree ("fileattachment"); //$NON-NLS-1$
			
			Dictionary fsDict = (Dictionary) PdfObject.dereference (annotDict.getIgnoreCase ("FS")); //$NON-NLS-1$
			
			if (fsDict != null)
			{
				StringObject fileName = (StringObject) fsDict.getIgnoreCase ("F"); //$NON-NLS-1$
				
				if (fileName != null)
					annotElem.setAttribute ("file", fileName.asString()); //$NON-NLS-1$
				
				Dictionary efDict = (Dictionary) PdfObject.dereference (fsDict.getIgnoreCase ("EF")); //$NON-NLS-1$
				
				if (efDict != null)
				{
					PdfStream data = (PdfStream) PdfObject.dereference (efDict.getIgnoreCase ("F")); //$NON-NLS-1$
					
					if (data != null)
					{
						// The decoded file bytes are deflated and hex-encoded, and the element
						// names FlateDecode so readStreamData can store the compressed bytes along
						// with that filter. Any error is swallowed and leaves no data child.
						ByteArrayOutputStream baos = new ByteArrayOutputStream ();
						DeflaterOutputStream os = new DeflaterOutputStream (baos);
						
						try{
							os.write (data.decodeData());
							os.flush ();
							os.close ();
							
							String str = PdfUtil2.toHexString (baos.toByteArray ());
							
							if (str != null)
							{
								StructTree dataElem = new StructTree ("data"); //$NON-NLS-1$
								dataElem.setAttribute ("mode", "raw"); //$NON-NLS-1$ //$NON-NLS-2$
								dataElem.setAttribute ("encoding", "hex"); //$NON-NLS-1$ //$NON-NLS-2$
								dataElem.setAttribute ("filter", "FlateDecode"); //$NON-NLS-1$ //$NON-NLS-2$
								dataElem.setText(str);
								dataElem.setAttribute ("length", str.length ()/2);
								annotElem.addChild(dataElem);
							}
							
						}
						catch (Throwable e ){
							if (LicenseCheck.isDebug()) {
								System.out.println ("Error in AnnotUtil.writeXFDF - error deflating file attachment"); //$NON-NLS-1$
							}
						}
					}
				}
			}
		} else if (annot instanceof TextAnnotation) {
			annotElem = new StructTree ("text"); //$NON-NLS-1$
		} else if (annot instanceof FreeTextAnnotation) {
			
			FreeTextAnnotation txtAnnot = (FreeTextAnnotation) annot;
			annotElem = new StructTree ("freetext"); //$NON-NLS-1$
			// Alignment maps back to right, center or left; any value other than the right and
			// center constants is written as left.
			int align = txtAnnot.getAlignment ();
			if (align == FreeTextAnnotation.ALIGN_RIGHT)
				annotElem.setAttribute ("justification", "right"); //$NON-NLS-1$ //$NON-NLS-2$
			else if (align == FreeTextAnnotation.ALIGN_CENTER)
				annotElem.setAttribute ("justification", "center"); //$NON-NLS-1$ //$NON-NLS-2$
			else
				annotElem.setAttribute ("justification", "left"); //$NON-NLS-1$ //$NON-NLS-2$
			
			PdfArray fringe = (PdfArray) annotDict.getIgnoreCase ("RD");
			// RD is written only when it has at least four numbers, as four comma-joined values.
			if (fringe != null && fringe.size () >= 4)
			{
				String d1 = DECIMAL_FORMAT.format(PdfUtil2.toDouble(fringe.get (0)));
				String d2 = DECIMAL_FORMAT.format(PdfUtil2.toDouble(fringe.get (1)));
				String d3 = DECIMAL_FORMAT.format(PdfUtil2.toDouble(fringe.get (2)));
				String d4 = DECIMAL_FORMAT.format(PdfUtil2.toDouble(fringe.get (3)));
				annotElem.setAttribute ("fringe", //$NON-NLS-1$
						d1 + "," + d2 + "," + d3 + "," + d4);  //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if (annot instanceof LineAnnotation) {
			LineAnnotation lineAnnot = (LineAnnotation) annot;
			annotElem = new StructTree ("line"); //$NON-NLS-1$
			
			// Line ends are the annotation's stored coordinates with y flipped against pageHeight;
			// x is not shifted back by a crop box origin. With page height 792, a start of
			// (100,92) is written as "100.0,700.0".
			annotElem.setAttribute ("start", lineAnnot.getStartX() + "," + (pageHeight - lineAnnot.getStartY())); //$NON-NLS-1$ //$NON-NLS-2$
			annotElem.setAttribute ("end", lineAnnot.getEndX() + "," + (pageHeight - lineAnnot.getEndY())); //$NON-NLS-1$ //$NON-NLS-2$
			annotElem.setAttribute ("head", lineAnnot.getStartStyleName ()); //$NON-NLS-1$
			annotElem.setAttribute ("tail", lineAnnot.getEndStyleName ()); //$NON-NLS-1$
		} else if (annot instanceof SquareAnnotation) {
			SquareAnnotation sqrAnnot = (SquareAnnotation) annot;
			annotElem = new StructTree ("square"); //$NON-NLS-1$
			// putColor writes nothing when there is no fill color.
			putColor (annotElem, "interior-color", sqrAnnot.getFillColor()); //$NON-NLS-1$
		} else if (annot instanceof CircleAnnotation) {
			CircleAnnotation cirAnnot = (CircleAnnotation) annot;
			annotElem = new StructTree ("circle"); //$NON-NLS-1$
			putColor (annotElem, "interior-color", cirAnnot.getFillColor()); //$NON-NLS-1$
		} else if (annot instanceof InkAnnotation) {
			annotElem = new StructTree ("ink"); //$NON-NLS-1$
			// Ink strokes are written from annotDict's InkList in PDF space, not from the
			// annotation's transformed points.
			writeInkList (annotElem, annotDict);
		} else if (annot instanceof LinkAnnotation) {
			annotElem = new StructTree ("link"); //$NON-NLS-1$
		} else if (annot instanceof PopupAnnotation && isPopup){
			annotElem = new StructTree("popup");
			if (((PopupAnnotation)annot).isOpen())
				annotElem.setAttribute("open", "yes");
			else
				annotElem.setAttribute("open", "no");
		}
		
		if (annotElem != null)
		{
			// The element is attached to its parent before its attributes are filled in.
			parentElem.addChild(annotElem);
			
			/**
			 * CONTENTS
			 */
			if (annotDict.getIgnoreCase ("Rotate") != null)
				annotElem.setAttribute ("rotation", new Double (PdfUtil2.toDouble(annotDict.getIgnoreCase ("Rotate")))); //$NON-NLS-1$
			
			// Rotate and CA are copied as numbers into rotation and opacity.
			if (annotDict.getIgnoreCase ("CA") != null)
				annotElem.setAttribute ("opacity", new Double (PdfUtil2.toDouble(annotDict.getIgnoreCase ("CA")))); //$NON-NLS-1$
			
			if (annotDict.getIgnoreCase ("Contents") != null)
				putString (annotElem, "contents",	 //$NON-NLS-1$
						PdfUtil.decodeText (((StringObject) annotDict.getIgnoreCase ("Contents")).asString ()));
			
			// A popup is written nested inside this element, from the dictionary behind the Popup
			// entry; this recursion is the only way a popup is exported.
			if (annot.getPopup() != null)
				exportToXfdf(annot.getPopup(), (Dictionary) PdfObject.dereferenceQuiet (annotDict.getIgnoreCase ("Popup")), annotElem, pageNum, pageHeight, true);
			
			// rich text content
			PdfObject rc = PdfObject.dereference (annotDict.getIgnoreCase ("RC"));
			// RC may be a string or a stream. Its text is set as the raw content of an unnamed
			// child inside contents-richtext.
			if (rc != null)
			{
				String rcValue = null;
				
				if (rc instanceof StringObject)
					rcValue = ((StringObject)rc).asString();
				else if (rc instanceof PdfStream)
					rcValue = new String (((PdfStream)rc).decodeData ());
				
				StructTree contentsElem = new StructTree();
				contentsElem.setContent(rcValue);
				
				StructTree richElem = new StructTree ("contents-richtext"); //$NON-NLS-1$
				richElem.addChild(contentsElem);
				
				annotElem.addChild(richElem);
			}

			// DS and DA become child elements, the same children createXfdfAnnotation reads back.
			StringObject defaultStyle = (StringObject) annotDict.getIgnoreCase ("DS"); 
			if (defaultStyle != null)
				putString (annotElem, "defaultstyle", defaultStyle.asString()); //$NON-NLS-1$

			StringObject da = (StringObject) annotDict.getIgnoreCase ("DA"); 
			if (da != null)
				putString (annotElem, "defaultappearance", da.asString()); //$NON-NLS-1$
			
			/**
			 * PROPERTIES
			 */
			annotElem.setAttribute ("page", pageNum.toString ()); //$NON-NLS-1$
			
			StringObject title = (StringObject) annotDict.getIgnoreCase ("T"); 
			if (title != null)
				annotElem.setAttribute ("title", title.asString()); //$NON-NLS-1$
			
			// flags is always written, even as an empty string.
			annotElem.setAttribute ("flags", flagsToString (annot)); //$NON-NLS-1$
			
			StringObject date = (StringObject) annotDict.getIgnoreCase ("M"); 
			if (date != null)
				annotElem.setAttribute ("date", date.asString()); //$NON-NLS-1$
			
			putColor (annotElem, "color", annot.getColor ()); //$NON-NLS-1$
			
			// The third Border entry becomes width. BS, checked afterwards, overwrites width and
			// adds style.
			PdfObject obj = annotDict.get("Border");
			if(obj != null){
				PdfArray borderArray = (PdfArray) PdfObject.dereferenceQuiet(obj);
				annotElem.setAttribute ("width", DECIMAL_FORMAT.format(PdfUtil2.toFloat(borderArray.get(2)))); //$NON-NLS-1$
			}
			
			Dictionary bs = (Dictionary) annotDict.getIgnoreCase ("BS");
			if ( bs != null)
			{
				annotElem.setAttribute ("width", DECIMAL_FORMAT.format(PdfUtil2.toFloat(bs.getIgnoreCase (WIDTH_KEY)))); //$NON-NLS-1$
				annotElem.setAttribute ("style", getBorderStyleName (bs)); //$NON-NLS-1$
			}
			
			if (annotDict.getIgnoreCase ("Name") != null)
				annotElem.setAttribute ("icon", ((NameObject) annotDict.getIgnoreCase ("Name")).getValue ()); //$NON-NLS-1$
			
			if (annotDict.getIgnoreCase ("NM") != null)
				annotElem.setAttribute ("name", ((StringObject) annotDict.getIgnoreCase ("NM")).asString ()); //$NON-NLS-1$

			// Rect is taken from the annotation's bounds, converted back to PDF space with
			// pageHeight by PdfUtil.toPdfArray, and each of its four values is formatted with
			// DECIMAL_FORMAT.
			PdfArray rectArr = PdfUtil.toPdfArray (annot.getBounds (), pageHeight);
			String	d1 = DECIMAL_FORMAT.format(((PdfReal) rectArr.get (0)).getValue());
			String	d2 = DECIMAL_FORMAT.format(((PdfReal) rectArr.get (1)).getValue());
			String	d3 = DECIMAL_FORMAT.format(((PdfReal) rectArr.get (2)).getValue());
			String	d4 = DECIMAL_FORMAT.format(((PdfReal) rectArr.get (3)).getValue());
			annotElem.setAttribute ("rect", d1 + "," + d2 + "," + d3 + "," + d4); //$NON-NLS-1$ //$NON-NLS-2$
			
			/**
			 * COORDS
			 */
			if (annotDict.getIgnoreCase ("QuadPoints") != null)
			{
				// QuadPoints are written as they are, in PDF space, as one comma list: eight
				// numbers give eight comma-separated values.
				PdfArray coordsArr = (PdfArray) PdfObject.dereference (annotDict.getIgnoreCase ("QuadPoints"));
				if (coordsArr.size() >= 1)
				{
					String coordsStr = DECIMAL_FORMAT.format(PdfUtil2.toDouble(coordsArr.get (0))); 
					for (int i = 1; i < coordsArr.size (); i++)
						coordsStr += "," + DECIMAL_FORMAT.format(PdfUtil2.toDouble(coordsArr.get (i))); //$NON-NLS-1$ 
					annotElem.setAttribute ("coords", coordsStr); //$NON-NLS-1$
				}
			}
		}
	}
	
	/**
	 * 
	 * @param annotElem
	 * @return
	 */
	private static PdfArray readInkList (StructTree annotElem)
	{
		// Each gesture child becomes one array of x,y reals. Its text is split on semicolons and
		// each piece parsed by parsePoint, so "1,2;3,4" gives [1 2 3 4].
		PdfArray paths = new PdfArray();
		
		StructTree inkRoot = annotElem.getChild ("inklist"); //$NON-NLS-1$
		if (inkRoot != null)
		{
			Vector gestures = inkRoot.getChildren ("gesture"); //$NON-NLS-1$
			if (gestures != null)
			{
				for (int i = 0; i < gestures.size (); i++)
				{
					StructTree gesture = (StructTree) gestures.get (i);
					
					PdfArray points = new PdfArray();
					String coordsStr = gesture.getText();
					StringTokenizer st = new StringTokenizer (coordsStr, ";"); //$NON-NLS-1$
					if (st != null)
					{
						while (st.hasMoreElements ())
						{
							Point2D pt = parsePoint (st.nextToken ());
							points.add(new PdfReal (pt.getX()));
							points.add(new PdfReal (pt.getY()));
						}
					}
					paths.add(points);
				}
			}
		}
		
		return paths; 
	}
	
	/**
	 * 
	 * @param coords
	 * @return
	 */
	private static Point2D parsePoint (String coords)
	{
		// Splits at the first comma, so " 3.5 , 4 " gives (3.5, 4). A string with no comma makes
		// substring throw, which is caught and returns null, as does any other failure while
		// parsing.
		int comma;
		if (coords != null)
		{
			comma = coords.indexOf (","); //$NON-NLS-1$
			
			try{
				double x = PdfUtil2.toDouble(coords.substring (0, comma).trim ());
				double y = PdfUtil2.toDouble(coords.substring (comma + 1).trim ());
				
				return new Point2D.Double (x, y);
			}
			catch (Exception e ){
				if (LicenseCheck.isDebug()) {
					e.printStackTrace ();
				}
				return null;
			}
		}
		
		return null; 
	}
	
	/**
	 * 
	 * @param racine
	 * @param annotDict
	 */
	public static void writeInkList (StructTree racine, Dictionary annotDict)
	{
		// The inklist element is added even when InkList is missing or empty. Each stroke becomes
		// one gesture text of x,y pairs joined by semicolons, so [1 2 3 4] gives
		// "1.0,2.0;3.0,4.0", the form readInkList parses.
		StructTree inklist = new StructTree ("inklist"); //$NON-NLS-1$
		racine.addChild(inklist);
		
		PdfArray inkList = (PdfArray) annotDict.getIgnoreCase ("InkList");
		if (inkList != null && inkList.size () > 0)
		{
			for (int i = 0; i < inkList.size (); i++)
			{
				PdfArray inkArray = (PdfArray) inkList.get (i);
				StringBuffer buffInk = new StringBuffer (""); //$NON-NLS-1$
				
				for (int j = 0; j < inkArray.size() - 1; j += 2)
				{
					float x = PdfUtil2.toFloat(inkArray.get (j));
					float y = PdfUtil2.toFloat(inkArray.get (j + 1));
					buffInk.append (DECIMAL_FORMAT.format(x) + "," //$NON-NLS-1$
							+ DECIMAL_FORMAT.format(y));
					
					// For an even count, no semicolon follows the last pair.
					if (j != inkArray.size() - 2)
						buffInk.append (";"); //$NON-NLS-1$
				}
				putString (inklist, "gesture", buffInk.toString ()); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * 
	 * @param annot
	 * @return
	 * @throws PDFException
	 */
	private static String encodeSoundData (SoundAnnotation annot) throws PDFException
	{
		// Wraps the stored bytes in an audio stream whose length is in frames (bytes divided by
		// frame size) and converts it to big-endian when the stored format is little-endian. The
		// result is deflated frame by frame and returned as hex. Null data gives null, and I/O
		// errors become PDFException.
		try{
			byte [] pcm = annot.getSoundData ();
			if (pcm == null)
				return null;
			
			ByteArrayInputStream bais = new ByteArrayInputStream (pcm);
			AudioFormat sourceFormat = annot.getAudioFormat (); 
			
			int sampleSize = sourceFormat.getFrameSize (); 
			AudioInputStream sourceStream = new AudioInputStream (bais, sourceFormat, 
					pcm.length/sampleSize);
			
			AudioFormat af = annot.getAudioFormat ();
			
			if (!af.isBigEndian ())
			{
				AudioFormat af2 = new AudioFormat (af.getEncoding (), af.getSampleRate (), 
						af.getSampleSizeInBits (), af.getChannels (), af.getFrameSize (),
						af.getFrameRate (), true);
				
				sourceStream = AudioSystem.getAudioInputStream (af2, sourceStream);
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream ();
			DeflaterOutputStream os = new DeflaterOutputStream (baos);
			byte buf [] = new byte [af.getFrameSize ()];
			int i;
			// Reading stops at the first read that does not fill a whole frame buffer.
			while ((i = sourceStream.read (buf)) == buf.length)
				os.write (buf); 

			os.flush ();
			os.close ();
			
			return PdfUtil2.toHexString (baos.toByteArray ());
		} catch (IOException ioe){
			throw new PDFException ("Error exporting sound annotation."); //$NON-NLS-1$
		}
	}
	
	/**
	 * 
	 * @param stream
	 * @param pdf
	 * @throws PDFException
	 */
	private static void readStreamData (StructTree stream, PdfStream pdf) throws PDFException {
		// There are two accepted forms. Raw hex is decoded two digits per byte, and a
		// comma-separated filter list is copied to Filter. Filtered ascii is stored as the text's
		// bytes in the platform default charset. Any other mode and encoding combination throws.
		String encoding = stream.getAttribute ("encoding"); //$NON-NLS-1$
		String mode = stream.getAttribute ("mode"); //$NON-NLS-1$
		
		if (PdfUtil2.equalsTextIgnoreCase(mode, "raw") && PdfUtil2.equalsTextIgnoreCase(encoding, "hex")) { //$NON-NLS-1$ //$NON-NLS-2$
			String str = stream.getText();
			
			ChunkedByteBuffer baos = new ChunkedByteBuffer (512);
			
			for (int j = 0; j < str.length(); ) {
				// Line breaks between hex digits are skipped, so hex wrapped over several lines
				// still decodes.
				if (str.charAt (j) == '\n' || str.charAt (j) == '\r') {
					j++;
					continue;
				}
				// Each pair of hex digits makes one byte: "4a0F" gives 0x4A and 0x0F.
				byte c = (byte) Integer.parseInt (str.substring (j, j + 2), 16);
				baos.writeByte(c);
				j += 2;
			}
			
			pdf.setData (baos.toByteArray ());
			
			String filter = stream.getAttribute ("filter"); //$NON-NLS-1$
			
			if (filter != null) {
				StringTokenizer st = new StringTokenizer (filter, ","); //$NON-NLS-1$
				PdfArray filterArr = new PdfArray();
				
				while (st.hasMoreTokens ()) {
					String m = st.nextToken ();
					filterArr.add(new NameObject (m));
				}
				
				// Filter names stay as written, for example FlateDecode as exportToXfdf writes it,
				// so the stream keeps its compressed bytes and declares how to decode them.
				pdf.put ("Filter", filterArr);
			}
		} else if (PdfUtil2.equalsTextIgnoreCase(mode, "filtered") && PdfUtil2.equalsTextIgnoreCase(encoding, "ascii")) { //$NON-NLS-1$ //$NON-NLS-2$
			pdf.setData (stream.getText().getBytes ());
		} else
			throw new PDFException ("Unsupported mode / encoding combination: " +  //$NON-NLS-1$
					mode + ", " + encoding); //$NON-NLS-1$
	}
}
