/*
 * Builds a resizable JFace title-area dialog for viewing, adding and removing the argument files
 * configured on a ToolChunk. ViewerFactory creates the table from the chunk. Each button writes
 * its change straight into the chunk through setArgumentFile or removeArgumentFile.
 * refreshArgFileTable then reloads getConfiguredArgumentFiles into the viewer and repacks the
 * columns. Edits are applied as they happen, so closing the dialog neither commits nor undoes
 * anything.
 */
package com.norrerel.jamaica.eclipse.ant_editor.dialogs;

import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.ant_editor.ui.ViewerFactory;
import com.norrerel.jamaica.eclipse.launcher.LauncherPlugin;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Dialog for editing the ToolArgumentFiles property inside a ToolChunk.
 * 
 * @see ToolChunk
 */
public class ToolArgFileDialog extends TitleAreaDialog {

  /**
   * The caller's chunk, changed in place by the buttons; no copy is kept to restore on close.
   */
  private ToolChunk toolchunk;
  /**
   * Assigned in createDialogArea, so refreshArgFileTable must not run before the dialog area is
   * built.
   */
  private TableViewer argFileTableViewer;

  /**
   * Constructor.
   * 
   * @param parentShell
   *          the shell which will be the parent of the new instance
   * @param chunk
   *          the ToolChunk whose properties should be edited
   */
  public ToolArgFileDialog(Shell parentShell, ToolChunk chunk) {
    super(parentShell);
    toolchunk = chunk;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell
   * )
   */
  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(Messages.ToolArgFileDialog_window_title);
    // Fixed starting size of 700 by 500 pixels; the RESIZE bit added in setShellStyle still lets
    // the user change it.
    newShell.setSize(700, 500);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.window.Window#setShellStyle(int)
   */
  @Override
  protected void setShellStyle(int newShellStyle) {
    // ORs RESIZE into the style JFace supplies, keeping the default dialog bits.
    super.setShellStyle(newShellStyle | SWT.RESIZE);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.
   * swt.widgets.Composite)
   */
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // Creates only an OK button, labelled with the ToolEnvironmentDialog OK message key.
    createButton(parent, IDialogConstants.OK_ID,
        Messages.ToolEnvironmentDialog_OK_button, true);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
   * .Composite)
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite dialogArea = new Composite(parent, SWT.NONE);
    setTitle(Messages.ToolArgFileDialog_title);
    // Messages.bind puts the chunk name into the message placeholder.
    setMessage(Messages.bind(
        Messages.ToolArgFileDialog_message, toolchunk.getName()));
    dialogArea.setLayout(new GridLayout(1, false));
    dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    Group argFileGroup = new Group(dialogArea, SWT.NONE);
    // Two equal-width columns: the table spans both, and the Add and Remove buttons share the row
    // below it.
    argFileGroup.setLayout(new GridLayout(2, true));
    argFileGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    argFileGroup.setText(Messages.ToolArgFileDialog_argfile_group_text);

    argFileTableViewer = ViewerFactory.getToolArgFileViewer(
        argFileGroup, toolchunk);
    argFileTableViewer.getTable().setLayoutData(
        new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    argFileTableViewer.getTable().setToolTipText(
        MessageFormat.format(Messages.ToolArgFileDialog_set_argument_files_for___0___,
                toolchunk.getToolType().toolname()));
    // Fills the table from the chunk before any button exists.
    refreshArgFileTable();

    Button addArgFileButton = new Button(argFileGroup, SWT.PUSH);
    addArgFileButton.setText(Messages.ToolArgFileDialog_add);
    addArgFileButton.setToolTipText(Messages.ToolArgFileDialog_add_new_argument_file);
    addArgFileButton.setLayoutData(new GridData(SWT.FILL,
        SWT.CENTER, true, false));
    addArgFileButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent se) {
        // The project base directory is both the starting folder of the file chooser and the base
        // passed to normalize.
        String basedir = toolchunk.getManager().getProjectFile().getBasedirPath();
        FileDialog fd = new FileDialog(getShell(), SWT.OPEN | SWT.SINGLE);
        fd.setText(Messages.ToolArgFileDialog_please_select_argument_file);
        fd.setFilterPath(basedir);
        String file = fd.open();
        // FileDialog.open returns null when the user cancels, and then the chunk and table are
        // left as they were.
        if (file != null) {
          file = LauncherPlugin.normalize(file, basedir);
          toolchunk.setArgumentFile(file);
          refreshArgFileTable();
        }
      }

    });

    Button removeArgFileButton = new Button(argFileGroup, SWT.PUSH);
    removeArgFileButton.setText(Messages.ToolArgFileDialog_remove);
    removeArgFileButton.setToolTipText(Messages.ToolArgFileDialog_remove_selected_argument_file);
    removeArgFileButton.setLayoutData(new GridData(SWT.FILL,
        SWT.CENTER, true, false));
    removeArgFileButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent se) {
        IStructuredSelection iss = (IStructuredSelection) argFileTableViewer.getSelection();
        // Each selected element is cast to String, so the viewer's input must hold strings. The
        // table reloads after every removal, so removing three rows refreshes it three times.
        for (Object propName : iss.toList()) {
          toolchunk.removeArgumentFile((String) propName);
          refreshArgFileTable();
        }
      }

    });

    return dialogArea;
  }

  private void refreshArgFileTable() {
    // Replaces the whole input rather than updating single rows; pack then sizes each column to
    // its widest content.
    argFileTableViewer.setInput(toolchunk.getConfiguredArgumentFiles());
    for (TableColumn col : argFileTableViewer.getTable().getColumns()) {

      col.pack();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.dialogs.Dialog#okPressed()
   */
  @Override
  protected void okPressed() {
    // Only delegates, because every change is already in the chunk.
    super.okPressed();
  }
}
