/*
 * Holds the user-visible strings of the dialogs in this package as public static String fields.
 * The static initializer calls NLS.initializeMessages, which fills each field from the properties
 * bundle named by BUNDLE_NAME, matching keys to field names. Fields are grouped by the dialog
 * whose name prefixes them, but dialogs also read other groups' keys. The profile analyzer dialog
 * takes its task label, browse text and most validation errors from the AddAcceleratorTargetDialog
 * group. Some values are patterns with placeholders, filled in through Messages.bind, which is
 * inherited from NLS, or through MessageFormat.format.
 */
package com.norrerel.jamaica.eclipse.ant_editor.dialogs;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle. Field names must equal its keys for NLS to assign the
	 * values.
	 */
	private static final String BUNDLE_NAME = "com.norrerel.jamaica.eclipse.ant_editor.dialogs.messages"; //$NON-NLS-1$

	/**
	 * Texts for the name and depends area of the common add-target dialog base.
	 */
	public static String AbstractAddTargetDialog_Ant_target_settings;
	public static String AbstractAddTargetDialog_Change_dependencies;
	public static String AbstractAddTargetDialog_Depends;
	public static String AbstractAddTargetDialog_Name;
	public static String AbstractAddTargetDialog_Select______;
	public static String AbstractAddTargetDialog_Select_Ant_target_dependencies;

	public static String AddBuilderTargetDialog_Browse______;
	public static String AddBuilderTargetDialog_Could_not_add_new_Ant_target___1_____2;
	public static String AddBuilderTargetDialog_Filter_types;
	public static String AddBuilderTargetDialog_Jamaica_settings;
	public static String AddBuilderTargetDialog_Main_class;
	public static String AddBuilderTargetDialog_main_type_format;
	public static String AddBuilderTargetDialog_message;
	public static String AddBuilderTargetDialog_please_create_new_jamaica_task;
	public static String AddBuilderTargetDialog_Please_specify_a_main_class_name__;
	public static String AddBuilderTargetDialog_Please_specify_a_name__;
	public static String AddBuilderTargetDialog_Select_a_main_type;
	public static String AddBuilderTargetDialog_Select_task_that_is_bound_to_VM;
	public static String AddBuilderTargetDialog_Target_platform;
	public static String AddBuilderTargetDialog_Task;
	public static String AddBuilderTargetDialog_title;
	public static String AddBuilderTargetDialog_window_title;

	/**
	 * Besides the accelerator dialog, the profile analyzer dialog uses this group for its task
	 * label, browse button, name and dependency errors, binding error and add failure.
	 */
	public static String AddAcceleratorTargetDialog_Browse______;
	/**
	 * A pattern formatted with two arguments: the target name and the ModelException message.
	 */
	public static String AddAcceleratorTargetDialog_Could_not_add_new_Ant_target___1_____2;
	public static String AddAcceleratorTargetDialog_jar_list_message;
	public static String AddAcceleratorTargetDialog_Jamaica_settings;
	public static String AddAcceleratorTargetDialog_Jar_file;
	public static String AddAcceleratorTargetDialog_jar_list_format;
	public static String AddAcceleratorTargetDialog_message;
	public static String AddAcceleratorTargetDialog_please_create_new_jamaica_task;
	public static String AddAcceleratorTargetDialog_Please_specify_a_jar_file_name__;
	public static String AddAcceleratorTargetDialog_target_name_missing;
	public static String AddAcceleratorTargetDialog_target_name_already_used;
	/**
	 * Bound with one argument, the dependency entry that names the target itself.
	 */
	public static String AddAcceleratorTargetDialog_target_selfdependency;
	/**
	 * Bound with one argument, the dependency entry that is not an existing target.
	 */
	public static String AddAcceleratorTargetDialog_target_dependency_must_exist;
	public static String AddAcceleratorTargetDialog_jar_list_title;
	public static String AddAcceleratorTargetDialog_Select_task_that_is_bound_to_VM;
	public static String AddAcceleratorTargetDialog_Target_platform;
	public static String AddAcceleratorTargetDialog_Task;
	public static String AddAcceleratorTargetDialog_title;
	public static String AddAcceleratorTargetDialog_window_title;

	/**
	 * Texts specific to the profile analyzer target dialog: window and page titles, the file list,
	 * validation errors and the percentage and file labels.
	 */
	public static String AddProfileAnalyzerTargetDialog_window_title;
	public static String AddProfileAnalyzerTargetDialog_title;
	public static String AddProfileAnalyzerTargetDialog_message;
	public static String AddProfileAnalyzerTargetDialog_tool_group_text;
	/**
	 * Formatted with the file name and its workspace full path for each entry in the .prof
	 * selection list.
	 */
	public static String AddProfileAnalyzerTargetDialog_file_list_format;
	public static String AddProfileAnalyzerTargetDialog_file_list_title;
	public static String AddProfileAnalyzerTargetDialog_file_list_message;
	public static String AddProfileAnalyzerTargetDialog_missing_filename;
	public static String AddProfileAnalyzerTargetDialog_file_not_readable;
	public static String AddProfileAnalyzerTargetDialog_file_has_wrong_extension;
	public static String AddProfileAnalyzerTargetDialog_file_must_exist;
	public static String AddProfileAnalyzerTargetDialog_percentageCompiled_label_text;
	/**
	 * Bound with the default percentage that was read from the distribution, or 30 when none was
	 * read.
	 */
	public static String AddProfileAnalyzerTargetDialog_percentageCompiled_label_tooltip;
	public static String AddProfileAnalyzerTargetDialog_file_label_text;
	public static String AddProfileAnalyzerTargetDialog_file_label_tooltip;
	/**
	 * Error for a percentage outside 0..100.
	 */
	public static String AddProfileAnalyzerTargetDialog_percentage_compiled_value_out_of_range;

	/**
	 * Texts of the exec target dialog.
	 */
	public static String AddExecTargetDialog_Could_not_add_new_launch_application_target___1_____2;
	public static String AddExecTargetDialog_Exec_target_settings;
	public static String AddExecTargetDialog_Generate_for;
	public static String AddExecTargetDialog_message;
	public static String AddExecTargetDialog_Please_specify_a_name__;
	public static String AddExecTargetDialog_title;
	public static String AddExecTargetDialog_window_title;

	/**
	 * Texts of the tool environment dialog, including its search, description and default-value
	 * controls.
	 */
	public static String ToolEnvironmentDialog___no_description_available_for_categories__;
	public static String ToolEnvironmentDialog___no_description_found__;
	public static String ToolEnvironmentDialog_OK_button;
	public static String ToolEnvironmentDialog_Cannot_add_whole_categories__;
	public static String ToolEnvironmentDialog_Description__;
	public static String ToolEnvironmentDialog_enter_search_phrase;
	public static String ToolEnvironmentDialog_extended;
	public static String ToolEnvironmentDialog_Environment_property_set;
	public static String ToolEnvironmentDialog_message;
	public static String ToolEnvironmentDialog_normal;
	public static String ToolEnvironmentDialog_Nothing_selected__;
	public static String ToolEnvironmentDialog_Environment_variables;
	public static String ToolEnvironmentDialog_Show_options_marked__;
	public static String ToolEnvironmentDialog_Specify__;
	public static String ToolEnvironmentDialog_title;
	public static String ToolEnvironmentDialog_Use_default_value;
	public static String ToolEnvironmentDialog_window_title;
	
	/**
	 * Texts of the argument file dialog.
	 */
	public static String ToolArgFileDialog_add;
	public static String ToolArgFileDialog_add_new_argument_file;
	public static String ToolArgFileDialog_argfile_group_text;
	public static String ToolArgFileDialog_window_title;
	public static String ToolArgFileDialog_title;
	public static String ToolArgFileDialog_message;
	public static String ToolArgFileDialog_please_select_argument_file;
	public static String ToolArgFileDialog_remove;
	public static String ToolArgFileDialog_remove_selected_argument_file;
	public static String ToolArgFileDialog_set_argument_files_for___0___;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class is used only through its static fields.
	 */
	private Messages() {
	}
}
