/*
 * Holds a PDF integer in an int. toValue boxes it, and both writeTo and toString print it in
 * decimal, so -12 is written as -12. Only whole numbers fit.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.parser.PdfWriter;

import java.io.IOException;

public class NumberObject extends PdfObject {
    private int value;

    public NumberObject(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public Object toValue() {
        return new Integer(value);
    }

    @Override
    public void writeTo(PdfWriter w, int objectNumber, int generation) throws IOException {
        w.getOutput().writeString(Integer.toString(value));
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
