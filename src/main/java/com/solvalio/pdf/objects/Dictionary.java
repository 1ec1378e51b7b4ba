package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.pdf.parser.PdfWriter;
import com.solvalio.pdf.security.StandardSecurityHandler;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps two tables: entries with the original keys, and lowerCaseEntries keyed by lowercased name.
 * Keys differing only by case share one lowercase slot, where the last put wins.
 */
public class Dictionary extends PdfObject {
    protected Hashtable entries = new Hashtable();
    protected Hashtable<String, PdfObject> lowerCaseEntries = new Hashtable<String, PdfObject>();

    /**
     * Add an entry to the dictionary
     * 
     * @param k
     *            Key name
     * @param v
     *            Entry value
     */
    public void put(String k, PdfObject v) {
        // Hashtable rejects null keys and values, so a null k or v throws NullPointerException.
        lowerCaseEntries.put(k.toLowerCase(), v);
        entries.put(k, v);
    }

    /**
     * Add a string entry to the dictionary.
     * 
     * @param k
     *            Key name
     * @param v
     *            String, null value will cause the key to be deleted in the dictionary
     */
    public void putString(String k, String v) {
        if (v != null) {
            put(k, new StringObject(v)); 
        } else {
            // A null value for an absent key does nothing.
            if (get(k) != null) {
                remove(k);
            }
        }
    }

    /**
     * Get an entry from the dictionary, ignoring the case in the key
     * 
     * @param name
     *            Name of the key
     * @return Object associated with the key
     */
    public PdfObject getIgnoreCase(String name) {
        return lowerCaseEntries.get(name.toLowerCase());
    }

    /**
     * Get an entry from the dictionary
     * 
     * @param name
     *            Name of the key
     * @return Object associated with the key
     */
    public PdfObject get(String name) {
        return (PdfObject) entries.get(name);
    }

    /**
     * Get the keys in the dictionary
     * 
     * @return Key enumeration
     */
    public Enumeration keys() {
        return entries.keys();
    }

    @Override
    public Object toValue() {
        return entries;
    }

    /**
     * Remove an entry from the dictionary.
     * 
     * @param k
     *            Entry key
     */
    public void remove(String k) {
        // Only the first key equal to k ignoring case, as getIgnoreCase finds it, is removed from
        // entries. The method then returns at once, so the enumeration is never advanced after the
        // change.
        lowerCaseEntries.remove(k.toLowerCase());

        Object key;

        for (Enumeration e = entries.keys(); e.hasMoreElements();) {
            key = e.nextElement();
            if (PdfUtil2.equalsTextIgnoreCase(key, k)) {
                entries.remove(key);
                return;
            }
        }
    }

    @Override
    public void writeRefs(PdfWriter w) throws IOException, PDFException {
        PdfObject val;

        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
            val = (PdfObject) e.nextElement();

            if (val instanceof IndirectRef) {
                val = w.resolve(val);
                // Skips objects already written in this session. This stops both repeated output
                // and endless reference cycles. Direct values are recursed into below, so
                // references nested in them are written too.
                if (val.getFileOffset() != w.getWriteSessionId()) {
                    val.writeObject(w);
                }
            } else {
                val.writeRefs(w);
            }
        }
    }

    @Override
    public void writeTo(PdfWriter w, int objectNumber, int generation) throws IOException, PDFException {
        PdfObject val;
        String key;

        w.getOutput().writeString("<<\n");

        // Entries come out in Hashtable enumeration order, not insertion order.
        for (Enumeration e = entries.keys(); e.hasMoreElements();) {
            key = (String) e.nextElement();
            val = (PdfObject) entries.get(key);

            NameObject.writeName(w.getOutput(), key);
            w.getOutput().write(' ');
            // Values receive the enclosing object's number and generation, which StringObject uses
            // when encrypting.
            val.writeTo(w, objectNumber, generation);
            w.getOutput().writeString("\n");
        }

        w.getOutput().writeString(">>");
    }

    @Override
    public void resolve(Hashtable refTable) throws PDFException {
        PdfObject obj;
        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
            obj = (PdfObject) e.nextElement();
            obj.resolve(refTable);
        }
    }

    @Override
    public void encrypt(StandardSecurityHandler ssh, int objectNumber, int generation) {
        PdfObject obj;
        for (Enumeration e = entries.elements(); e.hasMoreElements();) {
            obj = (PdfObject) e.nextElement();
            obj.encrypt(ssh, objectNumber, generation);
        }
    }

    /**
     * Adds keys from dict that are missing here, matched case-insensitively. A nested dictionary
     * on both sides is merged recursively. For any other key present on both sides, this
     * dictionary's value is kept. A null dict does nothing.
     */
    public void merge(Dictionary dict) {
        if (dict == null) {
            return;
        }

        PdfObject val;
        PdfObject mergeVal;
        String key;
        Dictionary dicVal;
        Dictionary mergeDicVal;

        for (Enumeration e = dict.entries.keys(); e.hasMoreElements();) {
            key = (String) e.nextElement();
            // Looked up through the lowercase table. If dict has keys differing only by case, all
            // of them yield the value that was put last.
            val = dict.getIgnoreCase(key);
            mergeVal = getIgnoreCase(key);

            if (mergeVal == null) {
                if (val instanceof Dictionary) {
                    // The copy is one level deep, so later puts on this entry do not change dict's
                    // own tables.
                    mergeVal = new Dictionary();
                    ((Dictionary) mergeVal).entries.putAll(((Dictionary) val).entries);
                    ((Dictionary) mergeVal).lowerCaseEntries.putAll(((Dictionary) val).lowerCaseEntries);
                    put(key, mergeVal);
                } else {
                    put(key, val);
                }
            } else {
                if (val instanceof Dictionary) {
                    dicVal = (Dictionary) val;

                    if (mergeVal instanceof Dictionary) {
                        mergeDicVal = (Dictionary) mergeVal;
                        mergeDicVal.merge(dicVal);
                    }
                }
            }
        }
    }

    public int size() {
        return entries.size();
    }
}
