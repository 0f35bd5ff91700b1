/*
 * Edits a string option of a tool chunk through a single-line text field, optionally paired with a
 * browse button that opens a file or directory dialog. createInputArea reads the option's editor
 * arguments to choose the layout and dialog kind. It wires text edits, Enter, focus loss and the
 * browse button so that each stores a new value through setValue as a PossiblyEscapedString.
 * updateUI copies the stored value back into the field with listenerActive cleared, so the
 * programmatic setText is not fed back through the modify listener. createInputArea must run
 * before updateUI or grabFocus, since both use inputField.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors.se;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;
import com.norrerel.jamaica.eclipse.launcher.LauncherPlugin;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * This class represents a setting editor for String values.
 * 
 */
public class StringSettingEditor extends AbstractSettingEditor {

    private Text inputField;
    private Button browseButton;
    /**
     * Set in createInputArea from the "file" editor argument; when both "file" and "directory" are
     * given, the browse button opens a file dialog, because isFile is checked first.
     */
    private boolean isFile;
    private boolean isDirectory;
    /**
     * When true, a browsed path is stored only normalized; otherwise it is normalized against the
     * project's base directory.
     */
    private boolean absolutePaths;
    /**
     * Cleared by updateUI around its own setText so the modify listener does not call setValue
     * with text the model already holds.
     */
    private boolean listenerActive = true;
    private Object listenerActiveLock = new Object();

    /**
     * Constructor of the String setting editor
     * 
     * @param optionName
     *        is name of the option it manages
     * @param chunk
     *        is the containing tool chunk
     */
    public StringSettingEditor(String optionName, ToolChunk chunk) {
        super(optionName, chunk);
    }

    @Override
    protected void createInputArea(Composite parent, FormToolkit toolkit) {
        GridLayout gridLay = new GridLayout(2, false);
        gridLay.verticalSpacing = 10;
        gridLay.marginHeight = 10;
        gridLay.marginWidth = 10;
        parent.setLayout(gridLay);

        // The argument list may be null, in which case all three flags below stay false and no
        // browse button is created.
        List<String> args = model.getToolOptions().getOptionEditorArgs(associatedOption);

        isFile = args != null && args.contains("file");
        isDirectory = args != null && args.contains("directory");
        absolutePaths = args != null && args.contains("absolute_paths");

        inputField = toolkit.createText(parent, "", SWT.SINGLE | SWT.BORDER);
        inputField.setFont(groupFont);
        inputField.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent me) {
                synchronized (listenerActiveLock) {
                    if (listenerActive) {
                        setValue(new PossiblyEscapedString(inputField.getText(), getEscape()));
                    }
                }
            }
        });
        inputField.addKeyListener(new KeyAdapter() {
            // Marks that keyPressed already stored the value for this Enter, so keyReleased does
            // not store it a second time. keyReleased stores it itself only if no press was seen,
            // then resets the mark for the next Enter.
            private boolean flag = false;

            private void handleEnter() {
                setValue(new PossiblyEscapedString(inputField.getText(), getEscape()));
            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.CR) {
                    flag = true;
                    handleEnter();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                if (e.keyCode == SWT.CR) {
                    if (!flag) {
                        handleEnter();
                    }
                    flag = false;
                }
            }
        });
        inputField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                setValue(new PossiblyEscapedString(inputField.getText(), getEscape()));
            }
        });

        // The grid has two columns: with a browse button the field takes one column and the button
        // the other, otherwise the field spans both (see the else branch).
        if (isFile || isDirectory) {
            GridData inputFieldData = GridDataFactory.fillDefaults().grab(true, false).span(1, 1).hint(450, SWT.DEFAULT).create();
            inputField.setLayoutData(inputFieldData);
            browseButton = new Button(parent, SWT.NONE);
            browseButton.setText(Messages.StringSettingEditor_Browse______);
            browseButton.setFont(groupFont);
            GridData browseButtonData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
            browseButton.setLayoutData(browseButtonData);
            browseButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent se) {
                    String chosenFileOrDirectoy = null;
                    if (isFile) {
                        // SWT.SAVE lets the user name a file that does not exist yet, not only
                        // pick an existing one.
                        FileDialog fd = new FileDialog(AntEditorPlugin.getShell(), SWT.SAVE);
                        fd.setFilterPath(model.getManager().getProjectFile().getBasedirPath());
                        chosenFileOrDirectoy = fd.open();
                    } else if (isDirectory) {
                        DirectoryDialog dd = new DirectoryDialog(AntEditorPlugin.getShell());
                        dd.setFilterPath(model.getManager().getProjectFile().getBasedirPath());
                        chosenFileOrDirectoy = dd.open();
                    }
                    // A null result means the dialog was cancelled, so the current value is left
                    // unchanged.
                    if (chosenFileOrDirectoy != null) {
                        setValue(new PossiblyEscapedString(absolutePaths ? LauncherPlugin.normalize(chosenFileOrDirectoy)
                            : LauncherPlugin.normalize(chosenFileOrDirectoy, model.getManager().getProjectFile()
                                .getBasedirPath()), getEscape()));
                    }
                }
            });
            
            browseButton.setToolTipText(MessageFormat.format(Messages.StringSettingEditor_Opens_a_dialog_where_you_can_browse_to_select_a_1, 
            		isFile ? Messages.StringSettingEditor_file : Messages.StringSettingEditor_directory));
        } else {
            GridData inputFieldData = GridDataFactory.fillDefaults().grab(true, false).span(2, 1).hint(450, SWT.DEFAULT).create();
            inputField.setLayoutData(inputFieldData);
        }
        // The decoration sits left of the field, vertically centred, and is attached relative to
        // optionControls.
        invalidDecorator = new ControlDecoration(inputField, SWT.LEFT | SWT.CENTER, optionControls);
    }

    @Override
    public void updateUI() {
        super.updateUI();
        inputField.setEnabled(getState());
        if (browseButton != null) {
            browseButton.setEnabled(getState());
        }
        // view the value of the option
        synchronized (listenerActiveLock) {
            // Suppresses the modify listener for the setText below; it is re-enabled at the end of
            // this method.
            listenerActive = false;
        }
        // Text is only replaced when it differs, so a refresh while the user types does not reset
        // the field. After a replacement the caret is moved to the end of the new text.
        if (!this.getValue().getString().equals(inputField.getText())) {
            inputField.setText(this.getValue().getString());
            inputField.setSelection(inputField.getText().length());
        }
        synchronized (listenerActiveLock) {
            listenerActive = true;
        }
    }

    @Override
    public void grabFocus() {
        super.grabFocus();
        // Focus goes to the text field after the base class handles focus.
        inputField.setFocus();
    }

}
