/*
 * Yields a parent range and up to two sub-ranges as one sequence: each sub-range's own iterator is
 * drained in turn, the last sub-range first, and the parent comes out last as itself rather than
 * through its iterator. count is the number of stored ranges not yet started, and iterator is the
 * sub-range currently being drained.
 */
package com.norrerel.jamaica.range;

import java.util.Iterator;

/**
 * An iterator for elements of type <code>Range</code>. This iterator allow
 * to iterate over a range that may be composed by multiple substructures.
 **/
public class RangeIterator implements Iterator<Range> {
    int count;
    Range[] ranges;
    Iterator<Range> iterator;

    public RangeIterator(Range parent) {
        count = 1;
        ranges = new Range[] { parent };
    }
    
    public RangeIterator(Range parent, Range arange) {
        count = 2;
        ranges = new Range[] { parent, arange };
    }
    
    public RangeIterator(Range parent, Range arange, Range brange) {
        count = 3;
        ranges = new Range[] { parent, arange, brange };
    }

    public boolean hasNext() {
        return (iterator != null && iterator.hasNext()) || (count != 0);
    }

    public Range next() {
        if (iterator == null) {
            // Only index 0 is left, the parent, which is returned whole.
            if (count == 1) {
                return ranges[--count];
            }
            
            iterator = ranges[--count].iterator();
        }
        Range result = iterator.next();
        // Dropping the drained iterator lets the next call move on to the next stored range.
        if (! iterator.hasNext()) {
            iterator = null;
        }
        
        return result;
    }

    public void remove() {
        
    }
}
