/*
 * Names of Ant build-file elements and attributes, kept as shared string constants so that code
 * reading or writing the XML compares against one spelling. Constants ending in _ATTR name
 * attributes. The rest name elements, except the two prefixes at the end. Interface fields are
 * implicitly public, static and final, and these are compile-time constants, so their values are
 * inlined into the classes that use them.
 */
package com.norrerel.jamaica.eclipse.ant_editor;

public interface AntConstants {
	
	/**
	 * The root element, with its base directory and default-target attributes.
	 */
	public static final String PROJECT = "project"; //$NON-NLS-1$
	public static final String BASEDIR_ATTR = "basedir"; //$NON-NLS-1$
	public static final String DEFAULT_ATTR = "default"; //$NON-NLS-1$
	
	/**
	 * Tool definition element, with the attributes giving its implementing class and its class
	 * path.
	 */
	public static final String TASKDEF = "taskdef"; //$NON-NLS-1$
	public static final String CLASSNAME_ATTR = "classname"; //$NON-NLS-1$
	public static final String CLASSPATH_ATTR = "classpath";
	
	public static final String TARGET = "target"; //$NON-NLS-1$
	
	/**
	 * Nested elements that can carry options, environment settings and argument files.
	 */
	public static final String OPTION = "option"; //$NON-NLS-1$
	public static final String ENV = "env"; //$NON-NLS-1$
	public static final String ENV_PROPERTYSET = "envpropertyset"; //$NON-NLS-1$
	public static final String ARGUMENT_FILE = "argumentfile";
	
	public static final String DEPENDS_ATTR = "depends"; //$NON-NLS-1$
	
	/**
	 * Conditional attributes, and the elements used to test whether a property is set.
	 */
	public static final String IF_ATTR = "if"; //$NON-NLS-1$
	public static final String UNLESS_ATTR = "unless"; //$NON-NLS-1$
	public static final String ISSET = "isset"; //$NON-NLS-1$
	public static final String PROPERTY = "property"; //$NON-NLS-1$
	

	public static final String CONDITION = "condition"; //$NON-NLS-1$
	/**
	 * Holds the same string as PROPERTY, so comparing against either constant gives the same
	 * result.
	 */
	public static final String PROPERTY_ATTR = "property"; //$NON-NLS-1$
	public static final String ELSE_ATTR = "else"; //$NON-NLS-1$
	
	public static final String FAIL = "fail"; //$NON-NLS-1$
	public static final String MESSAGE_ATTR = "message"; //$NON-NLS-1$
	
	/**
	 * Exec element, with its executable-related attributes.
	 */
	public static final String EXEC = "exec"; //$NON-NLS-1$
	public static final String EXECUTABLE_ATTR = "executable";
	public static final String RESOLVEEXECUTABLE_ATTR = "resolveexecutable";
	
	public static final String ANTCALL = "antcall"; //$NON-NLS-1$
	public static final String AVAILABLE = "available"; //$NON-NLS-1$
	public static final String FILE_ATTR = "file";
	public static final String ECHO = "echo"; //$NON-NLS-1$
	public static final String ARG = "arg"; //$NON-NLS-1$
	public static final String ENVIRONMENT_ATTR = "environment"; //$NON-NLS-1$
	
	/**
	 * General attribute names shared by several elements.
	 */
	public static final String NAME_ATTR = "name"; //$NON-NLS-1$
	public static final String VALUE_ATTR = "value"; //$NON-NLS-1$
	public static final String APPEND_ATTR = "append"; //$NON-NLS-1$
	public static final String ENABLED_ATTR = "enabled"; //$NON-NLS-1$
	public static final String ESCAPE_ATTR = "escape"; //$NON-NLS-1$
	public static final String LINE_ATTR = "line"; //$NON-NLS-1$
	public static final String PATH_ATTR = "path"; //$NON-NLS-1$
	public static final String PATHREF_ATTR = "pathref"; //$NON-NLS-1$
	
	/**
	 * Prefixes ending in an underscore, not element or attribute names.
	 */
	public static final String BUILD_PREFIX = "build_"; //$NON-NLS-1$
	public static final String LAUNCH_PREFIX = "launch_"; //$NON-NLS-1$
}
