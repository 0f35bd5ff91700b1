/*
 * Provides the expect-based choice on the remote execution tab, keyed on "remoteExecutionType" and
 * "expectCommands". A bold radio selects it, and a push button opens ExpectDialog. Opening the
 * dialog sets commandsEdited, which initializeFrom resets for each loaded configuration.
 * performApply then copies the dialog's shared static text for the execute key into the
 * configuration, records the type when selected and always writes configID. The tab supplies
 * refreshing, the enabling of general controls and the display of errors.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.target.ExpectRemoteExecution;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ExpectRemoteExecutionComposite extends RemoteExecutionType {
    private TargetRemoteExecutionTab targetRemoteExecutionTab;
    private ArrayList controls;
    private Button    typeSelection;
    private Button    button;
    /**
     * True once the dialog has been opened since the last initializeFrom. It decides whether
     * performApply copies the static command text.
     */
    private boolean   commandsEdited;

    /**
     * ExpectDialog compares its key against this value to choose the execute template and the
     * EXPECT_EXECUTE_COMMANDS field.
     */
    public static String ATTR_EXPECT_COMMANDS = "expectCommands";

    /**
     * Create a new <code>ExpectRemoteExecutionComposite</code> for the given remote execution tab.
     */
    public ExpectRemoteExecutionComposite(TargetRemoteExecutionTab targetRemoteExecutionTab) {
        controls = new ArrayList();
        this.targetRemoteExecutionTab = targetRemoteExecutionTab;
    }

    /**
     * @see RemoteExecutionType#createControl(Composite)
     */
    public Composite createControl(Composite parent) {

        typeSelection = new Button(parent, SWT.RADIO);
        typeSelection.setText(getTypeTitle());
        try {
            // Builds a bold font from the radio's first font data and disposes it with the radio.
            // If anything fails, the radio keeps its default font.
            FontData initFD = typeSelection.getFont().getFontData()[0];
            initFD.setStyle(initFD.getStyle() | SWT.BOLD);
            final Font font = new Font(parent.getDisplay(), initFD);
            typeSelection.setFont(font);
            typeSelection.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    font.dispose();
                }
            });
        } catch (Throwable t) {t.printStackTrace(System.err);}
        // Any click on the radio recomputes the enabling from its new selection and asks the tab
        // to refresh.
        typeSelection.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                initControls();
                updateLaunchConfigurationDialog();
            }
        });

        Composite group = new Composite(parent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);

        group.setLayoutData(gd);

        GridLayout layout = new GridLayout();
        layout.makeColumnsEqualWidth = true;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.numColumns = 2;
        group.setLayout(layout);

        button = new Button(group,SWT.PUSH);
        button.setText("Edit command sequence...");
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                openExpectDialog();
            }
        });

        controls.add(button);

        return parent;
    }

    /**
     * open() returns only after the dialog closes, because JFace dialogs block on open by default.
     * The flag is then set whether OK or Cancel was pressed.
     */
    final void openExpectDialog() {
        ExpectDialog expectDlg = new ExpectDialog(button.getShell(), ATTR_EXPECT_COMMANDS);
        expectDlg.open();
        commandsEdited = true;
    }

    /**
     * @see RemoteExecutionType#getTypeTitle()
     */
    public String getTypeTitle() {
        return "Expect";
    }

    /**
     * @see RemoteExecutionType#performApply(ILaunchConfigurationWorkingCopy)
     */
    public void performApply(ILaunchConfigurationWorkingCopy config) {
        if (typeSelection.getSelection()) {
            config.setAttribute("remoteExecutionType", ExpectRemoteExecution.ID);
        }
        // Written, selected or not, once the dialog was opened for this configuration. The value
        // is the static text last set by an ExpectDialog for this key.
        if (commandsEdited) {
            config.setAttribute(ATTR_EXPECT_COMMANDS, ExpectDialog.EXPECT_EXECUTE_COMMANDS);
        }
        // configID gets the configuration's name on every apply.
        config.setAttribute("configID",
                            config.getName());
    }

    /**
     * @see RemoteExecutionType#setDefaults(ILaunchConfigurationWorkingCopy)
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy config) {
    }


    /**
     * @see RemoteExecutionType#initializeFrom(ILaunchConfiguration)
     */
    public void initializeFrom(ILaunchConfiguration config) {
        // Reset first, so text from a dialog opened for an earlier configuration is not copied
        // into this one.
        commandsEdited = false;
        try {
            // A missing type reads as "none" and leaves the radio unselected. A read error keeps
            // the previous selection.
            String type = config.getAttribute("remoteExecutionType", "none");
            if (type.equals(ExpectRemoteExecution.ID)) {
                typeSelection.setSelection(true);
            }
            else {
                typeSelection.setSelection(false);
            }
        }
        catch (CoreException ce) { 
            System.err.println("Jamaica Plugin: Error loading values from script launch config");
            ce.printStackTrace(); 
        }


    }

    /**
     * @see RemoteExecutionType#updateLaunchConfigurationDialog()
     */
    protected void updateLaunchConfigurationDialog() {
    	targetRemoteExecutionTab.updateLaunchConfigurationDialog();
    }

    /**
     * @see RemoteExecutionType#setControlsEnabled(boolean)
     */
    protected void setControlsEnabled(boolean state) {
        setControlsEnabled(state, false);
    }

    /**
     * @see RemoteExecutionType#setControlsEnabled(boolean, boolean)
     */
    protected void setControlsEnabled(boolean state, boolean type) {
        // Only the edit button is in the list, so the radio changes only when type is true.
        Iterator iterator = controls.iterator();
        boolean newState;
        Control control;
        while (iterator.hasNext()) {
            newState = state;
            control = (Control)iterator.next();
            control.setEnabled(newState);
        }
        if (type) {
            typeSelection.setEnabled(state);
        }
    }

    /**
     * @see RemoteExecutionType#initControls()
     */
    protected void initControls() {
        // When selected, enables the tab's general controls, the edit button and the radio.
        // Otherwise the button is disabled, but the radio is re-enabled so the user can switch
        // back.
        if (typeSelection.getSelection()) {
            targetRemoteExecutionTab.setGeneralControlsEnabled(true);
            setControlsEnabled(true, true);
        }
        else {
            setControlsEnabled(false, false);
            // always activate such as it is used for switching
            typeSelection.setEnabled(true);
        }
    }

    /**
     * @see RemoteExecutionType#validate()
     */
    protected void validate() {
        if(typeSelection.getSelection())
        {
            // The path passes if it ends in "expect" or "expect.exe", existing or not, or if it
            // names an existing file. For example, "C:\tools\expect.exe" passes by its name alone,
            // while an empty value sets the tab's error message, as does "/opt/x" when no such
            // file exists.
            String binary = JamaicaPlugin.getDefault().getPreferenceStore().getString( "ExpectBinary" );

            if ( !binary.endsWith( "expect" ) && !binary.endsWith( "expect.exe" ) && !new File( binary ).isFile() )
                targetRemoteExecutionTab.setErrorMessage(
                    "Expect binary '" + binary + "' not found. " + "Please set the correct path in the JamaicaVM Preference Page" );      
        }
    }
    
}
