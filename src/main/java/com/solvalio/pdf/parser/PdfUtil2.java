package com.solvalio.pdf.parser;

import java.awt.Frame;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.swing.JDialog;

import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;

public class PdfUtil2 {

    public static final int MODE_DEFAULT  = 0;
    public static final int MODE_STRICT   = 1;
    public static final int MODE_LENIENT  = 2;

    public static final String FALSE_VALUE = "False";
    public static final String ZERO_VALUE  = "0";

    public static final String TRUE_VALUE  = "True";
    public static final String ONE_VALUE   = "1";

    /**
     * Entity tables filled in the static block. UNESCAPES is the exact inverse of ESCAPES.
     */
    private static Hashtable ESCAPES   = null;
    private static Hashtable UNESCAPES = null;

    public static String SCHEMA_NAME = "Schema";
    public static String INCLUDE_ROOT_NAME = "IncludeRoot";

    public static final String AMP = "&";
    public static final String APOS = "'";
    public static final String QUOT = "\"";
    public static final String LT = "<";
    public static final String GT = ">";
    public static final Character CR = new Character((char)13);

    private static Random random;


    static {

        random = new Random(System.currentTimeMillis());

        ESCAPES   = new Hashtable();
        UNESCAPES = new Hashtable();

        String key = AMP;
        String val = "&amp;";

        ESCAPES.put(key, val);
        UNESCAPES.put(val, key);

        key = GT;
        val = "&gt;";

        ESCAPES.put(key, val);
        UNESCAPES.put(val, key);


        key = APOS;
        val = "&apos;";

        ESCAPES.put(key, val);
        UNESCAPES.put(val, key);

        key = QUOT;
        val = "&quot;";

        ESCAPES.put(key, val);
        UNESCAPES.put(val, key);

        key = LT;
        val = "&lt;";

        ESCAPES.put(key, val);
        UNESCAPES.put(val, key);
    }


    public static void centerOver(Frame frame, JDialog dialog) {
        // Frames hosted by Internet Explorer are centered using their
        // screen coordinates rather than their logical coordinates.
        if (frame.getClass().getName() != null &&
            frame.getClass().getName().toLowerCase().indexOf("iexplorer") != -1) {
            // Goes negative when the dialog is larger than the frame, placing the dialog above and
            // left of the frame's origin.
            int x = (frame.getWidth() - dialog.getWidth()) / 2;
            int y = (frame.getHeight() - dialog.getHeight()) / 2;
            dialog.setLocation(frame.getLocationOnScreen().x + x, frame.getLocationOnScreen().y + y);
        } else {
            int x = (frame.getWidth() - dialog.getWidth()) / 2;
            int y = (frame.getHeight() - dialog.getHeight()) / 2;
            dialog.setLocation(frame.getX() + x, frame.getY() + y);
        }
    }


    /**
     * Compares by toString(), so for example the Integer 1 equals the String "1".
     */
    public static boolean equalsText(Object obj1, Object obj2) {
        if (obj1 == null && obj2 == null) {  // both are null
            return true;
        } else if (obj1 != null && obj2 != null) { // both are not null

            return obj1.toString().equals(obj2.toString());

        } else {
            return false;
        }
    }


    /**
     * Compares its two arguments for order.  Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second.<p>
     *
     * @param o1 the first object to be compared.
     * @param o2 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the
     * 	       first argument is less than, equal to, or greater than the
     *	       second.
     */
    public static int compareValues(Object o1, Object o2) {

        if (o1 == null && o2 == null) {  // both are null

            return 0;

        } else if (o1 == null) { // o1 is null but o2 NOT!

            return -1;

        } else if (o2 == null) { // o2 is null but o1 NOT!

            return 1;

        } else if (o1 instanceof Comparable && o2 instanceof Comparable) { // both are not null and both are Comparables

            try {

                return ((Comparable)o1).compareTo(o2);

            } catch (ClassCastException ex) {
                // out of options, so just pass through and compare as strings using toString()
            }

        }

        return o1.toString().compareTo(o2.toString());
    }


    public static int compareIgnoreCase(String o1, String o2) {

        if (o1 == null && o2 == null) {  // both are null

            return 0;

        } else if (o1 == null) { // o1 is null but o2 NOT!

            return -1;

        } else if (o2 == null) { // o2 is null but o1 NOT!

            return 1;

        }

        return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
    }


    public static boolean equalsTextIgnoreCase(Object obj1, Object obj2) {

        if (obj1 == null && obj2 == null) {
            return true;
        } else if ((obj1 != null && obj2 == null) || (obj1 == null && obj2 != null)) {
            return false;
        } else {
            return obj1.toString().equalsIgnoreCase(obj2.toString());
        }
    }


    /**
     * return true if a string is null or of zero length or with only whitespace
     *
     * @param value
     * @return true if a string is null or of zero length, else false
     */
    public static boolean isBlank(Object value) {
        if (value == null) {
            return true;
        } else if (value.toString().trim().length() == 0) {
            return true;
        } else {
            return false;
        }
    }



    /**
     * Return true if string value matches False or 0, ignoring case.
     */
    public static boolean isFalse(Object value) {
        // Matches only "false" or "0" ignoring case, so "0.0" and "no" are not false.
        if (value != null && (equalsTextIgnoreCase(FALSE_VALUE, value) || equalsTextIgnoreCase(ZERO_VALUE, value))) {
            return true;
        } else {
            return false;
        }
    }



    /**
     * Checks if this Character represents a decimal digit ('0' - '9').
     *
     * @return boolean true if this is a decimal digit char, false otherwise.
     * @see Character#isDigit(int)
     */
    public static boolean isDigit(int c) {
        if (c >= '0' && c <= '9') {
            return true;
        }
        return false;
    }


    /**
     * insert all elements of values into v, starting at the given offset
     */
    public static void insertAllAt(Vector v, Vector values, int offset) {
        // An offset equal to size() appends at the end. An offset beyond size() inserts nothing.
        if (v == null || values == null || v.size() < offset) {
            return;
        }

        for (int i = 0; i < values.size(); i++)
        {
            v.insertElementAt(values.get(i), offset + i);
        }
    }


    /**
     * Check if the given character is a valid hex character
     *
     * - 0..9 ==> digits
     * - A..F ==> uppercase A..F
     * - a..f ==> lowercase a..f
     */
    public static boolean isHexDigit(int c) {

        if (isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) {
            return true;
        } else {
            return false;
        }

    }

    public static byte[] randomBytes()
    {
    	byte[] byteID = new byte[16];
    	// 16 bytes from the shared Random that is seeded once, at class load.
    	random.nextBytes(byteID);
    	return byteID;
    }

	/**
	 * Adds the entries of obj2 that are missing in obj1, merging
	 * nested dictionaries. Returns obj1 as given.
	 */
	public static PdfObject mergeObjects(PdfObject obj1, PdfObject obj2) {

		if (obj1 == null && obj2 != null) {
			return obj2;
		} else if (obj2 == null) {
			return obj1;
		}

		// Dictionary entries are added to the dereferenced dic1, so obj1 is returned unchanged
		// even when it is a reference.
		PdfObject resolved1 = PdfObject.dereferenceQuiet(obj1);
		PdfObject resolved2 = PdfObject.dereferenceQuiet(obj2);

		if (resolved1 != null && resolved1 instanceof Dictionary && resolved2 != null && resolved2 instanceof Dictionary) {
			Dictionary dic1 = (Dictionary) resolved1;
			Dictionary dic2 = (Dictionary) resolved2;

			Enumeration e = dic2.keys();
			while (e.hasMoreElements())
			{
				String key = PdfUtil2.toStringOrNull(e.nextElement());

				// if this key doesnot exists in dic1 then add it
				if (dic1.getIgnoreCase(key) == null) {
					dic1.put(key, dic2.getIgnoreCase(key) );
				} else { // check for children
					// For a non-dictionary pair, the recursion returns dic1's own value, so that
					// entry stays the same.
					dic1.put(key, mergeObjects( dic1.getIgnoreCase(key), dic2.getIgnoreCase(key) ));
				}
			}

			return obj1;
		}

		return obj1;

	}


    /**
     * if the character is 0..9 an A..F or a..f return the digit value of it
     * otherwise return -1
     */
    public static int hexDigitValue(int c) {

        if (c >= '0' && c <= '9') {
            return c - (int)'0';
        } else if ((c >= 'A' && c <= 'F')) {
            // Example: 'B' gives 11.
            return (c - (int)'A') + 10;
        } else if ((c >= 'a' && c <= 'f')) {
            return (c - (int)'a') + 10;
        }

        // invalid hex digit
        return -1;
    }


    public static boolean isTrue(Object value) {
        // Strings "true" and "1" are accepted ignoring case. Any other value, including "yes",
        // gives false.
        if (value instanceof PdfBoolean) {
            return ((PdfBoolean)value).getValue();
        }
        else if (value != null && (equalsTextIgnoreCase(TRUE_VALUE, value) || equalsTextIgnoreCase(ONE_VALUE, value)))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns false only if the value is "False" or "0" (ignoring case),
     * true for any other non-null value.
     *
     * @param value
     * @param defaultValue If value is null then this value will be returned
     */
    public static boolean toBooleanOr(Object value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }

        // Any other non-null value, for example "2" or "yes", gives true.
        if (PdfUtil2.isFalse(value)) {
            return false;
        } else {
            return true;
        }

    }

    public static double toDouble(Object value) {
        if (value != null) {
            if (value instanceof PdfReal)
            	return ((PdfReal)value).getValue();
            else if (value instanceof NumberObject)
            	return ((NumberObject)value).getValue();
            else try {
                // Text that cannot be parsed gives 0.0 rather than an exception.
                return Double.valueOf(value.toString()).doubleValue();
            } catch (Exception e) {
                return 0.0;
            }
        }
        else return 0.0;
    }

    public static float toFloat(Object value) {
        if (value != null) {
            if (value instanceof PdfReal)
            	return (float)((PdfReal)value).getValue();
            else if (value instanceof NumberObject)
            	return ((NumberObject)value).getValue();
            else try {
                return Double.valueOf(value.toString()).floatValue();
            } catch (Exception e) {
                return 0;
            }
        }
        else return 0;
    }

    public static int toInt(Object value) {
    	if (value != null) {
    		if (value instanceof PdfReal)
    			return (int)((PdfReal)value).getValue();
    		else if (value instanceof NumberObject)
    			return ((NumberObject)value).getValue();
    		else try {
    			// Truncates toward zero: "3.9" gives 3 and "-3.9" gives -3.
    			return Double.valueOf(value.toString()).intValue();
            } catch (Exception e) {
                return 0;
            }
        }
        else return 0;
    }

    public static boolean isNumeric(Object value) {
        if (value == null) return false;
        try {
            Double.valueOf(value.toString());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static String toStringOrNull(Object obj) {
        if (obj != null) return obj.toString();
        else return null;
    }

    public static String toStringOrEmpty(Object obj) {
    	if (obj != null) return obj.toString();
    	else return "";
    }

    public static byte[] toBytes(char[] chars)
    {
    	byte[] bytes = new byte[chars.length];

    	for (int i=0; i < chars.length; i++)
    		bytes[i] = (byte)chars[i];

    	return bytes;
    }

    public static char[] toChars(byte[] bytes)
    {
    	char[] chars = new char[bytes.length];

    	for (int i=0; i < bytes.length; i++)
    		chars[i] = (char)(((int)bytes[i]) & 255);

    	return chars;
    }

	/**
	 * Shallow copy: the new dictionary shares the value objects with dict. Keys must be Strings.
	 */
	public static Dictionary copyDictionary(Dictionary dict) {
		Dictionary newDict = new Dictionary();

		Enumeration e = dict.keys();
		while (e.hasMoreElements())
		{
			String key = (String)e.nextElement();

			newDict.put(key, dict.get(key));
		}

		return newDict;
	}

    public static String escapeXml(String text, Vector userExc) {
        String fixed = "";
        if (isBlank(text)) {
            return fixed;
        } else {
            fixed = text;
            // ESCAPE, "&" first so that the entities put in later stay as they are
            if (userExc == null || !userExc.contains(AMP)) {
                fixed = replaceAll(fixed, AMP, (String) ESCAPES.get(AMP));
            }
            Enumeration e = ESCAPES.keys();
            while (e.hasMoreElements()) {
                String origval = PdfUtil2.toStringOrNull(e.nextElement());
                // Characters listed in userExc are left unescaped.
                if (AMP.equals(origval) || userExc != null && userExc.contains(origval)) {
                    continue;
                }
                String newval = PdfUtil2.toStringOrNull(ESCAPES.get(origval));
                fixed = replaceAll(fixed, origval, newval);
            }
            return fixed;
        }
    }

    public static String unescapeXml(String xml) {
        String fixed = xml;
        if (isBlank(xml)) {
            return fixed;
        } else {
            // UNESCAPE
            Enumeration e = UNESCAPES.keys();
            while (e.hasMoreElements()) {
                String origval = PdfUtil2.toStringOrNull(e.nextElement());
                if (origval.equals(ESCAPES.get(AMP))) {
                    continue;
                }
                String newval = PdfUtil2.toStringOrNull(UNESCAPES.get(origval));
                fixed = replaceAll(fixed, origval, newval);
            }
            // "&amp;" last so that the text it gives back is not decoded again
            fixed = replaceAll(fixed, (String) ESCAPES.get(AMP), AMP);
            return fixed;
        }
    }


    public static String replaceAll(String data, String origval, String newval) {
        // Null or empty data and a null or empty search string return data unchanged.
        if (data == null || data.length() <= 0 || origval == null || origval.length() <= 0) {
            return data;
        } else {
            int newIdx = 0;
            String fixed = data;
            while (true) {
                int idx = fixed.indexOf(origval, newIdx);
                // indexOf returns -1 when nothing else is found, which is below newIdx and ends
                // the loop.
                if (idx < newIdx) {
                    return fixed;
                }

                fixed = new StringBuffer(fixed.substring(0, idx)).append(newval).append(fixed.substring(idx + origval.length())).toString();
                // Scanning resumes after the inserted text, so a replacement that contains origval
                // is not matched again. Example: "a&b" gives "a&amp;b", and the next search starts
                // at index 6.
                newIdx = idx + newval.length();
            }

        }
    }

	  /**
	   *  Returns the rotation transform and rotated corner for a rectangle
	   *  rotated by the given angle, in radians.
	   *
	   *@param  angle      The angle in radians to rotate.
	   *@param  innerRect  The rectangle to rotate.
	   *@return            The transform and rotated corner point.
	   */
	  public static PageBox rotateBounds(double angle, Rectangle2D innerRect) {
	    PageBox ret = new  PageBox();
	    ret.transform = AffineTransform.getRotateInstance(angle);
	    // ret.point is the far corner after rotation, and its signs show which quadrant the box
	    // lands in. Example: angle PI/2, 100x50 gives about (-50, 100).
	    ret.point = new Point2D.Double(innerRect.getWidth(), innerRect.getHeight());
	    ret.transform.transform(ret.point, ret.point);
	    if(ret.point.getX() < 0)
	      ret.transform.translate(0, -Math.abs(ret.point.getY()));
	    if(ret.point.getY() < 0)
	      ret.transform.translate(-Math.abs(ret.point.getX()), 0);

	    return ret;
	  }


	  /**
	   *  Rotates bounds where the bounds are specified by a width and height.
	   *  @param  angle      The angle to rotate, in radians.
	   *  @param  bxWidth    The box width to rotate.
	   *  @param  bxHeight   The box height to rotate.
	   *  @return            The transform and rotated corner point.
	   */
	  public static PageBox rotateBoundsXY(double angle, double bxWidth, double bxHeight) {
	    PageBox ret = new PageBox();
	    ret.transform = AffineTransform.getRotateInstance(angle);
	    ret.point = new Point2D.Double(bxWidth, bxHeight);
	    ret.transform.transform(ret.point, ret.point);
	    // Here the offsets are the box sides themselves, not the rotated corner's coordinates.
	    if(ret.point.getX() < 0)
	      ret.transform.translate(0, -bxHeight);
	    if(ret.point.getY() < 0)
	      ret.transform.translate(-bxWidth, 0);

	    return ret;
	  }

	public static String toHexString(byte[] value)
	{
		if( value != null )
		{
			// Two uppercase hex digits per byte. Example: {0x0A, (byte)0xFF} gives "0AFF". An
			// empty array gives "", and null gives null.
			StringBuffer hex = new StringBuffer( 2 * value.length );
			for(int i=0; i< value.length; i++)
			{
				int octet = 255 & value[i];
				if( octet < 16 )
				{
					hex.append('0');
				}
				hex.append( Integer.toHexString(octet).toUpperCase() );
			}
			return hex.toString();
		}
		else return null;
	}


	/**
	 * @return null for a blank string, else the string itself
	 */
	public static String nullIfEmpty(String s) {
		return isBlank(s) ? null : s;
	}

	/**
	 * True when nothing may be put in front of the path: null or empty, a
	 * leading / or \, a drive ("c:") or a scheme ("http:").
	 */
	public static boolean isAbsolutePath(String path) {
		if (path == null || path.length() == 0)
			return true;
		char c = path.charAt(0);
		if (c == '/' || c == '\\')
			return true;
		int colon = path.indexOf(':');
		for (int i = 0; i < colon; i++) {
			c = path.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.')
				return false;
		}
		return colon > 0;
	}

	/**
	 * @return 16 random bytes, each as one char, for a file ID string
	 */
	public static char[] randomId() {
		return toChars(randomBytes());
	}

	/**
	 * Encodes text for a PDF text string: unchanged when every char fits in
	 * one byte, else a UTF-16BE byte order mark and the UTF-16BE bytes, each as
	 * one char. The inverse of PdfUtil.decodeText.
	 */
	public static String encodeString(String s) {
		if (s == null)
			return null;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 0xFF) {
				StringBuffer buf = new StringBuffer(2 * s.length() + 2);
				buf.append('\u00FE').append('\u00FF');
				for (int j = 0; j < s.length(); j++) {
					char ch = s.charAt(j);
					buf.append((char) (ch >> 8)).append((char) (ch & 0xFF));
				}
				return buf.toString();
			}
		}
		return s;
	}

	/**
	 * @return the text in the single-byte codes of a standard font, or the
	 * text itself when some character has no code there ("" for null)
	 */
	public static String encodeText(String s) {
		String encoded = PdfTextEncoding.encode(s);
		return encoded != null ? encoded : s != null ? s : "";
	}

}
