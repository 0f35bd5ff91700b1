package com.norrerel.jamaica.eclipse.core;

import java.util.List;

/**
 * Provides definitions of the tool options.
 */
public interface IToolOptions {
    /**
     * Initialize this object according to the tools data.
     */
    public void init(AbstractJamaicaDistribution distro, ToolType tooltype);

    /**
     * Option type names. They are plain strings, so they must be compared with equals.
     */
    public final static String TYPE_NORMAL   = "normal";
    public final static String TYPE_EXTENDED = "extended";
    public final static String TYPE_INTERNAL = "internal";

    /**
     * Argument kind names, also plain strings compared with equals.
     */
    public final static String ARG_FILE            = "file";
    public final static String ARG_DIRECTORY       = "directory";
    public final static String ARG_ABSOLUTE_PATHS  = "absolute_paths";
    public final static String ARG_MULTI           = "multi";
    public final static String ARG_ALL             = "all";
    public final static String ARG_NONE            = "none";

    /**
     * A single space character.
     */
    public static final String WHITESPACE          = " ";

    public boolean isAppendable(String option);

    public List<String> getAvailableOptions();
    public List<String> getAvailableGroups();

    public String getGroup(String option);
    public String getType(String option);
    public String getDescription(String option, String locale);
    /**
     * The default comes back with its escaped flag, so the caller can tell whether it still needs
     * unescape before use.
     */
    public PossiblyEscapedString getDefaultValue(String option, String locale);
    public List<String> getTupleSeparators(String option);
    public List<String> getKeyValueSeparators(String option);
    public List<String> getEnvVarSeparators(String option);
    /**
     * The separator lists passed here and to join and escape can come from the three separator
     * getters above.
     */
    public List<PossiblyEscapedString> split(PossiblyEscapedString string,
            List<String> separators);

    public PossiblyEscapedString join(List<PossiblyEscapedString> strings,
            List<String> separators);

    /**
     * escape turns a raw String into the escaped form. unescape turns it back into a raw String.
     */
    public PossiblyEscapedString escape(String string, List<String> separators);

    public String unescape(PossiblyEscapedString string);

    public boolean isEscaped(PossiblyEscapedString string, int i, int end);

    public String getArgument(String option);

    /**
     * An option editor type is used to lookup editors in the UI.
     *
     */
    public enum EditorType {
        AGENTLIB,
        BOOLEAN,
        LIST_SELECTION,
        STRING_LIST,
        STRING
    }

    /**
     * Return the editor type for the option. Options editors are paired with
     * the edit dialog used for configuring tool options before launching them.
     *
     * @param option Looks up the editor type for this option name.
     * @return Appropriate editor type for the given option.
     */
    public EditorType getOptionEditorType(String option);

    /**
     * Get possible arguments for the option editor.
     *
     * @param option Looks up the arguments for this option name.
     * @return Arguments for the option's editor.
     */
    public List<String> getOptionEditorArgs(String option);

    /**
     * Verify that a given value for the option is acceptable.
     *
     * @param option Is validated against this option name.
     * @param value Is the value which will be validated.
     * @return A non-empty list of described problems if the value is invalid.
     * An empty or null list can be returned if the value is fine.
     */
    public List<String> validate(String option, PossiblyEscapedString value);

    public String getToolClasspath();

    public String getToolPath();
}
