/*
 * Describes the accepted form of a method name in class-file notation, such as
 * my/package/MyClass.toString()Ljava/lang/String;. acceptsError validates a value after property
 * substitution, and strictMethodName rewrites a dotted name into that form.
 */
package com.norrerel.jamaica.range;

public class StringRangeMethodName extends StringRange
{
    public int getDialogID()
    {
        return 1;
    }
    
    public boolean isListOption()
    {
        return true;
    }

    public String constructorString()
    {
        return "StringRangeMethodName()"; 
    }
    
    /**
     * Splits at the last dot before the first '(' and turns every other dot into '/', so
     * "a.b.C.m(x.Y)z.W" becomes "a/b/C.m(x/Y)z/W". A name with no '(' or no dot before it is
     * returned unchanged.
     */
    public static String strictMethodName(String lazyName)
    {
        int paren = lazyName.indexOf("(");
        int dot = paren >= 0 ? lazyName.lastIndexOf(".", paren) : -1;
        String result = dot >= 0 ? lazyName.substring(0, dot).replace('.', '/') + "." + lazyName.substring(dot + 1).replace('.', '/') : lazyName;
        return result;
    }
    
    public String acceptsError(String value)
    {
        if (value == null)
        {
            return "Argument must not be null";
        }

        value = replaceProperties(value);

        int dot = value.indexOf('.');
        int bropen = value.indexOf('(');
        int brclose = value.indexOf(')');
        // Requires exactly one dot, '(' and ')', in that order, with the dot not first and
        // something after ')'. So "a/B.m()V" passes, while "a.B.m()V" (two dots) and "a/B.m()"
        // (nothing after ')') fail.
        if ( dot > 0
            && bropen > dot && brclose > bropen
            && dot == value.lastIndexOf('.') 
            && bropen == value.lastIndexOf('(') 
            && brclose == value.lastIndexOf(')')
            && value.substring(brclose + 1).length() > 0)
        {
            return null;
        }
        else
        {
            return "Argument is no proper method name. " + 
                "A valid method name, e. g., is " + 
                "my/package/MyClass.toString()Ljava/lang/String;";
        }
    }
    
    public String shortDescriptionSingular()
    {
        return "a method name of the form " +
                "<class filename>.<method>(<signature>)<signature>";
    }
    
    public String shortDescriptionPlural()
    {
        return "method names of the form " +
                "<class filename>.<method>(<signature>)<signature>";
    }
}
