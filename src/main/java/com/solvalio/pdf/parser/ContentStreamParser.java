/*
 * Tokenizes a PDF content stream read from an InputStream and hands each operator, with its
 * operands, to an OperatorHandler. parseContent pulls tokens from nextToken, which skips
 * whitespace and comments and then hands off to the readers for numbers, strings, names and bare
 * words. Operands gather on one shared Stack. Array and dictionary openers are pushed as marker
 * operators, which buildArray and buildDictionary later collapse. Raw bytes after ID and after
 * stream are read by readInlineData, which calls scanForMarker to find the closing keyword. When
 * input runs out, or a %%EOF comment is seen, nextToken returns a BooleanObject, and the loop then
 * reports a synthetic %%EOF operator.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.BooleanObject;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.NullObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.Operator;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.StringObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

/**
 * Parser for content streams and other operator streams 
 */
public class ContentStreamParser {
	/**
	 * Matches the reader's end-of-stream value, so it can be compared directly with what read()
	 * and peek() return.
	 */
	public static final int END_OF_INPUT = -1;
	/**
	 * Returned by skipWhitespace when a comment spells %%EOF. It is negative, so it can never be
	 * confused with a byte value.
	 */
	public static final int EOF_MARKER = -2;
	public static final String EOF_MARKER_TEXT = "%%EOF";

	/**
	 * Character classes indexed by byte value 0-255: 1 is whitespace, 2 is a delimiter, and 0 (the
	 * default) is a regular character that can be part of a word or name.
	 */
	private static int [] CHAR_TYPES = new int [256];
	static {
		CHAR_TYPES[0x20] = 1; // whitespace
		CHAR_TYPES[0x09] = 1;
		CHAR_TYPES[0x0a] = 1;
		CHAR_TYPES[0x0c] = 1;
		CHAR_TYPES[0x0d] = 1;
		CHAR_TYPES[0x00] = 1;
		CHAR_TYPES['/'] = 2; // delimiters
		CHAR_TYPES['('] = 2;
		CHAR_TYPES[')'] = 2;
		CHAR_TYPES['['] = 2;
		CHAR_TYPES[']'] = 2;
		CHAR_TYPES['{'] = 2;
		CHAR_TYPES['}'] = 2;
		CHAR_TYPES['<'] = 2;
		CHAR_TYPES['>'] = 2;
		CHAR_TYPES['%'] = 2;
	}

	public void parseContent(OperatorHandler opHandler, InputStream in)
			throws PDFException {
		Stack<PdfObject> stack = new Stack<PdfObject>();
		LookaheadReader reader = new LookaheadReader(in);
		PdfObject tok = nextToken(reader);
		while (true) {
			// nextToken uses BooleanObject only as an end signal: true means a %%EOF comment,
			// false means the input has ended.
			if (tok instanceof BooleanObject) {
				// After %%EOF, an "n g obj" sequence means more objects follow. It is reported as
				// an obj operator and parsing goes on.
				if (((BooleanObject) tok).getValue()) {
					try {
						PdfObject num1 = nextToken(reader);
						if (num1 instanceof NumberObject) {
							PdfObject num2 = nextToken(reader);
							if (num2 instanceof NumberObject) {
								PdfObject op = nextToken(reader);
								if (op.matches("obj")) {
									// The stack is cleared so that the two object numbers are the
									// only operands the handler sees for obj.
									stack.clear();
									stack.push(num1);
									stack.push(num2);
									opHandler.process((Operator) op, stack);
									tok = nextToken(reader);
									continue;
								}
							}
						}
					} catch (PDFException pdfe) {
						// continue to process %%EOF
					}
				}
				// Any tokens consumed by the failed lookahead are dropped. The handler still gets
				// the end marker, with whatever operands remain on the stack.
				opHandler.process(new Operator(EOF_MARKER_TEXT), stack);
				return;
			}
			if (tok instanceof Operator) {
				if (tok.matches("[") || tok.matches("<<")) { //$NON-NLS-1$ //$NON-NLS-2$
					stack.push(tok);
				} else if (tok.matches("]")) { //$NON-NLS-1$
					buildArray(stack);
				} else if (tok.matches("BI")) { //$NON-NLS-1$ 
					// BI opens a dictionary marker, so the image parameters that follow collect as
					// key/value pairs until ID closes them.
					stack.push(new Operator("<<")); //$NON-NLS-1$
				} else if (tok.matches(">>")) { //$NON-NLS-1$
					buildDictionary(stack);
				} else if (tok.matches("R")) { //$NON-NLS-1$
					// Generation is on top of the stack. For example, "12 0 R" pops 0 and then 12,
					// giving IndirectRef(12, 0).
					NumberObject gen = (NumberObject) stack.pop();
					NumberObject obj = (NumberObject) stack.pop();
					stack.push(new IndirectRef(obj.getValue(), gen.getValue()));
				} else if (tok.matches("ID")) { //$NON-NLS-1$
					buildDictionary(stack);
					PdfObject o = stack.pop();
					if (!(o instanceof Dictionary)) {
						throw new PDFException("Invalid inline image."); //$NON-NLS-1$
					}
					Dictionary dic = (Dictionary) o;
					PdfObject filter = dic.get("Filter"); //$NON-NLS-1$
					if (filter == null) {
						filter = dic.get("F"); //$NON-NLS-1$
					}
					
					String endFilter = null;
					boolean leadingWs = true;
					
					if (filter != null) {
						if (filter instanceof PdfArray) {
							// Only the first filter of a filter array decides how the image data
							// ends.
							filter = ((PdfArray) filter).get(0);
						}
						if (filter.equalsName("ASCIIHexDecode") || filter.equalsName("AHx") || //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								filter.equalsName("ASCII85Decode") || filter.equalsName("A85")) { //$NON-NLS-1$ //$NON-NLS-2$
							// With an ASCII filter, passing false as the first flag keeps any
							// single whitespace byte after ID as part of the data.
							leadingWs = false;
						}
						if (filter.equalsName("ASCII85Decode") || filter.equalsName("A85")) { //$NON-NLS-1$ //$NON-NLS-2$
							// The scan first looks for the filter's own end token, so an "EI"
							// sequence inside the encoded data does not end the image early.
							endFilter = "~>"; //$NON-NLS-1$
						} else if (filter.equalsName("ASCIIHexDecode") || filter.equalsName("AHx")) { //$NON-NLS-1$ //$NON-NLS-2$
							endFilter = ">"; //$NON-NLS-1$
						}
					}
					
					String marker = "EI"; //$NON-NLS-1$
					// With full set to true, EI only counts when a whitespace byte comes right
					// before it.
					byte[] data = readInlineData(reader, marker, endFilter, true, leadingWs);
					PdfStream stream = new PdfStream(dic);
					stream.setData(data);
					stack.push(stream);
					// Unlike BI and ID, EI is reported to the handler, with the finished stream on
					// top of the stack.
					opHandler.process(new Operator("EI"), stack); //$NON-NLS-1$
				} else if (tok.matches("stream")) { //$NON-NLS-1$
					// The stream's dictionary was completed by >> just before the stream keyword.
					PdfObject dic = stack.pop();
					PdfStream stream = readStream(dic, reader);
					stack.push(stream);
				} else {
					opHandler.process((Operator) tok, stack);
				}
			} else {
				stack.push(tok);
			}
			tok = nextToken(reader);
		}
	}

	/**
	 * Pops value and key pairs until the << marker. For example, a stack of [<<, /W, 10, /H, 20]
	 * pops 20 and /H, then 10 and /W, then the marker. A key that is not a name throws.
	 */
	private void buildDictionary(Stack<PdfObject> stack) throws PDFException {
		Dictionary dic = new Dictionary();
		while (stack.size() > 0) {
			PdfObject value = stack.pop();
			if (value.matches("<<")) { //$NON-NLS-1$
				break;
			}
			PdfObject key = stack.pop();
			if (!(key instanceof NameObject)) {
				throw new PDFException("Invalid dictionary entry."); //$NON-NLS-1$
			}
			dic.put(((NameObject) key).getValue(), value);
		}
		stack.push(dic);
	}

	/**
	 * Pops back to the [ marker, inserting each value at index 0 so source order is kept: "[1 2 3"
	 * pops 3, 2, 1 and gives [1 2 3].
	 */
	private void buildArray(Stack<PdfObject> stack) {
		PdfArray arr = new PdfArray();
		while (stack.size() > 0) {
			PdfObject value = stack.pop();
			if (value.matches("[")) { //$NON-NLS-1$
				break;
			}
			arr.insert(value, 0);
		}
		stack.push(arr);
	}

	public PdfObject nextToken(LookaheadReader reader) throws PDFException {
		try {
			int ch = skipWhitespace(reader);
			if (ch == END_OF_INPUT) {
				// we reach end of document
				return new BooleanObject(false);
			} else if (ch == EOF_MARKER) {
				// we reach %%EOF 
				return new BooleanObject(true);
			} else if (ch >= '0' && ch <= '9' || ch == '-' || ch == '.') {
				return readNumber(ch, reader);
			} else if (ch == '(') {
				return readLiteralString(ch, reader);
			} else if (ch == '/') {
				return readName(ch, reader);
			} else if (ch == '[') {
				return new Operator("[");
			} else if (ch == ']') {
				return new Operator("]");
			} else if (ch == '<') {
				// The peeked character is not consumed, so readHexString reads the first hex digit
				// itself.
				int ch2 = reader.peek();
				if (ch2 == '<') {
					reader.skip();
					return new Operator("<<");
				} else {
					return readHexString(ch2, reader);
				}
			} else if (ch == '>') {
				int ch2 = reader.peek();
				if (ch2 == '>') {
					reader.skip();
					return new Operator(">>");
				} else {
					throw new PDFException("Illegal character '>'"); //$NON-NLS-1$
				}
			} else if (ch == ')') { // throw an exception if we see this
				// The message shows the numeric character code (41), not the character.
				throw new PDFException("Illegal character '" + ch + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				// Any other starting character starts a bare word, which becomes a keyword,
				// boolean or null.
				return readWord(ch, reader);
			}
		} catch (IOException ioe) {
			throw new PDFException("Error reading file."); //$NON-NLS-1$
		}
	}

	/**
	 * Create a keyword from the string. Called when the parser encounters a
	 * word that is not true, false or null. This default implementation
	 * simply calls the String constructor of {@link Operator}. Override to
	 * get different behavior.
	 * 
	 * @param s
	 *            The value for the keyword being built
	 * @return A new {@link Operator} built out of the given String
	 */	
	protected PdfObject createKeyword(String s) throws PDFException {
		return new Operator(s);
	}

	private PdfObject readWord(int ch, LookaheadReader reader)
			throws IOException, PDFException {
		StringBuffer buf = new StringBuffer();
		buf.append((char) ch);
		int ch2;
		// Stops at whitespace, a delimiter or end of input, leaving that character unread for the
		// next token.
		while ((ch2 = reader.peek()) != -1 && CHAR_TYPES[ch2] == 0) {
			reader.skip();
			buf.append((char) ch2);
		}
		String word = buf.toString();
		if (word.startsWith("true"))
			return new PdfBoolean(true);
		if (word.startsWith("false"))
			return new PdfBoolean(false);
		if (word.startsWith("null"))
			return new NullObject();
		return createKeyword(word);
	}

	/**
	 * Whitespace between digits is ignored, and each pair of digits forms one char. For example,
	 * <4A6> gives 0x4A, then the lone 6 is padded to 0x60 when > is reached.
	 */
	private StringObject readHexString(int ch, LookaheadReader reader)
			throws IOException, PDFException {
		CharBuffer buf = new CharBuffer();
		int p = 0;
		char c = 0;
		while (true) {
			ch = reader.read();
			if (ch == '>') {
				if (p == 1) {
					buf.append((char) (c << 4));
				}
				return makeString(buf);
			} else if (ch == -1) {
				throw new PDFException("Unterminated hex string");
			}
			if (CHAR_TYPES[ch] == 1) {
				continue;
			}
			// The shift runs before each digit is added, so the first digit of a pair ends up as
			// the high nibble.
			c = (char) (c << 4);
			if (PdfUtil2.isHexDigit(ch)) {
				c += PdfUtil2.hexDigitValue(ch);
				p++;
				if (p == 2) {
					buf.append(c);
					c = 0;
					p = 0;
				}
			} else {
				throw new PDFException("Illegal character " + ch //$NON-NLS-1$
						+ " in hex string."); //$NON-NLS-1$
			}
		}
	}

	/**
	 * The leading slash has already been consumed and is not part of the value. "#" plus two hex
	 * digits gives one char: /A#20B reads as "A B". A "#" that is not followed by a hex digit is
	 * kept as it is.
	 */
	private NameObject readName(int ch, LookaheadReader reader)
			throws IOException, PDFException {
		StringBuffer buf = new StringBuffer();
		int ch2;
		while ((ch2 = reader.peek()) != -1 && CHAR_TYPES[ch2] == 0) {
			reader.skip();
			if (ch2 == '#') {
				int c3 = reader.peek();
				if (PdfUtil2.isHexDigit(c3)) {
					ch2 = PdfUtil2.hexDigitValue(c3) << 4;
					reader.skip();
					// The second digit is read with read(), which consumes it, and it must be hex
					// or an exception is thrown.
					ch = reader.read();
					if (PdfUtil2.isHexDigit(ch)) {
						ch2 += PdfUtil2.hexDigitValue(ch);
					} else {
						throw new PDFException(
								"Illegal digit in hex char in name"); //$NON-NLS-1$
					}
				}
			}
			buf.append((char) ch2);
		}
		return new NameObject(buf.toString());
	}

	private StringObject readLiteralString(int ch, LookaheadReader reader)
			throws IOException, PDFException {
		CharBuffer buf = new CharBuffer();
		// Tracks unescaped nesting depth. Balanced inner parentheses are kept, so (a(b)c) gives
		// a(b)c.
		int parens = 1;
		boolean done = false;
		do {
			ch = reader.read();
			switch (ch) {
			case -1:
				throw new PDFException("Unterminated string");
			case '(':
				buf.append((char) ch);
				parens++;
				break;
			case ')':
				parens--;
				if (parens == 0) {
					done = true;
					break;
				} else {
					buf.append((char) ch);
					break;
				}
			case '\\':
				ch = reader.read();
				switch (ch) {
				case -1:
					throw new PDFException("Unterminated string");
				// A backslash before a line end is a line continuation and adds nothing. The \r
				// case below also swallows a following \n.
				case '\n':
					break;
				case '\r':
					ch = reader.peek();
					if (ch == '\n') {
						reader.skip();
					}
					break;
				case 'n':
					buf.append('\n');
					break;
				case 'r':
					buf.append('\r');
					break;
				case 't':
					buf.append('\t');
					break;
				case 'b':
					buf.append('\b');
					break;
				case 'f':
					buf.append('\f');
					break;
				case '\\':
					buf.append('\\');
					break;
				case '(':
					buf.append('(');
					break;
				case ')':
					// an escaped bracket leaves the depth as it is
					buf.append(')');
					break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
					// Takes up to three octal digits: \101 gives char 65, and \7 alone gives 7.
					int c = ch - '0';
					ch = reader.peek();
					if (ch >= '0' && ch <= '7') {
						reader.skip();
						c = (c << 3) + (ch - '0');
						ch = reader.peek();
						if (ch >= '0' && ch <= '7') {
							reader.skip();
							c = (c << 3) + (ch - '0');
						}
					}
					buf.append((char) c);
					break;
				default:
					// For an unknown escape, the backslash is dropped and the character is kept.
					buf.append((char) ch);
					break;
				}
				break;
			default:
				buf.append((char) ch);
			}
		} while (!done);
		return makeString(buf);
	}

	private StringObject makeString(CharBuffer buf) throws IOException {
		char[] chars = buf.toCharArray();
		// A leading 0xFE 0xFF pair marks UTF-16. Each char is narrowed back to a byte and decoded,
		// and the decoder uses and drops the byte-order mark.
		if (chars.length > 1 && chars[0] == '\376' && chars[1] == '\377') {
			// it's utf-16
			byte[] b = new byte[chars.length];
			for (int i = 0; i < chars.length; i++) {
				b[i] = (byte) chars[i];
			}
			String utf16 = new String(b, "UTF-16"); //$NON-NLS-1$
			chars = utf16.toCharArray();
		}
		return new StringObject(chars);
	}

	/**
	 * The integer part is built in an int. A dot hands off to readFraction: "-3.5" builds 3, reads
	 * 0.5 more, then negates to -3.5. ".5" starts from 0.
	 */
	private PdfObject readNumber(int ch, LookaheadReader reader)
			throws IOException {
		boolean neg = false;
		int value = 0;
		if (ch == '-') {
			neg = true;
		} else if (ch == '.') {
			return readFraction(reader, 0, false);
		} else {
			value = ch - '0';
		}
		while (PdfUtil2.isDigit(ch = reader.peek())) {
			reader.skip();
			value *= 10;
			value += ch - '0';
		}
		if (ch == '.') {
			reader.skip();
			return readFraction(reader, value, neg);
		}
		if (neg) {
			value = -value;
		}
		return new NumberObject(value);
	}

	private PdfReal readFraction(LookaheadReader reader, int value, boolean neg)
			throws IOException {
		double val = (double) value;
		double mul = 0.1;
		// Fraction digits add falling powers of ten: "1.25" gives 1 + 0.2 + 0.05.
		while (PdfUtil2.isDigit((char) (value = reader.peek()))) {
			reader.skip();
			val += (value - '0') * mul;
			mul *= 0.1;
		}
		if (neg) {
			val = -val;
		}
		return new PdfReal(val);
	}

	private byte[] readInlineData(LookaheadReader reader, String marker, String endFilter, boolean full, boolean first) throws PDFException {
		try {
			int ch = reader.read();
			boolean gotEOL = false;
			// Consumes one \r, \n or \r\n end of line after the keyword. Otherwise, when first is
			// set, one other whitespace byte is dropped.
			if (ch == '\r') {
				// skip past one \r\n or \r or \n, leaving one char as
				// the start of the data
				ch = reader.read();
				gotEOL = true;
			}
			if (ch == '\n') {
				ch = reader.read();
				gotEOL = true;
			}

			if (first && CHAR_TYPES[ch] == 1 && !gotEOL) {
				ch = reader.read();
			}

			ChunkedByteBuffer keep = scanForMarker(reader, marker, endFilter, full, ch);

			// The buffer holds every scanned byte up to the marker, without the marker's final
			// char. So split is the index of the byte just before the marker.
			int split = keep.size() - marker.length();
			if (split <= 0) {
				return new byte[0];
			}

			byte b = keep.byteAt(split);
			// One end of line before the marker is cut off. For example, "AB\r\nEI" leaves a
			// buffer of "AB\r\nE", with split 3 pointing at the \n, so "AB" is returned.
			if (b == '\n') {
				if (split > 1 && keep.byteAt(split - 1) == '\r') {
					return keep.toByteArrayOfLength(split - 1);
				} else {
					return keep.toByteArrayOfLength(split);
				}
			} else if (b == '\r') {
				return keep.toByteArrayOfLength(split);
			} else {
				return keep.toByteArrayOfLength(split + 1);
			}
		} catch (IOException ioe) {
			throw new PDFException("Error reading file."); //$NON-NLS-1$
		}
	}

	private ChunkedByteBuffer scanForMarker(LookaheadReader reader, String marker, String endFilter, 
			boolean full, int ch) throws IOException {
		// i counts how many chars of endToken have matched so far.
		int i = 0;
		// true once the filter's end token (if any) has been seen and the marker is searched
		boolean main = false;
		String endToken = endFilter;
		if (endToken == null) {
			main = true;
			endToken = marker;
		}
	
		ChunkedByteBuffer buf = new ChunkedByteBuffer(512);
		while (ch != END_OF_INPUT) {
			if (ch == endToken.charAt(i)) {
				i++;
				if (i == endToken.length()) {
					if (main) {
						if (!full) {
							break;
						}
						// When full is set, the marker only counts if the byte before it is
						// whitespace. Otherwise matching restarts.
						int c2 = buf.byteAt(buf.size() - endToken.length()) & 255;
						if (CHAR_TYPES[c2] == 1) {
							break;
						} else if (ch == endToken.charAt(0)) {
							i = 1;
						} else {
							i = 0;
						}
					} else {
						// The filter's end token has been found, so the scan now looks for the
						// real marker.
						main = true;
						endToken = marker;
						i = 0;
					}
				}
			} else if (ch == endToken.charAt(0)) {
				i = 1;
			} else {
				i = 0;
			}
			// Each byte is kept, including end-token bytes. Only the final marker char, which hits
			// the break above, is not written.
			buf.writeByte((byte) ch);
			ch = reader.read();
		}
		return buf;
	}

	private PdfStream readStream(PdfObject dictionary, LookaheadReader reader)
			throws PDFException {
		if (!(dictionary instanceof Dictionary)) {
			throw new PDFException("Invalid stream."); //$NON-NLS-1$
		}
		try {
			int ch = reader.peek();
			// Skips spaces and tabs but stops at \r or \n, so readInlineData consumes exactly one
			// end of line.
			while (CHAR_TYPES[ch] == 1 && ch != '\r' && ch != '\n') {
				reader.read();
				ch = reader.peek();
			}
		} catch (IOException ioe) {
			throw new PDFException("Error reading file.");
		}
		// With full set to false, endstream matches wherever it appears, with no whitespace needed
		// before it.
		final byte[] data = readInlineData(reader, "endstream", null, false, false);
		PdfStream stream = new PdfStream((Dictionary) dictionary);
		stream.setData(data);
		return stream;
	}

	public static boolean isWhitespace(char ch) {
		if (CHAR_TYPES[ch] == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first character that is neither whitespace nor part of a comment, and it is
	 * consumed. A % comment runs to the end of the line.
	 */
	private int skipWhitespace(LookaheadReader reader) throws IOException {
		int ch;
		while ((ch = reader.read()) != -1) {
			if (ch == '%') {
				int stringIndex = 1;
				do {
					ch = reader.read();
					// check for "%%EOF" at the end of the file
					if (stringIndex != -1) {
						// Matching starts at index 1 because the first % has already been read. A
						// comment reading %%EOF returns as soon as the F is read, leaving the rest
						// of the line unread.
						if (EOF_MARKER_TEXT.charAt(stringIndex) == ch) {
							stringIndex++;
							if (stringIndex == EOF_MARKER_TEXT.length()) {
								return EOF_MARKER;
							}
						} else {
							stringIndex = -1;
						}
					}
				} while (ch != '\r' && ch != '\n' && ch != -1);
				if (ch == -1) {
					return -1;
				}
			} else if (CHAR_TYPES[ch] != 1) {
				return ch;
			}
		}
		return -1;
	}
}
