/*
 * Checks integer option values against a minimum, a maximum and an optional divisor. Text is
 * parsed by Parser.number using the bounds, and only a value that parses is then tested for
 * divisibility. accepts(int) goes through the same text path by formatting the number first. The
 * bounds and the divisor also feed the constructor text and both descriptions.
 */
package com.norrerel.jamaica.range;

import jamaica.ParseException;
import jamaica.Parser;

/**
 * The <code>IntegerRange</code> class represents
 * the range of integer values allowed for particular option.
 */
public class IntegerRange extends Range {
    
    private int min;
    private int max;
    /**
     * A value of 1 turns the divisibility test off. A value of 0 would make the modulo in
     * acceptsError throw ArithmeticException.
     */
    private int multipleOf;
    
    public IntegerRange(int min, int max, int multipleOf) {
       this.min        = min;
       this.max        = max;
       this.multipleOf = multipleOf;
    }
    
    public IntegerRange(int min, int max) {
        this(min, max, 1);
    }
    
    /**
     * Boxes min so the call reaches the nullable-bounds constructor, where a null max becomes
     * Integer.MAX_VALUE.
     */
    public IntegerRange(int min, Integer max) {
        this (new Integer(min), max, 1);
    }
    
    public IntegerRange(Integer min, int max) {
        this(min, new Integer(max), 1);
    }
    
    /**
     * A null bound leaves that side open, so (null, 10, 1) gives the range Integer.MIN_VALUE to
     * 10.
     */
    public IntegerRange(Integer min, Integer max, int multipleOf) {
        if (min == null) {
            this.min = Integer.MIN_VALUE;
        } else {
            this.min = min.intValue();
        }
        if (max == null) {
            this.max = Integer.MAX_VALUE;
        } else {
            this.max = max.intValue();
        }
        this.multipleOf = multipleOf;
    }

    public String constructorString() {
        return new StringBuffer("IntegerRange(")
                   .append(min)
                   .append(", ")
                   .append(max)
                   .append(", ")
                   .append(multipleOf)
                   .append(")")
                   .toString();
    }
    
    /**
     * Turns the int into its decimal text so the parser and divisor rules apply exactly as they do
     * for typed input.
     */
    public boolean accepts(int i) {
        if (acceptsError(String.valueOf(i)) == null) {
            return true;
        } else {
            return false;
        }
    }

    public String acceptsError(String value) {

        String res = null;
        int ival = 0;
	try {
	    // The parser's message becomes the error and ival stays 0. That is why the divisor test
	    // also requires res to be null.
	    ival = Parser.number("", value, min, max, 0);
        } catch (ParseException pf) {
            res = pf.getMessage();
        }
        if (res == null && multipleOf != 1) {
            // With multipleOf 4, "10" gives 10 % 4 = 2 and is rejected. "-8" gives 0 and passes,
            // because Java's remainder takes the sign of the dividend.
            if (ival % multipleOf != 0) {
                res = new StringBuffer("\"")
                          .append(value)
                          .append("\" is not a multiple of ")
                          .append(multipleOf)
                          .append(".")
                          .toString();
            }
	}
        return res;
    }
    
    public String shortDescriptionSingular() {
        return new StringBuffer("an integer value between ")
          .append(min)
          .append(" and ")
          .append(max)
          .append(multipleOf == 1 ? "" : new StringBuffer(" that is multiple of ").append(multipleOf).toString())
          .toString();
    }

    public String shortDescriptionPlural() {
        return new StringBuffer("integer values between ")
          .append(min)
          .append(" and ")
          .append(max)
          .append(multipleOf == 1 ? "" : new StringBuffer(" that are multiples of ").append(multipleOf).toString())
          .toString();
    }
    
    public int getDialogID() {
        return DIALOG_INPUT;
    }

    public boolean isListOption() {
        return false;
    }

}
