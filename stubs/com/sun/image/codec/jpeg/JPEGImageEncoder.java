/*
 * Writes a BufferedImage as JPEG with the first javax.imageio JPEG writer, setting the quality and
 * the JFIF density unit and values from the param, then flushing into the wrapped stream.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the JPEG encoder of the old com.sun.image.codec.jpeg API, writing through the
 * javax.imageio JPEG writer.
 */
public class JPEGImageEncoder {
	private static final String FORMAT = "javax_imageio_jpeg_image_1.0";

	private OutputStream out;

	JPEGImageEncoder(OutputStream out) {
		this.out = out;
	}

	public void encode(BufferedImage image, JPEGEncodeParam param) throws IOException {
		ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam writeParam = writer.getDefaultWriteParam();
		writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		writeParam.setCompressionQuality(param.quality);

		IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), writeParam);
		Element tree = (Element) metadata.getAsTree(FORMAT);
		NodeList jfif = tree.getElementsByTagName("app0JFIF");
		if (jfif.getLength() > 0) {
			Element app0 = (Element) jfif.item(0);
			app0.setAttribute("resUnits", String.valueOf(param.densityUnit));
			app0.setAttribute("Xdensity", String.valueOf(param.xDensity));
			app0.setAttribute("Ydensity", String.valueOf(param.yDensity));
			metadata.setFromTree(FORMAT, tree);
		}

		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, metadata), writeParam);
		} finally {
			ios.flush();
			writer.dispose();
		}
	}
}
