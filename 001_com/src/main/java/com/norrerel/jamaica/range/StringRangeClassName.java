/*
 * Accepts a class name loosely: after ${...} properties are expanded, the only test is that no
 * parenthesis appears.
 */
package com.norrerel.jamaica.range;

public class StringRangeClassName extends StringRange {
    
    public int getDialogID() {
        // Asks the GUI for its class browser rather than a plain input field.
        return DIALOG_CLASS_BROWSER;
    }

    public boolean isListOption() {
        return true;
    }

    public String constructorString() {
        return "StringRangeClassName()";
    }

    public String acceptsError(String value) {
        if (value == null) {
            return "Argument must not be null";
        } else {
            value = Range.replaceProperties(value);
            int bropen = value.indexOf('(');
            int brclose = value.indexOf(')');
            
            // Either bracket anywhere fails, so "my.pkg.A()" is rejected. An empty string passes
            // because neither index is found.
            if (bropen < 0 && brclose < 0) {
                return null;
            } else {
                return "Argument is not a proper class name. Proper names look like my.package.MyClass";
            }
        }
    }

    public String shortDescriptionSingular() {
        return "a class name";
    }

    public String shortDescriptionPlural() {
        return "class names";
    }

}
