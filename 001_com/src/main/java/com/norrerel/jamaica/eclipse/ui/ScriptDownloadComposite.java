/*
 * Radio-button choice "User defined download" on the target download tab, with a command field, a
 * Browse button and a note listing the placeholders the command accepts. Through initControls, the
 * radio selection decides whether the other controls are enabled, and every edit or selection
 * change is reported to the owning TargetDownloadTab. performApply and initializeFrom move the
 * command and the chosen download type between the widgets and the launch configuration.
 * createControl must run before them because they read the widgets it creates.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.target.ScriptDownload;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ScriptDownloadComposite extends DownloadType {

  // To disable some controls if the typeSelection Radio button is not
  // selected
  private ArrayList controls = new ArrayList();

  private TargetDownloadTab targetDownloadTab;
  private Button typeSelection;
  private Label fileLabel;
  Text scriptText;
  private Button scriptBrowse;
  private Label noteTitle, note;

  public static final String ATTR_COMMAND = "scriptDownloadCommand";

  public ScriptDownloadComposite(TargetDownloadTab targetDownloadTab) {
	  this.targetDownloadTab=targetDownloadTab;
  }

  public Composite createControl(Composite parent) {
    typeSelection = new Button(parent, SWT.RADIO);
    typeSelection.setText("User defined download");
    try {
    	// Copies the radio's current font data and adds bold; if anything here throws, the button
    	// keeps its default font.
    	FontData fd = typeSelection.getFont().getFontData()[0];
    	fd.setStyle(fd.getStyle() | SWT.BOLD);
    	final Font boldFont = new Font(parent.getDisplay(), fd);
    	typeSelection.setFont(boldFont);
    	// The bold font is created by this code, so it is disposed together with the button.
    	typeSelection.addDisposeListener(new DisposeListener() {
    	  public void widgetDisposed(DisposeEvent e) {
    	    boldFont.dispose();
    	  }
    	});
    } catch (Throwable t) { t.printStackTrace(System.err); }
    
    // Selecting the radio re-evaluates which controls are enabled before the tab refreshes.
    typeSelection.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        initControls();
        updateLaunchConfigurationDialog();
      }
    });

    Composite composite = new Composite(parent, SWT.NONE);
    GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
    composite.setLayoutData(gridData);

    // Two equal-width columns; the command row is the only child and takes the first cell.
    GridLayout layout = new GridLayout();
    layout.makeColumnsEqualWidth = true;
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.numColumns = 2;
    composite.setLayout(layout);

    Composite commandComposite = new Composite(composite, SWT.NONE);
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    commandComposite.setLayoutData(gridData);

    // Three columns hold the label, the text field and the Browse button on one row.
    layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.numColumns = 3;
    commandComposite.setLayout(layout);
    fileLabel = new Label(commandComposite, SWT.LEFT);
    fileLabel.setText("Command:");
	controls.add(fileLabel);

	scriptText = new Text(commandComposite, SWT.SINGLE | SWT.BORDER);
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    scriptText.setLayoutData(gridData);

    // Every change to the command text lets the tab refresh its state.
    scriptText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent evt) {
        updateLaunchConfigurationDialog();
      }
    });
    controls.add(scriptText);

    scriptBrowse = new Button(commandComposite, SWT.PUSH);
    scriptBrowse.setText("Browse...");
    scriptBrowse.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // A chosen path replaces the whole command text; cancelling leaves it unchanged.
        String path = openFileDialog();
        if (path != null) {
          scriptText.setText(path);
        }
      }
    });
    controls.add(scriptBrowse);

    createVariablesInfoComposite(parent);

    // Returns the parent that was passed in, not the new composite.
    return parent;
  }

  private void createVariablesInfoComposite(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    GridData gridData = new GridData(GridData.FILL_HORIZONTAL
        | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_BEGINNING);
    // Spans four rows of the parent's grid so the note sits beside the controls above it.
    gridData.verticalSpan = 4;
    composite.setLayoutData(gridData);

    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 20;
    layout.numColumns = 1;
    composite.setLayout(layout);

    noteTitle = new Label(composite, SWT.NONE);
    gridData = new GridData();
    gridData.horizontalSpan = 3;

    noteTitle = new Label(composite, SWT.NONE);
    gridData = new GridData();
    gridData.horizontalSpan = 3;
    noteTitle.setLayoutData(gridData);
    noteTitle.setText("The command field accepts the following variables:");
	controls.add(noteTitle);

    note = new Label(composite, SWT.NONE);
    gridData = new GridData();
    gridData.horizontalSpan = 3;
    note.setLayoutData(gridData);
    try {
    	// A monospaced font lines up the placeholder column; if creating it fails, the label keeps
    	// its default font.
    	final Font monoFont = new Font(note.getDisplay(), "Courier", 10, 0);
    	note.setFont(monoFont);
    	note.addDisposeListener(new DisposeListener() {
    	  public void widgetDisposed(DisposeEvent e) {
    	    monoFont.dispose();
    	  }
    	});
    } catch (Throwable t) { t.printStackTrace(System.err); }
	note.setText(
        " %h   Host\n" +
        " %u   Username\n" +
        " %p   Password\n" +
        " %f   Absolute path of application (on host)\n" +
        " %d   Remote directory\n" +
        " %b   Name of application (on target)\n"
	);
	controls.add(note);

  }

  /**
   * The finally block disposes the temporary shell even if open() throws; cancelling returns null.
   */
  final String openFileDialog() {
    Shell shell = new Shell(SWT.DIALOG_TRIM);
    try {
      FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
      fileDialog.setText("File Browser");
      fileDialog.setFilterPath(Platform.getInstanceLocation().toString());
      return fileDialog.open();
    } finally {
      shell.dispose();
    }
  }

  public String getTypeTitle() {
    return ScriptDownload.ID;
  }

  public void setDefaults(ILaunchConfigurationWorkingCopy config) {
  }

  /**
   * The download type is written only while this radio is selected, so a type chosen elsewhere on
   * the tab is not overwritten. The command and configID, which is the configuration's name, are
   * written every time.
   */
  public void performApply(ILaunchConfigurationWorkingCopy config) {

    if (typeSelection.getSelection()) {
    	config.setAttribute("downloadType", ScriptDownload.ID);
    }

    config.setAttribute(ATTR_COMMAND, scriptText.getText());
    config.setAttribute("configID", config.getName());
  }

  public void initializeFrom(ILaunchConfiguration config) {

    try {
		// Any stored type other than ScriptDownload.ID, including the "none" default, clears the
		// radio.
		if (config.getAttribute("downloadType", "none")
					.equals(ScriptDownload.ID)) {
        typeSelection.setSelection(true);
      } else {
        typeSelection.setSelection(false);
      }

    	scriptText.setText(config.getAttribute(ATTR_COMMAND, ""));
    		
    } catch (CoreException e) {
      System.err
          .println("Jamaica Plugin: Error loading values from download script launch config");
      e.printStackTrace();
    }
  }

  /**
   * includingChoice also switches the radio; the one-argument form below leaves it untouched.
   */
  protected void setControlsEnabled(boolean enable, boolean includingChoice) {
    Iterator it = controls.iterator();
    while (it.hasNext())
      ((Control)it.next()).setEnabled(enable);
    if ( includingChoice )
    	typeSelection.setEnabled(enable);
  }

  protected void setControlsEnabled(boolean enable){
    setControlsEnabled( enable, false );
  }
   
  /**
   * When selected, the tab's general controls and all of these are enabled. Otherwise every
   * control here is disabled except the radio, which stays enabled so this type can still be
   * chosen.
   */
  protected void initControls(){
	if (typeSelection.getSelection()){
	  targetDownloadTab.setGeneralControlsEnabled(true);
	  setControlsEnabled(true, true);
	} else {
	  setControlsEnabled(false, false);
	  typeSelection.setEnabled(true);
	}
  }
 
  protected void validate() {
  }

  /**
   * The tab owns the launch configuration dialog, so updates are forwarded to it.
   */
  protected void updateLaunchConfigurationDialog() {
	targetDownloadTab.updateLaunchConfigurationDialog();
  }
  
}
