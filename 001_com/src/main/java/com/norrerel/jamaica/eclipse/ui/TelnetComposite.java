/*
 * Builds and manages the Telnet remote-execution panel, which starts with a bold radio button
 * followed by port, load command, verbose, delete-on-exit, interactive and auto-login widgets.
 * createControl must run first, because setDefaults, initializeFrom, performApply, validate and
 * initControls all read or write the widget fields it fills. Every edit calls the owning tab's
 * updateLaunchConfigurationDialog. The values travel between the widgets and launch configuration
 * attributes, under the ATTR_ keys plus the shared "remoteExecutionType" and
 * "remoteExecutionVerbose" keys. initControls and the interactive checkbox listener enable widgets
 * by the same rule: interactive mode turns off load command, verbose and delete-on-exit and turns
 * on auto login.
 */
package com.norrerel.jamaica.eclipse.ui;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TelnetComposite extends RemoteExecutionType {
	
	/**
	 * These are the attribute keys in the launch configuration. The verbose flag and the selected
	 * type are stored under the literal keys "remoteExecutionVerbose" and "remoteExecutionType"
	 * instead.
	 */
	public static String ATTR_PORT = "telnetPort";
	public static String ATTR_LOAD_COMMAND = "telnetLoadCommand";
	public static String ATTR_DELETE_ON_EXIT = "telnetDeleteOnExit";
	public static String ATTR_INTERACTIVE = "telnetInteractive";
	public static String ATTR_INTERACTIVE_AUTOLOGIN = "telnetInteractiveAutoLogin";
	
	private TargetRemoteExecutionTab targetRemoteExecutionTab;
	private Button typeSelection;
	private Text port;
	/**
	 * These are the widgets that setControlsEnabled switches together. typeSelection is never
	 * added, so it can stay clickable while the options are disabled.
	 */
	private ArrayList controls = new ArrayList();
	private Label portLabel;
	Text loadCommand;
	Label loadCommandLabel;
	Button deleteOnExit;
	Button verbose;
	Button interactive;
	Button autoLogin;

	
	public TelnetComposite(TargetRemoteExecutionTab targetRemoteExecutionTab) {
		
		this.targetRemoteExecutionTab = targetRemoteExecutionTab;
		
	}
	
	public Composite createControl(Composite parent) {
		
		//Telnet label
		typeSelection = new Button(parent, SWT.RADIO);
		typeSelection.setText(getTypeTitle());
		
		// If making the font bold fails for any reason, the stack trace is printed and the radio
		// button keeps its default font.
		try {
			//Trying to set bold font style
			FontData fontData = typeSelection.getFont().getFontData()[0];
			fontData.setStyle(fontData.getStyle()|SWT.BOLD);
			final Font boldFont = new Font(parent.getDisplay(), fontData);
			typeSelection.setFont(boldFont);
			// The bold Font is created here and must be disposed explicitly, so its lifetime is
			// tied to the radio button through this listener.
			typeSelection.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					boldFont.dispose();
				}
			});
		} catch (Throwable t) {
			t.printStackTrace(System.err);
		}	
				
		// Selecting the radio button first reapplies the enablement rules and then notifies the
		// dialog, so the dialog sees the final widget states.
		typeSelection.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
				initControls();
				
				updateLaunchConfigurationDialog();
			}
		});
		

		
		//Telnet options
		Composite group = new Composite(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		group.setLayoutData(data);
		GridLayout layout = new GridLayout();
		layout.makeColumnsEqualWidth = true;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 2;
		group.setLayout(layout);
		
		// portGroup holds label/field pairs in two equal columns: port, load command, and then the
		// verbose checkbox.
		Composite portGroup =  new Composite(group, SWT.NONE);
		data = new GridData(GridData.FILL_HORIZONTAL);
		portGroup.setLayoutData(data);
		layout = new GridLayout();
		layout.makeColumnsEqualWidth = true;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 2;
		portGroup.setLayout(layout);
		
		portLabel = new Label(portGroup, SWT.NONE);
		portLabel.setText("Port:");
		
		port = new Text(portGroup, SWT.SINGLE | SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		port.setLayoutData(data);
		
		port.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		
		controls.add(portLabel);
		controls.add(port);
		
		
		loadCommandLabel = new Label(portGroup, SWT.NONE);
		loadCommandLabel.setText("Load command:");
		
		loadCommand = new Text(portGroup, SWT.SINGLE | SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		loadCommand.setLayoutData(data);
		
		loadCommand.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		
		controls.add(loadCommandLabel);
		controls.add(loadCommand);

		verbose = new Button(portGroup, SWT.CHECK);
		verbose.setText("Verbose mode");
		data = new GridData(GridData.FILL_HORIZONTAL);
		verbose.setLayoutData(data);
		
		verbose.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
				updateLaunchConfigurationDialog();	
			}
		});
		
		controls.add(verbose);
		
		// Spanning both columns of the outer group puts this checkbox on its own row.
		deleteOnExit = new Button(group, SWT.CHECK);
		data = new GridData();
		data.horizontalSpan = 2;
		deleteOnExit.setLayoutData(data);
		deleteOnExit.setText("Delete file on target after program termination");
		deleteOnExit.setToolTipText("Delete file on target after program termination");

		deleteOnExit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
				updateLaunchConfigurationDialog();	
			}
		});
		
		controls.add(deleteOnExit);
		
		interactive = new Button(group, SWT.CHECK);
		interactive.setText("Interactive Telnet session");
		data = new GridData();
		data.horizontalSpan = 2;
		interactive.setLayoutData(data);
		
		interactive.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// This is the same enablement rule as in initControls, applied at once when the
				// checkbox is toggled. Auto login is only usable in interactive mode.
				if (interactive.getSelection()) {
					loadCommandLabel.setEnabled(false);
					loadCommand.setEnabled(false);
					verbose.setEnabled(false);
					deleteOnExit.setEnabled(false);
					autoLogin.setEnabled(true);
					
				} else {
					loadCommandLabel.setEnabled(true);
					loadCommand.setEnabled(true);
					verbose.setEnabled(true);
					deleteOnExit.setEnabled(true);
					autoLogin.setEnabled(false);				
				}
				
				updateLaunchConfigurationDialog();
				
			}//widgetSelected()
			
		});
		
		controls.add(interactive);
		
		// The group has three columns. The two empty labels created below fill the first two
		// cells, so the auto-login checkbox lands in the third and appears indented.
		Composite autoLoginGroup = new Composite(group, SWT.NONE);
		data = new GridData(GridData.FILL_HORIZONTAL);
		autoLoginGroup.setLayoutData(data);
		layout = new GridLayout();
		layout.makeColumnsEqualWidth = false;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 3;
		autoLoginGroup.setLayout(layout);
		
		// Dummy label just to create a gap to indent the checkbox
		new Label(autoLoginGroup, SWT.NONE);
		new Label(autoLoginGroup, SWT.NONE);
			
		autoLogin = new Button(autoLoginGroup, SWT.CHECK);
		autoLogin.setText("Auto login");
		data = new GridData(GridData.FILL_HORIZONTAL);
		autoLogin.setLayoutData(data);



		autoLogin.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateLaunchConfigurationDialog();	
			}
		});
		
		controls.add(autoLogin);


		
		
		// The method returns the parent that was passed in, not the inner composite it created.
		return parent;
	}
	protected void updateLaunchConfigurationDialog() {
		
		targetRemoteExecutionTab.updateLaunchConfigurationDialog();
		
	}
	public String getTypeTitle() {
		
		return "Telnet";
	}
	
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		
	    // 23 is the standard Telnet port. initializeFrom uses the same value as its fallback.
	    config.setAttribute(ATTR_PORT, "23");
	    
	    // The default command runs on the target, so it takes the target's "/" whatever the
	    // machine running Eclipse uses: "./%b %a".
	    StringBuffer command = new StringBuffer(".");
		command.append("/");
		command.append("%b");
		command.append(" ");
		command.append("%a");
		
	    config.setAttribute(ATTR_LOAD_COMMAND, command.toString());
		
	}
	
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		
		// The type attribute is written only when Telnet is selected, and left as it is otherwise.
		// All the option values below are written either way.
		if (typeSelection.getSelection()) {
		    config.setAttribute("remoteExecutionType", "Telnet");
		}
		config.setAttribute(ATTR_PORT, port.getText());
		config.setAttribute(ATTR_LOAD_COMMAND, loadCommand.getText());
		config.setAttribute(ATTR_DELETE_ON_EXIT, deleteOnExit.getSelection());
		config.setAttribute("remoteExecutionVerbose", verbose.getSelection());
		config.setAttribute(ATTR_INTERACTIVE, interactive.getSelection());
		config.setAttribute(ATTR_INTERACTIVE_AUTOLOGIN, autoLogin.getSelection());
		
	}
	
	public void initializeFrom(ILaunchConfiguration config) {
		
		try {
			// If no type is stored, "none" is used, which leaves the radio button deselected. Only
			// the exact string "Telnet" selects it.
			String remoteExecutionType = config.getAttribute("remoteExecutionType", "none");
			
			if (remoteExecutionType.equals("Telnet")) {
				typeSelection.setSelection(true);
			} else {
				typeSelection.setSelection(false);
			}

			port.setText(config.getAttribute(ATTR_PORT, "23"));
			// The fallback here is an empty string, not the "./%b %a" command from setDefaults. A
			// configuration without that attribute therefore shows an empty field, which validate
			// reports when Telnet is selected and not interactive.
			loadCommand.setText(config.getAttribute(ATTR_LOAD_COMMAND, ""));
			deleteOnExit.setSelection(config.getAttribute(ATTR_DELETE_ON_EXIT, false));
			verbose.setSelection(config.getAttribute("remoteExecutionVerbose", false));
			interactive.setSelection(config.getAttribute(ATTR_INTERACTIVE, false));
			autoLogin.setSelection(config.getAttribute(ATTR_INTERACTIVE_AUTOLOGIN, false));
			
		} catch (CoreException e) {
			System.err.println("Jamaica Plugin: Error loading values from telnet launch config");
			e.printStackTrace();
		}
	}
	/**
	 * validate only ever sets an error message. It never clears one, and it checks nothing when
	 * Telnet is not selected or interactive mode is on.
	 */
	protected void validate() {
		
		if (typeSelection.getSelection()) {
			if (!interactive.getSelection()) {
				if (loadCommand.getText().length() < 1) {
					targetRemoteExecutionTab.setErrorMessage("No load command spcified.");
				}
			}
		}//if
		
	}
	
	/**
	 * This overload leaves the enabled state of the radio button unchanged.
	 */
	protected void setControlsEnabled(boolean setting) {
		setControlsEnabled(setting, false);
	}
	
	protected void setControlsEnabled(boolean setting, boolean setType) {
		
		Iterator i = controls.iterator();
		while (i.hasNext()) {
			((Control) (i.next())).setEnabled(setting);
		}	
		if (setType) {
			typeSelection.setEnabled(setting);
		}

		
	}
	
	/**
	 * When Telnet is selected, the tab's general controls and this panel are enabled, and then the
	 * interactive rule is applied. Otherwise the options are disabled but the radio button is kept
	 * enabled so Telnet can still be chosen.
	 */
	protected void initControls() {
		
		if (typeSelection.getSelection()) {
			
			targetRemoteExecutionTab.setGeneralControlsEnabled(true);
			
			//Enable all the controls
			setControlsEnabled(true, true);
			
			if (interactive.getSelection()) {
				loadCommandLabel.setEnabled(false);
				loadCommand.setEnabled(false);
				verbose.setEnabled(false);
				deleteOnExit.setEnabled(false);
				autoLogin.setEnabled(true);
				
			} else {
				loadCommandLabel.setEnabled(true);
				loadCommand.setEnabled(true);
				verbose.setEnabled(true);
				deleteOnExit.setEnabled(true);	
				autoLogin.setEnabled(false);
			}		
			
		} else {
			
			//Disable the controls for this remote execution type
			setControlsEnabled(false, false);
			typeSelection.setEnabled(true);
		}		
		

																		
	}//initControls()

}
