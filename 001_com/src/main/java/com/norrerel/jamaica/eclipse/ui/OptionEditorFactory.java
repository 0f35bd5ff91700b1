package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.options.Option;
import com.norrerel.jamaica.range.Range;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class is a factory for creating option editors based on specific
 * <code>Option</code> ranges/types.
 * 
 *  
 */
public class OptionEditorFactory {
    /**
     * Creates and returns a dialog based on a specific Option type.
     * 
     * @return Dialog option dialog
     */
    public static OptionEditor createDialog(Option option, Text textfield) {
        // Each editor gets a new resizable top-level shell rather than a parent shell.
        Shell shell = new Shell(SWT.RESIZE);
        Range currentRange = option.getRange();
        OptionEditor editDialog = null;
        // List ranges always get the list editor, whatever their dialog id. Its add button uses
        // createOptionSpecificDialog for a single entry.
        if (currentRange.isListOption()) {
            // All four range options could contain multiple generic string
            // elements, so a listdialog composite
            // provide a more flexible way to edit/add remove elements
            // Create a listdialog and allow it to update the option
            // If the type is a file type, then pressing "new" will allow users
            // to add filepaths
            // else they can add strings.
            editDialog = new ListOptionEditor(shell, option, textfield);
        } else {
            editDialog = createOptionSpecificDialog(shell, option, textfield);
        }
        return editDialog;
    }

    /**
     * Creates the editor matching the dialog id of the option's range.
     */
    public static OptionEditor createOptionSpecificDialog(Shell shell, Option option,
            Text textfield) {
        OptionEditor editDialog;
        // Dialog id 2 selects the file editor, 3 the directory editor and 4 the class editor. Any
        // other id falls back to SimpleOptionEditor.
        switch (option.getRange().getDialogID()) {
        case Range.DIALOG_FILE:
            editDialog = new FileOptionEditor(shell, option, textfield);
            break;
        case Range.DIALOG_DIRECTORY:
            editDialog = new DirectoryOptionEditor(shell, option, textfield);
            break;
        case Range.DIALOG_CLASS_BROWSER:
            editDialog = new ClassOptionEditor(shell, option, textfield);
            break;
        default:
            editDialog = new SimpleOptionEditor(shell, option, textfield);
        }
        return editDialog;
    }
}
