/*
 * Turns a token's text into an operator whose text is the single constant String stored in the
 * OPERATORS table, and rejects tokens the table lacks with PDFException. Because every accepted
 * text is that shared constant, matches can compare by reference. The table holds content-stream
 * operators, file-structure keywords and a few other tokens. An Operator has no value and writes
 * nothing, so it carries meaning only through its text and matches.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.PdfWriter;

import java.io.IOException;
import java.util.Hashtable;

public class Operator extends PdfObject {
    /**
     * Set once by a constructor. For this class it is always a value taken from OPERATORS, while
     * subclasses may assign any string.
     */
    protected String text;

    /**
     * Leaves text null for subclasses such as CMapOperator, which set it themselves and skip the
     * table check.
     */
    protected Operator() {
    }

    /**
     * The lookup returns the stored constant, not the argument, so new Operator(new String("Tj"))
     * keeps the literal held by SHOW. Case matters: "tj" or "foo" throws PDFException. A null
     * token makes Hashtable.get throw NullPointerException.
     */
    public Operator(String text) throws PDFException {
        this.text = (String) OPERATORS.get(text);
        if (this.text == null) {
            throw new PDFException("Unrecognized command: " + text);
        }
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Compares references, not content. It is true for a constant such as SHOW or an equal string
     * literal, since Java interns literals, but false for an equal string built at run time, such
     * as new String("Tj").
     */
    @Override
    public boolean matches(String operator) {
        if (operator == text) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Object toValue() {
        return null;
    }

    /**
     * Writes nothing, so an Operator inside a written object adds no bytes.
     */
    @Override
    public void writeTo(PdfWriter w, int objectNumber, int generation) throws IOException, PDFException {
        // Do nothing
    }

    /**
     * Each constant is both key and value in OPERATORS; the constructor accepts exactly the texts
     * registered in the static block below.
     */
    public static final String DICT_START = "<<";
    public static final String DICT_END = ">>";
    public static final String ARRAY_START = "[";
    public static final String ARRAY_END = "]";
    public static final String XREF = "xref";
    public static final String TRAILER = "trailer";
    public static final String STARTXREF = "startxref";
    public static final String OBJ = "obj";
    public static final String ENDOBJ = "endobj";
    public static final String REF = "R";
    /**
     * The stream and endstream keywords are accepted here as tokens, like any operator.
     */
    public static final String STREAM = "stream";
    public static final String ENDSTREAM = "endstream";
    /**
     * Keys are case-sensitive, so S and s, B and b, f and F, Td and TD are separate entries with
     * separate constants.
     */
    public static final String STROKE = "S";
    public static final String CLOSE_STROKE = "s";
    public static final String FILL = "f";
    public static final String FILL_ALT = "F";
    /**
     * A trailing star is part of the token, so f* and f are distinct keys, as are B* and B, W* and
     * W.
     */
    public static final String FILL_EVEN_ODD = "f*";
    public static final String FILL_STROKE = "B";
    public static final String FILL_STROKE_EO = "B*";
    public static final String CLOSE_FILL_STROKE = "b";
    public static final String CLOSE_FILL_STROKE_EO = "b*";
    public static final String END_PATH = "n";
    public static final String SHADE = "sh";
    public static final String EOF_MARK = "%%EOF";
    public static final String BRACE_OPEN = "{";
    public static final String BRACE_CLOSE = "}";
    public static final String VENDOR_DOMAIN = "verypdf.com";
    public static final String PDF_MAGIC = "PDF";

    /**
     * Same text as END_PATH, so registering it again maps "n" to the same literal and leaves the
     * table unchanged.
     */
    public static final String END_PATH_ALT = "n";

    // Color operators
    public static final String FILL_OLD = "f";
    /**
     * In the PDF operator set, lowercase forms set the fill colour and uppercase forms set the
     * stroke colour.
     */
    public static final String RGB_FILL = "rg";
    public static final String RGB_STROKE = "RG";
    public static final String GRAY_FILL = "g";
    public static final String GRAY_STROKE = "G";
    public static final String CMYK_FILL = "k";
    public static final String CMYK_STROKE = "K";
    public static final String COLOR_STROKE = "SC";
    public static final String COLOR_FILL = "sc";
    public static final String COLOR_STROKE_PATTERN = "SCN";
    public static final String COLOR_FILL_PATTERN = "scn";
    public static final String CS_STROKE = "CS";
    public static final String CS_FILL = "cs";

    // Text operators
    public static final String TEXT_BEGIN = "BT";
    public static final String TEXT_END = "ET";
    public static final String TEXT_MOVE = "Td";
    public static final String TEXT_MOVE_LEADING = "TD";
    public static final String TEXT_MATRIX = "Tm";
    public static final String TEXT_NEXT_LINE = "T*";
    public static final String CHAR_SPACING = "Tc";
    public static final String WORD_SPACING = "Tw";
    public static final String HSCALE = "Tz";
    public static final String LEADING = "TL";
    public static final String FONT = "Tf";
    public static final String RENDER_MODE = "Tr";
    public static final String RISE = "Ts";
    public static final String SHOW = "Tj";
    /**
     * The single quote and the double quote (written \" in Java) are each a one-character operator
     * token.
     */
    public static final String NEXT_SHOW = "'";
    public static final String NEXT_SHOW_SPACED = "\"";
    public static final String SHOW_ARRAY = "TJ";

    // Type 3 font operators
    public static final String GLYPH_WIDTH = "d0";
    public static final String GLYPH_BBOX = "d1";

    // Graphics state
    public static final String SAVE = "q";
    public static final String RESTORE = "Q";
    public static final String CTM = "cm";
    public static final String LINE_WIDTH = "w";
    public static final String LINE_CAP = "J";
    public static final String LINE_JOIN = "j";
    public static final String MITER = "M";
    public static final String DASH = "d";
    public static final String RENDER_INTENT = "ri";
    public static final String FLATNESS = "i";
    public static final String GSTATE = "gs";

    // XObject operator
    public static final String XOBJECT = "Do";

    // Path construction operators
    public static final String MOVE = "m";
    public static final String LINE = "l";
    public static final String CURVE = "c";
    public static final String CURVE_V = "v";
    public static final String CURVE_Y = "y";
    public static final String RECT = "re";
    public static final String CLOSE = "h";
    public static final String CLIP = "W";
    public static final String CLIP_EO = "W*";

    // Inline image operators
    public static final String INLINE_IMAGE_BEGIN = "BI";
    public static final String INLINE_IMAGE_END = "EI";
    public static final String INLINE_IMAGE_DATA = "ID";

    // Marked content operators
    public static final String MARKED_CONTENT = "BMC";
    public static final String MARKED_CONTENT_PROPS = "BDC";
    public static final String MARKED_END = "EMC";

    // Compatibility operators
    public static final String COMPAT_BEGIN = "BX";
    public static final String COMPAT_END = "EX";

    public static final String MARK_POINT = "MP";
    public static final String MARK_POINT_PROPS = "DP";

    /**
     * A raw Hashtable filled once during class initialisation; afterwards it is only read, by the
     * constructor. Hashtable methods are synchronized.
     */
    private static final Hashtable OPERATORS = new Hashtable();

    static {
        // Each entry maps a text to the same constant, so get returns the canonical instance that
        // matches depends on.
        OPERATORS.put(DICT_START, DICT_START);
        OPERATORS.put(DICT_END, DICT_END);
        OPERATORS.put(ARRAY_START, ARRAY_START);
        OPERATORS.put(ARRAY_END, ARRAY_END);
        OPERATORS.put(XREF, XREF);
        OPERATORS.put(TRAILER, TRAILER);
        OPERATORS.put(STARTXREF, STARTXREF);
        OPERATORS.put(OBJ, OBJ);
        OPERATORS.put(ENDOBJ, ENDOBJ);
        OPERATORS.put(REF, REF);
        OPERATORS.put(STREAM, STREAM);
        OPERATORS.put(ENDSTREAM, ENDSTREAM);
        OPERATORS.put(STROKE, STROKE);
        OPERATORS.put(CLOSE_STROKE, CLOSE_STROKE);
        OPERATORS.put(FILL, FILL);
        OPERATORS.put(FILL_ALT, FILL_ALT);
        OPERATORS.put(FILL_EVEN_ODD, FILL_EVEN_ODD);
        OPERATORS.put(FILL_STROKE_EO, FILL_STROKE_EO);
        OPERATORS.put(CLOSE_FILL_STROKE_EO, CLOSE_FILL_STROKE_EO);
        OPERATORS.put(FILL_STROKE, FILL_STROKE);
        OPERATORS.put(CLOSE_FILL_STROKE, CLOSE_FILL_STROKE);
        OPERATORS.put(END_PATH, END_PATH);
        OPERATORS.put(SHADE, SHADE);
        OPERATORS.put(RGB_FILL, RGB_FILL);
        OPERATORS.put(RGB_STROKE, RGB_STROKE);
        OPERATORS.put(GRAY_FILL, GRAY_FILL);
        OPERATORS.put(GRAY_STROKE, GRAY_STROKE);
        OPERATORS.put(CMYK_FILL, CMYK_FILL);
        OPERATORS.put(CMYK_STROKE, CMYK_STROKE);
        OPERATORS.put(COLOR_STROKE, COLOR_STROKE);
        OPERATORS.put(COLOR_FILL, COLOR_FILL);
        OPERATORS.put(COLOR_STROKE_PATTERN, COLOR_STROKE_PATTERN);
        OPERATORS.put(COLOR_FILL_PATTERN, COLOR_FILL_PATTERN);
        OPERATORS.put(CS_STROKE, CS_STROKE);
        OPERATORS.put(CS_FILL, CS_FILL);
        OPERATORS.put(TEXT_BEGIN, TEXT_BEGIN);
        OPERATORS.put(TEXT_END, TEXT_END);
        OPERATORS.put(TEXT_MOVE, TEXT_MOVE);
        OPERATORS.put(TEXT_MOVE_LEADING, TEXT_MOVE_LEADING);
        OPERATORS.put(TEXT_MATRIX, TEXT_MATRIX);
        OPERATORS.put(TEXT_NEXT_LINE, TEXT_NEXT_LINE);
        OPERATORS.put(CHAR_SPACING, CHAR_SPACING);
        OPERATORS.put(WORD_SPACING, WORD_SPACING);
        OPERATORS.put(HSCALE, HSCALE);
        OPERATORS.put(LEADING, LEADING);
        OPERATORS.put(FONT, FONT);
        OPERATORS.put(RENDER_MODE, RENDER_MODE);
        OPERATORS.put(RISE, RISE);
        OPERATORS.put(SHOW, SHOW);
        OPERATORS.put(NEXT_SHOW, NEXT_SHOW);
        OPERATORS.put(NEXT_SHOW_SPACED, NEXT_SHOW_SPACED);
        OPERATORS.put(SHOW_ARRAY, SHOW_ARRAY);
        OPERATORS.put(GLYPH_WIDTH, GLYPH_WIDTH);
        OPERATORS.put(GLYPH_BBOX, GLYPH_BBOX);
        OPERATORS.put(SAVE, SAVE);
        OPERATORS.put(RESTORE, RESTORE);
        OPERATORS.put(CTM, CTM);
        OPERATORS.put(LINE_WIDTH, LINE_WIDTH);
        OPERATORS.put(LINE_CAP, LINE_CAP);
        OPERATORS.put(LINE_JOIN, LINE_JOIN);
        OPERATORS.put(MITER, MITER);
        OPERATORS.put(DASH, DASH);
        OPERATORS.put(RENDER_INTENT, RENDER_INTENT);
        OPERATORS.put(FLATNESS, FLATNESS);
        OPERATORS.put(GSTATE, GSTATE);
        OPERATORS.put(XOBJECT, XOBJECT);
        OPERATORS.put(MOVE, MOVE);
        OPERATORS.put(LINE, LINE);
        OPERATORS.put(CURVE, CURVE);
        OPERATORS.put(CURVE_V, CURVE_V);
        OPERATORS.put(CURVE_Y, CURVE_Y);
        OPERATORS.put(RECT, RECT);
        OPERATORS.put(CLOSE, CLOSE);
        OPERATORS.put(CLIP, CLIP);
        OPERATORS.put(CLIP_EO, CLIP_EO);
        OPERATORS.put(COMPAT_BEGIN, COMPAT_BEGIN);
        OPERATORS.put(COMPAT_END, COMPAT_END);
        OPERATORS.put(MARKED_CONTENT, MARKED_CONTENT);
        OPERATORS.put(MARKED_CONTENT_PROPS, MARKED_CONTENT_PROPS);
        OPERATORS.put(MARKED_END, MARKED_END);
        OPERATORS.put(MARK_POINT, MARK_POINT);
        OPERATORS.put(MARK_POINT_PROPS, MARK_POINT_PROPS);
        OPERATORS.put(INLINE_IMAGE_BEGIN, INLINE_IMAGE_BEGIN);
        OPERATORS.put(INLINE_IMAGE_END, INLINE_IMAGE_END);
        OPERATORS.put(INLINE_IMAGE_DATA, INLINE_IMAGE_DATA);
        // FILL_OLD is "f", already put through FILL, so this put changes nothing; the same holds
        // for END_PATH_ALT below.
        OPERATORS.put(FILL_OLD, FILL_OLD);
        OPERATORS.put(END_PATH_ALT, END_PATH_ALT);

        // These keys are not content-stream operators, yet once registered here the constructor
        // accepts them like any other token, as it does PDF_MAGIC below.
        OPERATORS.put(EOF_MARK, EOF_MARK);
        OPERATORS.put(BRACE_OPEN, BRACE_OPEN);
        OPERATORS.put(BRACE_CLOSE, BRACE_CLOSE);

        OPERATORS.put(PDF_MAGIC, PDF_MAGIC);
        OPERATORS.put(VENDOR_DOMAIN, VENDOR_DOMAIN);
    }

}
