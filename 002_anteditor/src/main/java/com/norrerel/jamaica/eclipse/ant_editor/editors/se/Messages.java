/*
 * Holds the translatable UI strings of the setting editors as public static fields, which are
 * filled once when the class is loaded. NLS.initializeMessages reads the bundle named by
 * BUNDLE_NAME and assigns each entry to the field of the same name, so field names and bundle keys
 * must match exactly; renaming one without the other breaks that link.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors.se;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle, located in the same package as this class.
	 */
	private static final String BUNDLE_NAME = "com.norrerel.jamaica.eclipse.ant_editor.editors.se.messages"; //$NON-NLS-1$

	/**
	 * Fields are grouped by the editor class whose name they start with; each name is also the key
	 * in the bundle.
	 */
	public static String AbstractSettingEditor_append_button_tooltip;
	public static String AbstractSettingEditor_Controls_have_not_been_created_yet;
	public static String AbstractSettingEditor_default_button_tooltip;
	public static String AbstractSettingEditor_Do_you_want_to_remove_the_option___1____;
	public static String AbstractSettingEditor_help_button_tooltip;
	public static String AbstractSettingEditor_properties_button_tooltip;
	public static String AbstractSettingEditor_remove_button_tooltip;
	public static String AbstractSettingEditor_Remove_option;
	public static String AbstractSettingEditor_use_button_tooltip;
	/**
	 * AgentlibSettingEditor uses Host and Port as field labels, with a colon appended in code, and
	 * uses Server_mode and Suspend_in_main as check-box texts.
	 */
	public static String AgentlibSettingEditor_Host;
	public static String AgentlibSettingEditor_Port;
	public static String AgentlibSettingEditor_Server_mode;
	public static String AgentlibSettingEditor_Suspend_in_main;
	public static String AgentlibSettingEditor_unknown;
	public static String StringListSettingEditor_Add_directory______;
	public static String StringListSettingEditor_Add;
	public static String StringListSettingEditor_Add_file______;
	public static String StringListSettingEditor_Adds_this_item_to_the_list;
	public static String StringListSettingEditor_Do_you_want_to_replace_the_current_classpath_with_the_project_classpath__;
	public static String StringListSettingEditor_Down;
	public static String StringListSettingEditor_Edit;
	public static String StringListSettingEditor_Edits_the_currently_selected_entry__Press___ESC___to_abort_editing;
	public static String StringListSettingEditor_Moves_the_selected_items_one_position_down;
	public static String StringListSettingEditor_Moves_the_selected_items_one_position_up;
	public static String StringListSettingEditor_Opens_a_menu_where_you_can_choose_to_open_a_dialog_to_browse_the_filesystem;
	public static String StringListSettingEditor_Remove;
	public static String StringListSettingEditor_Removes_the_selected_items;
	public static String StringListSettingEditor_Replace_classpath__;
	public static String StringListSettingEditor_Synchronize_with_the_project_classpath;
	public static String StringListSettingEditor_Up;
	public static String StringListSettingEditor_Sub;
	public static String StringListSettingEditor_substituor_title;
	public static String StringListSettingEditor_substitution_text;
	public static String StringSettingEditor_Browse______;
	public static String StringSettingEditor_directory;
	public static String StringSettingEditor_file;
	public static String StringSettingEditor_Opens_a_dialog_where_you_can_browse_to_select_a_1;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * A private constructor, because the class serves only as a holder of static fields and cannot
	 * be instantiated from outside.
	 */
	private Messages() {
	}
}
