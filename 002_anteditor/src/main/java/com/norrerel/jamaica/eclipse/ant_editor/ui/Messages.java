/*
 * Holds localized UI strings as public static fields that NLS fills from the properties bundle
 * named by BUNDLE_NAME when the class is first loaded. Each field name is used as the lookup key
 * in that bundle.
 */
package com.norrerel.jamaica.eclipse.ant_editor.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

  /**
   * This names the messages properties file in this package.
   */
  private static final String BUNDLE_NAME = "com.norrerel.jamaica.eclipse.ant_editor.ui.messages"; //$NON-NLS-1$


  public static String MainMethodSearchEngine_Searching_for_main_types;
  public static String ModelPropertyEditor_change;
  public static String TaskdefsLabelProvider_Name;
  public static String TaskdefsLabelProvider_Jamaica_distribution;
  public static String TaskdefsLabelProvider_Type;
  public static String TaskdefsLabelProvider_Purpose;
  public static String TaskdefsLabelProvider_unknown;
  public static String ToolArgFileLabelProvider_file;
  public static String ToolDescriptions_Builds_an_application_with_Jamaica_Builder;
  public static String ToolDescriptions_Creates_JNI_header_files;
  public static String ToolDescriptions_unknown;
  
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * The private constructor prevents instances. Only the static fields are used.
   */
  private Messages() {

  }

}
