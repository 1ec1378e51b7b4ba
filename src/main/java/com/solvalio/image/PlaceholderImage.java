/*
 * Stands in for an image that has no pixels. It is a white picture with a red border and cross,
 * built lazily and held by a soft reference, so memory pressure can drop it and the next getImage
 * rebuilds it.
 */
package com.solvalio.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;

public class PlaceholderImage extends PdfImage {
	
	private int width0, height0;
	private SoftReference cachedImage;
	
	public PlaceholderImage(int width, int height) {
		width0 = width;
		height0 = height;
		
		cachedImage = new SoftReference(null);
	}

	@Override
	public int getHeight() {
		return height0;
	}

	@Override
	public int getWidth() {
		return width0;
	}
	
	private BufferedImage createPlaceholder(int width, int height) {
		// Zero or negative sizes yield a 1x1 black image, while getWidth and getHeight still
		// report the requested values.
		if (width <= 0 || height <= 0)
			return new BufferedImage(1, 1,  BufferedImage.TYPE_INT_RGB);

		BufferedImage image = new BufferedImage(width, height,  BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.white);
		graphics.fillRect(0, 0, width, height);
		
		graphics.setColor(Color.red);
		graphics.setStroke(new BasicStroke(4));

		graphics.drawRect(2, 2, width - 4, height - 4);
		graphics.drawLine(0, 0, width, height);
		graphics.drawLine(0, height, width, 0);

		return image;
	}

	@Override
	public synchronized BufferedImage getImage() {
		BufferedImage image = (BufferedImage)cachedImage.get();
		if (image == null) {
			image = createPlaceholder(width0, height0);
			cachedImage = new SoftReference(image);
		}
		
		return image;
	}

}
