/*
 * Builds a PDF form XObject on top of the PdfPage machinery. The constructor sizes it from a
 * rectangle, wraps the inherited page dictionary in a ContentBuilder, and adds the form keys and a
 * bounding box. Drawing then goes through that same object as the content stream, and content
 * changes are passed up to the owning page.
 */
package com.solvalio.annotations;

import com.solvalio.document.PdfDocument;
import com.solvalio.document.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfArray;

import java.awt.geom.Rectangle2D;

public class FormXObject extends PdfPage {
	private PdfPage parent;
	
	public FormXObject(PdfDocument  doc, PdfPage parent, Rectangle2D mediaBox) throws PDFException {
		super(doc, mediaBox.getWidth(), mediaBox.getHeight(), null);
		// This must happen before the puts below and before getContentStream, which casts the
		// dictionary back to ContentBuilder.
		pageDictionary = new ContentBuilder(pageDictionary);
		this.parent = parent;
		
		this.mediaBox = mediaBox;
		
		this.pageDictionary.put("Type", new NameObject("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		this.pageDictionary.put("Subtype", new NameObject("Form")); //$NON-NLS-1$ //$NON-NLS-2$
		this.pageDictionary.put("FormType", new NumberObject(1)); //$NON-NLS-1$
		PdfArray bbox = new PdfArray();
		// The casts truncate, so an x of 10.7 is written as 10.
		bbox.add(new NumberObject((int)mediaBox.getX()));
		bbox.add(new NumberObject((int)mediaBox.getY()));
		bbox.add(new NumberObject((int)mediaBox.getWidth()));
		bbox.add(new NumberObject((int)mediaBox.getHeight()));
		this.pageDictionary.put("BBox", bbox); //$NON-NLS-1$
	}

	public Dictionary getDictionary() {
		return pageDictionary;
	}
	
	protected ContentBuilder getContentStream() throws PDFException {
		return (ContentBuilder)pageDictionary;
	}

	public void fireContentChanged() {
		// A form with no parent page ends the notification here.
		if(parent != null)
			parent.fireContentChanged();
	}
}
