package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the JPEG codec factory of the old com.sun.image.codec.jpeg API, which JDK 7 and
 * later no longer ship. Decoders and encoders hand the work on to javax.imageio.
 */
public class JPEGCodec {

	public static JPEGImageDecoder createJPEGDecoder(InputStream in) {
		return new JPEGImageDecoder(in);
	}

	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return new JPEGImageEncoder(out);
	}

	/**
	 * Ignores the image; the JDK codec fitted defaults to it.
	 */
	public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
		return new JPEGEncodeParam();
	}
}
