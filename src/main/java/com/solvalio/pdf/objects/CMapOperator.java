/*
 * Represents a CMap keyword such as beginbfchar. It sets text through Operator's protected
 * constructor, so it skips the OPERATORS check, and matches compares by content rather than by
 * reference.
 */
package com.solvalio.pdf.objects;

public class CMapOperator extends Operator {

    public CMapOperator(String text) {
        this.text = text;
    }

    @Override
    public boolean matches(String operator) {
        return text.equals(operator);
    }

    public static final String BEGIN_BFCHAR = "beginbfchar";
    public static final String END_BFCHAR = "endbfchar";
    public static final String BEGIN_BFRANGE = "beginbfrange";
    public static final String END_BFRANGE = "endbfrange";
    public static final String END_CMAP = "endcmap";

}
