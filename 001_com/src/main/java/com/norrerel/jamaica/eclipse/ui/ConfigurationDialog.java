/*
 * Asks for the JamaicaVM home directory, checks it on every edit, and on OK saves it and
 * configures the plugin. createDialogArea builds the path field, a browse button and an add-VM
 * check box; each change to the field goes through verifyInput, which enables OK only for an
 * existing directory that contains a target subdirectory. okPressed then stores the path in the
 * plugin preference store, optionally registers it as a VM through JREInstaller, and runs a
 * PluginConfigurator on it with progress. It closes the dialog with a restart request unless
 * configuring failed.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.Messages;
import com.norrerel.jamaica.eclipse.PluginConfigurator;
import com.norrerel.jamaica.eclipse.jamaicavm.JREInstaller;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.update.internal.ui.UpdateUI;

/**
 * This class is a dialog that allows users to choose their JamaicaVM home
 * directory location and how that setting should be saved.
 *
 */
public class ConfigurationDialog extends TitleAreaDialog {

    Text pathText;
    /**
     * Starts empty so verifyInput can measure its length when no home was passed; the constructor
     * replaces it with any non-null jamaicaHome.
     */
    String pathValue = ""; //$NON-NLS-1$
    Button addVMButton;

    public ConfigurationDialog(Shell parentShell, String jamaicaHome) {
        super(parentShell);
        if (jamaicaHome != null)
        {
            pathValue = jamaicaHome;
        }
    }

    public ConfigurationDialog(Shell parentShell) {
        this(parentShell, null);
    }

    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.getString("ConfigurationDialog.1")); //$NON-NLS-1$
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, Messages.getString("ConfigurationDialog.2"), true); //$NON-NLS-1$
        createButton(parent, IDialogConstants.CANCEL_ID,IDialogConstants.CANCEL_LABEL, false);
        getButton(IDialogConstants.OK_ID).setEnabled(false);
        // JFace builds the buttons after the dialog area, so this first check runs once the OK
        // button exists and replaces the generic error message set at the end of createDialogArea
        // with one that matches the prefilled path.
        verifyInput(pathValue);
    }
    protected Control createDialogArea(Composite parent) {
        setTitle(Messages.getString("ConfigurationDialog.3")); //$NON-NLS-1$
        setMessage(Messages.getString("ConfigurationDialog.4")); //$NON-NLS-1$

        // Two columns: the path field and browse button share a row, while labels spanning two
        // columns fill whole rows, and the ones without text act as spacers.
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        GridData gridData = new GridData();
        gridData.horizontalSpan = 2;
        Label label = new Label(composite, SWT.NONE);
        label.setText(Messages.getString("ConfigurationDialog.5")); //$NON-NLS-1$
        label = new Label(composite, SWT.NONE);
        label.setLayoutData(gridData);

        label = new Label(composite, SWT.NONE);
        label.setText(Messages.getString("ConfigurationDialog.6")); //$NON-NLS-1$
        label.setLayoutData(gridData);

        gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.widthHint = 20;
        gridData.horizontalAlignment = GridData.FILL;
        pathText = new Text(composite, SWT.BORDER);
        // The text is set before the modify listener is attached, so verifyInput is not called
        // here, while the OK button does not exist yet.
        if (pathValue != null)
        {
            pathText.setText(pathValue);
        }
        pathText.setLayoutData(gridData);
        // Every edit, whether typed or written by the browse button, re-runs the check.
        pathText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e)
            {
                verifyInput(pathText.getText());

            }

        });

        Button browseButton = new Button(composite, SWT.PUSH);
        browseButton.setText(Messages.getString("ConfigurationDialog.7")); //$NON-NLS-1$
        browseButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent e){
            }

            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dialog = new DirectoryDialog(getShell());
                dialog.setMessage(Messages.getString("ConfigurationDialog.8")); //$NON-NLS-1$
                // open() returns null when the user cancels, which leaves the field untouched; a
                // chosen path is trimmed and written to the field, which fires the modify listener
                // and so the check.
                String dir = dialog.open();
                if (dir != null)
                {
                    dir = dir.trim();
                    pathText.setText(dir);
                }
            }
        });

        addVMButton = new Button(composite, SWT.CHECK);
        // Registering the directory as a VM is on by default; setPreferences reads this box on OK.
        addVMButton.setSelection(true);
        addVMButton.setText(Messages.getString("ConfigurationDialog.9")); //$NON-NLS-1$
        gridData = new GridData();
        gridData.horizontalSpan = 2;

        label = new Label(composite, SWT.NONE);
        label.setLayoutData(gridData);

        label = new Label(composite, SWT.NONE);
        label.setLayoutData(gridData);
        label.setText(Messages.getString("ConfigurationDialog.10")); //$NON-NLS-1$
        setErrorMessage(Messages.getString("ConfigurationDialog.11")); //$NON-NLS-1$
        return super.createDialogArea(parent);
    }

    /**
     * Verifies the path specified is valid.
     *
     * @param path
     */
    private void verifyInput(String path)
    {
        // OK is disabled first and enabled only in the final branch. Example: for /opt/jamaica the
        // directory must exist and /opt/jamaica/target must exist too; an empty path, a missing
        // path and a path without target each get their own error message.
        getButton(IDialogConstants.OK_ID).setEnabled(false);

        if (path.length() < 1)
        {
            setErrorMessage(Messages.getString("ConfigurationDialog.12")); //$NON-NLS-1$
        } else if (!new File(path).exists()  )
        {
            setErrorMessage(Messages.getString("ConfigurationDialog.13")); //$NON-NLS-1$
        } else if (new File(path).exists() && !new File(new Path(path).append("target").toOSString()).exists()){ //$NON-NLS-1$
            setErrorMessage(Messages.getString("ConfigurationDialog.15")); //$NON-NLS-1$
        } else
        {
            // Clearing the error message lets the title area show its normal message again.
            setErrorMessage(null);
            getButton(IDialogConstants.OK_ID).setEnabled(true);
        }
    }

    /**
     * Updates the user preferences and, if selected, registers the JamaicaVM
     * as an installed VM.
     *
     */
    private void setPreferences(String jamaicaHome)
    {
        // Written under the same key the preference page's directory field is bound to, so that
        // field reads this value.
        JamaicaPlugin.getDefault().getPreferenceStore()
                .setValue(JamaicaPreferencePage.PROP_JAMAICA_HOME, jamaicaHome);

        if (addVMButton.getSelection())
        {
            JREInstaller.addJamaicaVM(jamaicaHome);
        }
    }

    protected void okPressed() {

        // Preferences are saved before configuring, so they stay stored even when the configurator
        // fails and the dialog stays open.
        setPreferences(pathText.getText());
        PluginConfigurator configurator = new PluginConfigurator(new Path(
                pathText.getText()));


        IProgressService progressService = PlatformUI.getWorkbench()
        .getProgressService();
        try {
            // The configurator runs on the UI thread with progress. If it fails, the error is shown
            // in the dialog, which stays open and requests no restart.
            progressService.runInUI(progressService, configurator, null);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            // Only the target exception's text is shown, as the dialog's error message.
            setErrorMessage(e.getTargetException().toString());
            return;
        } catch (InterruptedException e) {

            // An interruption is only printed; the dialog still closes and a restart is still
            // requested below.
            e.printStackTrace();
        }

        super.okPressed();
        // Requested only after the dialog has closed, so a failed configuration never reaches this
        // point.
        UpdateUI.requestRestart(true);

    }

}
