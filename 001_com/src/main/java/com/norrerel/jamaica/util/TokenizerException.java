/*
 * Checked exception raised by StringTokenizerWithQuotes for a quote used as a separator or an
 * unterminated quote.
 */
package com.norrerel.jamaica.util;

/**
 * An exception for StringTokenizerWithQuotes
 */

public class TokenizerException extends Exception {

    public TokenizerException(String msg) {
	super(msg);
    }

    public TokenizerException() {
	super();
    }
}
