/*
 * Renders a single-component, bit-packed image through a gray palette built from its Decode range,
 * and caches the result. The constructor reads the size, bit depth and Decode pair and builds the
 * palette once. getImage and getScaledImage share one soft-referenced cache that holds either the
 * full-size rendering or the last downscaled one, and both render through renderImage. draw
 * measures the image's size on the device and picks which of the two to paint. Decoding failures
 * never escape rendering: a placeholder of the declared size is returned instead.
 */
package com.solvalio.image;

import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.render.ops.RenderContext;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.lang.ref.SoftReference;

/**
 * Represents an uncompressed image with a color map.
 * <p>
 * 
 * It builds a gray indexed color lookup table from the decode array that is
 * used to decode the data.
 * 
 */
public class BitmapImage extends PdfImage {
	/**
	 * Soft, so the collector may drop the pixels under memory pressure and the accessors recreate
	 * them on demand. It holds whatever size was rendered last, so readers compare dimensions
	 * before reusing it.
	 */
	private SoftReference cachedImage;
	private IndexColorModel colorModel;
	private int width, height;
	private int bitsPerComponent;
	private PdfStream dictionary;
	private AlphaMaskBuilder maskBuilder;
	/**
	 * Set only when rendering fails; it holds the placeholder shown in place of the image.
	 */
	private PdfImage fallbackImage;

	/**
	 * Creates a new instance for rendering the image from the specified
	 * arguments.
	 * 
	 * @param dictionary
	 *            The dictionary representing the image.
	 * @param maskBuilder
	 *            An <code>AlphaMaskBuilder</code> that applies a mask to this
	 *            image (or null if no mask usage is desired).
	 * 
	 * @throws PDFException
	 *             If the image could not be initialized due to errors in the
	 *             source data.
	 */
	public BitmapImage(PdfStream dictionary, AlphaMaskBuilder maskBuilder) throws PDFException {
		this.width = PdfUtil2.toInt(PdfObject.dereference(dictionary.getIgnoreCase(WIDTH)));
		this.height = PdfUtil2.toInt(PdfObject.dereference(dictionary.getIgnoreCase(HEIGHT)));
		this.bitsPerComponent = PdfUtil2.toInt(PdfObject.dereference(dictionary.getIgnoreCase(BITS_PER_COMPONENT)));

		// Only the first two Decode entries are read, so only one component's range is used.
		// Missing entries keep the default 0 to 1, which maps sample 0 to black.
		double[] decode = new double[] { 0, 1 };
		if (dictionary.getIgnoreCase(DECODE) != null) {
			PdfArray array = (PdfArray) dictionary.getIgnoreCase(DECODE);
			for (int i = 0; i < array.size() && i < decode.length; i++) {
				decode[i] = PdfUtil2.toDouble(array.get(i));
			}
		}
		colorModel = buildPalette(bitsPerComponent, decode);

		this.dictionary = dictionary;
		this.maskBuilder = maskBuilder;

		cachedImage = new SoftReference(null);
	}

	private BufferedImage renderImage(int w, int h) {
		try {
			byte[] data = dictionary.decodeData();

			// The decoded bytes are used unchanged as rows of bitsPerComponent-bit samples, and
			// the raster reads each sample as a palette index.
			WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(data, data.length), width, height, bitsPerComponent, null);
			BufferedImage img1 = new BufferedImage(colorModel, raster, false, null);

			if (maskBuilder == null) {
				BufferedImage grayImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
				grayImage.createGraphics().drawRenderedImage(img1, null);
				// Only a reduction in both directions is scaled. Any other request returns the
				// full-size gray image, so callers cannot assume they get the size they asked for.
				if (w < width && h < height) {
					grayImage = ImageScaler.scale(grayImage, w, h);
				}
				return grayImage;
			}

			// With a mask the image stays full size in ARGB so the mask builder can write alpha;
			// the requested size is ignored on this path.
			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

			img.createGraphics().drawImage(img1, 0, 0, null);
			maskBuilder.applyIndexedMask(img, img1, 1);
			return img;
		} catch (Throwable t) {
			if (LicenseCheck.isDebug())
				t.printStackTrace();

			// Fall back to a placeholder image
			fallbackImage = new PlaceholderImage(width, height);
			return fallbackImage.getImage();
		}
	}

	private IndexColorModel buildPalette(int bpc, double[] decode) {
		int numEntries = (int) Math.pow(2, bpc);
		byte[] values = new byte[numEntries];

		for (int index = 0; index < numEntries; index++) {
			// Each index maps linearly across the Decode range and then to 0..255. With 2 bits and
			// Decode [0 1] the entries are 0, 85, 170, 255; Decode [1 0] reverses them.
			values[index] = (byte) (255 * (decode[0] + ((double) index / (numEntries - 1)) * (decode[1] - decode[0])));
		}
		// The same table is given for red, green and blue, which makes every entry a gray.
		return new TransparentIndexColorModel(bpc, numEntries, values, values, values);
	}

	/**
	 * Returns the BufferedImage representing this image. Subsequent calls to
	 * this method may return the same instance of BufferedImage.
	 * 
	 * @return The BufferedImage representing this image.
	 */
	public synchronized BufferedImage getImage() {
		BufferedImage img = (BufferedImage) cachedImage.get();
		// A downscaled image left in the cache by getScaledImage does not count as a hit, so
		// callers get the full-size rendering.
		if (img == null || img.getWidth() != width || img.getHeight() != height) {
			img = renderImage(width, height);
			cachedImage = new SoftReference(img);
		}
		return img;
	}

	private synchronized BufferedImage getScaledImage(int w, int h) {
		BufferedImage image = (BufferedImage) cachedImage.get();

		// A cached image of exactly the requested size is reused. Otherwise it survives only when
		// the request is not a downscale and the cache holds the full-size image. For a cached
		// 100x100 full-size image, a 50x40 request re-renders at 50x40, while a 120x120 request
		// reuses it.
		if (image != null && (image.getWidth() != w || image.getHeight() != h)) {
			// A downscaled request is rendered at its own size; any other
			// request needs the full-size image.
			if (w < width && h < height)
				image = null;
			else if (image.getWidth() != width || image.getHeight() != height)
				image = null;
		}

		if (image == null) {
			image = renderImage(w, h);
			// Replacing the cache evicts the other size, so alternating full-size and downscaled
			// calls re-render each time.
			cachedImage = new SoftReference(image);
		}

		return image;
	}

	/**
	 * Retrieves the width of the image.
	 * 
	 * @return The width of the image.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Retrieves the height of the image.
	 * 
	 * @return The height of the image.
	 */
	public int getHeight() {
		return height;
	}

	public void draw(RenderContext context, AffineTransform transform) {
		// When downscaling, draw a pre-scaled image instead of the full-size
		// one.
		AffineTransform txOrig = new AffineTransform(context.graphics.getTransform());
		txOrig.concatenate(transform);

		// Bounds of the image rectangle in device space after both the graphics transform and the
		// image transform: a 200x100 image drawn at a scale of 0.5 gives 100x50.
		Rectangle2D transformedBounds = txOrig.createTransformedShape(new Rectangle2D.Double(0, 0, this.getWidth(), getHeight())).getBounds2D();
		int scaledImgWidth = (int) Math.ceil(transformedBounds.getWidth());
		int scaledImgHeight = (int) Math.ceil(transformedBounds.getHeight());

		// An image that collapses to zero width or height on the device is not drawn.
		if (scaledImgWidth <= 0 || scaledImgHeight <= 0)
			return;

		BufferedImage img = getScaledImage(scaledImgWidth, scaledImgHeight);
		// If either dimension is not reduced, the full-size image is drawn with the caller's
		// transform.
		if (scaledImgWidth >= this.getWidth() || scaledImgHeight >= this.getHeight())
			context.graphics.drawRenderedImage(getImage(), transform);
		else {
			AffineTransform origTx = context.graphics.getTransform();
			// Scales the combined transform by full size over rendered size so the smaller image
			// covers the same area: 200 pixels rendered at 100 gives a factor of 2. With a mask
			// the rendering is full size and the factor is 1.
			txOrig.scale((double) this.getWidth() / img.getWidth(), (double) this.getHeight() / img.getHeight());
			// The graphics transform is replaced rather than composed, then restored so that later
			// drawing is unaffected.
			context.graphics.setTransform(txOrig);
			context.graphics.drawRenderedImage(img, null);
			context.graphics.setTransform(origTx);
		}
	}
}
