/*
 * Represents the PDF null object: it writes the keyword null and gives Java null from toValue.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.parser.PdfWriter;

import java.io.IOException;

public class NullObject extends PdfObject {
    @Override
    public Object toValue() {
        return null;
    }

    @Override
    public void writeTo(PdfWriter w, int objectNumber, int generation) throws IOException {
        w.getOutput().writeString("null");
    }
}
