/*
 * Builds the ExtGState dictionary that holds a stroking alpha and a fill alpha, and keeps both
 * values as plain fields for reading back.
 */
package com.solvalio.document.content;

import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.PdfReal;

/**
 * The graphics state parameter dictionary (ExtGState) that the page graphics use for alpha: x is
 * the stroking alpha (CA) and y the non-stroking alpha (ca). The document keeps one per value
 * pair.
 */
public class PointRef extends Dictionary {
	private double x;
	private double y;

	/**
	 * The fill alpha is the first argument, but x holds the second argument, the stroke alpha, so
	 * callers must not swap the order.
	 */
	public PointRef(double fillAlpha, double strokeAlpha) {
		this.x = strokeAlpha;
		this.y = fillAlpha;
		put("Type", new NameObject("ExtGState")); //$NON-NLS-1$ //$NON-NLS-2$
		put("CA", new PdfReal(strokeAlpha)); //$NON-NLS-1$
		put("ca", new PdfReal(fillAlpha)); //$NON-NLS-1$
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
