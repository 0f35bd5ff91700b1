package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.target.TargetSiteAccess;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Provides a tab for remote execution.
 */
public class TargetRemoteExecutionTab 
	extends AbstractLaunchConfigurationTab
{
	/** The kinds of remote execution supported by the current software. Each tab has its own,
	from its construction, so setDefaults reaches them before createControl. */
	private RemoteExecutionType[] remoteExecutionTypes = new RemoteExecutionType[]{ 
		new TelnetComposite(this),
		new ExpectRemoteExecutionComposite(this),
		new ScriptRemoteExecutionComposite(this)
	};
	
	/** List of all controls that belong to the 'General settings' section, 
	excluding the button labeled 'Skip remote execution'. */
	private ArrayList generalControls = new ArrayList();

	/** Label that shows the heading 'General settings'. */ 
	private Label generalLabel;

	/** Text input field for the host's name. */
	private Text host;

	/** Label that shows the heading for the host input field. */
	private Label hostLabel;

	/** Text input field for the user's name. */
	private Text username;

	/** Label that shows the heading for the user's name input field. */
	private Label usernameLabel;

	/** Text input field for the password. */
	private Text password;

	/** Label that shows the heading for the password input field. */
	private Label passwordLabel;

	/** Text input field for additional arguments that will be passed 
	to commands executed remotely. */
	private Text arguments;

	/** Label for the text input field that configures additional 
	arguments to be passed to remote commands. */
	private Label argumentsLabel;

	/** Button for skipping remote execution. */
	private Button skipExecution;

	/** Label for the list of variables that can be used to specify
	remote command. */
	private Label noteTitle;

	/** List of variables with explanation for remote execution commands. */
	private Label note;
		
	/** 
	Constructs the visual composite for this tab. 
	*/	 
	public void createControl(Composite parent) {
		ScrolledComposite mainScrolledComposite = 
			new ScrolledComposite(parent, SWT.H_SCROLL|SWT.V_SCROLL);
		mainScrolledComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite innerControl = 
			new Composite(mainScrolledComposite, SWT.NONE);
		mainScrolledComposite.setContent(innerControl);
		innerControl.setLayout(new GridLayout()); 
		innerControl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL)); 
		// Here the scrolled composite itself is the tab's control, with no outer wrapper.
		setControl(mainScrolledComposite);				
		
		// Creation order is display order: the skip button, then general settings, then each
		// remote execution type.
		createSkipComposite(innerControl);
		createGeneralComposite(innerControl);
		// Add controls from all supported remote execution modes
		for(int i = 0; i < remoteExecutionTypes.length; i++) {
			// Spacers go only between types, never before the first.
			if(i != 0) {
				createSpaceComponent(innerControl);
			}
			remoteExecutionTypes[i].createControl(innerControl);
		}
		// Set scrollbars
		Point preferedSize = innerControl.computeSize(SWT.DEFAULT,SWT.DEFAULT);
		// The minimum size is taken from the preferred size after all sections exist, so it must
		// stay after their creation.
		mainScrolledComposite.setExpandVertical(true);
		mainScrolledComposite.setMinWidth(preferedSize.x);
		mainScrolledComposite.setExpandHorizontal(true);
		mainScrolledComposite.setMinHeight(preferedSize.y);
	}
	
	/**
	Creates the bold button for skipping remote execution.
	*/
	private void createSkipComposite(Composite parent) {
		skipExecution = new Button(parent, SWT.RADIO);
		skipExecution.setText("Skip remote execution");
		try {
			// Derives bold from the first font data entry. If this fails, the button keeps the
			// default font and still works.
			FontData boldFontData = skipExecution.getFont().getFontData()[0];
			boldFontData.setStyle(boldFontData.getStyle() | SWT.BOLD);
			Font boldFont = new Font(parent.getDisplay(), boldFontData);
			skipExecution.setFont(boldFont);
			disposeFontWith(skipExecution, boldFont);
		} catch(Throwable e) {
			e.printStackTrace(System.err);
		}
		skipExecution.addSelectionListener(
			new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Selecting skip disables every control without clearing values, so the
					// entered settings are still stored by performApply.
					setAllControlsEnabled(false, false);
					updateLaunchConfigurationDialog();
				}
			}
		);
	}
	
	/**
	Create a composite with the info label which explains
	the variables which can be used in remote commands.
	*/
	private void createVariablesInfoComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING|GridData.HORIZONTAL_ALIGN_CENTER|GridData.FILL_HORIZONTAL);
		gridData.verticalSpan = 4;
		composite.setLayoutData(gridData);
		GridLayout layoutData = new GridLayout();
		layoutData.marginHeight = 0;
		layoutData.marginWidth = 20;
		layoutData.numColumns = 1;
		composite.setLayout(layoutData); 
		noteTitle = new Label(composite, SWT.NONE);
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		noteTitle.setLayoutData(gridData);
		noteTitle.setText("The arguments and command fields accept the \nfollowing variables:");
		generalControls.add(noteTitle);
		note = new Label(composite, SWT.NONE);
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		note.setLayoutData(gridData);
		try {
			// A fixed-pitch font keeps the variable column aligned. If creating it fails, the
			// default font is used.
			Font font = new Font(note.getDisplay(), "Courier", 10, SWT.NORMAL);
			note.setFont(font);
			disposeFontWith(note, font);
		} catch(Throwable e) {
			e.printStackTrace(System.err);
		}
		note.setText(
			" %h   Host\n" +
			" %u   Username\n" +
			" %p   Password\n" +
			" %a   Arguments\n" + 
			" %f   Absolute path of application (on host)\n" + 
			" %d   Remote directory\n" + 
			" %b   Name of application (on target)\n");
		// Title and list are in generalControls, so they gray out together with the general
		// settings.
		generalControls.add(note);
	}

	private void createSpaceComponent(Composite parent) {
		new Label(parent, SWT.NULL);
	}

	private static void disposeFontWith(Control control, final Font font) {
		control.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				font.dispose();
			}
		});
	}
	
	/**
	Create tab components for 'General settings' which means
	everything except the remote execution mode.
	*/
	private void createGeneralComposite(Composite parent) {
		generalLabel = new Label(parent, SWT.NONE); 
		generalLabel.setText("General settings");
		try {
			FontData boldFontData = generalLabel.getFont().getFontData()[0];
			boldFontData.setStyle(boldFontData.getStyle() | SWT.BOLD);
			Font boldFont = new Font(parent.getDisplay(), boldFontData);
			generalLabel.setFont(boldFont);
			disposeFontWith(generalLabel, boldFont);
		} catch(Throwable e) {
			e.printStackTrace(System.err);
		}
		generalControls.add(generalLabel);
		Composite controlsComposite = new Composite(parent, SWT.NONE);
		controlsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout controlsLayout = new GridLayout();
		controlsLayout.makeColumnsEqualWidth = true;
		controlsLayout.marginHeight = 0;
		controlsLayout.marginWidth = 0;
		controlsLayout.numColumns = 2;
		controlsComposite.setLayout(controlsLayout);
		Composite leftComposite = new Composite(controlsComposite, SWT.NONE);
		leftComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout leftLayout = new GridLayout();
		leftLayout.makeColumnsEqualWidth = true;
		leftLayout.marginHeight = 0;
		leftLayout.marginWidth = 0;
		leftLayout.numColumns = 2;
		leftComposite.setLayout(leftLayout);
		hostLabel = new Label(leftComposite, SWT.NONE);
		hostLabel.setText("Host:");
		host = new Text(leftComposite, SWT.SINGLE|SWT.BORDER);
		GridData hostData = new GridData(GridData.FILL_HORIZONTAL);
		host.setLayoutData(hostData);
		host.addModifyListener(
			new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					updateLaunchConfigurationDialog();
				}
			}
		);
		generalControls.add(hostLabel);
		generalControls.add(host);
		// The info composite goes into the right column of controlsComposite. The fields go into
		// leftComposite, so creating it between the host and username rows does not split the left
		// column.
		createVariablesInfoComposite(controlsComposite);
		usernameLabel = new Label(leftComposite, SWT.NONE);
		usernameLabel.setText("Username:");
		username = new Text(leftComposite, SWT.SINGLE|SWT.BORDER);
		GridData usernameData = new GridData(GridData.FILL_HORIZONTAL);
		username.setLayoutData(usernameData);
		username.addModifyListener(
			new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					updateLaunchConfigurationDialog();
				}
			}
		);
		generalControls.add(usernameLabel);
		generalControls.add(username);
		passwordLabel = new Label(leftComposite, SWT.NONE);
		passwordLabel.setText("Password:");
		password = new Text(leftComposite, SWT.SINGLE|SWT.BORDER);
		// The echo character masks the password only on screen.
		password.setEchoChar('*');
		GridData passwordData = new GridData(GridData.FILL_HORIZONTAL);
		password.setLayoutData(passwordData);
		password.addModifyListener(
			new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					updateLaunchConfigurationDialog();
				}
			}
		);
		generalControls.add(passwordLabel);
		generalControls.add(password);
		argumentsLabel = new Label(leftComposite, SWT.NONE);
		argumentsLabel.setText("Arguments:");
		arguments = new Text(leftComposite, SWT.SINGLE|SWT.BORDER);
		GridData argumentsData = new GridData(GridData.FILL_HORIZONTAL);
		arguments.setLayoutData(argumentsData);
		arguments.addModifyListener(
			new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					updateLaunchConfigurationDialog();
				}
			}
		);
		generalControls.add(argumentsLabel);
		generalControls.add(arguments);
	}

	/** Get the remote execution types for this tab. */
	public RemoteExecutionType[] getTypes() {
		return remoteExecutionTypes;
	}
	
	/** 
	Sets all controls in this tab enabled/disabled/grayed. 
	This method calls the same methods in each RemoteExecutionType.
	**/
	public void setAllControlsEnabled(boolean enabled) {
		// The one-argument form always passes clearValues as true.
		setAllControlsEnabled(enabled, true);
	}

	/** 
	Sets all controls in this tab enabled/disabled/grayed. 
	This method calls the same methods in each RemoteExecutionType. 
	*/
	public void setAllControlsEnabled(boolean enabled, boolean clearValues) {
		// clearValues is passed only to the types. The general fields are never cleared here.
		setGeneralControlsEnabled(enabled);
		for(int i = 0; i < remoteExecutionTypes.length; i++) {
			remoteExecutionTypes[i].setControlsEnabled(enabled, clearValues);
		}
	}

	/** 
	Sets general controls in this tab enabled/disabled/grayed. 
	The remote host execution type is ignored. 
	*/
	public void setGeneralControlsEnabled(boolean enabled) {
		Iterator it = generalControls.iterator();
		// The host field is also made read-only, in addition to being disabled through
		// generalControls.
		host.setEditable(enabled);
		while(it.hasNext()) {
			((Control)it.next()).setEnabled(enabled);
		}
	}
	
	/** 
	Updates the launch configuration dialog and validates the current input. 
	*/
	public void updateLaunchConfigurationDialog() {
		// Overridden to make the method public, so code holding a reference to this tab can
		// trigger revalidation.
		super.updateLaunchConfigurationDialog();
	}
	
	/** 
	Sets up the default values of the launch configuration. This does not
	apply the changes to the current configuration.
	*/
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		// The config must be current before the types' setDefaults run.
		TargetSiteAccess.setCurrentConfig(config);
		// "none" means the skip button is selected when this config is loaded.
		config.setAttribute("remoteExecutionType", "none");
		for(int i = 0; i < remoteExecutionTypes.length; i++) {
			remoteExecutionTypes[i].setDefaults(config);
		}
	}
	
	
	/** Initializes the tab's controls with the information that has been saved in
	the launch configuration. */
	public void initializeFrom(ILaunchConfiguration config) {
		try {
			// A failure here is only printed. The values are still read from config below.
			TargetSiteAccess.setCurrentConfig(config.getWorkingCopy());
		} catch(CoreException ce) {
			ce.printStackTrace();
		}
		String downloadHost = "";
		String downloadUsername = "";
		// "host" applies only if reading fails before target is read. A missing target attribute
		// yields "", which is not "host", so skip stays enabled and the types' initControls runs.
		String target = "host";
		try {
			downloadHost = config.getAttribute("downloadHost", "");
			downloadUsername = config.getAttribute("downloadUsername", "");
		} catch(CoreException ce) {
			ce.printStackTrace();
		}
		try {
			if(config.getAttribute("remoteExecutionType", "none").equals("none")) {
				skipExecution.setSelection(true);
			} else {
				skipExecution.setSelection(false);
			}
		} catch(CoreException ce) {
			ce.printStackTrace();
		}
		try {
			String executionHost = config.getAttribute("remoteExecutionHost", "");
			// An empty execution host falls back to the download host. Example: downloadHost is
			// "a" and remoteExecutionHost is "", so the field shows "a", and performApply then
			// stores "a".
			if(downloadHost.length() > 0 && executionHost.length() < 1) {
				host.setText(downloadHost);
			} else {
				host.setText(executionHost);
			}
			// This attribute key must stay identical to the one written in performApply, or the
			// stored username is never read back.
			String executionUsername = config.getAttribute("remoteExecutionUername", "");
			if(!downloadUsername.equals("") && executionUsername.equals("")) {
				username.setText(downloadUsername);
			} else {
				username.setText(executionUsername);
			}
			password.setText(config.getAttribute("remoteExecutionPassword",
				TargetSiteAccess.getPassword(host.getText(), username.getText(), "")));
			arguments.setText(config.getAttribute("remoteExecutionArguments", ""));
			target = config.getAttribute("target", "");
		} catch(CoreException ce) {
			System.err.println("Jamaica Plugin: Error loading values from telnet launch config");
			ce.printStackTrace();
		}
		// Each type reads its own attributes after the general fields are filled.
		for(int i = 0; i < remoteExecutionTypes.length; i++) {
			remoteExecutionTypes[i].initializeFrom(config);
		}
		// Everything starts disabled, and the one-argument form passes clearValues as true to each
		// type. For non-host targets, initControls then sets up each type's controls.
		setAllControlsEnabled(false); 
		skipExecution.setEnabled(false);
		// Remote execution applies only to non-host targets. For "host", every control, including
		// skip, stays disabled.
		if(!target.equals("host")) {
			skipExecution.setEnabled(true);
			for(int i = 0; i < remoteExecutionTypes.length; i++) {
				remoteExecutionTypes[i].initControls();
			}
		}
	}

	/** Stores the changes from the tab's controls in the target site
	config of this launch configuration. */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		TargetSiteAccess.setCurrentConfig(configuration);
		// Only "none" is written here. Otherwise the stored type stays as it was unless a type's
		// performApply writes it.
		if(skipExecution.getSelection()) {
			configuration.setAttribute("remoteExecutionType", "none");
		}
		configuration.setAttribute("remoteExecutionHost", host.getText());
		configuration.setAttribute("remoteExecutionUername", username.getText());
		// The password goes to the secure storage, not into the configuration file.
		TargetSiteAccess.setPassword(host.getText(), username.getText(), password.getText());
		configuration.removeAttribute("remoteExecutionPassword");
		configuration.setAttribute("remoteExecutionArguments", arguments.getText());
		// Stores the configuration's own name as its config id.
		configuration.setAttribute(TargetMainTab.ATTR_CONFIG_ID, configuration.getName());
		for(int i = 0; i < remoteExecutionTypes.length; i++) {
			remoteExecutionTypes[i].performApply(configuration);
		}
	}

	/** 
	Overridden in order to validate any changes.	
	*/
	public boolean isValid(ILaunchConfiguration config) {
		// Cleared first, so any message left afterwards comes from a type's validate call.
		setErrorMessage(null);
		for(int i = 0; i < remoteExecutionTypes.length; i++) {
			remoteExecutionTypes[i].validate();
		}
		// Selecting skip discards any type's error, so a skipped configuration is always valid.
		if(skipExecution.getSelection()) {
			setErrorMessage(null);
		}
		return (getErrorMessage() == null);
	}

	/**
	Sets or resets the error message for the current launch configuration.
	@param errorMessage Set or unset the error message. In order to unset the
		message, set errorMessage to null.
	*/
	protected void setErrorMessage(String errorMessage) {
		// Protected also gives access within this package.
		super.setErrorMessage(errorMessage);
	}

	/** Returns the name of this tab. This is "Remote Execution". */
	public String getName() {
		return "Remote Execution";
	}
}
