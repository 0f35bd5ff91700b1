package com.norrerel.jamaica.eclipse.core;

import java.util.List;

/**
 * This interface is to be implemented by all specific Jamaica tool options contributors. 
 * It provides access to the command line options of JamaicaTools.
 */
@SuppressWarnings("nls")
public interface IToolOptions {
	
	/**
	 * Category values an option can have, kept as strings so they compare with the values the
	 * tools report.
	 */
	public static final String TYPE_NORMAL = "normal";
	public static final String TYPE_EXTENDED = "extended";
	public static final String TYPE_INTERNAL = "internal";
	
	/**
	 * Argument kinds an option can take, such as a file, a directory or several values.
	 */
	public static final String ARG_FILE = "file";
	public static final String ARG_DIRECTORY = "directory";
	public static final String ARG_ABSOLUTE_PATHS = "absolute_paths";
	public static final String ARG_MULTI = "multi";
	
	/**
	 * Passes the distribution that will provide this tool options implementation
	 * the information about which tool this implementation will deliver the options for.
	 * It is up to the implementation to retrieve and cache the information about the options
	 * available for this tool.
	 * 
	 * @param distro
	 * @param toolClassName
	 */
	void init(AbstractJamaicaDistribution distro, String toolClassName);
	boolean isAppendable(String option);
	List<String> getOptionNames(); 
	List<String> getGroupNames();
	String getGroup(String option);
	String getType(String option);
	String getDescription(String option, String locale);
	String getDefaultValue(String option, String locale);
	String getSeparators(String option);
	String getArgument(String option);
	/**
	 * Returns the name of a suitable editor for this option
	 * @param option
	 * @return the standard editor name
	 */
	String getSettingEditorName(String option);
	/**
	 * Returns information that can be used by suitable editors to allow configuring this option
	 * @param option
	 * @return additional information about the underlying datatype or a suitable editor
	 */
	List<String> getSettingEditorArgs(String option);
	String validate(String option, String value);
	String getToolClasspath();

}
