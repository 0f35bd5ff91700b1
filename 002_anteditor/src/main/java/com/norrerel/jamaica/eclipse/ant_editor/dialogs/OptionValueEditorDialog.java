package com.norrerel.jamaica.eclipse.ant_editor.dialogs;

import com.norrerel.jamaica.eclipse.ant_editor.editors.se.AbstractSettingEditor;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Dialog for editing the value of one option setting.
 * 
 * Assumes that the name of the edited option is valid. Only the value can be checked.
 * 
 */
public class OptionValueEditorDialog extends StatusDialog {
	/** SettingEditor for this dialog. It is set in {@link #createDialogArea(Composite)}
	 * 
	 */
	private AbstractSettingEditor ase;
	/** name of the option to edit */
	private String optionName;
	/** model of the opened tool chunk in the Ant editor */
	private ToolChunk model;
	
	private FormToolkit toolkit;
	
	public OptionValueEditorDialog(Shell parentShell, ToolChunk toolchunk, String optname, FormToolkit tkit) {
		super(parentShell);
		// open() blocks until the dialog closes, so the caller can read the outcome right after it
		// returns.
		setBlockOnOpen(true);
		setHelpAvailable(false);
		setStatusLineAboveButtons(false);
		optionName = optname;
		model = toolchunk;
		toolkit = tkit;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		
		// The setting editor exists only from here on, which is why updateUI checks it for null.
		ase = AbstractSettingEditor.newSettingEditor(optionName, model, composite, toolkit);
		updateUI();
		
		return composite;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Configure option: "+optionName); //$NON-NLS-1$
		newShell.setDefaultButton(getButton(IDialogConstants.OK_ID));
	}

	@Override
	protected void setShellStyle(int newShellStyle) {
		// always modal, with title bar and close button
		super.setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | newShellStyle);
	}
	
	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void cancelPressed() {
		// Cancel resets the editor's value before the dialog closes.
		ase.resetValue();
		super.cancelPressed();
	}

	@Override
	protected void handleShellCloseEvent() {
		// if the model was manipulated, re-set option value to the one in the knowledge base
		if (model.getConfiguredOptions().contains(optionName)) {
		   ase.resetValue();
		}
		super.handleShellCloseEvent();
	}

	/**
	 * validate the entered value
	 */
	public void updateUI() {
		if (ase != null) {
			ase.updateUI();
		}
		// never allow a check of the name, because this can only be set
		// from the KnowledgeBase, for now we don't allow to add new
		// options from the Ant editor!
		if (model.isValidOption(optionName) == false) {
			// put the warning message in the dialog
			IStatus errStat = new Status(IStatus.WARNING, "com.norrerel.jamaica.eclipse.ant_editor", "Invalid option value!"); //$NON-NLS-1$ //$NON-NLS-2$
			// A WARNING status is shown but does not disable OK, because StatusDialog disables it
			// only on ERROR.
			updateStatus(errStat);
		} else {
			// option is OK, put no message into the dialog
			IStatus silentOkStat = new Status(IStatus.OK, "com.norrerel.jamaica.eclipse.ant_editor", ""); //$NON-NLS-1$ //$NON-NLS-2$
			// An OK status with an empty message clears any earlier warning.
			updateStatus(silentOkStat);
		}
	}
}
