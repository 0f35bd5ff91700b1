package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.options.Option;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class implements an option editor backed by a DirectoryDialog.
 *
 *
 */
public class DirectoryOptionEditor extends OptionEditor {

    /** Created by both constructors, on the given shell or the provider's. */
    private DirectoryDialog dialog;

    public DirectoryOptionEditor(Shell parentShell, Option option, Text textfield) {
        super(parentShell, option, textfield);
        dialog = new DirectoryDialog(parentShell, SWT.NONE);

    }

    public DirectoryOptionEditor(IShellProvider parentShell) {
        super(parentShell);
        dialog = new DirectoryDialog(parentShell.getShell(), SWT.NONE);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.window.Window#open()
     */
    public int open() {
        // DirectoryDialog.open returns null on cancel. Because OK_ID is returned either way, only
        // a null result string tells a cancel apart.
        resultString = dialog.open();
        return IDialogConstants.OK_ID;
    }



}
