/*
 * Drains an AudioInputStream into memory and turns multi-byte little-endian samples big-endian in
 * place. It then maps the Java encoding to a PDF sound encoding name and writes the stream
 * dictionary before handing the samples to setCompressedData.
 */
package com.solvalio.annotations;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * A /Sound stream made from an audio stream: rate, channels, bits and encoding go into R, C, B and
 * E, and the samples, big-endian as PDF wants them, into the compressed data.
 */
public class SoundObject extends PdfStream {

	public SoundObject(AudioInputStream ais) throws PDFException {
		AudioFormat format = ais.getFormat();
		byte[] samples;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = ais.read(buf)) > 0)
				bos.write(buf, 0, n);
			samples = bos.toByteArray();
		} catch (IOException e) {
			throw new PDFException("Error reading sound data: " + e.getMessage()); //$NON-NLS-1$
		}

		int bits = format.getSampleSizeInBits();
		// Bits round up to whole bytes, so 12 bits take 2. An unspecified size of -1 gives 0,
		// which skips the swap.
		int bytesPerSample = (bits + 7) / 8;
		if (bytesPerSample > 1 && !format.isBigEndian()) {
			// Each whole sample is reversed in place, so the 16-bit pair 34 12 becomes 12 34; a
			// trailing partial sample is left as it is.
			for (int i = 0; i + bytesPerSample <= samples.length; i += bytesPerSample) {
				for (int j = 0; j < bytesPerSample / 2; j++) {
					byte b = samples[i + j];
					samples[i + j] = samples[i + bytesPerSample - 1 - j];
					samples[i + bytesPerSample - 1 - j] = b;
				}
			}
		}

		String encoding;
		AudioFormat.Encoding enc = format.getEncoding();
		// Signed PCM, mu-law and A-law have their own names; every other encoding, unsigned PCM
		// included, is written as Raw.
		if (AudioFormat.Encoding.PCM_SIGNED.equals(enc))
			encoding = "Signed"; //$NON-NLS-1$
		else if (AudioFormat.Encoding.ULAW.equals(enc))
			encoding = "muLaw"; //$NON-NLS-1$
		else if (AudioFormat.Encoding.ALAW.equals(enc))
			encoding = "ALaw"; //$NON-NLS-1$
		else
			encoding = "Raw"; //$NON-NLS-1$

		put("Type", new NameObject("Sound")); //$NON-NLS-1$ //$NON-NLS-2$
		put("R", new PdfReal(format.getSampleRate())); //$NON-NLS-1$
		put("C", new NumberObject(format.getChannels())); //$NON-NLS-1$
		put("B", new NumberObject(bits)); //$NON-NLS-1$
		put("E", new NameObject(encoding)); //$NON-NLS-1$
		setCompressedData(samples);
	}
}
