package com.norrerel.jamaica.eclipse.launcher;

import java.util.List;

/**
 * Option metadata for one tool, looked up by option name. One instance is stored per tool class
 * name in a JamaicaDistribution.
 */
public interface IToolOptions {

	/**
	 * These constants are plain strings, so compare them with equals, not ==.
	 */
	public static final String TYPE_NORMAL = "normal";
	public static final String TYPE_EXTENDED = "extended";
	public static final String TYPE_INTERNAL = "internal";
	
	public static final String ARG_FILE = "file";
	public static final String ARG_DIRECTORY = "directory";
	public static final String ARG_ABSOLUTE_PATHS = "absolute_paths";
	public static final String ARG_MULTI = "multi";
	
	/**
	 * Receives the distribution and the tool class name that these options belong to.
	 */
	public void init(JamaicaDistribution distribution, String className);
	
	/**
	 * Return a list of the option names.
	 * 
	 * @return list of the option names
	 */
	public List<String> getOptionNames();
	
	/**
	 * Return the list of the currently defined groups.
	 * 
	 * @return list of option groups
	 */
	public List<String> getGroupNames();
	
	/**
	 * Return the group for a given option name.
	 * 
	 * @param optionName
	 * @return group for this option name
	 */
	public String getGroup(String optionName);
	
	/**
	 * Return the type of a given option name.
	 * 
	 * @param optionName
	 * @return type for this option name
	 */
	public String getType(String optionName);
	
	/**
	 * Return the description for a given option name in the desired language if available, 
	 * or english otherwise.
	 * 
	 * @param optionName
	 * @param language
	 * @return description for this option name
	 */
	public String getDescription(String optionName, String language);

	/**
	 * Get the default value declared for this option name.
	 * 
	 * @param optionName
	 * @param language
	 * @return the default value for this option name
	 */
	public String getDefaultValue(String optionName, String language);

	/**
	 * Get the separator characters for this option name.
	 * 
	 * @param optionName
	 * @return the separating characters
	 */
	public String getSeparators(String optionName);

	/**
	 * Get the argument declared for a given option name.
	 * 
	 * @param optionName
	 * @return the argument for this option name
	 */
	public String getArgument(String optionName);
	
	/**
	 * Get the name of the editor to use with this option 
	 * or <code>null</code> if the default string cell editor 
	 * should be used.
	 * 
	 * @param optionName
	 * @return the ID of the editor to use
	 */
	public String getSettingEditorName(String optionName);
	
	/**
	 * Get the arguments declared for this option name.
	 * 
	 * @param optionName
	 * @return the arguments for this option name
	 */
	public List<String> getSettingEditorArgs(String optionName);
		
	/**
	 * Validate. 
	 * 
	 * @param optionName
	 * @param value
	 * @return <code>null</code> if validation succeeded, an "explanation" otherwise
	 */
	public String validate(String optionName, String value);

	
	/**
	 * Classpath for running the tool, returned as one string.
	 */
	public String getToolClasspath();
}
