/*
 * Builds a resizable title-area dialog that edits a ToolChunk's environment in two panels split by
 * a sash. The left panel is a table of name/value environment variables, and the right panel is a
 * table of property prefixes. Each Add or Remove button changes the chunk immediately through
 * setEnv/removeEnv or setEnvPropPrefix/removeEnvProp. It then reloads its own table with
 * refreshEnvTable or refreshEnvPropTable, which re-read the chunk and repack the columns. Applying
 * an in-place edit in the value column also reloads the variable table.
 */
package com.norrerel.jamaica.eclipse.ant_editor.dialogs;

import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.ant_editor.ui.ViewerFactory;

import java.text.MessageFormat;

import org.eclipse.jdt.internal.debug.ui.launcher.NameValuePairDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Dialog for editing the Environment properties inside a ToolChunk.
 * 
 * @see ToolChunk
 */
public class ToolEnvironmentDialog extends TitleAreaDialog {

  /**
   * The caller's chunk, mutated directly by every button and by the cell editor listener.
   */
  private ToolChunk toolchunk;
  /**
   * Created in createDialogArea; the traverse listener, the cell editor listener and
   * refreshEnvTable all depend on it existing.
   */
  private TableViewer envTableViewer;
  /**
   * Created in createDialogArea; refreshEnvPropTable must not be called before then.
   */
  private TableViewer envPropTableViewer;

  /**
   * Constructor.
   * 
   * @param parentShell
   *          the shell which will be the parent of the new instance
   * @param chunk
   *          the ToolChunk whose properties should be edited
   */
  public ToolEnvironmentDialog(Shell parentShell, ToolChunk chunk) {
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
    newShell.setText(Messages.ToolEnvironmentDialog_window_title);
    // Fixed starting size of 700 by 500; the user can still resize because setShellStyle adds
    // RESIZE.
    newShell.setSize(700, 500);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.window.Window#setShellStyle(int)
   */
  @Override
  protected void setShellStyle(int newShellStyle) {
    // Keeps the style bits JFace passes in and adds RESIZE.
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
    // Creates only OK, so the dialog offers no cancel button.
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
    setTitle(Messages.ToolEnvironmentDialog_title);
	// MessageFormat fills {0} with the chunk name and {1} with the tool name.
	setMessage(MessageFormat.format(
			Messages.ToolEnvironmentDialog_message, 
			toolchunk.getName(), 
			toolchunk.getToolType().toolname()));
    dialogArea.setLayout(new GridLayout(1, false));
    dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    SashForm groupSash = new SashForm(dialogArea, SWT.HORIZONTAL|SWT.SMOOTH);
    // SASH_WIDTH is a public SashForm field; it is set to 10 pixels before the children are added.
    groupSash.SASH_WIDTH = 10;
    groupSash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    Group envGroup = new Group(groupSash, SWT.SHADOW_ETCHED_IN);
    envGroup.setLayout(new GridLayout(2, true));
    envGroup.setText(Messages.ToolEnvironmentDialog_Environment_variables);
    // When a mnemonic traversal reaches the group, the default traversal is cancelled and focus
    // goes into the variable table.
    envGroup.addTraverseListener(new TraverseListener() {

      @Override
      public void keyTraversed(TraverseEvent travEvent) {
        if (travEvent.detail == SWT.TRAVERSE_MNEMONIC) {
          travEvent.doit = false;
          envTableViewer.getTable().setFocus();
        }
      }
    });

    envTableViewer = ViewerFactory.getToolEnvViewer(envGroup, toolchunk);
    envTableViewer.getTable().setLayoutData(
        new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    envTableViewer.getTable().setToolTipText(
      "Define environment " + //$NON-NLS-1$
      "variables that will be passed to the " + //$NON-NLS-1$
      toolchunk.getToolType().toolname() + ".");
    // whenever the value column's data changed
    envTableViewer.getCellEditors()[1] .addListener ( new ICellEditorListener( ){

      @Override
      public void cancelEditor () {
      }

      @Override
      public void applyEditorValue () {
        refreshEnvTable();
      }

      @Override
      public void editorValueChanged (boolean oldValidState , 
                                      boolean newValidState) {
      }
    });
    // Fills the variable table from the chunk before the buttons are built.
    refreshEnvTable();

    Button addEnvButton = new Button(envGroup, SWT.PUSH);
    addEnvButton.setText("&Add");
    addEnvButton.setToolTipText("Add a new environment variable.");
    addEnvButton.setLayoutData(new GridData(SWT.FILL,
        SWT.CENTER, true, false));
    addEnvButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent se) {
        // Uses a NameValuePairDialog from the JDT debug UI internal package, opened with empty
        // name and value fields.
        NameValuePairDialog id = new NameValuePairDialog(getShell(),
          "Add new environment variable", 
          new String[] { "Name:", "Value:" }, new String[] { "", "" });
        if (id.open() == Window.OK) {
          // The pair holds the name at index 0 and the value at index 1. Both are stored exactly
          // as the user typed them.
          String propName = id.getNameValuePair()[0];
          String propValue = id.getNameValuePair()[1];
          toolchunk.setEnv(propName, propValue);
          refreshEnvTable();
        }
      }

    });

    Button removeEnvButton = new Button(envGroup, SWT.PUSH);
    removeEnvButton.setText("&Remove");
    removeEnvButton.setToolTipText("Remove the selected environment variables.");
    removeEnvButton.setLayoutData(new GridData(SWT.FILL,
        SWT.CENTER, true, false));
    removeEnvButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent se) {
        // Each selected element is cast to String and removed by that name. The table reloads
        // after every removal.
        IStructuredSelection iss = (IStructuredSelection) envTableViewer.getSelection();
        for (Object propName : iss.toList()) {
          toolchunk.removeEnv((String) propName);
          refreshEnvTable();
        }
      }

    });

    // Right-hand panel, the second child of the sash, so it takes the second weight set at the end
    // of createDialogArea.
    Group envpropGroup = new Group(groupSash, SWT.NONE);
    envpropGroup.setLayout(new GridLayout(2, true));
    envpropGroup.setText(Messages.ToolEnvironmentDialog_Environment_property_set);

    envPropTableViewer = ViewerFactory.getToolEnvPropViewer(envpropGroup,
        toolchunk);
    envPropTableViewer.getTable().setLayoutData(
        new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    envPropTableViewer.getTable().setToolTipText(
        "Define environment property prefixes.\n\n"+
         "Every Ant property that begins with one of the defined "+
         "prefixes will be passed as environment variable to "+
         "the " + toolchunk.getToolType().toolname() + ".");
    refreshEnvPropTable();

    Button addEnvPropButton = new Button(envpropGroup, SWT.PUSH);
    addEnvPropButton.setText("A&dd");
    addEnvPropButton.setToolTipText("Add a new environment property prefix.");
    addEnvPropButton.setLayoutData(new GridData(SWT.FILL,
        SWT.CENTER, true, false));
    addEnvPropButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent se) {
        // With a null validator, InputDialog accepts any text, including an empty prefix.
        InputDialog id = new InputDialog(getShell(),
        		"Add new environment property prefix", 
        		"Prefix:", "", null);
        if (id.open() == Window.OK) {
          toolchunk.setEnvPropPrefix(id.getValue());
          refreshEnvPropTable();
        }
      }

    });

    Button removeEnvPropButton = new Button(envpropGroup, SWT.PUSH);
    removeEnvPropButton.setText("Re&move");
    removeEnvPropButton.setToolTipText("Remove the selected environment property prefixes.");
    removeEnvPropButton.setLayoutData(new GridData(SWT.FILL,
        SWT.CENTER, true, false));
    removeEnvPropButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent se) {
        // Same pattern as the variable removal: each selected prefix is cast to String, removed
        // from the chunk, and the table is reloaded each time.
        IStructuredSelection iss = (IStructuredSelection) envPropTableViewer.getSelection();
        for (Object propName : iss.toList()) {
          toolchunk.removeEnvProp((String) propName);
          refreshEnvPropTable();
        }
      }

    });
    // SashForm.setWeights needs one entry per child, so it runs after both groups exist. A 60/40
    // split gives the variable panel three fifths of the width.
    groupSash.setWeights(new int[] { 60, 40 });

    return dialogArea;
  }

  private void refreshEnvTable() {
    // Swaps in the chunk's current variables as the whole input, then sizes each column to its
    // content.
    envTableViewer.setInput(toolchunk.getConfiguredEnvs());
    for (TableColumn col : envTableViewer.getTable().getColumns())
      col.pack();
  }

  private void refreshEnvPropTable() {
    // Same reload for the prefix table, using getConfiguredEnvProps.
    envPropTableViewer.setInput(toolchunk.getConfiguredEnvProps());
    for (TableColumn col : envPropTableViewer.getTable().getColumns())
      col.pack();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.dialogs.Dialog#okPressed()
   */
  @Override
  protected void okPressed() {
    // Only delegates, since the chunk already holds every edit.
    super.okPressed();
  }
}
