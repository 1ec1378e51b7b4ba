/*
 * Reuses ContentStreamParser's parsing but overrides keyword creation, so each keyword the parser
 * produces becomes a CMapOperator.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.CMapOperator;
import com.solvalio.pdf.objects.PdfObject;

public class NamedObjectResolver extends ContentStreamParser {

	@Override
	protected PdfObject createKeyword(String word) throws PDFException {
		return new CMapOperator(word);
	}

}
