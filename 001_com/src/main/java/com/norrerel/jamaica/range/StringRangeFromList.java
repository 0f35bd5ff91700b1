/*
 * Accepts only strings that belong to a fixed set of allowed values, after ${...} expansion. The
 * constructors fill the set, each longer one chaining to the next shorter one and adding one
 * element. The set drives the membership test, the quoted value list shown in messages and the
 * array-style constructor text.
 */
package com.norrerel.jamaica.range;

import jamaica.util.LinkedHashSet;

import java.util.Iterator;
import java.util.Set;

public class StringRangeFromList extends StringRange {
    
    /**
     * Protected and handed out by getAcceptableValues, so any change to this set changes what the
     * range accepts.
     */
    protected Set list;
    
    /**
     * Keeps the given set itself rather than filling a new one.
     */
    public StringRangeFromList(Set list) {
        this.list = list;
    }
    
    public StringRangeFromList(String element1) {
        list = new LinkedHashSet();
        list.add(element1);
    }
    
    public StringRangeFromList
        (String element1, String element2) {
            list = new LinkedHashSet();
            list.add(element1);
            list.add(element2);
    }
    
        public StringRangeFromList
        (String element1, String element2, String element3) {
        // Chains to the two-element constructor, which creates the set, then adds the third
        // element. The longer constructors repeat this one step at a time.
        this(element1, element2);
        list.add(element3);
    
        }
    
        public StringRangeFromList
        (String element1, String element2, String element3, String element4) {
        this(element1, element2, element3);
             list.add(element4);
    }
    
        public StringRangeFromList
        (String element1, String element2, String element3, String element4, String element5) {
        this(element1, element2, element3, element4);
             list.add(element5);
    }
    
        public StringRangeFromList
            (String element1,
             String element2,
            String element3,
            String element4,
            String element5,
            String element6) {
        this(element1, element2, element3, element4, element5);
             list.add(element6);
    }
    
        public StringRangeFromList
            (String element1,
            String element2,
            String element3, 
            String element4,
            String element5, 
            String element6,
            String element7) {
        this(element1, element2, element3, element4, element5, element6);
             list.add(element7);
    }
    
    /**
     * Creates a fresh set and adds each array entry in turn. The array itself is not kept.
     */
    public StringRangeFromList
        (String[] acceptableValues) {
            list = new LinkedHashSet();
            for (int i = 0; i < acceptableValues.length; i++) {
                list.add(acceptableValues[i]);
            }
        }
    
    public String constructorString() {
        StringBuffer result = new StringBuffer("StringRangeFromList(new String[]{");
        
        //array-elements are stored in a linked hashset
        //   an iterator returns them in their positions in the array
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
          // Each element is wrapped in quotes, with commas only between elements, giving for
          // example StringRangeFromList(new String[]{"a","b"}).
          result.append('"')
                .append(iter.next())
                .append('"');
          if (iter.hasNext()) {
             result.append(',');
          }
        }
        result.append("})");
        return result.toString();
    }

    public String acceptsError(String value) {
    value = Range.replaceProperties(value);
    // Membership uses the set's lookup on the expanded text. A match must be exact, so "Yes" does
    // not match "yes".
    if (list.contains(value)) {
        return null;
        } else {
            return new StringBuffer("\"")
                         .append(value)
                         .append("\" is not allowed for this option, Possible values are: ")
                         .append(shortDescriptionSingular())
                         .append(".")
                         .toString();
            
        }
    }
    
    public String shortDescriptionSingular() {
        Iterator it = list.iterator();
        String result = "";
        while (it.hasNext()) {
            // Builds a list of quoted values separated by a comma and a space, such as "a", "b".
            // An empty set yields the empty string.
            result = new StringBuffer(result).append("\"").append(it.next()).append("\"").toString();
            if (it.hasNext()) {
                result = new StringBuffer(result).append(", ").toString();
            }
        }
        return result;
        }
    
    public Set getAcceptableValues() {
        return list;
    }

    public String shortDescriptionPlural() {
        // The quoted value list reads the same in both forms.
        return shortDescriptionSingular();
    }
    
}
