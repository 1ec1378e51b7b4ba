package com.solvalio.pdf.filters;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;

/**
 * A stream filter that decodes data with the filter's decode parameters.
 */
public interface StreamFilter {

	/**
	 * @param in the encoded data
	 * @param decodeParams the filter's DecodeParms, or null
	 * @return the decoded data
	 */
	public byte[] decode(byte[] in, Dictionary decodeParams) throws PDFException;
}
