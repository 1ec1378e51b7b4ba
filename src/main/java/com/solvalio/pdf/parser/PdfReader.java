/*
 * Turns a table of parsed PDF objects into a resolved trailer dictionary. The load method takes
 * the trailer out of the table and builds a StandardSecurityHandler when the trailer has an
 * Encrypt entry. It then runs three passes in a fixed order: it decrypts every object, expands
 * object streams into separate objects, and resolves references across the whole table. The reader
 * also acts as the OperatorHandler while object streams are parsed. The process method stores each
 * parsed object under currentObjectNumber, a field that expandObjectStreams sets before each
 * parse.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.IPasswordHandler;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.security.StandardSecurityHandler;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.IndirectRef;
import com.solvalio.pdf.objects.Operator;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.StringObject;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class PdfReader implements OperatorHandler {

    private int currentObjectNumber;
    /**
     * Collects objects found inside object streams and is merged into the main table only after
     * its enumeration ends, so the table being enumerated stays unchanged.
     */
    private Hashtable objectTable;

    private static final String TYPE_OBJ_STM = "ObjStm";
    private static final String KEY_N = "N";
    private static final String KEY_FIRST = "First";

    private PdfReader() {
    }

    public static Dictionary load(Hashtable objectTable, IPasswordHandler passwordHandler) throws PDFException {
        // The trailer is kept under a String key and must be removed before the passes run,
        // because decryptStrings casts every key to AnnotationKey.
        Dictionary trailer = (Dictionary)objectTable.get("Trailer");
        if (trailer == null)
            throw new PDFException("Missing trailer in PDF file.");
        objectTable.remove("Trailer");
        
        char[] documentID = null;
        // The first element of the ID array is the document ID that the security handler uses.
        if (trailer.getIgnoreCase("ID") != null)
            documentID = ((StringObject) ((PdfArray) dereference(trailer.getIgnoreCase("ID"), objectTable)).get(0)).getChars();
        
        StandardSecurityHandler securityHandler = null;
        if (trailer.getIgnoreCase("Encrypt") != null) {
            PdfObject encryptExpression = trailer.getIgnoreCase("Encrypt");
            Dictionary encrypt = (Dictionary)dereference(encryptExpression, objectTable);
            // An indirect encryption dictionary is taken out of the table so that the decryption
            // pass does not touch it. The trailer's Encrypt entry is then replaced by a reference
            // that wraps the handler.
            if (encryptExpression instanceof IndirectRef)
                objectTable.remove(((IndirectRef)encryptExpression).getKey());
            securityHandler = new StandardSecurityHandler(encrypt, passwordHandler, documentID);
            trailer.put("Encrypt", new IndirectRef(securityHandler));
        }

        PdfReader reader = new PdfReader();
        // Decryption must come first because object stream data is encrypted as a whole. Expansion
        // must come before resolving so that references to objects inside streams can find them.
        reader.decryptStrings(objectTable, securityHandler);
        reader.expandObjectStreams(objectTable);
        reader.resolveObjects(objectTable);

        trailer.resolve(objectTable);
        return trailer;
    }

    private void decryptStrings(Hashtable objectTable, StandardSecurityHandler securityHandler) {
        if (securityHandler == null)
            return;

        Set entrySet = objectTable.entrySet();
        for (Iterator i=entrySet.iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            // The key's two numbers, the object number and the generation, are passed to encrypt
            // for each object.
            AnnotationKey key = (AnnotationKey)entry.getKey();
            ((PdfObject)entry.getValue()).encrypt(securityHandler, key.getFirst(), key.getSecond());
        }
    }

    // Parses every object stream and adds the objects it contains to the table
    private void expandObjectStreams(Hashtable objectTable) throws PDFException {
        Enumeration objectEnum = objectTable.elements();
        int count = 0;
        this.objectTable = new Hashtable();
        while (objectEnum.hasMoreElements()) {
            PdfObject entry = (PdfObject)objectEnum.nextElement();
            count++;
            if (entry instanceof PdfStream) {
                PdfStream objectStream = (PdfStream)entry;
                PdfObject value = objectStream.getIgnoreCase("Type");
                if (value != null && value.equalsName(TYPE_OBJ_STM)) {
                    // N is the object count and First is the byte offset where the object bodies
                    // begin. Both are checked against the decoded length before arrays are sized
                    // by N.
                    int n = PdfUtil2.toInt(objectStream.getIgnoreCase(KEY_N));
                    int first = PdfUtil2.toInt(objectStream.getIgnoreCase(KEY_FIRST));
                    byte[] objectData = objectStream.decodeData();
                    if (n < 0 || n > objectData.length || first < 0 || first > objectData.length)
                        throw new PDFException("Invalid object stream.");
                    ByteSource byteSource = new ByteSource(objectData);
                    LookaheadReader lookaheadReader = new LookaheadReader(byteSource);
                    ContentStreamParser parser = new ContentStreamParser();
                    int[] offset = new int[n];
                    int[] objectNumber = new int[n];
                    // The header holds N pairs of object number and offset, and each offset is
                    // counted from First. An offset past the data after First is rejected.
                    for (int i=0; i<n; i++) {
                        objectNumber[i] = PdfUtil2.toInt(parser.nextToken(lookaheadReader));
                        offset[i] = PdfUtil2.toInt(parser.nextToken(lookaheadReader));
                        if (offset[i] < 0 || offset[i] > objectData.length - first)
                            throw new PDFException("Invalid object stream.");
                    }
                    for (int i=0; i<n; i++) {
                        // Each object runs to the start of the next one, and the last runs to the
                        // end of the data. For example, with First 20, offsets 0 and 15 and 50
                        // bytes, the objects span bytes 20 to 35 and 35 to 50.
                        int end = objectData.length;
                        if (i < n-1)
                            end = first + offset[i+1];
                        // Offsets that go backwards are rejected instead of producing an inverted
                        // range.
                        if (end < first + offset[i])
                            throw new PDFException("Invalid object stream.");
                        // The shared byte source is narrowed to one object's range, and a fresh
                        // LookaheadReader reads only that slice.
                        byteSource.setRange(first + offset[i], end);
                        currentObjectNumber = objectNumber[i];
                        parser.parseContent(this, new LookaheadReader(byteSource));
                    }
                }
            }
        }
        objectTable.putAll(this.objectTable);
    }

    public void process(Operator op, Stack operands) throws PDFException {
        // Each object parsed from a stream comes off the operand stack and is stored with
        // generation 0, keyed by the object number set just before the parse.
        objectTable.put(new AnnotationKey(currentObjectNumber, 0), operands.pop());
    }

    private void resolveObjects(Hashtable objectTable) throws PDFException {
        // Resolves every entry against the full table, including the objects just expanded from
        // streams.
        Enumeration objectEnum = objectTable.elements();
        while (objectEnum.hasMoreElements())
            ((PdfObject)objectEnum.nextElement()).resolve(objectTable);
    }

    private static PdfObject dereference(PdfObject value, Hashtable objectTable) throws PDFException {
        if (value == null)
            return null;

        // Follows a chain of references until it reaches a direct object. A missing target throws
        // instead of returning null.
        while (value instanceof IndirectRef) {
            Object temp = objectTable.get(((IndirectRef)value).getKey());
            if (temp == null)
                throw new PDFException("Invalid object reference.");
            value = (PdfObject)temp;
        }
        return value;
    }

}
