/*
 * Accepts text of the form name=value after trimming the value and expanding ${...} system
 * properties.
 */
package com.norrerel.jamaica.range;

public class StringRangeAssignment extends StringRange {

  public int getDialogID() {
    return DIALOG_INPUT;
  }
  public boolean isListOption() {
    return false;
  }

  public String constructorString() {
    return "StringRangeAssignment()";
  }

  public String acceptsError(String value) {
    if (value == null) {
      return "Argument must not be null";
    } else {
      value = Range.replaceProperties(value.trim());
      // An index above 0 demands at least one character before the first '='. So "=x" is rejected
      // while "a=" is accepted, and the error shows the expanded, trimmed text.
      if (value.indexOf('=') > 0) {
        return null;
      } else {
        return new StringBuffer("Argument must be an assignment, but is \"")
                   .append(value)
                   .append("\".")
                   .toString();
      }
    }
  }
  
  public String shortDescriptionSingular() {
    return "an assignment";
  }
  
  public String shortDescriptionPlural() {
    return "assignments";
  }
 
}
