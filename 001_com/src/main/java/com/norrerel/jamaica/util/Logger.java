package com.norrerel.jamaica.util;

import java.util.HashSet;

/**
 * The Logger is a class that displays messages on System.err
 * and prints a Throwable's stack trace on System.err.
 * The messages are stored in a HashSet where they are checked for
 * uniqueness before they are displayed.
 * <BR>
 * Warnings and Errors are the same, just separated for
 * better understanding of output.
 */

public class Logger
{

  /**
   * Stores warnings and errors that have already been printed.
   */
  private static HashSet printedWarnings = new HashSet();
  /**
   * Errors and warnings are remembered separately, so the same text can be printed once as each.
   * Neither set is ever cleared.
   */
  private static HashSet printedErrors   = new HashSet();
  
  /**
   * Returns a String representing an error message. See error() for details.
   */
  public static String formatError(String source, String msg)
  {
    // 9 is the length of "** ERROR " and 2 that of ": ", so the buffer is sized exactly. A null
    // source or msg fails here with a NullPointerException.
    StringBuffer buffer = new StringBuffer(9+source.length()+2+msg.length());
    buffer.append("** ERROR ");
    buffer.append(source);
    buffer.append(": ");
    buffer.append(msg);
    return buffer.toString();
  }
  
  /**
   * Returns a String representing a warning. See warning() for details.
   */
  public static String formatWarning(String source, String msg)
  {
    StringBuffer buffer = new StringBuffer(9+source.length()+2+msg.length());
    buffer.append("** warning ");
    buffer.append(source);
    buffer.append(": ");
    buffer.append(msg);
    return buffer.toString();
  }
  
  /**
   * Prints an error message on System.err.
   * <BR>
   * The message is created using two Strings which represent a source and
   * a message. The format is constant and only depends on the two Strings:
   * <BR>
   * ** ERROR &lt;source&gt;: &lt;message&gt;
   * <BR>
   * If the cause argument is not null, its stack trace is printed using
   * Throwable's method .printStackTrace.
   * <BR>
   * The error message (and stack trace) will only be printed if it has not
   * already been printed before.
   *
   * @see Logger#warning
   */
  public static void error(String source, String msg, Throwable cause)
  {
    String text = Logger.formatError(source,msg);
    // Only the formatted text is the key. A repeat with a different cause prints nothing, not even
    // its stack trace. The text is recorded after printing.
    if ( !printedErrors.contains(text) )
    {
      System.err.println(text);
      if ( cause != null )
      {
        cause.printStackTrace();
      }
      printedErrors.add(text);
    }
  }
  
  /**
   * Prints a warning on System.err.
   * <BR>
   * The warning is created using two Strings which represent a source and
   * a message. The format is constant and only depends on the two Strings:
   * <BR>
   * ** warning &lt;source&gt;: &lt;message&gt;
   * <BR>
   * Yes, 'warning', in this String is all lowercase.
   * <BR>
   * If the cause argument is not null, its stack trace is printed using
   * Throwable's method .printStackTrace.
   * <BR>
   * The warning (and stack trace) will only be printed if it has not
   * already been printed before.
   *
   * @see Logger#error
   */
  public static void warning(String source, String msg, Throwable cause)
  {
    String text = Logger.formatWarning(source,msg);
    // Same rule as for errors, checked against the separate warnings set.
    if ( !printedWarnings.contains(text) )
    {
      System.err.println(text);
      if ( cause != null )
      {
        cause.printStackTrace();
      }
      printedWarnings.add(text);
    }
  }

} /* Logger */
