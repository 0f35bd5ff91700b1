/*
 * Supplies the editor's localized user-interface strings as public static fields. The static
 * initializer hands the class to NLS.initializeMessages, which reads the bundle named by
 * BUNDLE_NAME and assigns each field the entry whose key equals the field's name, so the fields
 * hold their text as soon as the class is loaded. The editor pages, options pages and target
 * groups read these fields directly, for example as dialog titles, prompts and labels.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle; the keys in that bundle must match the field names below
	 * character for character.
	 */
	private static final String BUNDLE_NAME = "com.norrerel.jamaica.eclipse.ant_editor.editors.messages"; //$NON-NLS-1$
	public static String JamaicaAntEditor_Invalid_input___Must_be_IFileEditorInput;
	public static String JamaicaAntEditor_File_contents_could_not_be_set;
	public static String JamaicaAntEditor_An_error_occured_while_writing_the_Ant_buildfile;
	public static String JamaicaAntEditor_An_uncorrectable_error_occured_while_reading_the_Ant_buildfile;
	public static String JamaicaAntEditor_error_format;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class is used only through its static fields.
	 */
	private Messages() {
	}
	/**
	 * Fields declared after the static block are still filled, because NLS finds every public
	 * static String field of the class by reflection, and these declarations carry no initializer
	 * that would overwrite the value afterwards.
	 */
	public static String OptionsPage_actions;
	public static String OptionsPage_dependencies;
	public static String OverviewPage___not_set__;
	public static String OverviewPage___not_specified__;
	public static String OverviewPage___see_details__;
	public static String OverviewPage_Change_arguments;
	public static String OverviewPage_Change_base_directory;
	public static String OverviewPage_Change_default_target;
	public static String OverviewPage_Clone_target;
	public static String OverviewPage_Cloning_failed;
	public static String OverviewPage_Could_not_clone_Ant_target;
	/**
	 * Field names with runs of underscores are used as they stand; renaming any field means
	 * renaming its key in the bundle too, or the field no longer receives its text.
	 */
	public static String OverviewPage_Do_you_want_to_remove_the_Ant_target___1____;
	public static String OverviewPage_Name_of_cloned_Ant_target;
	public static String OverviewPage_New_property_dialog_name_label;
	public static String OverviewPage_page_title;
	public static String OverviewPage_New_property_dialog_title;
	public static String OverviewPage_New_property_dialog_value_label;
	public static String OverviewPage_Remove_Ant_target__;
	public static String OverviewPage_Select_new_default_target;
	public static String OverviewPage_Specify_new_base_directory;
	public static String OverviewPage_Specify_runtime_arguments;
	public static String OptionsPage_add;
	public static String OptionsPage_add_from_left_tree;
	public static String OptionsPage_available_options;
	public static String OptionsPage_collapse;
	public static String OptionsPage_Unknown_options;
	public static String OptionsPage_expand;
	public static String OptionsPage_used_options;
	public static String OptionsPage_help;
	public static String OptionsPage_name_colon;
	public static String OptionsPage_overview;
	public static String OptionsPage_remove;
	public static String OptionsPage_remove_from_right_tree;
	public static String OptionsPage_argument_files;
	public static String OptionsPage_build;
	public static String OptionsPage_environment;
	public static String OptionsPage_header_prefix;
	public static String OptionsPage_target;
	public static String OptionsPage_name;
	public static String OptionsPage_value;
	public static String OptionsPage_run_the___0___with_currently_set_options;
	public static String OptionsPage_with_currently_set_options;
	public static String OptionsPage_agentlib;
	public static String OptionsPage_go_back_to_overview_page;
	public static String OptionsPage_normal;
	public static String OptionsPage_extended;
	public static String OptionsPage_show_option_type;
	public static String OptionsPage_shows_all_options_with_X;
	public static String OptionsPage_accelerate;
	public static String OptionsPage_start;
	public static String OptionsPage_Change_dependencies;
	public static String OptionsPage_edit;
	public static String OptionsPage_set_argument_files_for___0___;
	public static String OptionsPage_set_environment_variables_for___0___;
	public static String OptionsPage_Select_Ant_target_dependencies;
	public static String OptionsPage_search_for;
}
