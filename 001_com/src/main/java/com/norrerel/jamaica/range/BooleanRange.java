/*
 * Restricts a boolean option to true, false, or either, storing the choice as one of three int
 * codes fixed at construction. The code drives the acceptance checks, the generated constructor
 * text and the user-facing descriptions. acceptsError first turns a string into a boolean and then
 * tests it with accepts.
 */
package com.norrerel.jamaica.range;

public class BooleanRange extends Range {

    /**
     * Holds one of the three codes below, and the constructors store nothing else.
     */
    private final int value;

    private static final int BOOLEAN_TRUE          = 1;
    private static final int BOOLEAN_FALSE         = 2;
    private static final int BOOLEAN_TRUE_OR_FALSE = 3;
    
    /**
     * Equal flags pin the range to that single value, so (false, false) gives BOOLEAN_FALSE.
     * Differing flags, in either order, give BOOLEAN_TRUE_OR_FALSE.
     */
    public BooleanRange(boolean b1, boolean b2) {
        if (b1 == b2) {
            value = b1 ? BOOLEAN_TRUE : BOOLEAN_FALSE;
        } else {
            value = BOOLEAN_TRUE_OR_FALSE;
        }
    }

    public BooleanRange(boolean b) {
        this(b,b);
    }

    public String constructorString() {
        switch(value) {
        case BOOLEAN_TRUE: return "BooleanRange(true)";
        case BOOLEAN_FALSE: return "BooleanRange(false)";
        case BOOLEAN_TRUE_OR_FALSE: return "BooleanRange(true, false)";
        default: return new StringBuffer("*** error: unknown value ").append(value).append(" in BooleanRange ***").toString();
        }
    }

    /**
     * A range that allows either value reaches the default branch and accepts both inputs.
     */
    public boolean accepts(boolean b) {
        switch(value) {
        case BOOLEAN_TRUE: return b;
        case BOOLEAN_FALSE: return !b;
        default: return true;
        }
    }
    
    public String acceptsError(String value) {
        // Only the exact lowercase words "true", "on" and "yes" read as true. Any other text,
        // including null, reads as false, so "maybe" is accepted by a range that allows false.
        if (accepts("true".equals(value) || "on".equals(value) || "yes".equals(value))) {
            return null;
        } else {
            return new StringBuffer("\"")
                .append(value)
                .append("\" not allowed here. Possible values are \"true\",\"on\",\"yes\" or \"false\",\"off\",\"no\".")
                .toString();
        }
    }

    public String shortDescriptionSingular() {
        switch(value) {
        case BOOLEAN_TRUE: return "\"true\"";
        case BOOLEAN_FALSE: return "\"false\"";
        case BOOLEAN_TRUE_OR_FALSE: return "a boolean value";
        default: return new StringBuffer("*** error: unknown value ").append(value).append(" in BooleanRange ***").toString();
        }
    }

    public String shortDescriptionPlural() {
        switch(value) {
        case BOOLEAN_TRUE: return "\"true\"";
        case BOOLEAN_FALSE: return "\"false\"";
        case BOOLEAN_TRUE_OR_FALSE: return "boolean values";
        default: return new StringBuffer("*** error: unknown value ").append(value).append(" in BooleanRange ***").toString();
        }
    }
    
    public int getDialogID() {
        return DIALOG_NONE;
    }

    public boolean isListOption() {
        return false;
    }

}
