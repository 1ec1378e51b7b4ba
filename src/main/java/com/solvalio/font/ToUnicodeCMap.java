/*
 * Reads a ToUnicode CMap stream and turns the character codes of a PDF string into Unicode text.
 * The constructor walks the decoded stream's tokens once, collecting codespace ranges and handing
 * bfchar and bfrange blocks to their readers, which fill a single code-to-string table. decode
 * then splits the input bytes into codes and joins the strings they map to.
 */
package com.solvalio.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.BooleanObject;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.LookaheadReader;
import com.solvalio.pdf.parser.NamedObjectResolver;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

public class ToUnicodeCMap {
	/**
	 * Code value to the Unicode string it decodes to; a later entry for the same code replaces an
	 * earlier one.
	 */
	private Hashtable charMap = new Hashtable();
	/** The codespace ranges, each its low and high code bytes. */
	private java.util.List<char[][]> codespace = new java.util.ArrayList<>();
	/** Set for Type0 fonts, whose codes are read by the codespace ranges; those of simple fonts are single bytes. */
	boolean composite;

	public ToUnicodeCMap(PdfStream toUnicodeStream) throws PDFException {
		NamedObjectResolver parser = new NamedObjectResolver();
		LookaheadReader reader = new LookaheadReader(new ByteArrayInputStream(toUnicodeStream.decodeData()));
		
		PdfObject obj = parser.nextToken(reader);
		// Tokens outside the three blocks are skipped. The loop ends at endcmap or at a
		// BooleanObject token, which ends every token loop in this class.
		while (!(obj instanceof BooleanObject)) {
			if (obj.matches("endcmap")) {
				break;
			} else if (obj.matches("beginbfrange")) {
				readBfRanges(parser, reader);
			} else if (obj.matches("beginbfchar")) {
				readBfChars(parser, reader);
			} else if (obj.matches("begincodespacerange")) {
				// Codespace entries come as pairs of strings up to the first other token, such as
				// endcodespacerange, which the read at the end of the loop then steps past.
				for (obj = parser.nextToken(reader); obj instanceof StringObject; obj = parser.nextToken(reader))
					codespace.add(new char[][] { ((StringObject) obj).getChars(), ((StringObject) parser.nextToken(reader)).getChars() });
			}

			obj = parser.nextToken(reader);
		}
	}


	/**
	 * Each entry is a source code string followed by a target string. A source of <0041> gives
	 * code 0x0041 = 65, and a target of <00480069> gives "Hi"; a target that is not a string
	 * throws.
	 */
	private void readBfChars(NamedObjectResolver parser, LookaheadReader reader) throws PDFException {
		PdfObject obj = parser.nextToken(reader);
		while (!(obj instanceof BooleanObject)) {
			if (obj.matches("endbfchar")) {
				break;
			} else if (obj instanceof StringObject) {
				StringObject strSrc = (StringObject)obj;
				
				int iSrcChars = strSrc.getChars()[0];
				if (strSrc.getChars().length > 1)
					iSrcChars = (iSrcChars << 8) + strSrc.getChars()[1];
				
				obj = parser.nextToken(reader);
				if (obj instanceof StringObject) {
					StringObject strMap = (StringObject)obj;
					
					char[] chTarget = toUnits(strMap.getChars());
					charMap.put(new Integer(iSrcChars), new String(chTarget));
				} else {
					throw new PDFException ("Invalid CMAP mapping.");
				}
			} 
			
			obj = parser.nextToken(reader);
		} 
	}

	/**
	 * Each entry is a low code and a high code, followed either by one target string or by an
	 * array holding one string per code.
	 */
	private void readBfRanges(NamedObjectResolver parser, LookaheadReader reader) throws PDFException {
		PdfObject obj = parser.nextToken(reader);
		while (!(obj instanceof BooleanObject)) {
			if (obj.matches("endbfrange")) {
				break;
			} else if (obj instanceof StringObject) { 
				StringObject strLower = (StringObject)obj;
				obj = parser.nextToken(reader);
				
				if (!(obj instanceof StringObject))
					throw new PDFException("Invalid CMap mapping.");
				
				StringObject strUpper = (StringObject)obj;
				
				int iLow = strLower.getChars()[0];
				if (strLower.getChars().length > 1)
					iLow = (iLow << 8) + strLower.getChars()[1];
				
				int iHigh = strUpper.getChars()[0];
				if (strUpper.getChars().length > 1)
					iHigh = (iHigh << 8) + strUpper.getChars()[1];

				obj = parser.nextToken(reader);
				if (obj instanceof StringObject) {
					StringObject strMap = (StringObject)obj;
					
					// The last UTF-16 unit is raised after each code, so <0020> <0022> <0041> maps
					// 0x20, 0x21 and 0x22 to "A", "B" and "C". new String copies the array, so
					// earlier entries keep their own value.
					char[] chTarget = toUnits(strMap.getChars());
					
					for (int i = iLow; i <= iHigh; ++i) {
						charMap.put(new Integer(i), new String(chTarget));
						++chTarget[chTarget.length - 1];	
					}
				} else if (obj.matches("[")) {
					for (int i = iLow; i <= iHigh; ++i) {
						obj = parser.nextToken(reader);
						if (obj instanceof StringObject) {
							StringObject strMap = (StringObject)obj;
							
							char[] chTarget = toUnits(strMap.getChars());
							charMap.put(new Integer(i), new String(chTarget));
						} else {
							throw new PDFException("Invalid CMAP mapping.");
						}
					}
					
					// Skips any further tokens up to the closing bracket, so the outer loop
					// resumes after the array.
					do {
						obj = parser.nextToken(reader);
					} while (!(obj instanceof BooleanObject) && !obj.matches("]"));
				} else {
					throw new PDFException("Invalid CMAP mapping.");
				}
			}
			
			obj = parser.nextToken(reader);
		}
	}


	/**
	 * Pairs bytes big-endian into UTF-16 code units; for example, 0x00 0x41 becomes 'A'.
	 */
	private char[] toUnits(char units[]) {
		char mapTo[] = new char[units.length / 2];
		for (int i = 0; i < units.length; i += 2)
			mapTo[i / 2] = (char)((units[i] << 8) + units[i + 1]);
		return mapTo;
	}
	
	/**
	 * Decodes the bytes of a string, one code at a time; a code of a Type0 font is
	 * as long as the codespace range that it falls in (one byte when none).
	 */
	public String decode(char[] encoded) {
		StringBuffer decoded = new StringBuffer();
		
		for (int i = 0, n; i < encoded.length; i += n) {
			n = composite ? codeLength(encoded, i) : 1;
			int code = 0;
			for (int j = 0; j < n; j++)
				code = (code << 8) + encoded[i + j];
			// Codes without a mapping add nothing, so the result can be shorter than the input.
			String mapped = (String)charMap.get(new Integer(code));
			if (mapped != null) {
				decoded.append(mapped);
			}
		}
		
		return decoded.toString();
	}

	/**
	 * The first codespace range wins whose low and high bounds have equal length, fit in the
	 * remaining input and contain every byte. With ranges <00> <80> and <8140> <9FFC>, the bytes
	 * 81 40 fail the first range and match the second, giving length 2.
	 */
	private int codeLength(char[] encoded, int pos) {
		for (char[][] range : codespace) {
			int n = range[0].length;
			boolean inRange = n == range[1].length && pos + n <= encoded.length;
			for (int j = 0; inRange && j < n; j++)
				inRange = encoded[pos + j] >= range[0][j] && encoded[pos + j] <= range[1][j];
			if (inRange)
				return n;
		}
		return 1;
	}
}
