/*
 * Declares how a tool's command-line options are described: an implementation is set up from a
 * distribution and launcher name, then answers per-option queries for group, type, description,
 * default, argument, separators, setting editor and validation, plus the tool's classpath.
 */
package com.norrerel.jamaica.eclipse.microlauncher;

import java.util.List;

public interface IToolOptions {
	public final static String TYPE_NORMAL="normal";
	public final static String TYPE_EXTENDED="extended";
	public final static String TYPE_INTERNAL="internal";
	public final static String ARG_FILE="file";
	public final static String ARG_DIRECTORY="directory";
	public final static String ARG_ABSOLUTE_PATHS="absolute_paths";
	public final static String ARG_MULTI="multi";
	
	public void init(JamaicaDistribution jamaicaDistribution, String toolLauncherName);
	public List<String> getOptionNames();
	public List<String> getGroupNames();
	public String getGroup(String option);
	public String getType(String option);
	public String getDescription(String option, String toolName);
	/**
	 * The default value is looked up per option and per target, not per option alone.
	 */
	public String getDefaultValue(String option,String target);
	/**
	 * Keyed by an argument name rather than an option name, unlike the other per-item queries.
	 */
	public String getSeparators(String argument);
	public String getArgument(String option);
	public String getSettingEditorName(String option);
	public List<String> getSettingEditorArgs(String option);
	public String validate(String option, String value);
	public String getToolClasspath();
}
