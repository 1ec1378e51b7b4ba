/*
 * Maps DeviceN colors to AWT colors by running the tint transform and handing its output to the
 * alternate color space. When every colorant is named None, the result is always fully
 * transparent.
 */
package com.solvalio.colorspace;

import com.solvalio.function.Function;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.parser.PdfUtil2;

import java.awt.Color;

public class DeviceNColorSpace implements ColorSpace2 {

	private ColorSpace2 alternateSpace;
	private Function tintTransform;
	private int numComponents;
	private float[] buffer;
	private boolean allNone;
	
	private static final Color NONE_COLOR = new Color(0, 0, 0, 0);
	
	public DeviceNColorSpace(PdfArray array, ColorSpace2 alternate, Function tint) {
		alternateSpace = alternate;
		tintTransform = tint;
		// Every array entry must be a NameObject, or the cast in the loop below throws; an empty
		// array leaves allNone true.
		numComponents = array.size();
		buffer = new float[array.size()];
		allNone = true;
		
		// Colorants all named "None" paint nothing
		for (int i = 0; i < array.size(); i++) {
			if (!PdfUtil2.equalsText(((NameObject) array.get(i)).getValue(), "None")) {
				allNone = false;
				break;
			}
		}
	}
	
	public Color toColor(float[] color) {
		if (allNone) {
			return NONE_COLOR;
		}
		
		try {
			float[] altComponents = tintTransform.evaluate(color);
			return alternateSpace.toColor(altComponents);
		}
		catch (PDFException e) {
			// A failing tint transform paints black rather than propagating the error.
			return Color.black;
		}
	}
	
	public int toRGB(int[] input) {
		for (int i = 0; i < input.length; i++) {
			// Bytes scale into the reused buffer as 0..1, so 255 gives 1.0 and 128 about 0.502.
			// The input may hold no more entries than there are components.
			buffer[i] = input[i] / 255f;
		}
		return toColor(buffer).getRGB();
	}
	
	public int getNumComponents() {
		return numComponents;
	}
}
