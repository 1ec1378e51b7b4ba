package com.solvalio.pdf.parser;

import java.util.Vector;

/**
 * ASCII reference table for codes 0..127, plus static helpers that split strings.
 */
public class AsciiTable {
	/*
	 * Ascii decimal, octal, hex, char, description 0, 0, 0, ^@, Null
	 *  char 1, 1, 1, ^A, Start of Heading 2, 2, 2, ^B, Start of Text 3, 3,
	 * 3, ^C, End of Text 4, 4, 4, ^D, End of Transmission 5, 5, 5, ^E,
	 * Enquiry 6, 6, 6, ^F, Acknowledgment 7, 7, 7, ^G, Bell 8, 10, 8, ^H,
	 * Backspace 9, 11, 9, ^I, Horizontal Tab 10, 12, A, ^J, Line Feed 11,
	 * 13, B, ^K, Vertical Tab 12, 14, C, ^L, Form Feed 13, 15, D, ^M,
	 * Carriage Return 14, 16, E, ^N, Shift Out 15, 17, F, ^O, Shift In 16,
	 * 20, 10, ^P, Data Link Escape 17, 21, 11, ^Q, Device Control 1
	 * (often XON) 18, 22, 12, ^R, Device Control 2 19, 23, 13, ^S, Device
	 * Control 3 (often XOFF) 20, 24, 14, ^T, Device Control 4 21, 25, 15,
	 * ^U, Negative Acknowledgement 22, 26, 16, ^V, Synchronous Idle 23, 27,
	 * 17, ^W, End of Transmission Block 24, 30, 18, ^X, Cancel 25, 31, 19,
	 * ^Y, End of Medium 26, 32, 1A, ^Z, Substitute 27, 33, 1B, ^[, Escape
	 * 28, 34, 1C, ^\, File Separator 29, 35, 1D, ^], Group Separator 30,
	 * 36, 1E, ^^, Record Separator 31, 37, 1F, ^_, Unit Separator 32, 40,
	 * 20, SP, Space 33, 41, 21, !, exclamation mark 34, 42, 22, ", double
	 * quote (or speech mark) 35, 43, 23, #, number 36, 44, 24, $, dollar 37,
	 * 45, 25, %, procenttecken 38, 46, 26, &, ampersand 39, 47, 27, ', single
	 * quote 40, 50, 28, (, open/opening parenthesis 41, 51, 29, ), close/closing
	 * parenthesis 42, 52, 2A, *, asterisk 43, 53, 2B, +, plus 44, 54, 2C, ,,
	 * comma 45, 55, 2D, -, minus or dash 46, 56, 2E, ., dot 47, 57, 2F, /, forward
	 * slash 48, 60, 30, 0, zero 49, 61, 31, 1, one 50, 62, 32, 2, two 51,
	 * 63, 33, 3, three 52, 64, 34, 4, four 53, 65, 35, 5, five 54, 66, 36,
	 * 6, six 55, 67, 37, 7, seven 56, 70, 38, 8, eight 57, 71, 39, 9, nine
	 * 58, 72, 3A, :, colon 59, 73, 3B, ;, semi-colon 60, 74, 3C, <, less than
	 * (or open angled bracket) 61, 75, 3D, =, equals 62, 76, 3E, >, greater
	 * than (or close angled bracket) 63, 77, 3F, ?, question mark 64, 100,
	 * 40, @, AT symbol 65, 101, 41, A, uppercase A 66, 102, 42, B, uppercase
	 * B 67, 103, 43, C, uppercase C 68, 104, 44, D, uppercase D 69, 105, 45,
	 * E, uppercase E 70, 106, 46, F, uppercase F 71, 107, 47, G, uppercase
	 * G 72, 110, 48, H, uppercase H 73, 111, 49, I, uppercase I 74, 112, 4A,
	 * J, uppercase J 75, 113, 4B, K, uppercase K 76, 114, 4C, L, uppercase
	 * L 77, 115, 4D, M, uppercase M 78, 116, 4E, N, uppercase N 79, 117, 4F,
	 * O, uppercase O 80, 120, 50, P, uppercase P 81, 121, 51, Q, uppercase
	 * Q 82, 122, 52, R, uppercase R 83, 123, 53, S, uppercase S 84, 124, 54,
	 * T, uppercase T 85, 125, 55, U, uppercase U 86, 126, 56, V, uppercase V
	 * 87, 127, 57, W, uppercase W 88, 130, 58, X, uppercase X 89, 131, 59, Y,
	 * uppercase Y 90, 132, 5A, Z, uppercase Z 91, 133, 5B, [, opening bracket
	 * 92, 134, 5C, \, backslash 93, 135, 5D, ], closing bracket 94, 136, 5E,
	 * ^, caret - circumflex 95, 137, 5F, _, underscore 96, 140, 60, `, grave
	 * accent 97, 141, 61, a, lowercase a 98, 142, 62, b, lowercase b 99, 143,
	 * 63, c, lowercase c 100, 144, 64, d, lowercase d 101, 145, 65, e, lowercase
	 * e 102, 146, 66, f, lowercase f 103, 147, 67, g, lowercase g 104, 150,
	 * 68, h, lowercase h 105, 151, 69, i, lowercase i 106, 152, 6A, j, lowercase
	 * j 107, 153, 6B, k, lowercase k 108, 154, 6C, l, lowercase l 109, 155,
	 * 6D, m, lowercase m 110, 156, 6E, n, lowercase n 111, 157, 6F, o, lowercase
	 * o 112, 160, 70, p, lowercase p 113, 161, 71, q, lowercase q 114, 162,
	 * 72, r, lowercase r 115, 163, 73, s, lowercase s 116, 164, 74, t, lowercase
	 * t 117, 165, 75, u, lowercase u 118, 166, 76, v, lowercase v 119, 167,
	 * 77, w, lowercase w 120, 170, 78, x, lowercase x 121, 171, 79, y, lowercase
	 * y 122, 172, 7A, z, lowercase z 123, 173, 7B, {, opening brace 124, 174,
	 * 7C, |, vertical bar 125, 175, 7D, }, closing brace 126, 176, 7E, ~, equivalency
	 * sign - tilde 127, 177, 7F, ␡ (not printed), delete
	 */

	private static int PLAIN_STATE = 0;

	/**
	 * Inside quotes, delimiters are kept as text until the closing quote.
	 */
	private static int QUOTED_STATE = 1;

	/**
	 * Each row is {decimal, hex, name or glyph, control key}, and the row index equals the code.
	 * The shared vector is returned directly by getTable, so changes made by a caller are seen by
	 * every user.
	 */
	private static Vector table = new Vector();
	static {
		table.add(new String[] {"0","0","NUL (null)","ctrl @"});
		table.add(new String[] {"1","1","SOH (start of heading)","ctrl A"});
		table.add(new String[] {"2","2","STX (start of text)","ctrl B"});
		table.add(new String[] {"3","3","ETX (end of text)","ctrl C"});
		table.add(new String[] {"4","4","EOT (end of transmission)","ctrl D"});
		table.add(new String[] {"5","5","ENQ (enquiry)","ctrl E"});
		table.add(new String[] {"6","6","ACK (acknowledge)","ctrl F"});
		table.add(new String[] {"7","7","BEL (bell)","ctrl G"});
		table.add(new String[] {"8","8","BS (backspace)","ctrl H"});
		table.add(new String[] {"9","9","HT (horizontal tab)","ctrl I"});
		// Rows 0 to 9 write the hex column like the decimal one; from 10 on it has two digits.
		table.add(new String[] {"10","0A","LF (line feed)","ctrl J"});
		table.add(new String[] {"11","0B","VT (vertical tab)","ctrl K"});
		table.add(new String[] {"12","0C","FF (form feed)","ctrl L"});
		table.add(new String[] {"13","0D","CR (carriage return)","ctrl M"});
		table.add(new String[] {"14","0E","SO (shift out)","ctrl N"});
		table.add(new String[] {"15","0F","SI (shift in)","ctrl O"});
		table.add(new String[] {"16","10","DLE (data link escape)","ctrl P"});
		table.add(new String[] {"17","11","DC1 (device control 1)","ctrl Q"});
		table.add(new String[] {"18","12","DC2 (device control 2)","ctrl R"});
		table.add(new String[] {"19","13","DC3 (device control 3)","ctrl S"});
		table.add(new String[] {"20","14","DC4 (device control 4)","ctrl T"});
		table.add(new String[] {"21","15","NAK (negative acknowledge)","ctrl U"});
		table.add(new String[] {"22","16","SYN (synchronous idle)","ctrl V"});
		table.add(new String[] {"23","17","ETB (end of transmission block)","ctrl W"});
		table.add(new String[] {"24","18","CAN (cancel)","ctrl X"});
		table.add(new String[] {"25","19","EM (end of medium)","ctrl Y"});
		table.add(new String[] {"26","1A","SUB (substitute)","ctrl Z"});
		table.add(new String[] {"27","1B","ESC (escape)","ctrl ["});
		table.add(new String[] {"28","1C","FS (file separator)","ctrl \""});
		table.add(new String[] {"29","1D","GS (group separator)","ctrl ["});
		table.add(new String[] {"30","1E","RS (record separator)","ctrl ^"});
		table.add(new String[] {"31","1F","US (unit separator)","ctrl _"});
		// From 32 on, the control key column is empty.
		table.add(new String[] {"32","20","SP (space)",""});
		table.add(new String[] {"33","21","!",""});
		table.add(new String[] {"34","22","\"",""});
		table.add(new String[] {"35","23","#",""});
		table.add(new String[] {"36","24","$",""});
		table.add(new String[] {"37","25","%",""});
		table.add(new String[] {"38","26","&",""});
		table.add(new String[] {"39","27","'",""});
		table.add(new String[] {"40","28","(",""});
		table.add(new String[] {"41","29",")",""});
		table.add(new String[] {"42","2A","*",""});
		table.add(new String[] {"43","2B","+",""});
		table.add(new String[] {"44","2C",",",""});
		table.add(new String[] {"45","2D","-",""});
		table.add(new String[] {"46","2E",".",""});
		table.add(new String[] {"47","2F","/",""});
		table.add(new String[] {"48","30","0",""});
		table.add(new String[] {"49","31","1",""});
		table.add(new String[] {"50","32","2",""});
		table.add(new String[] {"51","33","3",""});
		table.add(new String[] {"52","34","4",""});
		table.add(new String[] {"53","35","5",""});
		table.add(new String[] {"54","36","6",""});
		table.add(new String[] {"55","37","7",""});
		table.add(new String[] {"56","38","8",""});
		table.add(new String[] {"57","39","9",""});
		table.add(new String[] {"58","3A",":",""});
		table.add(new String[] {"59","3B",";",""});
		table.add(new String[] {"60","3C","<",""});
		table.add(new String[] {"61","3D","=",""});
		table.add(new String[] {"62","3E",">",""});
		table.add(new String[] {"63","3F","?",""});
		table.add(new String[] {"64","40","@",""});
		table.add(new String[] {"65","41","A",""});
		table.add(new String[] {"66","42","B",""});
		table.add(new String[] {"67","43","C",""});
		table.add(new String[] {"68","44","D",""});
		table.add(new String[] {"69","45","E",""});
		table.add(new String[] {"70","46","F",""});
		table.add(new String[] {"71","47","G",""});
		table.add(new String[] {"72","48","H",""});
		table.add(new String[] {"73","49","I",""});
		table.add(new String[] {"74","4A","J",""});
		table.add(new String[] {"75","4B","K",""});
		table.add(new String[] {"76","4C","L",""});
		table.add(new String[] {"77","4D","M",""});
		table.add(new String[] {"78","4E","N",""});
		table.add(new String[] {"79","4F","O",""});
		table.add(new String[] {"80","50","P",""});
		table.add(new String[] {"81","51","Q",""});
		table.add(new String[] {"82","52","R",""});
		table.add(new String[] {"83","53","S",""});
		table.add(new String[] {"84","54","T",""});
		table.add(new String[] {"85","55","U",""});
		table.add(new String[] {"86","56","V",""});
		table.add(new String[] {"87","57","W",""});
		table.add(new String[] {"88","58","X",""});
		table.add(new String[] {"89","59","Y",""});
		table.add(new String[] {"90","5A","Z",""});
		table.add(new String[] {"91","5B","[",""});
		table.add(new String[] {"92","5C","\\",""});
		table.add(new String[] {"93","5D","]",""});
		table.add(new String[] {"94","5E","^",""});
		table.add(new String[] {"95","5F","_",""});
		table.add(new String[] {"96","60","`",""});
		table.add(new String[] {"97","61","a",""});
		table.add(new String[] {"98","62","b",""});
		table.add(new String[] {"99","63","c",""});
		table.add(new String[] {"100","64","d",""});
		table.add(new String[] {"101","65","e",""});
		table.add(new String[] {"102","66","f",""});
		table.add(new String[] {"103","67","g",""});
		table.add(new String[] {"104","68","h",""});
		table.add(new String[] {"105","69","i",""});
		table.add(new String[] {"106","6A","j",""});
		table.add(new String[] {"107","6B","k",""});
		table.add(new String[] {"108","6C","l",""});
		table.add(new String[] {"109","6D","m",""});
		table.add(new String[] {"110","6E","n",""});
		table.add(new String[] {"111","6F","o",""});
		table.add(new String[] {"112","70","p",""});
		table.add(new String[] {"113","71","q",""});
		table.add(new String[] {"114","72","r",""});
		table.add(new String[] {"115","73","s",""});
		table.add(new String[] {"116","74","t",""});
		table.add(new String[] {"117","75","u",""});
		table.add(new String[] {"118","76","v",""});
		table.add(new String[] {"119","77","w",""});
		table.add(new String[] {"120","78","x",""});
		table.add(new String[] {"121","79","y",""});
		table.add(new String[] {"122","7A","z",""});
		table.add(new String[] {"123","7B","{",""});
		table.add(new String[] {"124","7C","|",""});
		table.add(new String[] {"125","7D","}",""});
		table.add(new String[] {"126","7E","~",""});
		table.add(new String[] {"127","7F","DEL",""});
	}
	
	public static Vector getTable() {
		return table;
	}

	/**
	 * Split the input along delimiters
	 * 
	 * @param src string to split, can be null
	 * @param delimiter delimiter character, compared case-insensitively
	 * @param quote quote character, a doubled quote inside quotes stands for itself; can be null
	 * @return an empty vector if src or delimiter is null, null if every part is
	 * empty, otherwise a vector with the delimited parts
	 */
	public static Vector splitDelimited(String src, Character delimiter, Character quote) {
		// Plain state splits on delimiters, and a quote opens a quoted section. In quoted state
		// everything is literal except the quote. Example with ',' and '"': "x,""y""",z gives
		// [x,"y"] and [z].
		int state = PLAIN_STATE;
		Vector thisSplit = new Vector();
		StringBuffer next = new StringBuffer();

		// A null src or delimiter returns an empty vector, not null. Callers can tell this apart
		// from the all-empty case.
		if (src == null)
			return thisSplit;
		
		if (delimiter == null)
			return thisSplit;

		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if (state == QUOTED_STATE) {
				if (quote != null && c == quote.charValue()) {
					// A doubled quote inside quotes appends one quote and skips the second
					// character. A single quote closes quoting.
					if (c == quote.charValue() && i < src.length() - 1 && src.charAt(i + 1) == quote.charValue()) {
						i++;
						next.append(c);
					} else {
						state = PLAIN_STATE;
					}
				} else {
					next.append(c);
				}
			} else {
				// The delimiter matches case-insensitively, so 'x' also splits at 'X'. The quote
				// character is matched exactly.
				if (Character.toLowerCase(c) == Character.toLowerCase(delimiter.charValue())) {
					// The whole part is trimmed, including spaces that were inside quotes: " a "
					// becomes "a".
					thisSplit.addElement(next.toString().trim());
					next = new StringBuffer();
				} else if (quote != null && c == quote.charValue()) {
					state = QUOTED_STATE;
				} else {
					next.append(c);
				}
			}
		}

		// The last part is always added, so "a," gives [a, ""].
		thisSplit.addElement(next.toString().trim());
		// Null is returned when every part is empty, e.g. for "" or " , ".
		for (int i = 0; i < thisSplit.size(); i++) {
			if (((String) thisSplit.get(i)).length() > 0) {
				return thisSplit;
			}
		}
		return null;
	}

	/**
	 * Offsets are absolute end positions in ascending order, and each part runs from the previous
	 * offset. "abcdef" with [2,4] gives [ab, cd, ef]. An offset past the end stops the loop. A
	 * decreasing offset makes substring throw StringIndexOutOfBoundsException.
	 */
	public static Vector splitAtOffsets(String src, Vector offsets) {
		Vector thisSplit = new Vector();

		int currStart = 0;
		int currEnd = 0;

		for (int i = 0; i < offsets.size(); i++) {
			currEnd = PdfUtil2.toInt(offsets.elementAt(i));
			if (currEnd > src.length())
				break;
			String region = src.substring(currStart, currEnd);
			currStart = currEnd;
			thisSplit.addElement(region.trim());
		}

		// The remainder is always appended, even when empty: "abcd" with [4] gives [abcd, ""].
		String lastPart = src.substring(currStart, src.length()).trim();
		thisSplit.addElement(lastPart);
		return thisSplit;
	}

	/**
	 * Splits without quote handling. If the source converts to null, the result is an empty
	 * vector.
	 */
	public static Vector splitObject(Object source, Character delimiter){

		String src = PdfUtil2.toStringOrNull(source);
		return splitDelimited(src, delimiter, null);
	}

}
