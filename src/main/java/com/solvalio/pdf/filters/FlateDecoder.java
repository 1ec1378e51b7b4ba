/*
 * Inflates zlib-wrapped Flate data with java.util.zip.Inflater and collects the output in a
 * ChunkedByteBuffer. When decode parameters are supplied, the result is also passed through
 * PredictorDecoder.
 */
package com.solvalio.pdf.filters;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.parser.ChunkedByteBuffer;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 *  Decodes Flate (zlib/deflate) compressed data, applying predictor decoding when
 *  decode parameters are given.
 */
public class FlateDecoder implements StreamFilter {

	@Override
	public byte[] decode(byte[] in, Dictionary decodeParams) throws PDFException {
		if (in.length <= 1)
			return in;
		
		Inflater inflater = new Inflater();		
		inflater.setInput(in);
		
		ChunkedByteBuffer cbb = new ChunkedByteBuffer();
		byte[] writeBuf = new byte[512];
				
		try {
			int numRead;
			do {
				numRead = inflater.inflate(writeBuf);
				if (numRead > 0)
					cbb.writeRange(writeBuf, 0, numRead);
			} while (numRead == writeBuf.length);
		} catch (DataFormatException ex) {
			// The DataFormatException detail is not carried into the PDFException.
			throw new PDFException("Error decoding stream."); //$NON-NLS-1$
		}
		
		byte[] flateDecoded = cbb.toByteArray();
		
		if (decodeParams == null)
			return flateDecoded;
		
		PredictorDecoder pd = new PredictorDecoder();
		return pd.decode(flateDecoded, decodeParams);
	}

}
