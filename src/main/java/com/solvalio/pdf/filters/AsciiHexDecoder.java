/*
 * Turns ASCII hex text into bytes, two digits per byte, using PdfUtil2 to recognise and value each
 * digit. Non-hex characters before and between digits are skipped, and '>' stops decoding.
 */
package com.solvalio.pdf.filters;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.ChunkedByteBuffer;
import com.solvalio.pdf.parser.PdfUtil2;

/**
 *  A filter used to decode ASCII hex encoded data.
 */
public class AsciiHexDecoder {

	/**
	 * Decodes an ASCII hex stream simply converting the characters 0-F to
	 * their corresponding binary value
	 * @param in data with ascii hex encoded
	 * @return binary data
	 */
	public byte[] decode(byte[] in) throws PDFException {
		ChunkedByteBuffer cbb = new ChunkedByteBuffer();
		int i;
		boolean firstNibble;
		int current = 0;
		int tempVal;
		
		firstNibble = true;
		i = 0;
		
		/*
		 * Skip past the first set of characters until we hit a valid hex digit
		 */
		while (i < in.length && !PdfUtil2.isHexDigit(in[i] & 0xFF))
			i++;
		
		
		while (i < in.length) {
			tempVal = in[i] & 0xFF;
			if (tempVal == '>') {
				// a trailing odd digit is completed with a zero low nibble
				if (!firstNibble)
					cbb.writeByte((byte)current);
				break;
			} else if (PdfUtil2.isHexDigit(tempVal)) {
				if (firstNibble) {
					current = PdfUtil2.hexDigitValue(tempVal) << 4;
					firstNibble = false;
				}
				else {
					// The low nibble completes the byte: '4' then 'F' gives 0x40 + 0x0F = 0x4F.
					current = current + PdfUtil2.hexDigitValue(tempVal);					
					cbb.writeByte((byte)(current & 0xFF));					
					firstNibble = true;
					current = 0;
				}
			}

			i++;
		}
		
		
		
		// Without a closing '>', an unpaired last digit is never written.
		return cbb.toByteArray();
	}

}
