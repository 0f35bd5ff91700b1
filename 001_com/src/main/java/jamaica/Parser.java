package jamaica;

import java.text.MessageFormat;

/**
 * The Parser is a class that supports parsing of option information.
 * <BR>
 * The parser supports splitting option names as well as deciphering of
 * integer values that might contain unit specifications like 5ms for
 * 5 milliseconds or 4k for 4096.
 */

public class Parser
{
  /**
   * Not to be called. This class is static.
   */
  private Parser() {}


  /**
   * Skims off a given String up from the beginning upto the point where
   * the option's target part begins.
   * <BR>
   * That is, beginning with a '-' char (really a minus), up to the first
   * dot or equal sign. You get a copy of the first part. Options starting
   * with "-D" are only cut at the equal sign.
   * <BR>
   * If the original String does not start with '-', i.e., it does not look
   * like being an option, its full content will be returned.
   * <BR>
   * Example:
   * <BR>
   *  -Xfoo.bar=4   ->   -Xfoo
   * <BR>
   * @see #targetName
   */
  final public static String baseName(String option)
  {
    // A null option throws NullPointerException, and empty or non-option strings come back
    // unchanged. "-D" is tested after the '=' cut, so "-Dfoo.bar=1" gives "-Dfoo.bar" while
    // "-Xfoo.bar=4" gives "-Xfoo".
    if ( option.length() > 0 && option.charAt(0)=='-' )
    {
      int pos = option.indexOf('=');
      if ( pos!=-1 ) option = option.substring(0,pos);
      if ( option.startsWith("-D") ) return option;
      pos = option.indexOf('.');
      if ( pos!=-1 ) return option.substring(0,pos);
      else return option;
    }
    else return option;
  }
  
  /**
   * Returns the target name out of a given option String.
   * <BR>
   * The option string begins with a '-' char; the target is the part
   * between the first dot and an optional equal sign.
   * <BR>
   * Example:
   * <PRE>
   *   -Xfoo.bar=5   ->   bar
   * </PRE>
   * If the option does not start with '-' or contains no dot, null is
   * returned.
   *
   * @see #baseName
   * @see #filter_atDEFAULTat
   *
   * @param option the option String
   * @return the target name of the original option or null
   * @exception ParseException
   */
  final public static String targetName(String option)
    throws ParseException
  {
    // Cutting at '=' first keeps dots in the value out of the search, so "-Xfoo=1.5" has no
    // target.
    int pos = option.indexOf('=');
    if ( pos!=-1 ) option = option.substring(0,pos);
    
    int length=option.length();
    if (length==0) return null;
    if( option.charAt(0)=='-' )
    {
      int position=option.indexOf('.');
      if (length<=position) {
	throw new ParseException(
				 "Error: invalid option name '" + option + "'");
      }
      // no dot, hence no target
      if(position==-1) return null;
      // Everything after the first dot is the target. "-Xfoo.bar.baz" gives "bar.baz", and
      // "-Xfoo." gives the empty string, not null.
      String entry;
      if ("default".equals(entry=option.substring(position+1,length)))
      {
	// no specific entry, some default
	return null;
      }
      return entry;
    }
    
    return null;
  }


  /**
   * Translates a String with timeunit into an integer value.
   * <BR>
   * A timeunit String is supposed to represent a positive or negative
   * integer value, possibly followed by a suffix denoting a time unit.
   * The units may be given in upper or lower or mixed case.
   * An unknown suffix is treated like no suffix.
   * <BR>
   * The following unit suffixes are understood with the effect
   * of an integer factor:
   * <UL>
   *   <LI> (omit the suffix) -  this is understood as nanoseconds</LI>
   *   <LI> s  -  this is understood as seconds</LI>
   *   <LI> ms  -  this is understood as milliseconds</LI>
   *   <LI> us  -  this is understood as microseconds</LI>
   *   <LI> ns - this is understood as nanoseconds</LI>
   * </UL>
   * The resulting value is multiplied with the according factor, giving
   * nanoseconds.
   * <BR>
   *
   * @param  s a String with optional sign, digits and timeunit specified.
   *
   * @return the resulting integer
   *
   * @exception  NumberFormatException is thrown when something in the
   *             numbers did not suit Integer.parseInt.
   */
  public static int timeUnit(String s)
  {
    // Only '-' and digits form the number prefix, and the rest is the unit. "+5", " 5" or "ms"
    // leave an empty or invalid prefix, so Integer.parseInt throws NumberFormatException. A '-'
    // inside, as in "1-2", also reaches parseInt and fails.
    final String validNumberDigits = "-0123456789";
	
    int z;
    for (z=0 ; z<s.length() && validNumberDigits.indexOf(s.charAt(z))>=0 ;
	 z++);
	
    String valueString=s.substring(0,z);
    String unitString=s.substring(z);

    // Unknown suffixes keep factor 1, so "5h" counts as 5 nanoseconds.
    int unitFactor=1;
    if(unitString.equalsIgnoreCase("s"))
    {
      unitFactor = 1000 * 1000 * 1000;
    }
    else if(unitString.equalsIgnoreCase("ms"))
    {
      unitFactor = 1000 * 1000;
    }
    else if(unitString.equalsIgnoreCase("us"))
    {
      unitFactor = 1000;
    }
    else if(unitString.equalsIgnoreCase("ns"))
    {
      unitFactor = 1;
    }
    else if(unitString.equalsIgnoreCase(""))
    {
      unitFactor = 1;
    }
    
    // The product wraps without a check. "5ms" is 5000000 and "2s" is 2000000000, but "3s" becomes
    // -1294967296.
    return Integer.parseInt(valueString)*unitFactor;
  }

  /** Converts a String value and String attributes into an option value
      and does range checking for time options, that is, integers with
      optional time units. 
      @param name the option with which this value is associated
      @param valueString the string of the option value or null if none 
                given 
      @param minValueString the string of an optional min. value or null
                if none given
      @param maxValueString the string of an optional max. value or null
                if none given
      @param defaultValue the default value to be used when valueString is null.
                Note that this value must obey the range restrictions of
                minValueString and maxValueString.
      @exception ParseException when valueString is not reasonable
      */  
  public static int time(String name,String valueString,
                         String minValueString,String maxValueString,
                         int defaultValue)
      throws ParseException
  {
      // With a null valueString, min and max stay at the int extremes and are not parsed, so the
      // default is never range checked. Bounds take the same unit suffixes, e.g. "1ms".
      int value=0, minValue=Integer.MIN_VALUE, maxValue=Integer.MAX_VALUE;

      // default if valueString is null
      if (null == valueString) {
	  value   = defaultValue;
      } else {
	  try {
              value = timeUnit(valueString);
	  } catch(NumberFormatException N) {
	      throw new ParseException("Error parsing time for option '" +
				       name + "' >>" + valueString + "<<");
	  }
	  // check if a min arg string is given
	  try {
	      if (null != minValueString) {
                  minValue = timeUnit(minValueString);
	      } else minValue=Integer.MIN_VALUE;
	  } catch(NumberFormatException N) {
	      throw new ParseException("Error parsing min. time for option '" +
				       name + "' >>" + minValueString + "<<");
	  }
	  // check if a max arg string is given
	  try {
	      if (null != maxValueString) {
                  maxValue = timeUnit(maxValueString);
	      } else maxValue=Integer.MAX_VALUE;
	  } catch(NumberFormatException N) {
	      throw new ParseException("Error parsing max. time for option '" +
				       name + "' >>" + maxValueString + "<<");
	  }
      }
      // Bounds are inclusive, and they are compared in nanoseconds after their own units are
      // applied.
      checkRange(value, minValue, maxValue, 
                 name, valueString, minValueString, maxValueString);
      return value;
  }

  /**
   * Translates a String with kilo, mega or giga units into an integer value.
   * <BR>
   * A String is supposed to represent a positive or negative
   * integer value, possibly followed by a suffix denoting a unit.
   * The units may be given in upper or lower case.
   * An unknown suffix is treated like no suffix.
   * <BR>
   * The following unit suffixes are understood with the effect
   * of an integer factor:
   * <UL>
   *   <LI> (omit the suffix) -  1</LI>
   *   <LI> k  -  1024</LI>
   *   <LI> m  -  1024*1024</LI>
   *   <LI> g  -  1024*1024*1024</LI>
   * </UL>
   * The resulting value is multiplied with the according factor.
   * <BR>
   *
   * @param s is a String with optional sign, digits and units specified.
   * @return the resulting integer
   *
   * @exception NumberFormatException when the number is not valid.
   */
  public static int kiloMegaGigaStringToInteger(String s)
  {
    final String validNumberDigits = "-0123456789";
	
    int z;
    // Same prefix rule as in timeUnit: only '-' and digits count as the number.
    for (z=0 ; z<s.length() && validNumberDigits.indexOf(s.charAt(z))>=0 ;
	 z++);
	
    String valueString=s.substring(0,z);
    String unitString=s.substring(z);

    int unitFactor=1;
    if (unitString.equalsIgnoreCase("g"))
    {
      // Suffixes are binary and case-insensitive, so "m" and "M" both mean 1048576, never milli.
      unitFactor = 1024*1024*1024;
    }
    else if (unitString.equalsIgnoreCase("m"))
    {
      unitFactor = 1024*1024;
    }
    else if (unitString.equalsIgnoreCase("k"))
    {
      unitFactor = 1024;
    }
    else if (unitString.equalsIgnoreCase(""))
    {
      unitFactor = 1;
    }
    
    int result = Integer.parseInt(valueString);
    // The product wraps without a check. "4k" is 4096 and "1g" is 1073741824, but "2g" becomes
    // -2147483648.
    return result * unitFactor;
  }



  /** Converts a String value and int attributes into an option value
      and does range checking for integer options with optional k, m, g
      suffixes.
      @param entryName the option with which this value is associated
      @param valueString the string of the option value or null if none is given 
      @param minNumber the min. value
      @param maxNumber the max. value
      @param defaultValue the default value to be used when valueString is null.
             Note that this value must obey the range restrictions given by
             minNumber and maxNumber.
      @exception ParseException when valueString is not reasonable */  
  public static int number(String entryName, String valueString, int minNumber,
                           int maxNumber, int defaultValue)
    throws ParseException
  {
      // Int bounds become decimal strings and are parsed again, so both overloads share one path
      // and messages always show both bounds.
      return number(entryName, valueString,Integer.toString(minNumber),
                    Integer.toString(maxNumber), defaultValue);
  }

  public static int number(String entryName, String valueString, 
                           String minNumberString,String maxNumberString, 
                           int defaultValue)
    throws ParseException
  {
      // As in time, a null valueString skips parsing of the bounds, so defaultValue is returned
      // unchecked.
      int value=0, minNumber=Integer.MIN_VALUE, maxNumber=Integer.MAX_VALUE;
	
      // default if valueString is null
      if (null == valueString) {
	  value=defaultValue;
      } else {
	  try {
              value = kiloMegaGigaStringToInteger(valueString);
	  } catch(NumberFormatException N) {
	      throw new ParseException("Error parsing integer for option '" +
				       entryName + "' " + ">>" + valueString + "<<");
	  }
	  // check if a min arg string is present
	  try {
	      if (null != minNumberString)
		  minNumber = kiloMegaGigaStringToInteger(minNumberString);
	      else minNumber=Integer.MIN_VALUE;
	  } catch(NumberFormatException N) {
	      throw new ParseException("Error parsing min. integer for option '" +
				       entryName + "' " + ">>" + minNumberString + "<<");
	  }
	  // check if a max arg string is present
	  try {
	      if (null != maxNumberString)
		  maxNumber = kiloMegaGigaStringToInteger(maxNumberString);
	      else maxNumber=Integer.MAX_VALUE;
	  } catch(NumberFormatException N) {
	      throw new ParseException("Error parsing max. integer for option '" +
				       entryName + "' " + ">>" + maxNumberString + "<<");
	  }
      }
      checkRange(value, minNumber, maxNumber, 
                 entryName, valueString, minNumberString, maxNumberString);
      return value;
  }


  /** Converts a String value and String with keyword attributes into an option value.
   * All range checking for keyword options is done.
   * <BR>
   * The keys values should be unique. Not defining this yields to unpredictable results.
   * @param keywords the array of string with keys
   * @param keyNumbers is another array of equal dimension storing related key numbers.
   * @param entryName the option's entry name for message handling purposes.
   * @param valueString the string of the option value
   * @exception ParseException when valueString is not reasonable 
   */
  public static int keyword(String valueString,
                             String entryName, String[] keywords, int[] keyNumbers)
    throws ParseException
  {
      // Exact, case-sensitive match, and with duplicate keywords the first wins. keyNumbers must
      // be at least as long as keywords. A null valueString throws NullPointerException.
      for (int index=0; index<keywords.length; index++)
      {
          if (valueString.equals(keywords[index]))
          {
              return keyNumbers[index];
          }
      }
      // ... else
      String valid = "";
      String msg = null;
      for (int z=0; z<keywords.length; z++)
      {
          if (!valid.equals(""))
          {
              valid = valid.concat(", ");
          }
          valid = valid.concat(keywords[z]);
      }
      // MessageFormat treats a single apostrophe as a quote, so '' prints one. For example, value
      // "x" for option "opt" with keywords a and b gives: The value 'x' is not valid for option
      // 'opt'. Valid values: a, b.
      msg = MessageFormat.format("The value ''{0}'' is not valid for option ''{1}''. Valid values: {2}.",
                                    valueString,entryName,valid);
      throw new ParseException(msg);
      
  }
  
        
  /**
   * Derives the bound strings from the ints, so the message always names both bounds.
   */
  private static void checkRange(int val, int min, int max, 
                                 String entry, String valStr)
    throws ParseException
  {
      checkRange(val, min, max, entry, valStr, 
                 Integer.toString(min), Integer.toString(max));
  }

  private static void checkRange(int val, int min, int max, 
                                 String entry, String valStr,
                                 String minStr, String maxStr)
    throws ParseException
  {
      if (val < min || val > max)
      {
          String msg;
          // A null string means that side is unbounded, leaving a one-sided message. With both
          // null, callers keep the int extremes, so no value fails.
          if (minStr == null) {
              msg = " must be at most " + maxStr + "!";
          } else {
              if (maxStr == null) {
                  msg = " must be at least " + minStr + "!";
              } else {
                  msg = " out of allowed range " + minStr + ".." + maxStr +"!";
              }
          }
          
          throw new ParseException("Integer argument '" + entry + " >>" +
                                   valStr + "<<'" + msg);
      }
      return;
  }
  
  /**
   * Filters a description String to handle the directives @DEFAULT@ and
   * @DEFAULT:text@.
   * <BR>
   * If fillIn is true, @DEFAULT@ is replaced by "(default: value)" using
   * defaultValue (or "not used." if it is null), and @DEFAULT:text@ is
   * replaced by "(default: text)". If fillIn is false, the directives are
   * removed.
   *
   * @param s the argument
   * @param entry the entry that applies
   * @param defaultValue the default value that applies
   * @param fillIn determines whether the default values shall be filled in
   */
  public static String filter_atDEFAULTat(String s,
                                           String entry,
                                           String defaultValue,
                                           boolean fillIn)
  {
      int posOfDefault;
      // 9 is the length of both "@DEFAULT@" and "@DEFAULT:". Each pass replaces the first
      // occurrence and searches again from the start. For example, "Size @DEFAULT@" with "4k"
      // gives "Size (default: 4k)".
      while ((posOfDefault = s.indexOf("@DEFAULT@")) != -1)
      {
          s =
            s.substring(0, posOfDefault) +
            (fillIn
             ? "(default: "+
                (defaultValue == null ? "not used." : defaultValue) +
                 ")"
             : "") +
            s.substring(posOfDefault+9);
      }
      while ((posOfDefault = s.indexOf("@DEFAULT:")) != -1)
      {
          String rs = s.substring(0,posOfDefault);
          // The search starts after the opening '@', so the next '@' closes the directive.
          // "@DEFAULT:none@" gives "(default: none)", or nothing when fillIn is false.
          int p2def = s.indexOf('@',posOfDefault+1);
          // unterminated directive is left as is
          if (p2def == -1)
          {
              // Ends all further handling of "@DEFAULT:", since each pass would find this same
              // first occurrence again.
              break;
          }
          s = rs+
            (fillIn
             ? "(default: "+
                s.substring(posOfDefault+9,p2def) +
                 ")"
             : "") +
            s.substring(p2def+1);
      }
      return s;
  }
        


  
} /* Parser */
