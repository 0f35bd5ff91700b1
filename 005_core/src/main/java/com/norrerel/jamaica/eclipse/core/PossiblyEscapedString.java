package com.norrerel.jamaica.eclipse.core;

import java.util.Objects;

/**
 * A String which may or may not be in a "can be interpreted"
 * state.
 *
 */
public class PossiblyEscapedString {

    /**
     * Is the string sequence in an escaped state?
     */
    private final boolean escaped_;

    /**
     * Is the string sequence in a "can be interpreted" state?
     */
    public boolean isEscaped() {
        return escaped_;
    }

    /**
     * Actual representation of the string.
     */
    private final String string_;

    /**
     * @return Actual representation of the string.
     */
    public String getString() {
        return string_;
    }

    public PossiblyEscapedString(String string, boolean isEscaped) {
        this.escaped_ = isEscaped;
        // A null string is rejected here, so getString never returns null and equals and hashCode
        // need no null case.
        this.string_  = Objects.requireNonNull(string, "string");
    }

    /**
     * Shortcut for getting a non-escaped version of the given string.
     */
    public static PossiblyEscapedString plain(String string) {
        return new PossiblyEscapedString(string, false);
    }

    /**
     * Shortcut for getting an escaped version of the given string.
     */
    public static PossiblyEscapedString escaped(String string) {
        return new PossiblyEscapedString(string, true);
    }

    /**
     * Both the flag and the text take part in hashCode and equals. An escaped and a plain string
     * with the same text are therefore different keys.
     */
    @Override
    public int hashCode() {
        return Objects.hash(escaped_, string_);
    }

    @Override
    public boolean equals(Object obj) {
       if (this == obj)
          return true;
       if (!(obj instanceof PossiblyEscapedString))
          return false;
       final PossiblyEscapedString other = (PossiblyEscapedString) obj;
       if (escaped_ != other.escaped_)
          return false;
       if (!Objects.equals(string_, other.string_))
          return false;
       return true;
    }

    @Override
    public String toString() {
        String name;
        if (isEscaped())
            name = "Escaped";
        else
            name = "Plain";
        // E.g. escaped("a b") prints "Escaped[a b]".
        return String.format("%s[%s]", name, getString());
    }
}
