/*
 * Accepts any non-null string. It is the base that the more specific string ranges extend by
 * overriding acceptsError and the descriptions.
 */
package com.norrerel.jamaica.range;

public class StringRange extends Range {

  public int getDialogID() {
    return DIALOG_INPUT;
  }
  
  public boolean isListOption() {
    return false;
  }

  public String constructorString() {
    return "StringRange()";
  }

  public String acceptsError(String value) {
    if (value == null) {
      return "Argument must not be null";
    } else {
      return null;
    }
  }
  
  public String shortDescriptionSingular() {
    return "a string value";
  }
  
  public String shortDescriptionPlural() {
    return "string values";
  }
  
}
