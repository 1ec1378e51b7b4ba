/*
 * Base of every PDF value. Subclasses supply toValue and writeTo and may override the hooks for
 * encryption, name and operator tests, reference resolution and writing referenced objects; by
 * default these do nothing or return false. writeObject drives the order of writing, and the two
 * static methods follow IndirectRef chains to the real object.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.PdfWriter;
import com.solvalio.pdf.security.StandardSecurityHandler;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Base of every PDF value. objectNumber and writeSessionId are assigned only by writeObject.
 */
public abstract class PdfObject {
    /**
     * Holds the writer's session id from the last writeObject call; it is zero until then.
     */
    private long writeSessionId;
    protected int objectNumber;

    public abstract Object toValue();

    public abstract void writeTo(PdfWriter w, int objectNumber, int generation) throws IOException, PDFException;

    public void encrypt(StandardSecurityHandler ssh, int objectNumber, int generation) {
    }

    public boolean equalsName(String name) {
        return false;
    }

    public boolean matches(String operator) {
        return false;
    }

    /**
     * Follows a chain of references, so ref→ref→dictionary returns the dictionary. A reference
     * whose target is still null, because resolve has not run or found no entry, throws
     * PDFException. Input that is not a reference comes back unchanged.
     */
    public static PdfObject dereference(PdfObject obj) throws PDFException {
        if (obj == null) {
            return null;
        } else {
            while (obj instanceof IndirectRef) {
                obj = ((IndirectRef) obj).getTarget();
                if (obj == null) {
                    throw new PDFException("Invalid object reference.");
                }
            }
            return obj;
        }
    }

    /**
     * Does the same walk as dereference but gives null for a broken link instead of throwing.
     */
    public static PdfObject dereferenceQuiet(PdfObject obj) {
        if (obj == null) {
            return null;
        } else {
            while (obj instanceof IndirectRef) {
                obj = ((IndirectRef) obj).getTarget();
                if (obj == null) {
                    return null;
                }
            }
            return obj;
        }
    }

    public void writeRefs(PdfWriter w) throws IOException, PDFException {
    }

    public void resolve(Hashtable refTable) throws PDFException {
    }

    /**
     * writeRefs runs before the header, so referenced objects are written in full first and never
     * land inside this object's body. The xref entry then records the offset where this object's
     * header starts, and the generation is always 0.
     */
    public final void writeObject(PdfWriter w) throws IOException, PDFException {
        objectNumber = w.nextObjectNumber();
        writeSessionId = w.getWriteSessionId();
        writeRefs(w);
        w.getXrefTable().addEntry(objectNumber, w.getOutput().getPosition());
        w.getOutput().writeString(objectNumber + " 0 obj\n");
        writeTo(w, objectNumber, 0);
        w.getOutput().writeString("\nendobj\n");
    }

    /**
     * Returns the stored session id; Dictionary.writeRefs compares it with the writer's current
     * session to skip objects already written in that session.
     */
    public long getFileOffset() {
        return writeSessionId;
    }

    public int getObjectNumber() {
        return objectNumber;
    }
}
