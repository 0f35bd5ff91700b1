package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.options.Option;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The OptionEditor is the root class that is responsible for creating dialogs
 * that handle multiple option types, such as <code>Files, Directories,
 * Packages etc.</code>.
 *
 *
 */
public class OptionEditor extends Dialog {
    /**
     * Base for the option editors. Subclasses supply the dialog behaviour and leave their answer
     * in resultString.
     */
    protected Option builderOption;
    protected Text editableComposite;
    /**
     * Null until a subclass sets it. The file and directory editors leave it null when their
     * dialog is cancelled.
     */
    protected String resultString;

    /**
     * Allocates an OptionEditor dialog for the given option and text field.
     */
    public OptionEditor(Shell parentShell, Option option,
            Text textfield) {
        super(parentShell);
        this.builderOption = option;
        this.editableComposite = textfield;
    }

    /**
     * Allocates an OptionEditor dialog with no associated option.
     */
    public OptionEditor(IShellProvider parentShell) {
        // With this constructor the builder option and text field stay null until setBuilderOption
        // is called.
        super(parentShell);

    }

    /**
     * Sets this dialog's associated builder option.
     *
     * @param option
     */
    public void setBuilderOption(Option option) {
        this.builderOption = option;
    }

    /**
     * Returns the associated builder option for this dialog.
     *
     * @return Option builderoption
     */
    public Option getBuilderOption() {
        return builderOption;
    }

    /**
     * Returns the parsed data String from this dialog.
     *
     * @return String result string
     */
    public String getResultString() {
        return resultString;
    }

}
