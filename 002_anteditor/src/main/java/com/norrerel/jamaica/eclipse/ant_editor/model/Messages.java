/*
 * Holds the plugin model's localized texts through Eclipse NLS. When the class loads, the static
 * initializer calls NLS.initializeMessages, which fills each public static String field from the
 * properties bundle named by BUNDLE_NAME, matching each field name to a property key. Callers read
 * the fields directly, either as finished messages or as MessageFormat patterns, as
 * OptionValidator does.
 */
package com.norrerel.jamaica.eclipse.ant_editor.model;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the bundle; NLS resolves it to messages.properties in this package, plus any
     * locale-specific variants.
     */
    private static final String BUNDLE_NAME = "com.norrerel.jamaica.eclipse.ant_editor.model.messages"; //$NON-NLS-1$
    /**
     * Field names must match the keys in the bundle exactly, so renaming a field means renaming
     * its key too, or NLS reports the message as missing.
     */
    public static String ExecChunk___path___and___pathref___arguments_are_not_yet_supported;
    public static String ExecChunk_Ant_target___1___does_not_exist;
    public static String ExecChunk_Ant_target___1___is_not_a_Jamaica_tool_target;
    public static String ModelPartManager_Unnamed_chunks_cannot_be_managed;
    /**
     * Used as a MessageFormat pattern, with the rejected option value passed as the only argument.
     */
    public static String OptionValidator_Value___1___does_not_match_the_required_regular_expression;
    public static String ProblemManager_Error;
    public static String ProblemManager_remove_markers_job_name;
    public static String ProblemManager_toString_format_simple;
    public static String ProblemManager_toString_format_with_positions;
    public static String ProblemManager_Unknown;
    public static String ProblemManager_update_markers_job_name;
    public static String ProblemManager_Warning;
    public static String ProjectFile_Could_not_access_the_contents_of_the_underlying_file;
    public static String ProjectFile_Could_not_read_the_contents_of_the_underlying_file;
    public static String ProjectFile_Document_provider_does_not_contain_the_IDocument_for_this_ProjectFile__s_IFile;
    public static String ProjectFile_No____project___tag_found;
    public static String ProjectFile_The_Ant_buildfile_structure_is_invalid;
    public static String PropertiesManager_Malformed_input___missing_rbrace;
    public static String PropertyTag_Unnamed_properties____are_not_yet_supported;
    public static String TargetChunk_Ant_targets_must_have_a___name___attribute;
    public static String TaskdefTag_classpath_does_not_seem_to_match_existing_distribution;
    public static String TaskdefTag_apply_to_all_unbound;
    public static String TaskdefTag_Cannot_find_matching_VM;
    public static String TaskdefTag_No_vm_distro_for_ProjectJRE;
    public static String TaskdefTag_No_tool_options;
    public static String TaskdefTag_ProjectJRE_is_no_Jamaica_VM;
    public static String TaskdefTag_Configured_Jamaica_tasks;
    public static String TaskdefTag_jamaica_warning_conflict_found;
    public static String TaskdefTag_Taskdef_tag_does_not_specify_the___classname___and___classpath___attributes;
    public static String TaskdefTag_The___taskdef___tag_must_have_a___name___attribute;
    public static String ToolChunk_Cannot_validate_options_for_Ant_task___1___;
    public static String ToolChunk_No_Ant_task_specified;
    public static String ToolChunk_Option___1___is_not_configured;
    public static String ToolChunk_Option___1___is_unknown_for___2___in___3__;
    public static String ToolChunk_Please_transfer_it_to_your_target_device_manually__;
    public static String ToolChunk_The_executable_has_been_created_successfully__;
    public static String ToolChunk_Unknown_Ant_task___;
    public static String ToolChunk_You_can_launch_it_using_the___Overview___page_in_this_editor__;
    public static String ToolChunkManager_Source_Jamaica_tool_target___1___is_unknown;
    public static String VersionTag_This_buildfile_has_been_created_with_a_newer_version_of_this_plug__in___;
    static {
        // Runs once, when the class loads, so every field is filled before any caller first reads
        // it.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Only the static fields are meant to be used, so no instances are created.
     */
    private Messages() {}
}
