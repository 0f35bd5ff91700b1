/*
 * Shows and edits the JamaicaVM home directory kept in the plugin preference store under
 * PROP_JAMAICA_HOME. The constructor chooses the page state from whether the plugin is configured:
 * an unconfigured page gets a warning and is marked invalid, a configured one shows the release
 * version in its description. A Configure button added to the page's button row opens
 * ConfigurationDialog with the field's current text. performOk registers the field's directory as
 * a VM before the field editors save it.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.JamaicaRelease;
import com.norrerel.jamaica.eclipse.Messages;
import com.norrerel.jamaica.eclipse.jamaicavm.JREInstaller;

import java.text.MessageFormat;

import org.eclipse.debug.internal.ui.SWTFactory;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class controls the default preference page for this plugin.
 *
 *
 */

public class JamaicaPreferencePage extends FieldEditorPreferencePage
        implements IWorkbenchPreferencePage
{

    private DirectoryFieldEditor jamaicaHome;
    private Button configureButton;

    /**
     * Key shared with ConfigurationDialog, which writes the home directory under it.
     */
    public static final String PROP_JAMAICA_HOME = "jamaicaHome"; //$NON-NLS-1$

    public static final String VALUE_JAMAICA_HOME_DEFAULT_LINUX="/usr/local/jamaica"; //$NON-NLS-1$
    public static final String VALUE_JAMAICA_HOME_DEFAULT_WIN32 = "c:/programs/jamaica"; //$NON-NLS-1$

    /**
     * Constructs the preference page and sets the default preference store based
     * on this plugin's path and sets the description based on plugin
     * configuration.
     *
     *
     */
    public JamaicaPreferencePage()
    {
        super(GRID);
        setPreferenceStore(JamaicaPlugin.getDefault().getPreferenceStore());
        setTitle(Messages.getString("JamaicaPreferencePage.3")); //$NON-NLS-1$
        String label = Messages.getString("JamaicaPreferencePage.4"); //$NON-NLS-1$

        // The warning names the Configure button by inserting the same text used as that button's
        // label; setValid(false) marks the page invalid.
        if (!JamaicaPlugin.isConfigured())
        {
            setMessage(MessageFormat.format(Messages.getString("JamaicaPreferencePage.2"), //$NON-NLS-1$
                                            new String[] {Messages
                                                    .getString("JamaicaPreferencePage.9")}), //$NON-NLS-1$
                       IMessageProvider.WARNING);
            setValid(false);
        } else
        {
            String version = JamaicaRelease.getVersionString();
            // The formatted version text is appended to the base label rather than replacing it.
            label += MessageFormat.format(Messages.getString("JamaicaPreferencePage.7"), //$NON-NLS-1$
                                          new String[] {version});
        }

        setDescription(label);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
     */
    protected void createFieldEditors()
    {
        jamaicaHome = new DirectoryFieldEditor(PROP_JAMAICA_HOME,
                Messages.getString("JamaicaPreferencePage.8"), //$NON-NLS-1$
                getFieldEditorParent());
        // Re-checks the directory on each keystroke instead of only when the field loses focus.
        jamaicaHome.setValidateStrategy(StringFieldEditor.VALIDATE_ON_KEY_STROKE);
        addField(jamaicaHome);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    public void init(IWorkbench workbench)
    {
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.preference.PreferencePage#contributeButtons(org.eclipse.swt.widgets.Composite)
     */
    protected void contributeButtons(Composite parent)
    {
        ((GridLayout) parent.getLayout()).numColumns++;
        // The parent grid was widened by one column just before, so this button gets its own cell
        // in the row that super.contributeButtons then fills with the default buttons.
        configureButton = SWTFactory.createPushButton(parent, Messages
                .getString("JamaicaPreferencePage.9"), null); //$NON-NLS-1$

        configureButton.addSelectionListener(new SelectionListener()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Filled from the field's current text, which can differ from the stored value if
                // the user has typed since the page loaded.
                ConfigurationDialog dialog = new ConfigurationDialog(getShell(),
                                                                     jamaicaHome.getStringValue());
                dialog.create();
                dialog.open();
            }

            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });
        super.contributeButtons(parent);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.preference.IPreferencePage#performOk()
     */
    public boolean performOk()
    {
        // The VM is registered from the field's text before super.performOk stores the field
        // editors' values.
        JREInstaller.addJamaicaVM(jamaicaHome.getStringValue());

        return super.performOk();
    }

}
