/*
 * Holds a PDF string as a char array and writes it either in literal (parenthesised) form or as
 * hex. writeTo encodes the text through PdfUtil2, encrypts it when the writer has a security
 * handler and a real object number, then escapes or hex-encodes each char. format applies the same
 * escaping to a String without encoding or encryption. encrypt replaces the stored chars in place.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.pdf.parser.PdfWriter;
import com.solvalio.pdf.security.StandardSecurityHandler;

import java.io.IOException;

public class StringObject extends PdfObject {
    private char[] chars;
    /**
     * Holds LITERAL or HEX; any other value is written as hex, since writeTo tests only for
     * LITERAL.
     */
    private int mode;

    /**
     * Keeps the caller's array itself, so later changes to that array show in this string.
     */
    public StringObject(char[] chars) {
        this.chars = chars;
        mode = LITERAL;
    }

    /**
     * mode is not set here, so it keeps the int default 0, which is LITERAL; a null string becomes
     * an empty array.
     */
    public StringObject(String s) {
        if (s != null) {
            chars = s.toCharArray();
        } else {
            chars = new char[0];
        }
    }

    public StringObject(char[] chars, int mode) {
        this.chars = chars;
        this.mode = mode;
    }

    public char[] getChars() {
        return chars;
    }

    public String asString() {
        return new String(chars);
    }

    @Override
    public Object toValue() {
        return chars;
    }

    @Override
    public void writeTo(PdfWriter w, int objectNumber, int generation) throws IOException {
        char ch;

        // Text with chars beyond one byte goes out as UTF-16BE with its byte order mark.
        char[] buf = PdfUtil2.encodeString(new String(chars)).toCharArray();

        // An object number of -1 skips encryption even when the writer has a handler.
        if (w.getSecurityHandler() != null && objectNumber != -1) {
            buf = w.getSecurityHandler().encryptChars(objectNumber, generation, buf);
        }

        if (mode == LITERAL) {
            w.getOutput().write('(');

            for (int i = 0; i < buf.length; i++) {
                ch = buf[i];

                // Parentheses and backslash get a backslash prefix and control chars their
                // escapes, so a(b) is written as (a\(b\)).
                if (ch == '(' || ch == ')' || ch == '\\') {
                    w.getOutput().write('\\');
                    w.getOutput().write(ch);
                } else if (ch == '\n') {
                    w.getOutput().writeString("\\n");
                } else if (ch == '\r') {
                    w.getOutput().writeString("\\r");
                } else if (ch == '\t') {
                    w.getOutput().writeString("\\t");
                } else if (ch == '\b') {
                    w.getOutput().writeString("\\b");
                } else if (ch == '\f') {
                    w.getOutput().writeString("\\f");
                } else {
                    // The cast keeps only the low 8 bits of each char, so 0x0141 goes out as 0x41.
                    w.getOutput().write((byte) ch);
                }
            }

            w.getOutput().write(')');
        } else {
            w.getOutput().write('<');

            int h;

            for (int i = 0; i < buf.length; i++) {
                // Each char becomes two lowercase hex digits of its low byte, so 'A' (65) gives 41
                // and a newline (10) gives 0a through the leading zero.
                h = buf[i] & 0x00ff;

                if (h < 16) {
                    w.getOutput().write('0');
                    w.getOutput().writeString(Integer.toHexString(h));
                } else {
                    w.getOutput().writeString(Integer.toHexString(h));
                }
            }

            w.getOutput().write('>');
        }
    }

    public static final int LITERAL = 0;
    public static final int HEX = 1;

    /**
     * Escapes or hex-encodes v in memory with the same rules as writeTo, but with no PdfUtil2
     * encoding, no encryption, and full chars kept instead of their low byte in literal mode. A
     * null v gives an empty string, or () or <> when wrapped.
     */
    public static String format(char[] v, boolean wrap, boolean hex) {
        StringBuffer buf = new StringBuffer();

        if (v != null) {
            char ch;

            if (hex) {
                int h;
                for (int i = 0; i < v.length; i++) {
                    h = v[i] & 0x00ff;

                    if (h < 16) {
                        buf.append('0');
                    }
                    buf.append(Integer.toHexString(h));
                }
            } else {
                for (int i = 0; i < v.length; i++) {
                    ch = v[i];

                    if (ch == '(' || ch == ')' || ch == '\\') {
                        buf.append('\\');
                        buf.append(ch);
                    } else if (ch == '\n') {
                        buf.append("\\n");
                    } else if (ch == '\r') {
                        buf.append("\\r");
                    } else if (ch == '\t') {
                        buf.append("\\t");
                    } else if (ch == '\b') {
                        buf.append("\\b");
                    } else if (ch == '\f') {
                        buf.append("\\f");
                    } else {
                        buf.append(ch);
                    }
                }
            }
        }

        // Delimiters are added after the loop by inserting at the front and appending, so "A" in
        // hex, wrapped, gives <41>.
        if (wrap) {
            if (hex) {
                buf.insert(0, '<');
                buf.append('>');
            } else {
                buf.insert(0, '(');
                buf.append(')');
            }
        }

        return buf.toString();
    }

    @Override
    public void encrypt(StandardSecurityHandler ssh, int objectNumber, int generation) {
        // Replaces the chars with the handler's result, so toValue and getChars return the
        // encrypted form after this call.
        chars = ssh.encryptChars(objectNumber, generation, chars);
    }

}
