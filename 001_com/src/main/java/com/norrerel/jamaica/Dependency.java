package com.norrerel.jamaica;

import com.norrerel.jamaica.range.Range;

/**
 * This class allows to model dependencies between options.
 **/
public class Dependency {
    /**
     * A constant for dependencies that do not exist.
     **/
    public static final Dependency INDEPENDENT = new Dependency();

    /**
     * The option on which the condition depends. Errors are reported when the
     * value of this option is not within <code>range</code>.
     **/
    private String optionname;

    /**
     * The range within which the option must reside.
     **/
    private Range range;

    /**
     * This attributes points to another dependency that will create errors
     * when <code>optionname</code> is set to values that are not within
     * <code>range</code>.
     **/
    private Dependency orElse;

    /**
     * Create a new dependency instance.
     * 
     * @param optionname
     *            the option on which the condition depends. Error messages are
     *            created when the value of this option is not within the
     *            <code>range</code>
     * @param range
     *            the range within which <code>optionname</code> must
     *            reside
     * @param orElse
     *            this attributes points to another dependency that will
     *            create errors when <code>optionname</code> is not within
     *            <code>range</code>.
     **/
    public Dependency(String optionname, Range range, Dependency orElse) {
        // orElse may be null, which ends the chain of dependencies at this one.
        this.optionname = optionname;
        this.range = range;
        this.orElse = orElse;
    }

    /**
     * Create a new dependency instance.
     * 
     * @param optionname
     *            the option on which the condition depends. Error messages are
     *            created when the value of this option is not within the
     *            <code>range</code>
     * @param range
     *            the range within which <code>optionname</code> must
     *            reside
     **/
    public Dependency(String optionname, Range range) {
        this(optionname, range, null);
    }

    /**
     * Create a no-change-dependency.
     **/
    private Dependency() {
        // All three fields null marks the INDEPENDENT instance; constructorString,
        // dependenciesFullfilledError and getXMLRepresentation each test for this state.
        this.optionname = null;
        this.range = null;
        this.orElse = null;
    }

    /**
     * Create a Java constructor call that allows to reconstruct this object.
     * 
     * @return a string that can serve as an expression within java code and
     *         evaluates to an object of the same kind and value as this
     *         object.
     **/
    public String constructorString() {
        // A null optionname marks INDEPENDENT. Otherwise the first character of optionname is
        // always dropped. The range gets "new " prepended because range constructor strings omit
        // it. orElse is written through its own constructorString.
        if (optionname == null)
            return "Dependency.INDEPENDENT";
        else
            return ("new Dependency(" + "\""
                    + optionname.substring(1) + "\", "
                    + (range == null ? "null" : "new " + range.constructorString() ) + ", "
                    + (orElse == null ? "null" : orElse.constructorString()) + ")");
    }

    /**
     * Checks whether the value <code>value</code> for option <code>option</code>
     * is a valid value to give <code>option</code>. If <code>option</code> is
     * the option <code>optionname</code> and <code>value</code> is not within
     * <code>range</code>, an error is reported; otherwise the check is
     * delegated to the dependency <code>orElse</code>.
     * 
     * @param option
     *            an option which shall be set to value <code>value</code>
     * @param value
     *            a label representing the value that shall be given to
     *            <code>option</code>
     * @return <code>null</code> if value <code>value</code> is a valid
     *         value for option <code>option</code>. If there were
     *         restrictions on <code>value</code>, an error message indicating
     *         the concrete restriction is returned.
     **/
    public String isValidError(String option, String value) {
        String result = null;
        // The range is consulted only when option is the one this dependency names; for any other
        // option the decision passes to orElse. option must not be null, since equals is called on
        // it.
        if (option.equals(optionname) && range.acceptsError(value) != null) {
            result = "While " + optionname + " is set, " + value + " is "
                    + "not a legal value for " + option;
        } else if (orElse != null) {
            result = orElse.isValidError(option, value);
        }
        return result;
    }

    /**
     * Checks whether the value <code>value</code> is a valid value to give
     * <code>option</code>. This method works exactly like the method that
     * takes Strings argument, so just look up there.
     **/
    public String isValidError(Option option, String value) {
        return isValidError(option.getName(), value);
    }

    /**
     * Checks whether the value <code>value</code> is a valid value to give
     * <code>option</code>. This method works exactly like the method that
     * takes String argument, so just look up there.
     **/
    public boolean isValid(Option option, String value) {
        return isValid(option.getName(), value);
    }

    /**
     * Checks whether the value <code>value</code> is a valid value to give
     * <code>option</code>. This method works exactly like the method that
     * returns a String towards the showable error (if there is one at all),
     * so for an explanation just look up there.
     **/
    public boolean isValid(String option, String value) {
        return (isValidError(option, value)) == null;
    }

    /**
     * Checks whether the current dependencies for this object are fullfilled.
     * 
     * @param valueFetcher
     *            the value fetcher that allows to access the values of the
     *            option on which this dependency depends
     * @return <code>null</code> if the current assignment of values to the
     *         options does full-fill the dependencies imposed by this object,
     *         an error message otherwise.
     **/
    public String dependenciesFullfilledError(ValueFetcher valueFetcher) {
        // INDEPENDENT, or a dependency without a range, imposes nothing and is always fulfilled.
        if ((optionname == null) || (range == null)) {
            return null;
        } else {
            String result = null;
            // Whatever the fetcher returns, null included, is judged by the range alone.
            String value = valueFetcher.fetchValue(optionname);
            // An out-of-range value is not yet an error: the chain is satisfied if orElse is. For
            // A in r1 orElse B in r2, the result is null when A's value lies in r1 or B's value
            // lies in r2. Only a failure of the last link yields a message.
            if (range.acceptsError(value) != null) {
                if (orElse == null) {
                    result = "While this option is set, " + value + " is "
                            + "not a valid value for " + optionname;
                } else {
                    result = orElse.dependenciesFullfilledError(valueFetcher);
                }
            }
            return result;
        }
    }

    /**
     * Checks whether the current dependencies for this object are fullfilled.
     * 
     * @param valueFetcher
     *            the value fetcher that allows to access the values of the
     *            option on which this dependency depends
     * @return <code>true</code> if the current assignment of values to the
     *         options does full-fill the dependencies imposed by this object,
     *         <code>false</code> if an error occurred.
     **/
    public boolean dependenciesFullfilled(ValueFetcher valueFetcher) {
        return (dependenciesFullfilledError(valueFetcher)) == null;
    }

    /**
     * Create a XML-representation of this dependency. This will become a
     * string that consists of XML statements that allow to define this object.
     * 
     * @param depth
     *            the depth of nesting. At zero, this will return a
     *            representation that starts at the current location. At one,
     *            the representation will be prepended by two spaces signalling
     *            that the resulting XML code will be a sub-level of the parent
     *            and so forth.
     * @return a XML representation of this object.
     **/
    public String getXMLRepresentation(int depth) {
        // Only INDEPENDENT produces no XML at all.
        if ((optionname == null) && (range == null) && (orElse == null)) {
            return "";
        } else {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            String spaces = sb.toString();
            // Unlike constructorString, a leading '-' is stripped here only when present. The
            // range and the nested dependency are written at the same depth as the option name;
            // the nested one is wrapped in a dependency element.
            return spaces + "<optionname>"
                    + (optionname.startsWith("-") ? optionname.substring(1)
                            : optionname) + "</optionname>\n"
                    + (range != null ? range.getXMLRepresentation(depth) : "")
                    + (orElse != null ? "\n" + spaces + "<dependency>\n"
                            + orElse.getXMLRepresentation(depth) + "\n"
                            + spaces + "</dependency>" : "");
        }
    }
}
