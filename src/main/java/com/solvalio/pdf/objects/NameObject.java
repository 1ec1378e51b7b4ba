/*
 * Holds a PDF name as a Java string. equals and hashCode both use that string, so names work as
 * hash keys, and writeName adds the leading slash and escapes characters on output.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.pdf.parser.PdfWriter;
import com.solvalio.pdf.parser.PdfOutputStream;

import java.io.IOException;

public class NameObject extends PdfObject {
    private String value;

    public NameObject(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof NameObject) {
            return value.equals(((NameObject) obj).value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public Object toValue() {
        return value;
    }

    @Override
    public void writeTo(PdfWriter w, int objectNumber, int generation) throws IOException {
        writeName(w.getOutput(), value);
    }

    /**
     * Space, '/', '%', '#', the other delimiters and characters outside '!'..'~' are escaped, as
     * #xx hex. Every other character is written unchanged. Example: "A B/C" becomes /A#20B#2FC.
     */
    public static void writeName(PdfOutputStream w, String name) throws IOException {
        w.write('/');

        char ch;

        for (int i = 0; i < name.length(); i++) {
            ch = name.charAt(i);

            // Space, '/' and '%' have their own cases because '/' and '%' lie inside '!'..'~' and
            // are not in the delimiter list, so the default branch would copy them unchanged;
            // space would also be caught below.
            switch (ch) {
                case ' ':
                    w.writeString("#20");
                    break;
                case '/':
                    w.writeString("#2F");
                    break;
                case '%':
                    w.writeString("#25");
                    break;
                default:
                    // Only the low byte is kept: 'é' (0xE9) is outside the range and becomes #E9,
                    // and a char above 0xFF loses its high byte.
                    if (ch < '!' || ch > '~' || "#()<>[]{}".indexOf(ch) >= 0)
                        w.writeString(String.format("#%02X", ch & 0xff));
                    else
                        w.write(ch);
                    break;
            }
        }
    }

    @Override
    public boolean equalsName(String name) {
        // Delegates the comparison to PdfUtil2.equalsText with the stored value.
        return PdfUtil2.equalsText(value, name);
    }

}
