package com.norrerel.jamaica.range;

import java.io.File;
import java.util.Iterator;

/**
 * Base for option value ranges. acceptsError returns null for an accepted value, otherwise a
 * readable error; accepts and notAccepted are derived from it.
 */
public abstract class Range {

    // These constants tell the GUI branch which dialog to pop up
    // for particular range:
    public static final int DIALOG_NONE = 0;
    public static final int DIALOG_INPUT = 1;
    public static final int DIALOG_FILE = 2;
    public static final int DIALOG_DIRECTORY = 3;
    public static final int DIALOG_CLASS_BROWSER = 4;
    
    public static final Range BOOLEAN_VALUE = new BooleanRange(true, false);
    public static final Range IS_TRUE = new BooleanRange(true);
    public static final Range IS_FALSE = new BooleanRange(false);
    /**
     * Entries are split on the platform path separator. Each must be a directory, or an existing
     * file ending in .jar, .zip or .jip, matched ignoring case. The alternatives are tried in that
     * order.
     */
    final public static Range VALID_PATH = new ListRange(File.pathSeparator, 
    		new OrRange(
    				new StringRangeDirectory(), 
    				new OrRange(new StringRangeFile(true, ".jar",true) , 
    						new OrRange(new StringRangeFile(true, ".zip",true), 
    								new StringRangeFile(true, ".jip",true)))));
    public final static Range ANY_FILE = new StringRangeFile(false);
    public final static Range ANY_FILES = new ListRange((new StringRangeFile(false)));
    public final static Range EXISTING_FILE = new StringRangeFile(true);
    public final static ListRange EXISTING_FILES = new ListRange((new StringRangeFile(true)));
    public final static Range ANY_DIRECTORY = new StringRangeDirectory(false);
    public final static Range EXISTING_DIRECTORY = new StringRangeDirectory(true);
    public final static Range EXISTING_DIRECTORIES = new ListRange((new StringRangeDirectory(true)));
    public final static Range CLASS_NAME = new StringRangeClassName();
    public final static Range METHOD_NAME = new StringRangeClassName();
    public final static Range CLASS_NAMES = new ListRange(new StringRangeClassName());
    public final static Range METHOD_NAMES = new ListRange(new StringRangeClassName());
    public final static Range IDENTIFIER_NAME = new StringRangeIdentifier();
    public final static Range IDENTIFIER_NAMES = new ListRange(new StringRangeIdentifier());
    public final static Range A_METHOD = new StringRangeMethodName();
    public final static Range A_METHODS = new ListRange(new StringRangeMethodName());
    public final static Range ANY_STRING = new StringRange();
    public final static Range ENVIRONMENT_VARIABLE = new StringRangeEnvironment();
    public final static ListRange ENVIRONMENT_VARIABLES = new ListRange(new StringRangeEnvironment());
    public final static Range EMPTY_STRING = new StringRangeFromList("", null);
    public final static Range A_COMMAND = new StringRange(); // Todo: check if we have a 'command'
    public final static Range VALID_TARGET = new StringRange(); // TODO: check if we have a valid property of the target
    public final static Range ASSIGNMENT = new StringRangeAssignment();
    public final static ListRange ASSIGNMENTS = new ListRange(new StringRangeAssignment());
    public final static Range PRIORITY_ASSIGNMENTS = new ListRange(new StringRangeAssignment());

    public static final String PROPERTY_SEPARATOR = " ";
    public final static String PROPERTY_SEPARATOR_CHARS = " ";
    /**
     * The platform path separator character followed by a space, so both split entries.
     */
    public static final String CLASSPATH_SEPARATOR_CHARS = 
        new StringBuffer().append(File.pathSeparatorChar).append(" ").toString();
    public static final String LIST_SEPARATOR_CHARS = 
        new StringBuffer().append(File.pathSeparatorChar).append(" ").toString();
 
    abstract public String constructorString();
    
    /**
     * Returns <code>null</code> if the value is accepted by
     * this range, an error description otherwise.
     */
    abstract public String acceptsError(String value);
    
    
    /**
     * Subclasses usually override only acceptsError, and this follows from it.
     */
    public boolean accepts(String value) {
        if (acceptsError(value) == null) {
            return true;
        } else {
            return false;
        }
    }

    abstract public String shortDescriptionSingular();
    abstract public String shortDescriptionPlural();

    /**
     * Returns null if argument is accepted; otherwise returns the
     * value that was not accepted.
     */
    public String notAccepted(String argument) {
        if (accepts(argument)) {
            return null;
        } else {
            return argument;
        }
    }

    /**
     * Returns one of the constants 
     *        <code>DIALOG_NONE</code>, 
     *        <code>DIALOG_INPUT</code>,
     *        <code>DIALOG_FILE</code>,
     *        <code>DIALOG_DIRECTORY</code>, or
     *        <code>DIALOG_CLASS_BROWSER</code>,
     * depending on which dialog would accept the range.
     */
    abstract public int getDialogID();

    /**
     * returns <code>true</code> if the range describes a list option.
     */
    abstract public boolean isListOption();

    /**
     * Iterates over this range and the ranges it is composed of; a plain range gives itself.
     */
    public Iterator<Range> iterator() {
        return new RangeIterator(this);
    }

    /**
     * The XML form of this range, indented by two spaces per level of depth.
     */
    public String getXMLRepresentation(int depth) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        return sb.append("<range>").append(constructorString().trim()).append("</range>").toString();
    }
    
	/**
	 * Replaces ${name} with the system property of that name, or with "" if it is unset. With
	 * user.home=/h, "${user.home}/x" becomes "/h/x". Null comes back unchanged.
	 */
	public static String replaceProperties(String origin) {
        if (origin == null) return origin;
		String res = origin;
		int index = 0;
		while((index = res.indexOf("${", index)) != -1) {
			// A backslash just before ${ leaves the placeholder unexpanded, and the backslash
			// stays in the result.
			if(index == -1 || (index > 0 && res.charAt(index - 1) == '\\')) {
				index += 2;
				continue;
			}
			int index_end = res.indexOf("}", index);
			if(index_end != -1) {
				String value = System.getProperty(res.substring(index + 2,
						index_end), "");
				res = new StringBuffer(res.substring(0, index))
						.append(value)
						.append(res.substring(index_end + 1)).toString();
				index += value.length();
			} else {
				// unterminated placeholder: nothing more to replace
				break;
			}
		}
		return res;
	}

}
