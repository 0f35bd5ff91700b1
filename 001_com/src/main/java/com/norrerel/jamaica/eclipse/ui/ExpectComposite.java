/*
 * Builds the "Expect" choice in a remote-execution launch tab: a bold radio button plus a row
 * whose push button opens a command-sequence dialog. The radio's state drives the rest.
 * initializeFrom sets it from the stored "remoteExecutionType", performApply writes that attribute
 * only while it is selected, and validate checks the Expect binary preference only then.
 * createControl must run first, since every other method uses the widgets it creates.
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

public class ExpectComposite extends RemoteExecutionType {

	private TargetRemoteExecutionTab targetRemoteExecutionTab;
	/**
	 * Controls switched by setControlsEnabled; only the push button is added, so the radio is
	 * handled on its own.
	 */
	private ArrayList controls = new ArrayList();

	private Button typeSelection;
	private Button button;

	/**
	 * Passed to ExpectDialog each time the dialog opens.
	 */
	public static String ATTR_EXPECT_COMMANDS = "expectCommands";

	public ExpectComposite(TargetRemoteExecutionTab parentTab) {
		targetRemoteExecutionTab = parentTab;
	}

	public Composite createControl(Composite comp) {
		typeSelection = new Button(comp, SWT.RADIO);
		typeSelection.setText(getTypeTitle());

		try {
			// Copies the radio's first FontData with bold added; any failure is printed and the
			// radio keeps its plain font.
			FontData fd = typeSelection.getFont().getFontData()[0];
			fd.setStyle(fd.getStyle() | SWT.BOLD);
			typeSelection.setFont(new Font(comp.getDisplay(), fd));
		} catch (Throwable th) {
			th.printStackTrace(System.err);
		}

		typeSelection.addSelectionListener(new SelectionAdapter() {
			// SWT radio buttons fire this both when selected and when deselected, so initControls
			// covers both branches.
			public void widgetSelected(SelectionEvent event) {
				initControls();
				updateLaunchConfigurationDialog();
			}
		});

		Composite row = new Composite(comp, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		row.setLayoutData(gd);
		GridLayout gl = new GridLayout();
		// Two equal columns with only the button placed, so the button takes half the row width.
		gl.makeColumnsEqualWidth = true;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.numColumns = 2;
		row.setLayout(gl);

		button = new Button(row, SWT.PUSH);
		button.setText("Edit command sequence...");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				openExpectDialog();
			}
		});
		controls.add(button);
		return comp;
	}

	final void openExpectDialog() {
		// A fresh top-level Shell is created on every open.
		ExpectDialog dialog = new ExpectDialog(new Shell(), ATTR_EXPECT_COMMANDS);
		dialog.open();
	}

	public String getTypeTitle() {
		return "Expect";
	}

	public void performApply(ILaunchConfigurationWorkingCopy config) {
		// When not selected, the attribute is left as is, so another type's value survives;
		// "configID" is set to the configuration name in every case.
		if (typeSelection.getSelection())
			config.setAttribute(
				"remoteExecutionType",
				ExpectRemoteExecution.ID);
		config.setAttribute(
			"configID",
			config.getName());
	}

	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
	}

	public void initializeFrom(ILaunchConfiguration config) {
		try {
			// A missing attribute reads as "none" and clears the selection.
			if (config
				.getAttribute(
					"remoteExecutionType",
					"none").equals(
				ExpectRemoteExecution.ID))
				typeSelection.setSelection(true);
			else
				typeSelection.setSelection(false);
		} catch (CoreException e) {
			System.err.println(
				"Jamaica Plugin: Error loading values from script launch config");
			e.printStackTrace();
		}
	}

	protected void updateLaunchConfigurationDialog() {
		targetRemoteExecutionTab.updateLaunchConfigurationDialog();
	}

	protected void setControlsEnabled(boolean enabled) {
		setControlsEnabled(enabled, false);
	}

	/**
	 * The radio itself is switched only when includeTitle is true; the one-argument overload
	 * leaves it alone.
	 */
	protected void setControlsEnabled(boolean enabled, boolean includeTitle) {
		Iterator iter = controls.iterator();
		while (iter.hasNext()) {
			Control element = (Control) iter.next();
			element.setEnabled(enabled);
		}
		if (includeTitle)
			typeSelection.setEnabled(enabled);
	}

	protected void initControls() {
		if (typeSelection.getSelection()) {
			targetRemoteExecutionTab.setGeneralControlsEnabled(true);
			setControlsEnabled(true, true);
		} else {
			setControlsEnabled(false);
			// Kept enabled so Expect can be chosen again.
			typeSelection.setEnabled(true);
		}
	}

	protected void validate() {
		if (typeSelection.getSelection()) {
			String expectBin =
				JamaicaPlugin
					.getDefault()
					.getPreferenceStore()
					.getString(
					"ExpectBinary");
			// Errors only when the path ends in neither "expect" nor "expect.exe" and is not an
			// existing file; "/usr/bin/expect" passes even if absent, "/opt/tool" fails unless it
			// exists. Nothing here clears an earlier error.
			if (!expectBin.endsWith("expect")
				&& !expectBin.endsWith("expect.exe")
				&& !new File(expectBin).isFile())
				targetRemoteExecutionTab.setErrorMessage(
					new StringBuffer("Expect binary '").append(expectBin)
						.append("' not found. ").append(
						"Please set the correct path in the JamaicaVM Preference Page")
						.toString());
		}
	}
}
