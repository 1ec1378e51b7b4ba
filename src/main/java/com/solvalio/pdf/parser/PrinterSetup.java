/*
 * Points a PrinterJob at the print service whose name matches the given printer name.
 */
package com.solvalio.pdf.parser;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;

public class PrinterSetup {
	public static void selectPrinter (PrinterJob printJob, String printerName) throws PrinterException {
		PrintServiceAttributeSet attrSet = new HashPrintServiceAttributeSet();
		attrSet.add (new PrinterName(printerName, null));
		// A null flavor lets services of any document flavor match. The first match is used, and
		// when nothing matches a PrinterException naming the printer is thrown.
		PrintService[] service = PrintServiceLookup.lookupPrintServices(null, attrSet);
		if (service.length > 0)
			printJob.setPrintService(service[0]);
		else
			throw new PrinterException ("No Such Printer: " + printerName);
	}
}
