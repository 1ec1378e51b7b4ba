/*
 * Builds a PDF page exactly as big as an image and fills it with that image. The constructor
 * registers the image in the page resources and writes a content stream that draws it.
 */
package com.solvalio.document.content;

import com.solvalio.annotations.ContentBuilder;
import com.solvalio.annotations.ImageXObject;
import com.solvalio.document.PdfDocument;
import com.solvalio.document.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.IndirectRef;

/**
 * A page that shows one image, sized to the image's display size.
 */
public class ImagePage extends PdfPage {

	/**
	 * @param watermarkFont
	 *            the font for the unlicensed watermark, passed on to the page as given
	 */
	public ImagePage(PdfDocument document, ImageXObject image, IndirectRef watermarkFont) throws PDFException {
		super(document, image.getWidth(), image.getHeight(), watermarkFont);
		// addImage returns the resource name that the Do operator below must use to refer to the
		// image.
		String name = resources.addImage(pageDictionary, image.toReference());
		ContentBuilder content = getContentStream();
		// An image XObject is drawn into the unit square, so the cm matrix scales it to width by
		// height at the origin. The q and Q pair keeps that scale from affecting anything appended
		// later.
		content.append("q " + image.getWidth() + " 0 0 " + image.getHeight() + " 0 0 cm /" + name + " Do Q\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
