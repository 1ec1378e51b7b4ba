/*
 * Turns a PDF color space definition into a ColorSpace2 object. getColorSpace dispatches on the
 * kind of object. A name goes to createFromName, which returns a shared device singleton or looks
 * the name up in the page resources and resolves it again. An array goes to createFromArray, and
 * its result is cached per factory instance with the array as key. createFromArray reads the
 * family from element 0 and recurses for base and alternate spaces; indexed spaces get their
 * palette from createIndexColorModel. Unknown kinds and families raise PDFException.
 */
package com.solvalio.colorspace;

import com.solvalio.function.Function;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.render.PageResources;
import com.solvalio.render.RenderContext;

import java.awt.color.ICC_Profile;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/**
 * Create color space objects from a PDF color space definition.
 */
public class ColorSpaceFactory {

	/**
	 * Dictionary keys are looked up case-insensitively, so these lower-case spellings match the
	 * usual mixed-case keys.
	 */
	private static final String WHITE_POINT = "whitepoint";
	private static final String BLACK_POINT = "blackpoint";
	private static final String GAMMA = "gamma";
	private static final String MATRIX = "matrix";
	private static final String DEVICE_RGB = "DeviceRGB";
	private static final String DEVICE_GRAY = "DeviceGray";
	private static final String DEVICE_CMYK = "DeviceCMYK";
	private static final String CAL_RGB = "CalRGB";
	private static final String CAL_GRAY = "CalGray";
	private static final String CAL_CMYK = "CalCMYK";
	private static final String ICC_BASED = "ICCBased";
	private static final String PATTERN = "Pattern";
	private static final String SEPARATION = "Separation";
	private static final String INDEXED = "Indexed";
	private static final String DEVICE_N = "DeviceN";
	private static final String LAB = "Lab";
	private static final String RGB = "RGB";
	private static final String GRAY_SHORT = "G";
	private static final String CMYK = "CMYK";
	private static final String I = "I";
	private static final String ALTERNATE = "Alternate";

	/**
	 * Cache of array-defined spaces, shared by every call on this factory. Lookups use the
	 * PdfArray's equals and hashCode.
	 */
	private Hashtable cache = new Hashtable();

	/**
	 * Creates and returns the color space from a PDF color space definition.
	 * 
	 * @param o
	 *            the PDF color space object, or a color space name, or a reference to the color space object
	 * @param resources
	 *            the resources
	 * @param rc
	 *            the render context
	 * @return The color space.
	 * @throws PDFException
	 *             if unable to create a color space.
	 */
	public ColorSpace2 getColorSpace(PdfObject o, PageResources resources, RenderContext rc) throws PDFException {
		// Names are not cached themselves, but a name that resolves to an array gets cached
		// through the recursive getColorSpace call.
		if (o instanceof NameObject) {
			return createFromName(((NameObject) o).getValue(), resources, rc);
		} else if (o instanceof PdfArray) {
			// A space is created only on a cache miss. A creation failure throws before put, so
			// nothing is cached for that array.
			ColorSpace2 cs = (ColorSpace2) cache.get(o);
			if (cs == null) {
				cs = createFromArray((PdfArray) o, resources, rc);
				cache.put(o, cs);
			}
			return cs;
		} else {
			throw new PDFException("Unsupported Color Space.");
		}
	}

	/**
	 * Converts to a double array; when the array is null, every value is the provided default value.
	 */
	public static double[] toComponents(PdfArray array, int length, double defaultValue) {
		// Example: a null array with length 3 and default 1 gives {1, 1, 1}. Otherwise each of the
		// first length entries is converted.
		double[] ret = new double[length];
		for (int i = 0; i < length; i++)
			ret[i] = (array == null) ? defaultValue : PdfUtil2.toDouble(array.get(i));
		return ret;
	}

	/**
	 * Creates a PDF color space from a name.
	 * 
	 * @param colorName
	 *            the name of the color space
	 * @param res
	 *            the resources
	 * @param rc
	 *            the render context
	 * @return The color space.
	 * @throws PDFException
	 *             if unable to create a color space.
	 */
	private ColorSpace2 createFromName(String colorName, PageResources res, RenderContext rc) throws PDFException {
		// Device names are matched first, so a resource entry with a device name is never
		// consulted.
		if (PdfUtil2.equalsTextIgnoreCase(colorName, DEVICE_RGB) || PdfUtil2.equalsTextIgnoreCase(colorName, RGB)) {
			return DeviceRGBColorSpace.getInstance();
		} else if (PdfUtil2.equalsTextIgnoreCase(colorName, DEVICE_GRAY) || PdfUtil2.equalsTextIgnoreCase(colorName, GRAY_SHORT)) {
			return DeviceGrayColorSpace.getInstance();
		} else if (PdfUtil2.equalsTextIgnoreCase(colorName, DEVICE_CMYK) || PdfUtil2.equalsTextIgnoreCase(colorName, CMYK)) {
			return DeviceCMYKColorSpace.getInstance();
		} else if (PdfUtil2.equalsTextIgnoreCase(colorName, PATTERN)) {
			// A bare Pattern name carries no base space.
			return new PatternColorSpace(null);
		} else {
			// Any other name is looked up in the resources, dereferenced, and resolved again as a
			// name or an array.
			PdfObject colorSpaceObj = PdfObject.dereference(res.findColorSpace(colorName));

			if (colorSpaceObj == null) {
				throw new PDFException("Missing color space: " + colorName);
			} else {
				return getColorSpace(colorSpaceObj, res, rc);
			}
		}
	}

	/**
	 * Creates a PDF color space from an array.
	 * 
	 * @param arr
	 *            the array describing the color space
	 * @param resources
	 *            the resources
	 * @param rc
	 *            the render context
	 * @return The color space.
	 * @throws PDFException
	 *             if unable to create a color space.
	 */
	private ColorSpace2 createFromArray(PdfArray arr, PageResources resources, RenderContext rc) throws PDFException {
		// Element 0 must be a NameObject. The branches below then read further elements by fixed
		// position.
		String colorType = ((NameObject) arr.get(0)).getValue();

		if (PdfUtil2.equalsTextIgnoreCase(colorType, CAL_GRAY)) {
			// Element 1 must be a dictionary. Its points and gamma may be absent; the constructors
			// supply defaults for them.
			Dictionary dict = (Dictionary) arr.get(1);

			PdfArray whitePoint = (PdfArray) PdfObject.dereference(dict.getIgnoreCase(WHITE_POINT));
			PdfArray blackPoint = (PdfArray) PdfObject.dereference(dict.getIgnoreCase(BLACK_POINT));
			PdfObject gamma = dict.getIgnoreCase(GAMMA);

			return new CalGrayColorSpace(whitePoint, blackPoint, gamma);
		} else if (PdfUtil2.equalsTextIgnoreCase(colorType, CAL_RGB)) {
			Dictionary dict = (Dictionary) arr.get(1);

			PdfArray whitePoint = (PdfArray) PdfObject.dereference(dict.getIgnoreCase(WHITE_POINT));
			PdfArray blackPoint = (PdfArray) PdfObject.dereference(dict.getIgnoreCase(BLACK_POINT));
			PdfArray gamma = (PdfArray) PdfObject.dereference(dict.getIgnoreCase(GAMMA));
			PdfArray matrix = (PdfArray) PdfObject.dereference(dict.getIgnoreCase(MATRIX));

			return new CalRGBColorSpace(whitePoint, blackPoint, gamma, matrix);
		} else if (PdfUtil2.equalsTextIgnoreCase(colorType, LAB)) {
			// Lab is not converted; it maps to BlackColorSpace.
			return new BlackColorSpace();
		} else if (PdfUtil2.equalsTextIgnoreCase(colorType, CAL_CMYK)) {
			// CalCMYK is handled as plain device CMYK.
			return DeviceCMYKColorSpace.getInstance();
		} else if (PdfUtil2.equalsTextIgnoreCase(colorType, PATTERN)) {
			ColorSpace2 baseColorSpace;

			// A pattern array may carry its base space in element 1; without it, DeviceRGB is
			// used.
			if (arr.size() > 1) {
				baseColorSpace = getColorSpace(PdfObject.dereference(arr.get(1)), resources, rc);
			} else {
				baseColorSpace = DeviceRGBColorSpace.getInstance();
			}

			return new PatternColorSpace(baseColorSpace);
		} else if (PdfUtil2.equalsTextIgnoreCase(colorType, SEPARATION)) {
			// Layout is [Separation name alternate tintTransform]. The tint function comes from
			// the render context's color space helper.
			String colorantName = ((NameObject) arr.get(1)).getValue();
			ColorSpace2 altColorSpace = getColorSpace(PdfObject.dereference(arr.get(2)), resources, rc);
			Function tf = rc.getColorSpaces().getFunction(arr.get(3));
			return new SeparationColorSpace(colorantName, altColorSpace, tf);
		} else if (PdfUtil2.equalsTextIgnoreCase(colorType, DEVICE_N)) {
			// DeviceN has the same layout as Separation, except that element 1 is an array of
			// colorant names.
			PdfArray colorants = (PdfArray) PdfObject.dereference(arr.get(1));
			ColorSpace2 altColorSpace = getColorSpace(PdfObject.dereference(arr.get(2)), resources, rc);
			Function tf = rc.getColorSpaces().getFunction(arr.get(3));

			return new DeviceNColorSpace(colorants, altColorSpace, tf);
		} else if (PdfUtil2.equalsTextIgnoreCase(colorType, INDEXED) || PdfUtil2.equalsTextIgnoreCase(colorType, I)) {
			// Layout is [Indexed base hival lookup]. The base space is resolved first because the
			// palette converts the lookup bytes through it.
			ColorSpace2 baseSpace = getColorSpace(PdfObject.dereference(arr.get(1)), resources, rc);
			int hival = PdfUtil2.toInt(arr.get(2));
			IndexColorModel indexColorModel = createIndexColorModel(baseSpace, PdfObject.dereference(arr.get(3)), hival);
			return new IndexedColorSpace(indexColorModel);
		} else if (PdfUtil2.equalsTextIgnoreCase(colorType, ICC_BASED)) {
			PdfStream stream = (PdfStream) PdfObject.dereference(arr.get(1));
			// n is read before the profile is parsed, so the fallback below can still use it.
			int n = PdfUtil2.toInt(stream.getIgnoreCase("n"));
			try {
				// Any failure while decoding or building the profile, errors included, falls back
				// first to the Alternate entry. After that it falls back to a device space chosen
				// by n: 1 gives gray, 3 RGB and 4 CMYK.
				ICC_Profile iccProfile = ICC_Profile.getInstance(stream.decodeData());
				return new ICCColorSpace(iccProfile);
			} catch (Throwable e) {
				//just skip ICC, and continue with the alternate color space
				PdfObject alterateColorSpace = PdfObject.dereference(stream.getIgnoreCase(ALTERNATE));
				if (alterateColorSpace != null) {
					return getColorSpace(alterateColorSpace, resources, rc);
				} else {
					if (n == 1) {
						return DeviceGrayColorSpace.getInstance();
					} else if (n == 3) {
						return DeviceRGBColorSpace.getInstance();
					} else if (n == 4) {
						return DeviceCMYKColorSpace.getInstance();
					} else {
						throw new PDFException("Invalid ICC based color space.");
					}
				}
			}
		} else if (PdfUtil2.equalsTextIgnoreCase(colorType, DEVICE_RGB) || PdfUtil2.equalsTextIgnoreCase(colorType, RGB)) {
			return DeviceRGBColorSpace.getInstance();
		} else if (PdfUtil2.equalsTextIgnoreCase(colorType, DEVICE_GRAY) || PdfUtil2.equalsTextIgnoreCase(colorType, GRAY_SHORT)) {
			return DeviceGrayColorSpace.getInstance();
		} else if (PdfUtil2.equalsTextIgnoreCase(colorType, DEVICE_CMYK) || PdfUtil2.equalsTextIgnoreCase(colorType, CMYK)) {
			return DeviceCMYKColorSpace.getInstance();
		} else {
			throw new PDFException("Unsupported color space: " + colorType);
		}
	}
	
	// Builds an 8-bit palette by converting each lookup table entry to RGB.
	private static IndexColorModel createIndexColorModel(ColorSpace2 baseSpace, PdfObject lookupObj, int hival) throws PDFException {
		// hival is the highest palette index, so the palette has hival+1 entries. Values above 255
		// would not fit an 8-bit IndexColorModel.
		if (hival < 0 || hival > 255) {
			throw new PDFException("Invalid hival in indexed color space.");
		}
		byte[] table;

		// A stream's decoded bytes are used as they are, whatever their length; any entry past the
		// end reads as 0 below.
		if (lookupObj instanceof PdfStream) {
			PdfStream pdfStream = (PdfStream) lookupObj;
			table = pdfStream.decodeData();
		} else if (lookupObj instanceof StringObject) {
			StringObject strObj = (StringObject) lookupObj;

			// A string table is sized exactly, and the low 8 bits of each char become one byte. A
			// short string leaves the remaining bytes zero.
			table = new byte[(hival + 1) * baseSpace.getNumComponents()];

			char[] chars = strObj.getChars();
			for (int i = 0; i < table.length && i < chars.length; i++) {
				table[i] = (byte) chars[i];
			}
		} else {
			throw new PDFException("Invalid lookup table in indexed color space.");
		}
		byte[] colors = new byte[3 * (hival + 1)];

		int[] comps = new int[baseSpace.getNumComponents()];
		// Example: with an RGB base, entry i=2 reads bytes 6, 7 and 8 as 0-255 components and
		// stores the converted RGB at colors[6..8].
		for (int i = 0; i < hival + 1; i++) {
			for (int c = 0; c < baseSpace.getNumComponents(); c++) {
				int index = i * baseSpace.getNumComponents() + c;
				comps[c] = (index < table.length) ? table[index] & 0xFF : 0;
			}
			// toRGB receives 0-255 values; the alpha byte of its result is dropped.
			int rgb = baseSpace.toRGB(comps);
			colors[i * 3] = (byte) ((rgb & 0xFF0000) >> 16);
			colors[i * 3 + 1] = (byte) ((rgb & 0xFF00) >> 8);
			colors[i * 3 + 2] = (byte) (rgb & 0xFF);
		}

		// No alpha array is given, so every palette entry is opaque.
		return new IndexColorModel(8, hival + 1, colors, 0, false);
	}

}
