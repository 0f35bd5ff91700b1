/*
 * Checks file paths after ${...} expansion. It first applies an optional suffix test, compared
 * with or without case, and then checks the file system. With fileMustExist the path must name an
 * existing regular file. Otherwise the path is rejected only when it names an existing directory.
 * The suffix and the case flag also shape the constructor text and the descriptions.
 */
package com.norrerel.jamaica.range;

import java.io.File;

public class StringRangeFile extends StringRange {
    
    private final boolean fileMustExist;
    private final String suffix;
    private final boolean ignoreCase;
    
    /**
     * Read once when the class loads. Constructors without an ignoreCase argument ignore case only
     * when the OS name contains "Windows".
     */
    private static final boolean isWindows = System.getProperty("os.name").indexOf("Windows") >= 0;
        
    public StringRangeFile() {
        this(false, null, isWindows);
    }
    
    public StringRangeFile(boolean fileMustExist) {
        this(fileMustExist, null, isWindows);
    }
    
    public StringRangeFile(String suffix) {
        this(false, suffix, isWindows);
    }
    
    public StringRangeFile(boolean fileMustExist, String suffix) {
        this(fileMustExist, suffix, isWindows);
    }
    
    public StringRangeFile(boolean fileMustExist, String suffix, boolean ignoreCase) {
        this.fileMustExist = fileMustExist;
        this.suffix = suffix;
        this.ignoreCase = ignoreCase;
    }
    
    public int getDialogID() {
        return DIALOG_FILE;
    }

    public boolean isListOption() {
        return false;
    }

    /**
     * The leading space is kept in the text. The ignoreCase flag appears only alongside a suffix.
     */
    public String constructorString() {
        if (suffix != null) {
            return new StringBuffer(" StringRangeFile(")
                  .append(fileMustExist)
                  .append(", \"")
                  .append(suffix)
                  .append("\", ")
                  .append(ignoreCase)
                  .append(")")
                  .toString();
        } else {
            return new StringBuffer(" StringRangeFile(").append(fileMustExist).append(")").toString();
        }
    }

    public String acceptsError(String value) {
        if (value == null) {
            return "Argument must not be null";
        } else {
            value = Range.replaceProperties(value);
            // With a suffix set, the value fails only if it lacks the exact suffix and either case
            // counts or the lowercased forms also differ. With ".jar", "LIB.JAR" passes when case
            // is ignored and fails otherwise.
            if (suffix != null
                    && (suffix == null
                        || (!(value.endsWith(suffix)) 
                             && (!ignoreCase 
                                  || !(value.toLowerCase().endsWith(suffix.toLowerCase())) )))) {
                
                return new StringBuffer(value).append(" does not end in ").append(suffix).append(".").toString();
            } else {
                File f = new File(value);
                if (fileMustExist) {
                    if (f.isFile()) {
                        return null;
                    } else {
                        return new StringBuffer("\"").append(value).append("\" must be an existing file.").toString();
                        
                    }
                } else {
                    // isDirectory is false for missing paths, so a file that does not exist yet
                    // passes.
                    if (!f.isDirectory()) {
                        return null;
                    } else {
                        return new StringBuffer("\"").append(value).append("\" should be a file, but is a directory.").toString();
                    }
                }
            }
        }
    }

    public String shortDescriptionSingular() {
        // The suffix is quoted and appended only when it is set, giving for example: a file name
        // that ends in ".zip".
        return new StringBuffer("a file name")
            .append(suffix == null ? "" : new StringBuffer(" that ends in \"").append(suffix).append("\"").toString())
            .toString();
    }

    public String shortDescriptionPlural() {
        return new StringBuffer("file names")
            .append(suffix == null ? "" : new StringBuffer(" that end in \"").append(suffix).append("\"").toString())
            .toString();
    }
    
}
