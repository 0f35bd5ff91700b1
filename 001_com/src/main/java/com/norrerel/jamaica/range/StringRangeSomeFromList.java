/*
 * Accepts "all", "none" (in any case) or a list of values, each of which the superclass range
 * accepts, split on Range.LIST_SEPARATOR_CHARS with quote grouping from StringTokenizerWithQuotes.
 * getValues expands "all" into every entry of the inherited list, separated by spaces. Any other
 * value is passed through after property substitution. constructorString rebuilds a constructor
 * call from the same list.
 */
package com.norrerel.jamaica.range;

import com.norrerel.jamaica.util.StringTokenizerWithQuotes;
import com.norrerel.jamaica.util.TokenizerException;

import java.util.Iterator;
import java.util.Set;

/**
 * A StringRange that represents a list of things that may
 * entirely be enabled or disabled.<br>
 * 
 * @see StringRange
 * @see StringRangeFromList
 */
public class StringRangeSomeFromList extends StringRangeFromList
{
    public StringRangeSomeFromList(Set set)
    {
        super(set);
    }
    
    public StringRangeSomeFromList(String val1, 
                                      String val2)
    {
        super(val1, val2);
    }
    
    public StringRangeSomeFromList(String val1, 
                                      String val2, 
                                      String val3)
    {
        super(val1, val2, val3);
    }
    
    public StringRangeSomeFromList(String val1, 
                                      String val2, 
                                      String val3,
                                      String val4)
    {
        super(val1, val2, val3, val4);
    }
    
    public StringRangeSomeFromList(String val1, 
                                    String val2, 
                                    String val3,
                                    String val4,
                                    String val5)
    {
        super(val1, val2, val3, val4, val5);
    }
    
    public StringRangeSomeFromList(String val1, 
                                      String val2, 
                                      String val3,
                                      String val4,
                                      String val5,
                                      String val6)
    {
        super(val1, val2, val3, val4, val5, val6);
    }
    
    public StringRangeSomeFromList(String val1, 
                                      String val2, 
                                      String val3,
                                      String val4,
                                      String val5,
                                      String val6,
                                      String val7)
    {
        super(val1, val2, val3, val4, val5, val6, val7);
    }
    
    public StringRangeSomeFromList(String[] array)
    {
        super(array);
    }
    
    public String constructorString()
    {
        // For a list of "a" and "b" this yields StringRangeSomeFromList(new String[]{"a","b"}),
        // with a comma only between elements.
        StringBuffer result = new StringBuffer("StringRangeSomeFromList(new String[]{");
        
        for (Iterator iter = list.iterator(); iter.hasNext();)
        {
            result.append('\"')
                .append(iter.next())
                .append('\"');
            if (iter.hasNext())
            {
                result.append(',');
            }
        }
        result.append("})");
        return result.toString();
    }
    
    public String acceptsError(String value)
    {
        boolean accepts = true;
     
        if (value == null)
        {
            return "Argument must not be empty. Possible values are: " + 
                shortDescriptionSingular() + ".";
        }
         
        // The value is trimmed before substitution, so " all " is still recognised. An empty value
        // gives the tokenizer no tokens, so the loop never runs and the value is accepted.
        value = replaceProperties(value.trim());
        
        if (value.equalsIgnoreCase("all") || value.equalsIgnoreCase("none"))
        {
            return null;
        }
        
        try
        {
            // The constructor already reads the first token, so an unterminated quote at the start
            // throws here. Later ones throw from nextToken, and both cases return the tokenizer's
            // message.
            StringTokenizerWithQuotes argumentTokens = 
                    new StringTokenizerWithQuotes(value, Range.LIST_SEPARATOR_CHARS);
            // Stops at the first token the superclass rejects. The error message then quotes the
            // whole value, not the failing token.
            while (argumentTokens.hasMoreTokens() && accepts)
            {
                //CheckStyle:DoubleNegative OFF
                accepts =  accepts & (super.acceptsError(argumentTokens.nextToken()) == null);
                //CheckStyle:DoubleNegative ON
            }
        }
        catch(TokenizerException exn)
        {
            return exn.getMessage();
        }
       
        if (accepts)
        {
            return null;
        }
        else
        {
            return "\"" + value + "\" is not allowed for this option" + 
                   ", Possible values are: " + 
                   shortDescriptionSingular() + ".";
        }
    }
    
    public String getValues(String value)
    {
        // This is to take care of every combination of upper and lower case, e. g.,
        //     "alL" or "NOne"
        value = replaceProperties(value);
            // Unlike acceptsError, this does not trim, so the value must equal "all" apart from
            // case. For a list a, b, c the result is "a b c", and an empty list gives "".
            if (value.equalsIgnoreCase("all"))
            {
                String res = "";
        
                Iterator it = list.iterator();
                if (it.hasNext())
                {
                    res += it.next();
                }
                
                while (it.hasNext())
                {
                    res += " " + it.next();
                }
                return res;
            }
            else
            {
                // "none" and explicit lists come back as given, after property substitution.
                return value;
            }
 
    }
    
    public String shortDescriptionSingular()
    {
        String result = "one or multiple values of ";
        
        // Each list value is quoted and followed by ", ", so the text ends with the "all"/"none"
        // choices and the separator characters.
        for (Iterator it = list.iterator(); it.hasNext(); )
        {
            result += "\"" + it.next() + "\", ";
        }
        result += "\"all\" or \"none\", " + "separated by one of the characters " + 
                "\"" + LIST_SEPARATOR_CHARS + "\"";
        return result;
    }
    
    public String shortDescriptionPlural()
    {
        return shortDescriptionSingular();
    }
}
