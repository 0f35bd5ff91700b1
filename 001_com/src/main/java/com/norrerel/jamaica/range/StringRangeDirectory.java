/*
 * Checks directory paths after ${...} expansion. It first applies an optional case-sensitive
 * suffix test and then checks the file system. With directoryMustExist the path must name an
 * existing directory. Otherwise the path is rejected only when it names an existing regular file,
 * so paths that do not exist yet pass.
 */
package com.norrerel.jamaica.range;

import java.io.File;

public class StringRangeDirectory extends StringRange {
    
    private final boolean directoryMustExist;
    /**
     * Null disables the suffix test. Every other constructor delegates to the two-argument one.
     */
    private final String suffix;
    
    public StringRangeDirectory() {
        this(false, null);
    }
    
    public StringRangeDirectory(boolean directoryMustExist) {
        this(directoryMustExist, null);
    }
    
    public StringRangeDirectory(String suffix) {
        this(false, suffix);
    }
    
    public StringRangeDirectory(boolean directoryMustExist, String suffix) {
        this.directoryMustExist = directoryMustExist;
        this.suffix = suffix;
    }

    public int getDialogID() {
        return DIALOG_DIRECTORY;
    }

    public boolean isListOption() {
        return false;
    }

    public String constructorString() {
        // The suffix appears in the text only when it is set, giving for example
        // StringRangeDirectory(true) or StringRangeDirectory(false, "x").
        return new StringBuffer("StringRangeDirectory(")
                   .append(directoryMustExist)
                   .append(suffix != null ? ", \"" + suffix + "\"" : "")
                   .append(")")
                   .toString();
    }

    public String acceptsError(String value) {
        if (value == null) {
            return "Argument must not be null";
        } else {
            value = Range.replaceProperties(value);
            // The suffix is tested on the expanded value, before any file-system lookup.
            if ((suffix != null) && !value.endsWith(suffix)) {
                return new StringBuffer(value).append(" does not end in ").append(suffix).append(".").toString();
            } else {
                File f = new File(value);
                if (directoryMustExist) {
                    if (f.isDirectory()) {
                        return null;
                    } else {
                        return new StringBuffer("Directory ")
                           .append(value)
                           .append(" does not exist.")
                           .toString();
                    }
                } else {
                    // isFile is also false for missing paths, which is what lets a directory that
                    // has not been created yet pass.
                    if (!f.isFile()) {
                        return null;
                    } else {
                        return new StringBuffer(value).append(" should be a directory, but is a file.").toString();
                    }
                }
            }
        }
    }

    public String shortDescriptionSingular() {
        return "a directory name";
    }

    public String shortDescriptionPlural() {
        return "directory names";
    }

}
