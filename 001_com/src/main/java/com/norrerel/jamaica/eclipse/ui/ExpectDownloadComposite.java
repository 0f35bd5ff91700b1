/*
 * Provides the expect-based download choice on the download tab. A bold radio button selects it,
 * and a push button opens ExpectDialog for the "expectDownloadCommands" key. Selecting the radio
 * re-runs initControls and asks the tab to refresh, so the enabling of the owned widgets follows
 * the selection. The dialog writes the command text into the tab's current working copy, while
 * performApply records the chosen type and configID. validate only inspects the ExpectBinary
 * preference and reports through the tab.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.target.ExpectDownload;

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

public class ExpectDownloadComposite extends DownloadType {
    private TargetDownloadTab targetDownloadTab;
    /**
     * Widgets enabled and disabled as a group. It holds only the edit button; the radio is handled
     * apart so it can stay usable for switching.
     */
    private ArrayList controls;
    private Button    typeSelection;
    private Button    button;

    private String expectCommands = "";
    public static String ATTR_EXPECT_COMMANDS = "expectDownloadCommands";

    /**
     * Create a new <code>ExpectDownloadComposite</code> for the given download tab.
     */
    public ExpectDownloadComposite(TargetDownloadTab targetDownloadTab) {
        controls = new ArrayList();
        this.targetDownloadTab = targetDownloadTab;
    }

    /**
     * @see DownloadType#createControl(Composite)
     */
    public Composite createControl(Composite parent) {

        typeSelection = new Button(parent, SWT.RADIO);
        typeSelection.setText(getTypeTitle());
        try {
            // Derives a bold variant of the radio's first font data. The new font is disposed with
            // the radio, and any failure leaves the default font in place.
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
        // Two equal columns with no margins; only the edit button is placed in the group.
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

    final void openExpectDialog() {
        // The dialog loads and saves the key through TargetSiteAccess.getCurrentConfig(), so
        // pressing OK writes the sequence without going through performApply.
        ExpectDialog expectDlg = new ExpectDialog(button.getShell(), ATTR_EXPECT_COMMANDS);
        expectDlg.open();
    }
    /**
     * @see DownloadType#getTypeTitle()
     */
    public String getTypeTitle() {
        return "ExpectDownload";
    }

    /**
     * @see DownloadType#performApply(ILaunchConfigurationWorkingCopy)
     */
    public void performApply(ILaunchConfigurationWorkingCopy config) {
        // The type is written only while the radio is selected; otherwise this method leaves the
        // attribute untouched.
        if (typeSelection.getSelection()) {
            config.setAttribute(DownloadType.ATTR_TYPE, ExpectDownload.ID);
        }
        if (expectCommands.length() > 0) {
            config.setAttribute(ATTR_EXPECT_COMMANDS, expectCommands);
        }
        // configID is set to the configuration name on every apply, whether or not this variant is
        // selected.
        config.setAttribute("configID",
                            config.getName());
    }

    /**
     * @see DownloadType#setDefaults(ILaunchConfigurationWorkingCopy)
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy config) {
    }


    /**
     * @see DownloadType#initializeFrom(ILaunchConfiguration)
     */
    public void initializeFrom(ILaunchConfiguration config) {
        try {
            // A missing type reads as "none", which leaves the radio unselected. On a read error
            // the radio keeps its previous state.
            String type = config.getAttribute(DownloadType.ATTR_TYPE, "none");
            if (type.equals(ExpectDownload.ID)) {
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
     * @see DownloadType#updateLaunchConfigurationDialog()
     */
    protected void updateLaunchConfigurationDialog() {
    	targetDownloadTab.updateLaunchConfigurationDialog();
    }

    /**
     * @see DownloadType#setControlsEnabled(boolean)
     */
    protected void setControlsEnabled(boolean state) {
        setControlsEnabled(state, false);
    }

    /**
     * @see DownloadType#setControlsEnabled(boolean, boolean)
     */
    protected void setControlsEnabled(boolean state, boolean type) {
        // Iterates the raw list and casts each entry, so every entry added must be a Control.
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
     * @see DownloadType#initControls()
     */
    protected void initControls() {
        // When selected, enables the tab's general controls, the edit button and the radio. When
        // unselected, disables the edit button but re-enables the radio so this variant can be
        // picked again.
        if (typeSelection.getSelection()) {
            targetDownloadTab.setGeneralControlsEnabled(true);
            setControlsEnabled(true, true);
        }
        else {
            setControlsEnabled(false, false);
            // always activate such as it is used for switching
            typeSelection.setEnabled(true);
        }
    }

    /**
     * @see DownloadType#validate()
     */
    protected void validate() {
        if(typeSelection.getSelection())
        {
            // The path passes if it ends in "expect" or "expect.exe", existing or not, or if it
            // names an existing file. For example, "/usr/bin/expect" passes by its name alone,
            // while an empty value sets the error, as does "/opt/x" when no such file exists.
            String binary = JamaicaPlugin.getDefault().getPreferenceStore().getString( "ExpectBinary" );

            if ( !binary.endsWith( "expect" ) && !binary.endsWith( "expect.exe" ) && !new File( binary ).isFile() )
                targetDownloadTab.setErrorMessage(
                    "Expect binary '" + binary + "' not found. " + "Please set the correct path in the JamaicaVM Preference Page" );      
        }
    }
    
}
