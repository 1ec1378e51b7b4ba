/*
 * Drives PdfImageExtractor over a two-page test PDF: it checks page sizes, rendering at different
 * scales and resolutions, and writing single pages as PNG, JPEG and TIFF. It also writes the whole
 * document as one multi-image file. physX reads a PNG's pHYs so the written resolution can be
 * checked against the requested dpi. The last test goes the other way, turning PNG, JPEG and TIFF
 * files into PDF pages and reading the saved file back with PdfDocument.
 */
package com.solvalio.images;

import static com.solvalio.document.TestPdfs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.document.PdfDocument;
import com.solvalio.pdf.PDFException;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Page images rendered and written through the PdfImageExtractor facade, and images made into a
 * PDF.
 */
class PdfImageExtractorTest {
	@TempDir
	File dir;

	/**
	 * Each test gets a fresh extractor over the same bytes, so no state carries from one test to
	 * another.
	 */
	static PdfImageExtractor extractor() throws PDFException {
		return new PdfImageExtractor(new ByteArrayInputStream(twoPages("")), null);
	}

	static BufferedImage read(ByteArrayOutputStream out) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
	}

	/** The pixels per metre of a PNG's pHYs */
	static String physX(ByteArrayOutputStream png) throws Exception {
		ImageReader pr = ImageIO.getImageReadersByFormatName("png").next();
		pr.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(png.toByteArray())));
		// Reads the native PNG metadata tree and takes the first pHYs node; item(0) is null when
		// the PNG has no pHYs.
		IIOMetadataNode phys = (IIOMetadataNode) ((IIOMetadataNode) pr.getImageMetadata(0).getAsTree("javax_imageio_png_1.0"))
				.getElementsByTagName("pHYs").item(0);
		return phys.getAttribute("pixelsPerUnitXAxis");
	}

	@Test
	void rendersPagesAndRegions() throws Exception {
		PdfImageExtractor ex = extractor();
		assertEquals(300, ex.getPageWidth(1));
		assertEquals(100, ex.getPageHeight(1));
		// Page 0 renders 200 pixels wide at the default scale, so at scale 2 the same point 50,185
		// is sampled at 100,370.
		BufferedImage im = ex.renderPage(0);
		assertEquals(200, im.getWidth());
		assertEquals(0xff0000, rgb(im, 50, 185));
		BufferedImage big = ex.renderPage(0, 2.0);
		assertEquals(400, big.getWidth());
		assertEquals(0xff0000, rgb(big, 100, 370));
		assertEquals(0xffffff, rgb(big, 70, 250));
		BufferedImage region = ex.renderRegion(0, new Rectangle2D.Double(10, 140, 50, 50), 144);
		// A region 50 units wide at 144 dpi is 50 * 144 / 72 = 100 pixels.
		assertEquals(100, region.getWidth());
		assertEquals(0xff0000, rgb(region, 5, 5));
		assertEquals(0xff0000, rgb(region, 95, 95));
	}

	@Test
	void writesPageImagesInFormats() throws Exception {
		PdfImageExtractor ex = extractor();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ex.writeImage(0, png, 144);
		assertEquals(400, read(png).getWidth());
		// 144 dpi is 144 / 0.0254 = 5669.3 pixels per metre, which is written rounded up as 5670.
		assertEquals("5670", physX(png));

		ByteArrayOutputStream good = new ByteArrayOutputStream(), poor = new ByteArrayOutputStream();
		ex.writeImage(0, good, 72, 0.95f);
		ex.writeImage(0, poor, 72, 0.1f);
		assertTrue(poor.size() < good.size());
		int c = rgb(read(good), 50, 185);
		// Red within JPEG loss: the red byte is above 230, and keeping the low 16 bits below
		// 0x2020 holds green and blue near zero.
		assertTrue((c >> 16) > 230 && (c & 0xffff) < 0x2020, Integer.toHexString(c));

		ByteArrayOutputStream tif = new ByteArrayOutputStream();
		ex.writeImage(1, tif, 72, "tiff");
		assertEquals(300, read(tif).getWidth());
		assertThrows(PDFException.class, () -> ex.writeImage(1, new ByteArrayOutputStream(), 72, "nosuchformat"));
	}

	@Test
	void writesWholeDocumentAsMultiPageTiffOrOnePageImage() throws Exception {
		PdfImageExtractor ex = extractor();
		File f = new File(dir, "all.tif");
		// At 36 dpi, half of 72, the two pages come out 100 and 150 pixels wide.
		ex.writeImage(f.getPath(), 36, "tiff");
		ImageReader r = ImageIO.getImageReadersByFormatName("tiff").next();
		r.setInput(ImageIO.createImageInputStream(f));
		assertEquals(2, r.getNumImages(true));
		assertEquals(100, r.getWidth(0));
		assertEquals(150, r.getWidth(1));
		// A document of two pages cannot go into a single-image format, so PNG is refused.
		assertThrows(PDFException.class, () -> ex.writeImage(new ByteArrayOutputStream(), 72, "png"));
		// a JPEG file holds one image too
		assertThrows(PDFException.class, () -> ex.writeImage(new ByteArrayOutputStream(), 72, "jpeg"));

		File png = new File(dir, "a.png");
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		// An extractor opened on one image has a single page, so the whole-document PNG write
		// succeeds here.
		PdfImageExtractor one = new PdfImageExtractor();
		one.openFromPath(png.getPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		one.writeImage(out, 100, "png");
		// as page by page: 100 dpi is 3937.008 pixels per metre, rounded up
		assertEquals("3938", physX(out));
	}

	@Test
	void makesImagesIntoPdf() throws Exception {
		BufferedImage im = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		File png = new File(dir, "a.png"), jpg = new File(dir, "a.jpg"), tif = new File(dir, "a.tif");
		ImageIO.write(im, "png", png);
		ImageIO.write(im, "jpeg", jpg);
		ImageIO.write(im, "tiff", tif);
		PdfImageExtractor ex = new PdfImageExtractor();
		ex.loadFromFile(jpg.getPath());
		ex.openFromPath(png.getPath());
		ex.openFile(tif.getPath());
		ex.openFileWithFlags(png.getPath(), 10);
		// Each of the four open calls adds one page, whichever method name is used.
		assertEquals(4, ex.getPageCount());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ex.saveTo(out);
		PdfDocument back = new PdfDocument(new ByteArrayInputStream(out.toByteArray()), null);
		assertEquals(4, back.getPageCount());
		// The 40-pixel image gives a page 40 units wide; the fourth page, opened with 10, is 10
		// units wide.
		assertEquals(40, back.getPdfPage(0).getMediaWidth());
		assertEquals(10, back.getPdfPage(3).getMediaWidth());
		// The source images are zero-filled, so the rendered TIFF page is black.
		assertEquals(0x000000, rgb(back.getPdfPage(2).renderImage(72), 1, 18));
	}
}
