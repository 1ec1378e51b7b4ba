/*
 * Resizes an 8-bit gray image with a separable weighted-average filter. It first filters across
 * each row into a temporary buffer, then down each column into a new TYPE_BYTE_GRAY image. The
 * input must be backed by bytes, one per pixel, with rows exactly width bytes apart.
 */
package com.solvalio.image;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

public class ImageScaler {

	/**
	 * Scales the given image to the desired width and height
	 * 
	 * @param bi
	 *            The image to scale
	 * @param iNewWidth
	 *            The desired width
	 * @param iNewHeight
	 *            The desired height
	 * @return The scaled image
	 */
	public static BufferedImage scale(BufferedImage bi, int iNewWidth,
			int iNewHeight) {
		double xScale = (double) iNewWidth / bi.getWidth();
		double yScale = (double) iNewHeight / bi.getHeight();

		// The kernel size is 1/xScale rounded up, made odd and capped at 19, and both passes use
		// it. Going from 300 to 100 pixels gives 3 taps, {384, 512, 384}. Any upscale gives a
		// single tap, which is a floor-indexed nearest sample.
		int f = (int) Math.ceil(1 / xScale);
		if (f % 2 == 0)
			f++;

		int ks = Math.min(19, f);

		int[] k = new int[ks];
		int i = ks / 2;
		k[i] = 512;

		// Kernel weights fall off by 3/4 per step away from the center.
		int val = 384;
		for (int d = 1; d <= i; d++) {
			k[i + d] = val;
			k[i - d] = val;
			val = (3 * val) / 4;
		}

		byte[] inPixels = ((DataBufferByte) bi.getRaster().getDataBuffer())
				.getData();

		// Filtering is done in two passes, the width first, then the height
		
		byte[] tmpPixels = new byte[bi.getHeight() * iNewWidth];

		// Filter across the width first
		for (int x = 0; x < iNewWidth; x++) {
			double orgx = (double) x / xScale;
			// The window spans i pixels on each side of the source position; at the left edge, the
			// kernel index iks is advanced past the clipped taps.
			int iStartI = (int) Math.floor(orgx);
			int iEndI = Math.min(bi.getWidth() - 1, iStartI + i);
			iStartI -= i;

			int iks = 0;

			if (iStartI < 0) {
				iks += Math.abs(iStartI);
				iStartI = 0;
			}

			// Scale our ks values so the edges are weighted correctly
			int div = 0;
			for (int a = iStartI, chr = iks; a <= iEndI; a++, chr++) {
				// Dividing by only the taps in use keeps edge pixels at full brightness; for
				// example, a clipped {512, 384} window divides by 896.
				div += k[chr];
			}

			for (int iy = 0; iy < bi.getHeight(); iy++) {
				int iOff = iy * bi.getWidth();
				int iNewOff = iy * iNewWidth;

				int total = 0;
				for (int a = iStartI, chr = iks; a <= iEndI; a++, chr++) {
					total += (inPixels[iOff + a] & 0xff) * k[chr];
				}

				tmpPixels[iNewOff + x] = (byte) Math.min(255, total / div);

			}
		}

		BufferedImage bOut = new BufferedImage(iNewWidth, iNewHeight,
				BufferedImage.TYPE_BYTE_GRAY);
		byte[] outPixels = ((DataBufferByte) bOut.getRaster().getDataBuffer())
				.getData();

		// Now scale height
		for (int y = 0; y < iNewHeight; y++) {
			double orgy = (double) y / yScale;

			int iStartI = (int) Math.floor(orgy);
			int iEndI = Math.min(bi.getHeight() - 1, iStartI + i);
			iStartI -= i;

			int iks = 0;

			if (iStartI < 0) {
				iks += Math.abs(iStartI);
				iStartI = 0;
			}

			// Scale our ks values so the edges are weighted correctly
			int div = 0;
			for (int a = iStartI, chr = iks; a <= iEndI; a++, chr++) {
				div += k[chr];
			}

			for (int x = 0; x < iNewWidth; x++) {
				int total = 0;
				for (int a = iStartI, chr = iks; a <= iEndI; a++, chr++) {
					total += (tmpPixels[a * iNewWidth + x] & 0xff) * k[chr];
				}

				outPixels[y * iNewWidth + x] = (byte) Math.min(255, total / div);
			}
		}

		return bOut;
	}
}
