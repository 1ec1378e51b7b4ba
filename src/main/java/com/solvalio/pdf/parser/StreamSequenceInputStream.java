/*
 * Reads the decoded data of a list of PdfStream objects as one byte stream with a space between
 * consecutive streams. The first stream is decoded in the constructor, and each later one only
 * once the previous buffer is used up, so a decode failure surfaces as PDFException from the
 * constructor or as IOException from read. A null or empty list gives an immediate end of stream.
 */
package com.solvalio.pdf.parser;

import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class StreamSequenceInputStream extends InputStream {

	private Vector streams;
	private byte[] buffer;
	private int bufferPos;
	private int streamIndex;

	public StreamSequenceInputStream(Vector streams) throws PDFException {
		this.streams = streams;
		streamIndex = 0;
		bufferPos = 0;
		if (this.streams != null && this.streams.size() > 0) {
			PdfStream pstream = (PdfStream)this.streams.get(0);
			buffer = pstream.decodeData();
			
			if (LicenseCheck.isDebugAndEcho()) {
				System.out.println("***** Start Stream " + pstream.getWidth() + " " + pstream.getHeight() + " *****");
				System.out.println(new String(buffer));
				System.out.println("***** End Stream *****");
			}
		}
	}

	
	/**
	 * For streams "ab" and "cd" reads give a, b, space, c, d, then -1; a zero-length stream passes
	 * straight to the next one.
	 */
	public  int read() throws IOException {
		if (buffer == null) {
			return -1;
		} else if (bufferPos < buffer.length) {
			// Masking yields 0 to 255, so a 0xFF byte is not read as -1, the end marker.
			return 0xFF & buffer[bufferPos++];
		} else {
			bufferPos = 0;
			buffer = null;
			streamIndex++;
			if (streamIndex < streams.size()) {
				PdfStream pstream = (PdfStream)streams.get(streamIndex);
				try {
					buffer = pstream.decodeData();

					if (LicenseCheck.isDebugAndEcho()) {
						System.out.println("***** Start Stream " + pstream.getWidth() + " " + pstream.getHeight() + " *****");
						System.out.println(new String(buffer));
						System.out.println("***** End Stream *****");
					}

					// streams are separated by a space
					return ' ';
				} catch (PDFException e) {
					e.printStackTrace();
					throw new IOException(e.getMessage());
				}
			} else {
				return -1;
			}
		}
	}
}
