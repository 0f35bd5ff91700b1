/*
 * Supplies the cdc wizards' texts as static String fields that NLS fills from a properties bundle
 * when the class loads. The class has no instances.
 */
package com.norrerel.jamaica.eclipse.cdc.wizards;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle. NLS assigns each key's value to the field with the same
	 * name.
	 */
	private static final String BUNDLE_NAME = "com.norrerel.jamaica.eclipse.cdc.wizards.messages"; //$NON-NLS-1$

	public static String NewCustomComponentProjectWizard_create_project;
	public static String NewCustomComponentWizardPage_xlet_class;
	public static String NewCustomComponentWizardPage_create_new_xlet;
	public static String NewXletWizard_new_xlet;
	public static String XletProjectWizard_jamaicar_tools;
	public static String XletProjectWizard_selected_jre_is_invalid;
	public static String XletProjectWizard_selected_jre_not_found;
	public static String XletProjectWizard_selected_jre_has_wrong_type;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
