package com.solvalio.colorspace;

import static com.solvalio.function.PdfObjects.parse;
import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.pdf.PDFException;
import com.solvalio.render.RenderContext;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/**
 * Colour spaces made by ColorSpaceFactory from their PDF definitions, converting known components.
 */
class ColorSpaceTest {

	static ColorSpace2 space(String definition) throws Exception {
		RenderContext rc = new RenderContext();
		return rc.getLayers().getColorSpace(parse(definition), null, rc);
	}

	static int rgb(Color c) {
		return c.getRGB() & 0xffffff;
	}

	@Test
	void deviceCmykSubtractsInkAndBlack() throws Exception {
		ColorSpace2 cmyk = space("/DeviceCMYK");
		assertEquals(0x00ffff, rgb(cmyk.toColor(new float[] { 1, 0, 0, 0 })));
		assertEquals(0x4c4c4c, cmyk.toRGB(new int[] { 0, 0, 0, 179 }) & 0xffffff);
		// the short name of inline images
		assertSame(cmyk, space("/CMYK"));
	}

	@Test
	void calRgbGoesThroughXyz() throws Exception {
		// sRGB primaries and gamma: components come back close to what they were
		ColorSpace2 cal = space("[/CalRGB << /WhitePoint [0.9505 1 1.089] /Gamma [2.2 2.2 2.2] "
				+ "/Matrix [0.4124 0.2126 0.0193 0.3576 0.7152 0.1192 0.1805 0.0722 0.9505] >>]");
		Color gray = cal.toColor(new float[] { 0.5f, 0.5f, 0.5f });
		assertEquals(128, gray.getRed(), 2);
		assertEquals(128, gray.getGreen(), 2);
		assertEquals(128, gray.getBlue(), 2);
		Color red = cal.toColor(new float[] { 1, 0, 0 });
		assertTrue(red.getRed() > 250 && red.getGreen() < 5 && red.getBlue() < 5, red.toString());
	}

	@Test
	void indexedLooksUpThePalette() throws Exception {
		ColorSpace2 indexed = space("[/Indexed /DeviceRGB 2 <FF0000 00FF00 0000FF>]");
		assertEquals(0x00ff00, rgb(indexed.toColor(new float[] { 1 })));
		assertEquals(0x0000ff, indexed.toRGB(new int[] { 2 }) & 0xffffff);
		// a base space given in CMYK is turned into RGB entries
		ColorSpace2 fromCmyk = space("[/I /DeviceCMYK 0 (\u0000\u00ff\u0000\u0000)]");
		assertEquals(0xff00ff, fromCmyk.toRGB(new int[] { 0 }) & 0xffffff);
		assertThrows(PDFException.class, () -> space("[/Indexed /DeviceRGB 256 <00>]"));
	}

	@Test
	void separationRunsTheTintTransform() throws Exception {
		String magenta = "/DeviceCMYK << /FunctionType 2 /Domain [0 1] /C0 [0 0 0 0] /C1 [0 1 0 0] /N 1 >>]";
		ColorSpace2 spot = space("[/Separation /Spot " + magenta);
		assertEquals(0xff00ff, rgb(spot.toColor(new float[] { 1 })));
		assertEquals(0xff80ff, rgb(spot.toColor(new float[] { 0.5f })), 0x000100);

		// /All paints every separation: tint 1 is black whatever the transform; /None paints nothing
		assertEquals(0x000000, rgb(space("[/Separation /All " + magenta).toColor(new float[] { 1 })));
		assertEquals(0, space("[/Separation /None " + magenta).toColor(new float[] { 1 }).getAlpha());

		// DeviceN with a type 4 tint transform: two inks into gray
		ColorSpace2 deviceN = space("[/DeviceN [/A /B] /DeviceGray " + com.solvalio.function.PdfObjects.stream(
				"/FunctionType 4 /Domain [0 1 0 1] /Range [0 1]", "{ add 1 exch sub }") + "]");
		assertEquals(0x7f7f7f, rgb(deviceN.toColor(new float[] { 0.25f, 0.25f })), 0x010101);
	}

	@Test
	void unknownSpacesAreRejected() {
		assertThrows(PDFException.class, () -> space("[/Spectral 3]"));
		assertThrows(PDFException.class, () -> new RenderContext().getLayers().getColorSpace(null, null, null));
	}
}
