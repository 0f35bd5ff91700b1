package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.options.Option;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class implements a FileDialog with a specific title and default process
 * method.
 *
 *
 */
public class FileOptionEditor extends OptionEditor {

    /** Created by both constructors, on the given shell or the provider's. */
    private FileDialog dialog;

    public FileOptionEditor(Shell parentShell, Option option, Text textfield) {
        super(parentShell, option, textfield);
        dialog = new FileDialog(parentShell, SWT.OPEN);
        dialog.setText("File Browser");
    }

    public FileOptionEditor(IShellProvider parentShell) {
        super(parentShell);
        dialog = new FileDialog(parentShell.getShell(), SWT.OPEN);
        dialog.setText("File Browser");
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.window.Window#open()
     */
    public int open() {
        // FileDialog.open returns null on cancel. Because OK_ID is returned either way, only a
        // null result string tells a cancel apart.
        resultString = dialog.open();
        return IDialogConstants.OK_ID;
    }



}
