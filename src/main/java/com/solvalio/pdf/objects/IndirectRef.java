/*
 * Stands for a PDF "N G R" reference. It is built either from an object and generation number,
 * with the target filled in later by resolve, or around a known target. PdfObject.dereference
 * follows getTarget, and writeTo prints the number the target received from writeObject.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.AnnotationKey;
import com.solvalio.pdf.parser.PdfWriter;

import java.io.IOException;
import java.util.Hashtable;

public class IndirectRef extends PdfObject {
    private AnnotationKey key;
    private PdfObject target;

    public IndirectRef(int objNumber, int generation) {
        key = new AnnotationKey(objNumber, generation);
    }

    /**
     * With this constructor key stays null, and resolve leaves the given target in place.
     */
    public IndirectRef(PdfObject target) {
        this.target = target;
    }

    public PdfObject getTarget() {
        return target;
    }

    @Override
    public void resolve(Hashtable refTable) throws PDFException {
        if (target == null) {
            target = (PdfObject) refTable.get(key);
        }
    }

    @Override
    public Object toValue() {
        return null;
    }

    @Override
    public void writeTo(PdfWriter w, int objectNumber, int generation) throws IOException, PDFException {
        PdfObject obj = w.resolve(this);
        if (obj != null) {
            // The generation is always written as 0, matching the "N 0 obj" header that
            // writeObject emits.
            w.getOutput().writeString(obj.getObjectNumber() + " 0 R");
        }
    }

    public AnnotationKey getKey() {
        return key;
    }
}
