/*
 * Prints a two-page test file through PDFPrint, first as the Pageable a PrinterJob would take and
 * then through PDFPrint.print itself. Page 1 is drawn into a white 200x200 image and checked at
 * one pixel. The settings are applied before any page format is read, and the formats asserted
 * afterwards depend on them.
 */
package com.solvalio.pdfPrint;

import static com.solvalio.document.TestPdfs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.pdf.PrintSettings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Printing a file through the PDFPrint facade's Pageable and Printable, into an image.
 */
class PDFPrintTest {

	@Test
	void printsThroughPageableAndPrintable() throws Exception {
		File f = file(twoPages(""));
		PDFPrint print = new PDFPrint(f.getPath(), null);
		// The user's page format is used; without this the format comes from the printer job.
		PrintSettings settings = new PrintSettings(false, true, false, false);
		settings.setForceUserMargins(true);
		print.setPrintSettings(settings);
		// Both the facade and its Pageable report the same page count.
		assertEquals(2, print.getNumberOfPages());
		PageFormat page = print.getPageFormat(1);
		assertEquals(300, page.getWidth());
		assertEquals(100, page.getHeight());

		Pageable pageable = print.getPageable(PrinterJob.getPrinterJob());
		assertEquals(2, pageable.getNumberOfPages());
		Printable printable = pageable.getPrintable(0);
		BufferedImage im = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 200, 200);
		// Page index 0 exists and draws; index 2 is past the two pages, so print answers
		// NO_SUCH_PAGE.
		assertEquals(Printable.PAGE_EXISTS, printable.print(g, print.getPageFormat(0), 0));
		assertEquals(Printable.NO_SUCH_PAGE, print.print(g, print.getPageFormat(0), 2));
		g.dispose();
		// The page's red square at 10,10-60,60 (PDF space) lands on the same 200x200 sheet.
		assertEquals(0xff0000, rgb(im, 50, 185));
	}
}
