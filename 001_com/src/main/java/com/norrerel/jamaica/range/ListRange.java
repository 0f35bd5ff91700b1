/*
 * Wraps one element range so it accepts separator-delimited lists of that range's values.
 * acceptsError handles the empty case itself. Otherwise notAccepted splits the text with
 * StringTokenizerWithQuotes, asks the element range about each token and gathers the rejected ones
 * into the message. Descriptions, dialog choice and iteration all defer to the element range.
 * constructorString nests the element's text so the whole composite can be rebuilt.
 */
package com.norrerel.jamaica.range;

import com.norrerel.jamaica.util.StringTokenizerWithQuotes;
import com.norrerel.jamaica.util.TokenizerException;

import jamaica.util.LinkedHashSet;

/**
 * A <code>ListRange</code> decorates a (non-list) <code>Range</code>
 * to make it a list option.
 * 
 * Lists are separated by a list of separator characters.
 * An empty list is represented by the empty string.
 */
public final class ListRange extends Range {
    
    private final Range rangeOfElements;
    /**
     * Each character here acts as a separator for the tokenizer. The one-argument constructor uses
     * space, tab and newline.
     */
    private final String separators;
    private final boolean mayBeEmpty;
    
    public ListRange(Range r) {
        this(" \t\n", r, true); 
    }
    
    public ListRange(String separators, Range r, boolean mayBeEmpty) {
        rangeOfElements = r;
        this.separators = separators;
        this.mayBeEmpty = mayBeEmpty;
    }
    
    public ListRange(String separators, Range r) {
        this(separators, r, true);
    }

    /**
     * The element text is prefixed with "new " so the output reads as nested constructor calls.
     * The separators go through javaLiteral so control characters stay readable.
     */
    public String constructorString() {
        return new StringBuffer("ListRange(")
                       .append(javaLiteral(separators))
                       .append(", new ")
                       .append(rangeOfElements.constructorString())
                       .append(", ")
                       .append(mayBeEmpty)
                       .append(")")
                       .toString();
    }

    /**
     * Escapes tab, newline, carriage return, backslash and double quote. The default separators
     * therefore come out as a quoted literal holding a space followed by the escapes for tab and
     * newline.
     */
    private static String javaLiteral(String s) {
        if (s == null) return "null";
        StringBuffer sb = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\t': sb.append("\\t"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                default: sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
    
    public String getSeparators() {
        return separators;
    }

    // If mayBeEmpty is false, an empty argument is reported explicitly
    public String acceptsError(String value) {
        // Whitespace-only input counts as empty and is never tokenized. With mayBeEmpty true,
        // null, "" and "  " are all accepted.
        if (value != null && !value.trim().equals("")) {
          String notAcceptedValues = notAccepted(value);
          if (notAcceptedValues == null) {
              return null;
          } else {
              return new StringBuffer("This option expects a list of ")
                        .append(rangeOfElements.shortDescriptionPlural())
                        .append(". ")
                        .append("The following entries are not accepted: ")
                        .append(notAcceptedValues)
                        .toString();
          }
        } else { //value == null or only whitespace
          return mayBeEmpty ? null : 
                   new StringBuffer("Argument for this option was empty." + 
                                    " This option expects a non-empty list of ")
                          .append(rangeOfElements.shortDescriptionPlural())
                          .append(".")
                          .toString();
        }
    }

    public String notAccepted(String argument) {
        String result = null;
        try {
          StringTokenizerWithQuotes elements = new StringTokenizerWithQuotes(argument, separators);
          while (elements.hasMoreTokens()) {
              String token = elements.nextToken();
              // An element range that keeps the base notAccepted returns the whole token when it
              // rejects it, so the token itself is what gets listed.
              String notAcceptedElement = rangeOfElements.notAccepted(token);
              if (notAcceptedElement != null) {
                  if (result == null) {
                      result = new StringBuffer("\"").append(notAcceptedElement).append("\"").toString();
                  } else {
                      // Rejected entries are joined as quoted strings separated by a comma and a
                      // space. For tokens a b c with b and c rejected, this gives "b", "c".
                      result = new StringBuffer(result).append(", \"").append(notAcceptedElement).append("\"").toString();                      
                  }
              }
          }
          return result;
        } catch (TokenizerException exn) {
          // A tokenizer failure comes back through the same non-null result. acceptsError
          // therefore treats it as a rejected list, and its message carries the exception text.
          result = exn.getMessage();
        }
        return result; 
    }

    public String shortDescriptionSingular() {
        return new StringBuffer("one or many ")
                         .append(rangeOfElements.shortDescriptionPlural())
                         .toString();
    }

    public String shortDescriptionPlural() {
        return new StringBuffer("one or many ")
                         .append(rangeOfElements.shortDescriptionPlural())
                         .toString();
    }
    
    public int getDialogID() {
        // Uses the element range's dialog, so a list of files still opens a file dialog.
        return rangeOfElements.getDialogID();
    }

    public java.util.Iterator<Range> iterator() {
        return new RangeIterator(this, rangeOfElements);
    }

    public boolean isListOption() {
        return true;
    }

    public LinkedHashSet getValuesLinkedHashSet( String argument ) {
       //if argument is  not-ok return an empty Set
       LinkedHashSet hs = new LinkedHashSet();
       // The whole argument must pass first, so a single bad entry yields an empty set rather than
       // the good entries.
       if ( accepts( argument ) ) {
          try {
             StringTokenizerWithQuotes elements = new StringTokenizerWithQuotes(argument, separators);
             while (elements.hasMoreTokens()) hs.add( elements.nextToken() );
          } catch ( TokenizerException e ) {}
       }
       return hs;
    }
    
}
