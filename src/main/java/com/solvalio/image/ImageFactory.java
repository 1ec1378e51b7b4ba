package com.solvalio.image;

import com.solvalio.colorspace.ColorSpace2;
import com.solvalio.colorspace.DeviceCMYKColorSpace;
import com.solvalio.colorspace.DeviceGrayColorSpace;
import com.solvalio.colorspace.DeviceRGBColorSpace;
import com.solvalio.colorspace.IndexedColorSpace;
import com.solvalio.render.PageResources;
import com.solvalio.render.RenderContext;
import com.solvalio.license.LicenseCheck;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfUtil2;

import java.util.WeakHashMap;

/**
 * Builds the PdfImage subclass that matches an image stream's filter and colour space. getImage
 * caches results in a WeakHashMap keyed by the stream, so an entry lasts only while the stream is
 * referenced elsewhere.
 */
public class ImageFactory {

    /*
     * Cache of resolved images
     */
    private WeakHashMap cache = new WeakHashMap();

    /**
     * Abbreviated keys used by inline images; loadImage maps each one to its full name.
     */
    private static final String COLOR_SPACE_KEY = "CS";

    private static final String BITS_PER_COMPONENT_KEY = "BPC";

    private static final String DECODE_SHORT_KEY = "D";

    private static final String FILTER_KEY = "F";

    private static final String HEIGHT_KEY = "H";

    private static final String IMAGE_MASK_SHORT_KEY = "IM";

    private static final String WIDTH_KEY = "W";

    private static final String DECODE_PARMS_SHORT_KEY = "DP";

    private static final String IMAGEMASK_KEY = "imagemask";

    private static final String DECODE_KEY = "decode";

    private static final String DECODE_PARMS_KEY = "DecodeParms";

    /**
     * Returns the Image for the specified PdfStream
     * 
     * @param imageStream
     *            - the PdfStream containing the Image data
     * @param pageResources
     *            - resources to resolve other objects for the Image
     * @param rc
     *            - the current RenderContext
     * 
     * @return the Image for the specified PdfStream
     * @throws PDFException
     */
    public PdfImage getImage(PdfStream imageStream, PageResources pageResources, RenderContext rc) throws PDFException {
	// A cache hit returns the same PdfImage, so its decoded bitmap is shared. Placeholders made
	// for failed streams are cached too, so those streams are not retried.
	PdfImage img = (PdfImage) cache.get(imageStream);
	if (img != null)
	    return img;
	img = createImage(imageStream, pageResources, rc);
	cache.put(imageStream, img);
	return img;
    }

    /**
     * Creates the PdfImage for the specified image attributes for an inline image
     * 
     * @param imageStream
     *            - the Image attributes and data
     * @param pageResources
     *            - the page resources to resolve with
     * @param rc
     *            - the current rendering context
     * @return the Image for the specified attributes
     * @throws PDFException
     */
    public PdfImage loadImage(PdfStream imageStream, PageResources pageResources, RenderContext rc) throws PDFException {
	// Inline images skip the cache. Each short key is copied to its full name and the short key
	// stays in the stream.
	renameKey(imageStream, COLOR_SPACE_KEY, "ColorSpace");
	renameKey(imageStream, BITS_PER_COMPONENT_KEY, "BitsPerComponent");
	renameKey(imageStream, DECODE_SHORT_KEY, DECODE_KEY);
	renameKey(imageStream, FILTER_KEY, "Filter");
	renameKey(imageStream, HEIGHT_KEY, "Height");
	renameKey(imageStream, IMAGE_MASK_SHORT_KEY, IMAGEMASK_KEY);
	renameKey(imageStream, WIDTH_KEY, "Width");
	renameKey(imageStream, DECODE_PARMS_SHORT_KEY, DECODE_PARMS_KEY);
	return createImage(imageStream, pageResources, rc);
    }

    private void renameKey(PdfStream imageStream, String oldKey, String newKey) {
	// The copy happens only when the short key is present, and it overwrites any existing full
	// key.
	if (imageStream.getIgnoreCase(oldKey) != null) {
	    imageStream.put(newKey, imageStream.getIgnoreCase(oldKey));
	}
    }

    private PdfImage createImage(PdfStream imageStream, PageResources pageResources, RenderContext rc) throws PDFException {
	try {
	    // Stencil masks are handled before colour space and masks are read, so both are ignored
	    // for them.
	    if (imageStream.getIgnoreCase(IMAGEMASK_KEY) != null && PdfUtil2.isTrue(imageStream.getIgnoreCase(IMAGEMASK_KEY))) {
		return new ImageMask(imageStream);
	    }

	    PdfObject csObj = PdfObject.dereference(imageStream.getIgnoreCase("ColorSpace"));
	    // A JPXDecode image may omit ColorSpace; JpxImage takes its colours from the data.
	    ColorSpace2 cs = (csObj == null && imageStream.hasFilter("JPXDecode")) ? null : rc.getLayers().getColorSpace(csObj, pageResources, rc);

	    AlphaMaskBuilder transMask = null;
	    // When both are present, Mask wins over SMask. The flag is true only for SMask.
	    if (imageStream.getIgnoreCase("mask") != null) {
		transMask = new AlphaMaskBuilder(imageStream, false);
	    } else if (imageStream.getIgnoreCase("smask") != null) {
		transMask = new AlphaMaskBuilder(imageStream, true);
	    }

	    // Filter checks run before the colour-space checks. JPEG, JPEG 2000 and JBIG2 data
	    // therefore go to their codec classes whatever the colour space, and only DctImage is
	    // given the transparency mask.
	    if (imageStream.hasFilter("DCTDecode") || imageStream.hasFilter("DCT")) {
		return new DctImage(imageStream, cs, transMask);
	    }
	    if (imageStream.hasFilter("JPXDecode")) {
		return new JpxImage(imageStream, cs);
	    }
	    if (imageStream.hasFilter("JBIG2Decode")) {
		return new Jbig2Image(imageStream, cs);
	    }
	    if (cs instanceof DeviceRGBColorSpace) {
		return new RgbImage(imageStream, transMask);
	    } else if (cs instanceof DeviceGrayColorSpace) {
		return new BitmapImage(imageStream, transMask);
	    } else if (cs instanceof DeviceCMYKColorSpace) {
		return new RawImage(imageStream, cs, transMask);
	    } else if (cs instanceof IndexedColorSpace) {
		return new IndexedImage(imageStream, cs, transMask);
	    } else {
		// Every other colour space falls back to the generic raw decoder.
		return new RawImage(imageStream, cs, transMask);
	    }
	} catch (Throwable t) {

	    if (LicenseCheck.isDebug())
		t.printStackTrace();

	    // Any failure gives a blank image sized from Width and Height. For inline images these
	    // full keys were filled in by loadImage.
	    return new PlaceholderImage(PdfUtil2.toInt(imageStream.getIgnoreCase("Width")), PdfUtil2.toInt(imageStream.getIgnoreCase("Height")));
	}
    }

}
