package com.norrerel.jamaica.eclipse;

import com.norrerel.jamaica.eclipse.jamaicavm.JREInstaller;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Edits the jamaicaHome directory and ExpectBinary path in the plugin's preference store.
 */
public class JamaicaPreferencePage extends FieldEditorPreferencePage
implements IWorkbenchPreferencePage
{
	private DirectoryFieldEditor jamaicaHome;
	private FileFieldEditor expectBinary;
	
	public JamaicaPreferencePage() {
		// FLAT lays out the field editors in a single grid without grouping boxes.
		super(FLAT);
		
		// Set the preference store for the preference page.
		IPreferenceStore store = JamaicaPlugin.getDefault().getPreferenceStore();
		// The field editors load from and save to this store, so it must be set before
		// createFieldEditors runs.
		setPreferenceStore(store);
	}

	/**
	 * This method in the <CODE>WorkbenchPreferencePage</CODE> must be
	 * implemented if the class is an <CODE>IWorkbenchPreferencePage</CODE>.
	 * 
	 * @param workbench the current workbench
	 */
	public void init(IWorkbench workbench)
	{
	}

	/* (non-Javadoc)
	 * Method declared on FieldEditorPreferencePage.
	 * Creates the field editors. Field editors are abstractions of
	 * the common GUI blocks needed to manipulate various types
	 * of preferences. Each field editor knows how to save and
	 * restore itself.
	 */
	protected void createFieldEditors()
	{
		// The key "jamaicaHome" must match the key JamaicaConfSettings reads to locate
		// etc/jamaica.conf.
		jamaicaHome = new DirectoryFieldEditor("jamaicaHome", "Jamaica Home directory:",
								getFieldEditorParent());
		// validate on every key stroke
		jamaicaHome.setValidateStrategy(StringFieldEditor.VALIDATE_ON_KEY_STROKE);
		addField(jamaicaHome);
		
		expectBinary = new FileFieldEditor("ExpectBinary","Path to Expect command:",
								getFieldEditorParent());
		// validate on every key stroke
		expectBinary.setValidateStrategy(StringFieldEditor.VALIDATE_ON_KEY_STROKE);
		addField(expectBinary);
	}
	
	/**
	 * The VM is registered from the editor's current text, before super.performOk stores the
	 * values. The page closes only if this returns true.
	 */
	public boolean performOk ()
	{
		// register the Jamaica VM of the configured home directory
		JREInstaller.addJamaicaVM(jamaicaHome.getStringValue());
		
		return super.performOk();
	}
}
