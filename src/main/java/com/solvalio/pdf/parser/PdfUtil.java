package com.solvalio.pdf.parser;

import java.awt.geom.Rectangle2D;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.StringObject;

/**
 * This class provides various commonly used methods for manipulating and
 * creating PDF values.
 */
public class PdfUtil {
	/**
	 * Format constant used in the formatString method to indicate literal
	 * strings.
	 */
	public final static int LITERAL_FORMAT = 0;

	/**
	 * Format constant used in the formatString method to indicate hex strings.
	 */
	public final static int HEX_FORMAT = 1;

	/**
	 * Converts a <code>PdfArray</code> into a <code>Rectangle2D</code>.
	 * 
	 * @param a
	 *            PDF array (such as found in an annotation) that represents a
	 *            rectangle.
	 * 
	 * @return the constructed <code>Rectangle2D</code>.
	 */
	public static Rectangle2D toRectangle(PdfArray a) {
		// The array must hold at least four numbers, the two corners x1 y1 x2 y2; a null array
		// gives null.
		if (a != null) {
			double x = PdfUtil2.toDouble(a.get(0));
			double y = PdfUtil2.toDouble(a.get(1));
			double x2 = PdfUtil2.toDouble(a.get(2));
			double y2 = PdfUtil2.toDouble(a.get(3));
			double w = x2 - x;
			double h = y2 - y;

			// Corners may come in either order; e.g. [100 50 20 10] gives x=20, y=10, w=80, h=40.
			if (w < 0) {
				x += w;
				w = Math.abs(w);
			}
			if (h < 0) {
				y += h;
				h = Math.abs(h);
			}

			return new Rectangle2D.Double(x, y, w, h);
		}
		return null;
	}

	/**
	 * Converts a <code>Rectangle2D</code> into <code>PdfArray</code> for use
	 * in a PDF file.
	 * 
	 * @param r
	 *            rectangle to be converted
	 * @param pageHeight
	 *            used to properly write out PDF rectangle, since we are flipping
	 *            back and forth between top left as (0,0) when we are viewing
	 *            coordinates and bottom left as (0,0) when we write to a
	 *            persisted format.
	 */
	public static PdfArray toPdfArray(Rectangle2D r, double pageHeight) {
		PdfArray bbox = new PdfArray();
		bbox.add(new PdfReal(r.getX()));
		// Flips the y axis: y=100, height=50 on a 792-high page gives a lower edge of 642 and an
		// upper edge of 692.
		bbox.add(new PdfReal(pageHeight - r.getY() - r.getHeight()));
		bbox.add(new PdfReal(r.getX() + r.getWidth()));
		bbox.add(new PdfReal(pageHeight - r.getY()));

		return bbox;
	}

	/**
	 * Converts the provided <code>Date</code> object into a PDF date. The
	 * format looks like: D:YYYYMMDDHHmmSSOHH'mm' where:
	 * <ul>
	 * <li>YYYY is the year</li>
	 * <li>MM is the month (01-12)</li>
	 * <li>DD is the day (01-31)</li>
	 * <li>HH is the hour (00-23)</li>
	 * <li>mm is the minute (00-59)</li>
	 * <li>SS is the second (00-59)</li>
	 * <li>O is the relationship of local time to Universal Time (UT), denoted by
	 * one of the characters +, -, or Z.</li>
	 * <li>HH followed by ' is the absolute value of the offset from UT in hours
	 * (00-23)</li>
	 * <li>mm followed by ' is the absolute value of the offset from UT in
	 * minutes (00-59).</li>
	 * </ul>
	 * For a time zone offset -8 hours from UT this gives, for example:
	 * D:20041201162042-08'00'
	 * 
	 * @param date
	 *            date to convert.
	 * @return StringObject representing date.
	 */
	public static StringObject toPdfDate(java.util.Date date) {
		// Formats in the default time zone, the same zone whose offset is appended below, daylight
		// saving included.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss"); //$NON-NLS-1$
		String tmpStr = "D:" + sdf.format(date); //$NON-NLS-1$

		// See if we are deviating from UTC.
		int offset = TimeZone.getDefault().getOffset(date.getTime()) / 1000;
		// The offset is in seconds; zero writes Z followed by 00'00'.
		if (offset > 0)
			tmpStr += '+';
		else if (offset < 0) {
			tmpStr += '-';
			offset *= -1;
		} else
			tmpStr += 'Z';

		// Append the hours and minutes.
		DecimalFormat df = new DecimalFormat("00");
		// e.g. -28800 seconds becomes '-' with 08'00', and 19800 becomes +05'30'.
		tmpStr += df.format(offset / 3600) + '\'';

		tmpStr += df.format((offset % 3600) / 60) + '\'';

		return new StringObject(tmpStr);
	}

	/**
	 * Parses a java Date from the provided PDF date string. The format looks
	 * like: D:YYYYMMDDHHmmSSOHH'mm' where:
	 * <ul>
	 * <li>Only the year is required.</li>
	 * <li>YYYY is the year</li>
	 * <li>MM is the month (01-12)</li>
	 * <li>DD is the day (01-31)</li>
	 * <li>HH is the hour (00-23)</li>
	 * <li>mm is the minute (00-59)</li>
	 * <li>SS is the second (00-59)</li>
	 * <li>O is the relationship of local time to Universal Time (UT), denoted by
	 * one of the characters +, -, or Z.</li>
	 * <li>HH followed by ' is the absolute value of the offset from UT in hours
	 * (00-23)</li>
	 * <li>mm followed by ' is the absolute value of the offset from UT in
	 * minutes (00-59).</li>
	 * </ul>
	 * 
	 * @param dateStr
	 *            date to parse.
	 * @return the java Date representing the date.
	 */
	public static Date parsePdfDate(String dateStr) {
		// dateStr must not be null; anything without the D: prefix gives null.
		if (!dateStr.startsWith("D:")) {
			return null;
		}

		// At least the four year digits must follow the prefix; absent later fields default to
		// January 1, 00:00:00.
		int year = PdfUtil2.toInt(dateStr.substring(2, 6));
		int month = 1;
		int day = 1;
		int hour = 0;
		int minute = 0;
		int second = 0;

		if (dateStr.length() > 6)
			month = PdfUtil2.toInt(dateStr.substring(6, 8));
		if (dateStr.length() > 8)
			day = PdfUtil2.toInt(dateStr.substring(8, 10));

		if (dateStr.length() > 10)
			hour = PdfUtil2.toInt(dateStr.substring(10, 12));
		if (dateStr.length() > 12)
			minute = PdfUtil2.toInt(dateStr.substring(12, 14));
		if (dateStr.length() > 14)
			second = PdfUtil2.toInt(dateStr.substring(14, 16));

		// Without an offset, or with Z, the time is read as GMT.
		TimeZone tz = TimeZone.getTimeZone("GMT");

		if (dateStr.length() > 16) {
			char offset = dateStr.charAt(16);

			if (offset == '+' || offset == '-') {
				// Hours are always taken from the two characters after the sign.
				String tzStr = "GMT" + offset + dateStr.substring(17, 19); //$NON-NLS-1$

				// Accepts both -08'00' and -0800; with hours only, e.g. -08, no minutes are added.
				if (dateStr.length() > 20) {
					if (dateStr.charAt(19) != '\'')
						// The minutes follow the hours directly when the
						// apostrophe is missing.
						tzStr += ":" + dateStr.substring(19, 21);
					else
						tzStr += ":" + dateStr.substring(20, 22); //$NON-NLS-1$

				}

				// An id that TimeZone does not recognise falls back to GMT.
				tz = TimeZone.getTimeZone(tzStr);
			}
		}

		GregorianCalendar c = new GregorianCalendar(tz);
		// Calendar months are zero-based, hence month - 1.
		c.set(year, month - 1, day, hour, minute, second);
		c.set(GregorianCalendar.MILLISECOND, 0);

		return new Date(c.getTime().getTime());
	}

	/**
	 * Converts the provided string into a string escaped for PDF.
	 * 
	 * @param value
	 *            value to convert.
	 * @param format
	 *            format in which to format the string.
	 * @return the String converted to PDF form.
	 */
	public static String formatString(String value, int format) {
		StringBuffer sb = new StringBuffer();

		if (format == LITERAL_FORMAT) {
			sb.append('(');
			char c;
			for (int loop = 0; loop < value.length(); loop++) {
				c = value.charAt(loop);

				// In literal form only parentheses, backslash and these control characters are
				// escaped; all other characters are copied as they are.
				if (c == '(' || c == ')' || c == '\\') {
					sb.append('\\');
					sb.append(c);
				} else if (c == '\n')
					sb.append("\\n"); //$NON-NLS-1$
				else if (c == '\r')
					sb.append("\\r"); //$NON-NLS-1$
				else if (c == '\t')
					sb.append("\\t"); //$NON-NLS-1$
				else if (c == '\b')
					sb.append("\\b"); //$NON-NLS-1$
				else if (c == '\f')
					sb.append("\\f"); //$NON-NLS-1$
				else
					sb.append(c);
			}
			sb.append(')');
		} else {
			// Hex format
			sb.append('<');

			for (int loop = 0; loop < value.length(); loop++) {
				// Only the low byte of each character is written, as two lowercase hex digits: 'A'
				// gives 41, '\n' gives 0a.
				int tmpInt = value.charAt(loop) & 0xFF;

				// Append leading zero, if necessary.
				if (tmpInt < 16) {
					sb.append('0');
					sb.append(Integer.toHexString(tmpInt));
				} else
					sb.append(Integer.toHexString(tmpInt));
			}

			sb.append('>');
		}

		return sb.toString();
	}

	/**
	 * Converts a decoded string that may have been encoded in UTF-16BE to
	 * Java's internal format.
	 * 
	 * @param value string to convert.
	 * @return the decoded string.
	 */
	public static String decodeText(String value) {
		if (value == null)
			return null;

		// Each char is turned back into its byte before the byte order mark check.
		byte[] b = value.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);

		// Check for BOM bytes
		if ((b.length >= 2) && (b[0] == -0x02) && (b[1] == -0x01)) {
			// UTF-16 big endian byte order mark... skip it
			try {
				// With the FE FF mark skipped, Java's UTF-16 decoder reads the rest as big-endian.
				return new String(b, 2, b.length - 2, "UTF-16");
			} catch (UnsupportedEncodingException e) {
				// Encoding not available... return the original string
			}
		}
		return value;
	}

	/**
	 * Decodes the PdfString's text to a java String.
	 * 
	 * @param str
	 *            PDF String to decode.
	 * @return the decoded Java string.
	 */
	public static String decodeString(StringObject str) {
		// A null PDF string gives null.
		if (str == null)
			return null;

		return decodeText(str.asString());
	}
}
