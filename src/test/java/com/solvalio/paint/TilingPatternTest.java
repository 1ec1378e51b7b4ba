package com.solvalio.paint;

import static com.solvalio.document.TestPdfs.pdf;
import static com.solvalio.document.TestPdfs.stream;
import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.render.Document;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/**
 * A page filled with a tiling pattern whose steps are larger than its cell, drawn by render.Document.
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
		int[][] red = { { 5, 5 }, { 25, 5 }, { 85, 5 }, { 65, 30 }, { 85, 55 } };
		int[][] white = { { 15, 5 }, { 35, 5 }, { 65, 20 }, { 65, 40 }, { 95, 60 }, { 150, 5 } };
		for (int[] p : red)
			assertEquals(0xff0000, page.getRGB(p[0], 199 - p[1]) & 0xffffff, p[0] + "," + p[1]);
		for (int[] p : white)
			assertEquals(0xffffff, page.getRGB(p[0], 199 - p[1]) & 0xffffff, p[0] + "," + p[1]);
	}
}
