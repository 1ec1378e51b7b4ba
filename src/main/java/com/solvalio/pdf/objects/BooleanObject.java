/*
 * Wraps one PDF boolean, read back through getValue or the public value field; toValue yields null
 * and writeTo writes nothing, so the flag reaches no output through those two methods.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.PdfWriter;

import java.io.IOException;

public class BooleanObject extends PdfObject {
    public boolean value;

    public BooleanObject(boolean value) {
        this.value = value;
    }

    @Override
    public Object toValue() {
        return null;
    }

    @Override
    public void writeTo(PdfWriter w, int objectNumber, int generation) throws IOException, PDFException {
        // Do nothing
    }

    public boolean getValue() {
        return value;
    }
}
