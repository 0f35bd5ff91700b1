/*
 * Splits a string into tokens like java.util.StringTokenizer, but a double-quoted section is kept
 * whole, separators included. It reads one token ahead: the field nextToken holds the token the
 * next call will return, and null means the input is used up. The constructor primes that field,
 * and each nextToken call returns it while scanning from pos for the one after. countTokens runs
 * the scan forward and then restores pos and the lookahead.
 */
package com.norrerel.jamaica.util;

import java.util.NoSuchElementException;

/**
 * A class similar to java.util.StringTokenizer
 */
//CheckStyle:StringTokenizer OFF
public class StringTokenizerWithQuotes 
{
    String string;
    String separators;
    /**
     * Index of the first character not yet scanned, moving only forward.
     */
    int pos = 0;
    int length;    
    String nextToken;
    
    public StringTokenizerWithQuotes(String string) throws TokenizerException
    {
        this(string, " \t\n\r\f");
    }

    public StringTokenizerWithQuotes(String string, String separators) throws TokenizerException
    {
        // A quote cannot be a separator, because quotes control grouping.
        if (separators.indexOf('\"') != -1)
        {
            throw new TokenizerException("Special Character " + "\"" + " is not allowed as a separator in StringTokenizerWithQuotes.");
        }
        
        this.separators = separators;
        this.string = string;
        this.length = string.length();
        // Any non-null value lets the priming call below pass its null check, and that call's
        // return value is thrown away.
        nextToken = string;
        nextToken();
    }
	
    public boolean hasMoreTokens()
    {
        if (nextToken != null) {
            return true;
        } else {
            return false;
        }
    }
	
    public String nextToken() throws TokenizerException
    {
        if (nextToken == null)
        {
            throw new NoSuchElementException();
        }
        // The stored lookahead is returned, while the rest of the method computes the token after
        // it.
        String verynext = nextToken;
        // forward to next non-separator
        while (pos < length && separators.indexOf(string.charAt(pos)) >= 0)
        {
            pos ++;
        }
        // start of token
        int start = pos;
        // forward to next separator
        while (pos < length && separators.indexOf(string.charAt(pos)) < 0)
        {
            // A quote runs to the matching closing quote, separators included. It ends the token
            // there even without a following separator, and both quotes are left out of it.
            if (string.charAt(pos) == '\"')
            {
                do
                {
                    pos++;
                } while (pos < length && string.charAt(pos) != '\"');
                // On hitting the end of the string without a closing quote, the lookahead is still
                // set. So hasMoreTokens stays true and the next call returns the partial text.
                if (pos == length)
                {
                    nextToken = string.substring(start + 1, pos);
                    // missing end quote
                    throw new TokenizerException("unterminated String " +
                           string.substring(start, pos));
                }
                nextToken = string.substring(start, pos).replace("\"", "");
                // Steps past the closing quote. For "\"b c\"d" with space separators the tokens
                // are "b c" and then "d".
                pos ++;
                return verynext;
            }
            pos ++;
        }
        // Only separators were left, so no further token exists.
        if (start == pos)
        {
            nextToken = null;
        }
        else
        {
            nextToken = string.substring(start, pos);
        }
        return verynext;
    }
    
    /**
     * Counts the lookahead plus all remaining tokens, so "a b" gives 2 right after construction. A
     * TokenizerException is swallowed and its partial token is still counted.
     */
    public int countTokens()
    {
        String oldNextToken = nextToken;
        int oldPos = pos;
        int count = 0;
        while (hasMoreTokens())
        {
            try
            {
                nextToken();
            }
            catch (TokenizerException e) {}
            count ++;
        }
        nextToken = oldNextToken;
        pos = oldPos;
        return count;
    }
   
}
//CheckStyle:StringTokenizer ON
