/*
 * Accepts an environment variable name whose first character, after ${...} expansion, is an ASCII
 * letter of either case.
 */
package com.norrerel.jamaica.range;

public class StringRangeEnvironment extends StringRange {
    
    public int getDialogID() {
        return DIALOG_INPUT;
    }

    public boolean isListOption() {
        return false;
    }

    public String constructorString() {
        return "StringRangeEnvironment()";
    }

    public String acceptsError(String value) {
        if (value == null) {
            return "Argument must not be null";
        } else {
          char firstLetter;
          value = Range.replaceProperties(value);
          // An empty value skips the letter test and falls through to the error. Only the first
          // character is checked, so "A-1" passes while "_X" and "1A" fail.
          if (value.length() > 0) {
            firstLetter = Character.toLowerCase(value.charAt(0));
            if (firstLetter >= 'a' && firstLetter <= 'z') {
              return null;
            }
          }
          return new StringBuffer("Environment variables must start with a letter. But ")
              .append(value)
              .append(" doesn't.")
              .toString();
        }
    }

    public String shortDescriptionSingular() {
        return "an environment variable";
    }

    public String shortDescriptionPlural() {
        return "environment variables";
    }
    
}
