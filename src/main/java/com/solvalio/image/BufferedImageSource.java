/*
 * Wraps an existing BufferedImage as a PdfImage, returning it as is and taking its width and
 * height from it.
 */
package com.solvalio.image;

import java.awt.image.BufferedImage;

public class BufferedImageSource extends PdfImage {
	private BufferedImage image;
	
	public BufferedImageSource (BufferedImage b)
	{
		this.image = b;
	}

	@Override
	public BufferedImage getImage() {
		return image;
	}

	@Override
	public int getWidth() {
		return image.getWidth();
	}

	@Override
	public int getHeight() {
		return image.getHeight();
	}
}
