/*
 * Loads the localized texts shown by the build-file wizard. When the class is first used, its
 * static initializer hands the bundle base name and this class to NLS, which fills each public
 * static String field from the properties entry whose key is exactly the field's name. Renaming a
 * field therefore means renaming the key in every properties file of the bundle. The class only
 * holds static fields.
 */
package com.norrerel.jamaica.eclipse.ant_editor.wizards;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{

  /**
   * Base name of the properties bundle. NLS resolves it to messages.properties in this package and
   * prefers a locale-specific variant matching the current locale.
   */
  private static final String BUNDLE_NAME = "com.norrerel.jamaica.eclipse.ant_editor.wizards.messages"; //$NON-NLS-1$

  /**
   * These fields cannot be final because NLS assigns them by reflection. A field whose key is
   * missing from the bundle gets a placeholder text from NLS rather than staying null.
   */
  public static String GeneralSettingsWizardPage_Application_settings;

  public static String GeneralSettingsWizardPage_Browse______;

  public static String GeneralSettingsWizardPage_Create_launch_target;

  public static String GeneralSettingsWizardPage_description;

  public static String GeneralSettingsWizardPage_File_extension_must_be_____xml____;

  public static String GeneralSettingsWizardPage_File_name;

  public static String GeneralSettingsWizardPage_File_name_must_be_specified__;

  public static String GeneralSettingsWizardPage_File_name_must_be_valid__;

  public static String GeneralSettingsWizardPage_Filter_projects;

  public static String GeneralSettingsWizardPage_Filter_types;

  public static String GeneralSettingsWizardPage_Jamaica_settings;

  public static String GeneralSettingsWizardPage_Java_project_must_exist__;

  public static String GeneralSettingsWizardPage_Java_project_jre_must_be_jamaica__;

  public static String GeneralSettingsWizardPage_Java_project_name_must_be_specified__;

  public static String GeneralSettingsWizardPage_Main_class;

  public static String GeneralSettingsWizardPage_main_class_format;

  public static String GeneralSettingsWizardPage_Main_class_must_be_set__;

  public static String GeneralSettingsWizardPage_Main_class_must_exist;

  public static String GeneralSettingsWizardPage_Destination_class_must_be_set__;

  public static String GeneralSettingsWizardPage_configures_required_options__;

  public static String GeneralSettingsWizardPage_Error_while_checking_existence_of_main_class;

  public static String GeneralSettingsWizardPage_No_Main_class_wanted;

  public static String GeneralSettingsWizardPage_Vm_Name;

  public static String GeneralSettingsWizardPage_No_target_selected__;

  public static String GeneralSettingsWizardPage_Options;

  public static String GeneralSettingsWizardPage_Project;

  public static String GeneralSettingsWizardPage_Project_JRE;

  public static String GeneralSettingsWizardPage_Project_must_be_writable__;

  public static String GeneralSettingsWizardPage_Project_settings;

  public static String GeneralSettingsWizardPage_Select_a_main_type;

  public static String GeneralSettingsWizardPage_Select_a_project;

  public static String GeneralSettingsWizardPage_Target_platform;

  public static String GeneralSettingsWizardPage_title;

  public static String GeneralSettingsWizardPage_Enable_JamaicaTrace;

  public static String GeneralSettingsWizardPage_Trace_port_must_be_number;

  public static String GeneralSettingsWizardPage_Trace_port_must_be_number_between;

  public static String NewJamaicaBuildFileWizard_Could_not_generate_Jamaica_Buildfile_contents;

  public static String NewJamaicaBuildFileWizard_Creating__;

  public static String NewJamaicaBuildFileWizard_Creating_new_Jamaica_Buildfile_failed;

  public static String NewJamaicaBuildFileWizard_Error_while_creating_new_Jamaica_Buildfile___see_log_for_details;

  public static String NewJamaicaBuildFileWizard_File_exists___overwrite__;

  public static String NewJamaicaBuildFileWizard_Opening_file_for_editing______;

  public static String NewJamaicaBuildFileWizard_The_file___1___already_exists___Do_you_want_to_overwrite_it__;

  public static String NewJamaicaBuildFileWizard_window_title;

  /**
   * Runs once, on the first access to the class, so every field is filled before any caller reads
   * it.
   */
  static
  {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * The private constructor stops instantiation.
   */
  private Messages()
  {
  }
}
