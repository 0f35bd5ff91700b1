/*
 * Edits an option whose value is a list of entries joined by the platform path separator.
 * createDialogArea splits the associated text field's value into a ListEditor backed by an
 * in-memory preference store, and adds an Edit button that changes the selected entry in place.
 * The ListEditor's own Add button opens the option-specific editor from OptionEditorFactory for a
 * new entry. On OK, the entries currently in the list are joined again with the path separator
 * into the result string.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.options.Option;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.ListEditor;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class implements a list editor for JamaicaVM options. An option is
 * considered a <code>list</code> option if it contains elements that are
 * seperated by a <code>File.pathSeparator</code>.
 *
 *
 */
public class ListOptionEditor extends OptionEditor {
    /**
     * Kept here as well as in the base class because the nested ListComposite reads them through
     * its editor reference when adding entries.
     */
    Option option;
    Text textfield;
    ListComposite listComposite;
    List listControl;
    Button editButton;

    /**
     * Constructs a new list editor dialog and configures it accordingly.
     */
    public ListOptionEditor(Shell shell, Option option, Text textfield) {
        super(shell, option, textfield);
        // Adds resizing to the default dialog shell style.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.option = option;
        this.textfield = textfield;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        // ListEditor's constructor builds the label, list and Add/Remove/Up/Down buttons in the
        // composite; the list and button box fetched below are those same controls.
        listComposite = new ListComposite(this, "optionPreference", MessageFormat
                .format("Edit Option -{0}:", new Object[] {option
                        .getName()}), composite);
        listControl = listComposite.getListControl(composite);
        // Loads the current text field value as list entries.
        listComposite.setItems(textfield.getText());
        Composite buttonControl = listComposite.getButtonBoxControl(composite);
        // Placed in the editor's button box so it lines up with the other list buttons.
        Button editButton = new Button(buttonControl, SWT.NONE);
        editButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        editButton.setText("Edit...");
        editButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Does nothing when no entry is selected (index -1); otherwise the entry's text is
                // offered in an input dialog and replaced in place on OK, leaving the list order
                // unchanged.
                int selectedItem = listControl.getSelectionIndex();
                if (selectedItem < 0) {
                    return;
                }
                InputDialog dialog = new InputDialog(listControl.getShell(),
                        "Editing Builder options",
                        new StringBuffer("Edit value for option -").append(
                                option.getName()).toString(), listControl
                                .getItem(selectedItem), null);
                if (dialog.open() == IDialogConstants.OK_ID) {
                    listControl.setItem(selectedItem, dialog.getValue());
                }
            }
        });
        // Enabled only while the list has entries, re-checked each time the selection changes.
        editButton.setEnabled(listControl.getItemCount() > 0);
        // A final copy lets the anonymous listener refer to the button.
        final Button finalEditButton = editButton;
        listControl.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                finalEditButton.setEnabled(listControl.getItemCount() > 0);
            }
        });
        return composite;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    protected void configureShell(Shell shell) {
        shell.setText("JamaicaVM Builder Option");
        super.configureShell(shell);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    protected void okPressed() {
        // Read before super.okPressed closes the dialog, because getItems reads the list widget
        // that closing disposes.
        resultString = listComposite.getItems();
        super.okPressed();
    }

    /**
     * List field editor holding the option entries in a private preference
     * store under the keys <code>entry_0</code>, <code>entry_1</code>, ...
     */
    private static class ListComposite extends ListEditor {
            Composite parent;
            /**
             * In-memory store not backed by a file, so entries never reach the plugin's
             * preferences.
             */
            PreferenceStore preferenceStore;
            /**
             * Holds the last value returned by getNewInputObject.
             */
            String resultString;

            final ListOptionEditor editor;

            public ListComposite(ListOptionEditor editor, String name, String labelText,
                    Composite parent) {
                super(name, labelText, parent);
                this.editor = editor;
                preferenceStore = new PreferenceStore();
                this.parent = parent;
                setPreferenceStore(preferenceStore);
            }

            private void setItems(String value) {
                int i = 0;
                // Spaces count as separators too. Example with ':' as path separator: "a b:c"
                // becomes "a:b:c" and is stored as entry_0=a, entry_1=b, entry_2=c; empty pieces
                // from repeated separators are skipped by StringTokenizer.
                value = value.replace(' ', File.pathSeparatorChar);
                StringTokenizer tokenizer = new StringTokenizer(value,
                        File.pathSeparator, false);
                while (tokenizer.hasMoreTokens()) {
                    try {
                        preferenceStore.putValue(new StringBuffer("entry_")
                                .append(i).toString(), tokenizer.nextToken());
                        i++;
                    } catch (NoSuchElementException e) {
                    }
                }
                // load() makes the ListEditor ask parseString for its items, which reads the
                // entry_ keys just written rather than the string it is passed.
                load();
            }

            private String getItems() {
                String result = "";
                // Joins whatever the list widget now shows, including added, removed, moved and
                // edited entries; the separator goes only between items, so ["a","b"] gives "a:b"
                // with ':' as separator, and an empty list gives "".
                for (int i = 0; i < getListControl(parent).getItemCount(); i++) {
                    result = new StringBuffer(
                            String.valueOf(i > 0 ? new StringBuffer(
                                    String.valueOf(result)).append(
                                    File.pathSeparator).toString() : ""))
                            .append(getListControl(parent).getItem(i))
                            .toString();
                }
                return result;
            }

            /**
             * Returns null; the result is instead built from the list widget by getItems.
             */
            protected String createList(String[] items) {
                return null;
            }

            protected String getNewInputObject() {
                // Called when Add is pressed; the option's range picks a file, directory, class or
                // simple editor for the new entry.
                OptionEditor newEntryObjectEditor = OptionEditorFactory
                        .createOptionSpecificDialog(getShell(), editor.option,
                                editor.textfield);
                // If the editor does not return OK, the value it held before opening is returned;
                // a null return adds nothing to the list.
                resultString = newEntryObjectEditor.getResultString();
                int rc = newEntryObjectEditor.open();
                if (rc == IDialogConstants.OK_ID) {
                    resultString = newEntryObjectEditor.getResultString();
                }
                return resultString;
            }

            protected String[] parseString(String stringList) {
                ArrayList list = new ArrayList();
                // Stops at the first key whose value is empty; the preference store gives an empty
                // string for missing keys, so the run of consecutive entry_ keys sets the length.
                for (int i = 0; preferenceStore.getString(
                        new StringBuffer("entry_").append(i).toString())
                        .length() > 0; i++) {
                    list.add(preferenceStore.getString(new StringBuffer(
                            "entry_").append(i).toString()));
                }
                String[] sArray = new String[list.size()];
                return (String[]) list.toArray(sArray);
            }

    }
}
