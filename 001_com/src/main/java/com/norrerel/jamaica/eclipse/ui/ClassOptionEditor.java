/*
 * Lets the user pick a workspace class through JDT's type selection dialog and keeps its dotted
 * fully qualified name as the editor result. The dialog is built once in the constructor; open()
 * shows it and, on OK, converts the first selected type into that name.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.options.Option;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.ui.IJavaElementSearchConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionDialog;

public class ClassOptionEditor extends OptionEditor {
    SelectionDialog dialog;

    public ClassOptionEditor(Shell parentShell, Option option, Text textfield) {
        super(parentShell, option, textfield);
        IRunnableContext context = new ProgressMonitorDialog(getShell());
        IJavaSearchScope scope = SearchEngine.createWorkspaceScope();
        try {
            // Searches the whole workspace for classes only, allows a single selection (false),
            // and reports search progress in a progress monitor dialog.
            dialog = JavaUI.createTypeDialog(parentShell, context, scope, IJavaElementSearchConstants.CONSIDER_CLASSES, false);
        } catch (JavaModelException e) {
            e.printStackTrace();
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.window.Window#open()
     */
    public int open()
    {
        // The field stays null when creating the dialog threw, so open() reports cancel without
        // showing anything.
        if (dialog == null)
        {
            return IDialogConstants.CANCEL_ID;
        }
        int rc = dialog.open();
        if (rc == IDialogConstants.OK_ID)
        {
            IType selection = (IType) dialog.getResult()[0];
            // With '.' as separator a nested type comes out as, for example, java.util.Map.Entry
            // rather than java.util.Map$Entry.
            resultString = selection.getFullyQualifiedName('.');
        }
        return rc;
    }

}
