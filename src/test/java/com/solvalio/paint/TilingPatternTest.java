/*
 * Builds one-page PDFs with TestPdfs and renders them through render.Document at 200 by 200
 * pixels, which is one pixel per unit of the 200-unit MediaBox. Probe points are given in PDF
 * coordinates and turned into image rows with 199 - y.
 */
package com.solvalio.paint;

import static com.solvalio.document.TestPdfs.pdf;
import static com.solvalio.document.TestPdfs.stream;
import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.render.Document;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/**
 * Pages filled with a tiling pattern and with shadings, drawn by render.Document.
 */
class TilingPatternTest {

	@Test
	void tilesRepeatAtTheirSteps() throws Exception {
		// a 10 x 10 red cell every 20 units across and 25 up, filling the lower-left 100 x 100
		byte[] file = pdf("1 << /Type /Catalog /Pages 3 0 R >>", "2 << >>",
				"3 << /Type /Pages /Kids [4 0 R] /Count 1 >>",
				"4 << /Type /Page /Parent 3 0 R /MediaBox [0 0 200 200] /Contents 5 0 R /Resources << /Pattern << /P1 6 0 R >> >> >>",
				"5 " + stream("", "/Pattern cs /P1 scn 0 0 100 100 re f"),
				"6 " + stream("/PatternType 1 /PaintType 1 /TilingType 1 /BBox [0 0 10 10] /XStep 20 /YStep 25 /Resources << >>",
						"1 0 0 rg 0 0 10 10 re f"));
		BufferedImage page = new Document(new ByteArrayInputStream(file), null).getPage(0).renderImage(200, 200, true);
		// Cells cover x 20i to 20i+10 and y 25j to 25j+10. So 65,30 lies in the cell at 60,25,
		// while 65,20 and 65,40 fall in the gaps, and 150,5 is outside the filled square.
		int[][] red = { { 5, 5 }, { 25, 5 }, { 85, 5 }, { 65, 30 }, { 85, 55 } };
		int[][] white = { { 15, 5 }, { 35, 5 }, { 65, 20 }, { 65, 40 }, { 95, 60 }, { 150, 5 } };
		for (int[] p : red)
			assertEquals(0xff0000, page.getRGB(p[0], 199 - p[1]) & 0xffffff, p[0] + "," + p[1]);
		for (int[] p : white)
			assertEquals(0xffffff, page.getRGB(p[0], 199 - p[1]) & 0xffffff, p[0] + "," + p[1]);
	}

	@Test
	void shadingsDrawTheirColoursInPlace() throws Exception {
		// An axial pattern fill (Matrix, not the 2x CTM, places its red-to-blue axis at x 0..100) and
		// a radial sh clipped to 100..200 (red centre at 150,150 to blue at radius 40, not extended).
		String fn = "/Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >>";
		byte[] file = pdf("1 << /Type /Catalog /Pages 3 0 R >>", "2 << >>",
				"3 << /Type /Pages /Kids [4 0 R] /Count 1 >>",
				"4 << /Type /Page /Parent 3 0 R /MediaBox [0 0 200 200] /Contents 5 0 R /Resources << /Pattern << /P1 6 0 R >>"
						+ " /Shading << /S1 << /ShadingType 3 /ColorSpace /DeviceRGB /Coords [150 150 0 150 150 40] " + fn + " >> >> >> >>",
				"5 " + stream("", "q 2 0 0 2 0 0 cm /Pattern cs /P1 scn 0 0 50 50 re f Q q 100 100 100 100 re W n /S1 sh Q"),
				"6 << /PatternType 2 /Matrix [1 0 0 1 50 0] /Shading << /ShadingType 2 /ColorSpace /DeviceRGB"
						+ " /Coords [-50 0 50 0] " + fn + " >> >>");
		BufferedImage page = new Document(new ByteArrayInputStream(file), null).getPage(0).renderImage(200, 200, true);
		// x, y, expected red part (blue is 255 less it); -1 for white
		int[][] expect = { { 10, 10, 230 }, { 50, 50, 128 }, { 90, 90, 26 }, { 150, 150, 255 }, { 170, 150, 128 },
				{ 180, 150, 64 }, { 195, 150, -1 }, { 150, 50, -1 } };
		// Axial t is x / 100 and red is 255 * (1 - t): 230 at x 10, 128 at x 50, 26 at x 90.
		// Radial t is distance / 40: red is 128 at 20 units from the centre and 64 at 30. 195,150
		// lies 45 away, beyond the circle, which is not extended, and 150,50 is outside the clip.
		for (int[] p : expect) {
			int rgb = page.getRGB(p[0], 199 - p[1]) & 0xffffff;
			int red = rgb >> 16, blue = rgb & 0xff;
			String at = p[0] + "," + p[1] + ": " + Integer.toHexString(rgb);
			if (p[2] < 0) {
				assertEquals(0xffffff, rgb, at);
			} else {
				// Allows 5 levels either way; blue must be about 255 - red, and green must be
				// exactly 0.
				assertTrue(Math.abs(red - p[2]) < 6 && Math.abs(blue - 255 + p[2]) < 6 && (rgb & 0xff00) == 0, at);
			}
		}
	}
}
