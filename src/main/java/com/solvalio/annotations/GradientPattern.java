/*
 * Turns a java.awt GradientPaint into a PDF pattern dictionary of PatternType 2. It holds an axial
 * shading in DeviceRGB, whose colour comes from an interpolation function between the paint's two
 * colours. The constructor builds the whole dictionary at once. The name and the paint are kept
 * alongside it for callers, and samePaint lets callers check whether an existing pattern already
 * matches a paint.
 */
package com.solvalio.annotations;

import java.awt.GradientPaint;

import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfReal;

public class GradientPattern extends Dictionary {
	private GradientPaint gradient;
	/**
	 * The name is held on the object only and is never put into the dictionary.
	 */
	private String name;
	private static final String TYPE = "Type"; //$NON-NLS-1$
	private static final String PATTERN_TYPE = "PatternType"; //$NON-NLS-1$
	private static final String SHADING = "Shading"; //$NON-NLS-1$
	private static final String SHADING_TYPE = "ShadingType"; //$NON-NLS-1$
	private static final String COLOR_SPACE = "ColorSpace"; //$NON-NLS-1$
	private static final String COORDS = "Coords"; //$NON-NLS-1$
	private static final String EXTEND = "Extend"; //$NON-NLS-1$
	
	public GradientPattern(String name, GradientPaint gradient, double pageHeight) {
		this.name = name;
		// This must be assigned before buildShading runs, because buildShading reads this field
		// rather than its grad argument.
		this.gradient = gradient;
		
		put(TYPE, new NameObject("Pattern")); //$NON-NLS-1$
		put(PATTERN_TYPE, new NumberObject(2));
		
		put(SHADING, buildShading(gradient, pageHeight));
	}
	
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public GradientPaint getPaint() {
		return gradient;
	}

	private Dictionary buildShading(GradientPaint grad, double pageHeight) {
		Dictionary shading = new Dictionary();
		
		shading.put(SHADING_TYPE, new NumberObject(2));
		shading.put(COLOR_SPACE, new NameObject("DeviceRGB")); //$NON-NLS-1$
		
		// y values are flipped into PDF page space (origin at bottom)
		PdfArray coords = new PdfArray();
		coords.add(new PdfReal(gradient.getPoint1().getX()));
		// With a pageHeight of 792, a point at y 100 becomes 692.
		coords.add(new PdfReal(pageHeight - gradient.getPoint1().getY()));

		coords.add(new PdfReal(gradient.getPoint2().getX()));
		coords.add(new PdfReal(pageHeight - gradient.getPoint2().getY()));
		
		shading.put(COORDS, coords);
		
		Dictionary colorFunction = new Dictionary();
		colorFunction.put("FunctionType", new NumberObject(2)); //$NON-NLS-1$
		
		PdfArray domain = new PdfArray();
		domain.add(new NumberObject(0));
		domain.add(new NumberObject(1));
		colorFunction.put("Domain", domain); //$NON-NLS-1$
		
		PdfArray c0 = new PdfArray();
		// Only the first three components are written, each in the range 0 to 1, so the alpha
		// value that getComponents appends is dropped.
		float[] c0comp = gradient.getColor1().getComponents(null);
		c0.add(new PdfReal(c0comp[0]));
		c0.add(new PdfReal(c0comp[1]));
		c0.add(new PdfReal(c0comp[2]));
		colorFunction.put("C0", c0); //$NON-NLS-1$
		
		PdfArray c1 = new PdfArray();
		float[] c1comp = gradient.getColor2().getComponents(null);
		c1.add(new PdfReal(c1comp[0]));
		c1.add(new PdfReal(c1comp[1]));
		c1.add(new PdfReal(c1comp[2]));
		colorFunction.put("C1", c1); //$NON-NLS-1$
		
		// An exponent of 1 makes the blend linear, so at t 0.5 each channel is halfway between C0
		// and C1.
		colorFunction.put("N", new NumberObject(1)); //$NON-NLS-1$
		
		shading.put("Function", colorFunction); //$NON-NLS-1$
		
		PdfArray extend = new PdfArray();
		// Both flags are true, so the end colours continue past each end point instead of leaving
		// the area outside unpainted.
		extend.add(new PdfBoolean(true));
		extend.add(new PdfBoolean(true));
		
		shading.put(EXTEND, extend);
		
		return shading;
	}
	
	
	/**
	 * Compares only the two colours and the two end points, so paints that differ just in their
	 * cyclic flag count as the same.
	 */
	public static boolean samePaint(GradientPaint paint1, GradientPaint paint2) {
		if(paint1.getColor1().equals(paint2.getColor1()) &&
		   paint1.getColor2().equals(paint2.getColor2()) &&
		   paint1.getPoint1().equals(paint2.getPoint1()) &&
		   paint1.getPoint2().equals(paint2.getPoint2()))
				return true;
	
		return false;
	}
}
