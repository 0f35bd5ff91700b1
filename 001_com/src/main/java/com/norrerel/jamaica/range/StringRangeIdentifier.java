package com.norrerel.jamaica.range;

public class StringRangeIdentifier extends StringRange {
    
    public int getDialogID() {
        return DIALOG_INPUT;
    }

    public boolean isListOption() {
        return true;
    }

    public String constructorString() {
        return "StringRangeIdentifier()";
    }

    /**
     * Property placeholders are not expanded here. matches needs the whole string to fit, so "" is
     * rejected. Only ASCII counts, so accented letters fail. "_a1" passes; "1a" and "a-b" fail.
     */
    public String acceptsError(String value) {
        if (value == null) {
            return "Argument must not be null";
        } else {
          // The regexp means using a character class which specifies all characters between A and Z,
          // a and z, or _   followed by any character/ digit we passed the first part of the name.
         if (value.matches("[A-Za-z_][A-Za-z_0-9]*")) {
                return null;
            } else {
                return "Argument is not a proper name. A valid name must start with a letter character"
                   + " and must contain alphanumeric characters only (valid identifier name).";
            }
        }
    }

    public String shortDescriptionSingular() {
        return "a name start with one of the characters A-Z,a-z, or _ and"
              +" contain only characters from A-Z,a-z,_,or 0-9 (valid identifier name).";
    }

    public String shortDescriptionPlural() {
        return "names start with one of the characters A-Z,a-z, or _ and"
              +" contain only characters from A-Z,a-z,_,or 0-9 (valid identifier names).";
    }

}
