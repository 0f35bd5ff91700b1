/*
 * Accepts a value if either of two ranges accepts it, trying the first range before the second.
 * The descriptions join both ranges' texts with ", or ". The dialog choice and the list flag come
 * from the first range only. Nesting OrRanges builds a choice among more than two ranges.
 */
package com.norrerel.jamaica.range;

public class OrRange extends Range {
    
    private final Range rangeOfElementsA;
    private final Range rangeOfElementsB;
    
    public OrRange(Range r1, Range r2) {
        rangeOfElementsA = r1;
        rangeOfElementsB = r2;
    }
    
    public String constructorString() {
        return new StringBuffer(" OrRange(new ")
             .append(rangeOfElementsA.constructorString())
             .append(", new ")
             .append(rangeOfElementsB.constructorString())
             .append(")")
             .toString();
    }

    public String acceptsError(String value) {
        String er1 = rangeOfElementsA.acceptsError(value);
        if (er1 == null) {
            // accepted by first range
            return null;
        } else {
            // Reached only after the first range rejects the value, so the second range's checks
            // run only when needed.
            String er2 = rangeOfElementsB.acceptsError(value);
            if (er2 == null) {
                // accepted by second range
                return null;
            } else {
                // Both inner messages are dropped. For a directory range and a ".jar" file range,
                // the result starts "Expected either a directory name, or a file name that ends
                // in".
                return new StringBuffer("Expected either ")
                             .append(shortDescriptionSingular())
                             .append(".")
                             .toString();
            }
        }
    }

    public String shortDescriptionSingular() {
        return new StringBuffer(rangeOfElementsA.shortDescriptionSingular())
              .append(", or ")
              .append(rangeOfElementsB.shortDescriptionSingular())
              .toString();
    }

    public String shortDescriptionPlural() {
        return new StringBuffer(rangeOfElementsA.shortDescriptionPlural())
              .append(", or ")
              .append(rangeOfElementsB.shortDescriptionPlural())
              .toString();
    }
    
    public int getDialogID() {
        // Only the first range picks the dialog, so the order of the constructor arguments decides
        // which dialog opens.
        return rangeOfElementsA.getDialogID();
    }

    public java.util.Iterator<Range> iterator() {
        return new RangeIterator(this, rangeOfElementsA, rangeOfElementsB);
    }

    public boolean isListOption() {
        return rangeOfElementsA.isListOption(); // This is not really logical as we
                                                // need two methods
    }

}
