package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for the JPEG decoder of the old com.sun.image.codec.jpeg API, reading through the
 * javax.imageio JPEG reader.
 */
public class JPEGImageDecoder {
	private InputStream in;
	private byte[] data;

	JPEGImageDecoder(InputStream in) {
		this.in = in;
	}

	private byte[] getData() throws IOException {
		if (data == null)
			data = in.readAllBytes();
		return data;
	}

	/**
	 * Decodes to an image in RGB or gray, colours converted as the JPEG says.
	 */
	public BufferedImage decodeAsBufferedImage() throws IOException {
		ImageReader reader = createReader();
		try {
			return reader.read(0);
		} finally {
			reader.dispose();
		}
	}

	/**
	 * Decodes to the raw samples of the components, with no colour conversion.
	 */
	public Raster decodeAsRaster() throws IOException {
		ImageReader reader = createReader();
		try {
			return reader.readRaster(0, null);
		} finally {
			reader.dispose();
		}
	}

	/**
	 * Works even before any decode, by scanning the buffered stream bytes, whereas the JDK decoder
	 * gave the parameters of its most recent decode.
	 */
	public JPEGDecodeParam getJPEGDecodeParam() throws IOException {
		return new JPEGDecodeParam(getData());
	}

	private ImageReader createReader() throws IOException {
		ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(getData()));
		Iterator readers = ImageIO.getImageReaders(iis);
		while (readers.hasNext()) {
			ImageReader reader = (ImageReader) readers.next();
			if ("jpeg".equalsIgnoreCase(reader.getFormatName())) {
				reader.setInput(iis);
				return reader;
			}
		}
		throw new IOException("Not a JPEG stream");
	}
}
