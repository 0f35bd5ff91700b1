/*
 * Builds the "Main" tab of a launch configuration dialog, where the user picks a target, a remote
 * directory and a program name, and moves these values between the widgets and the launch
 * configuration's attributes. createControl builds the widgets once, initializeFrom loads the
 * attributes into them and decides which are enabled, and performApply writes them back. The
 * stored target "host" is shown in the combo as the LOCALHOST text and turned back into "host" on
 * apply, so the combo text and the attribute differ only for that entry. The needsDownload flag is
 * cleared on load, set by typing in the remote directory field, and stored only when set.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.JavaProjectTypes;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * This tab provides access to general configuration parameters
 * for target specific operations.
 */
public class TargetMainTab 
	extends AbstractLaunchConfigurationTab{

	/** Target selection attribute */
	public static final String ATTR_TARGET = "target";

	/** The directory on the remote host where the application will
	be downloaded. */
	public static final String ATTR_REMOTE_DIRECTORY = "remoteDirectory";

	/** The target specific name of the application. */
	public static final String ATTR_PROGRAM_NAME = "programName";

	/** The id of the launch config associated with the current 
	target. */
	public static final String ATTR_CONFIG_ID = "configID";
	
	/** Use the target specific application name instead of
	the generated one. */
	public static final String ATTR_USE_GLOBAL_PROGRAM_NAME = "useGlobalProgramName";
	
	/** The path to the built application. */
	public static final String ATTR_PATH_BUILT_APPLICATION = "pathBuiltApplication";
	/**
	 * Display text that stands for the "host" target; comparing the combo text with it decides
	 * whether the remote-only controls are enabled.
	 */
	private final String LOCALHOST = "Execute application on localhost";
	
	Combo targetCombo;

	private Label remoteDirectoryLabel;
	private Text remoteDirectory;
	Button useGlobalProgramName;
	Text programName;
	/**
	 * performApply writes the "needsDownload" attribute only while this is true, so an apply never
	 * stores false.
	 */
	boolean needsDownload = false;
	
	public void createControl(Composite parent) {
		Composite control = new Composite(parent, SWT.NULL);
		setControl(control);
		control.setLayout(new GridLayout());
		control.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The scrolled composite shows innerControl; its minimum size is set at the end from
		// innerControl's preferred size, so scrollbars appear only when the dialog is smaller than
		// the content.
		ScrolledComposite mainScrolledComposite = new ScrolledComposite(control, SWT.H_SCROLL|SWT.V_SCROLL);
		mainScrolledComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite innerControl = new Composite(mainScrolledComposite, SWT.NONE);
		mainScrolledComposite.setContent(innerControl);
		innerControl.setLayout(new GridLayout());
		innerControl.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite targetsComponent = new Composite(innerControl, SWT.NONE);
		targetsComponent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout targetsLayout = new GridLayout();
		targetsLayout.makeColumnsEqualWidth = true;
		targetsLayout.marginHeight = 0;
		targetsLayout.marginWidth = 0;
		targetsLayout.numColumns = 2;
		targetsComponent.setLayout(targetsLayout);
		createSelectionComp(targetsComponent);
		// The two-column grid is filled in order: the span-2 note, two empty cells, the target
		// selector, then these three labels fill the cell beside the selector and one blank row,
		// so the utilities composite starts a new row in the first column.
		new Label(targetsComponent, SWT.NULL);
		new Label(targetsComponent, SWT.NULL);
		new Label(targetsComponent, SWT.NULL);
		createUtilsComponent(targetsComponent);
		// Set scrollbars
		Point preferedSize = innerControl.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// The preferred size is computed only after all children exist, so the minimum size covers
		// every control.
		mainScrolledComposite.setExpandVertical(true);
		mainScrolledComposite.setMinWidth(preferedSize.x);
		mainScrolledComposite.setExpandHorizontal(true);
		mainScrolledComposite.setMinHeight(preferedSize.y);
	}
	
	private void createSelectionComp(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		composite.setLayoutData(gridData);
		GridLayout targetLabelLayout = new GridLayout();
		targetLabelLayout.marginHeight = 0;
		targetLabelLayout.marginWidth = 0;
		composite.setLayout(targetLabelLayout);
		Label designatedTargetLabel = new Label(composite, SWT.NULL);
		designatedTargetLabel.setText("If supported by the target, FTP and Telnet can be\nused to download and start your application remotely.\nOtherwise provide your own script that performs these tasks.");
		new Label(parent, SWT.NULL);
		new Label(parent, SWT.NULL);
		Composite targetLabelComp = new Composite(parent, SWT.NONE);
		targetLabelComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout targetInfoLayout = new GridLayout();
		targetInfoLayout.marginHeight = 0;
		targetInfoLayout.marginWidth = 0;
		targetInfoLayout.numColumns = 2;
		targetLabelComp.setLayout(targetInfoLayout);
		Label targetLabel = new Label(targetLabelComp, SWT.NULL);
		targetLabel.setText("Target:");
		targetCombo = new Combo(targetLabelComp, SWT.DROP_DOWN|SWT.READ_ONLY|SWT.SIMPLE);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		targetCombo.setLayoutData(gridData);
		// The combo lists the target names in the order this call returns them.
		String[] targets = TargetsPage.getTargetNames();
	
		fillComboBox(targetCombo, targets);
		// Each item exactly equal to "host" is replaced by LOCALHOST, so a list of "host" and one
		// other target shows LOCALHOST and that other name.
		for(int i = 0; i < targetCombo.getItems().length; i++) {
			if(targetCombo.getItem(i).equals("host")) {
				targetCombo.setItem(i, LOCALHOST);
			}
		}
		targetCombo.addSelectionListener(
			new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// For localhost, all four remote controls are disabled; otherwise they are
					// enabled, and programName is then disabled again unless the checkbox is
					// checked, because enableTargetLocalhostControls(true) enables it regardless
					// of the checkbox.
					if(targetCombo.getText().equals(LOCALHOST)) {
						enableTargetLocalhostControls(false);
					} else {
						enableTargetLocalhostControls(true);
						programName.setEnabled(useGlobalProgramName.getSelection());
					}
					updateLaunchConfigurationDialog();
				}
			}
		);
	}
	
	private void createUtilsComponent(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout utilsLayout = new GridLayout();
		utilsLayout.marginHeight = 0;
		utilsLayout.marginWidth = 0;
		utilsLayout.numColumns = 2;
		composite.setLayout(utilsLayout);
		remoteDirectoryLabel = new Label(composite, SWT.NULL);
		remoteDirectoryLabel.setText("Remote Directory");
		remoteDirectoryLabel.setToolTipText("Specifies the absolute path of the directory on the target where the application will be downloaded to");
		remoteDirectory = new Text(composite, SWT.SINGLE|SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		remoteDirectory.setLayoutData(gridData);
		// Only key releases mark a download as needed; setText in initializeFrom fires no key
		// event, so the flag cleared there stays false after loading.
		remoteDirectory.addKeyListener(
			new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					needsDownload = true;
					updateLaunchConfigurationDialog();
				}
			}
		);
		useGlobalProgramName = new Button(composite, SWT.CHECK);
		useGlobalProgramName.setText("Always use this program name");
		useGlobalProgramName.setToolTipText("Use always the same file name for any\napplication downloaded to this target.\nOtherwise, the name generated by the Builder will be used.");
		useGlobalProgramName.addSelectionListener(
			new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// The program name field is editable only while the checkbox is checked.
					programName.setEnabled(useGlobalProgramName.getSelection());
					updateLaunchConfigurationDialog();
				}
			}
		);
		programName = new Text(composite, SWT.SINGLE|SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		programName.setLayoutData(gridData);
		programName.addModifyListener(
			new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					updateLaunchConfigurationDialog();
				}
			}
		);
		new Label(composite, SWT.NULL);
	}
	
	/**
	 * Switches the remote directory label and field, the checkbox and the program name field
	 * together; a caller that enables them must afterwards apply the checkbox rule to programName
	 * itself.
	 */
	final void enableTargetLocalhostControls(boolean enabled) {
		remoteDirectoryLabel.setEnabled(enabled);
		remoteDirectory.setEnabled(enabled);
		useGlobalProgramName.setEnabled(enabled);
		programName.setEnabled(enabled);
	}
	
	private void fillComboBox(Combo combo, String[] texts) {
		for(int i = 0; i < texts.length; i++) {
			combo.add(texts[i]);
		}
	}

	/**
	 * Only the checkbox (checked) and the program name ("a.out") get defaults; target and remote
	 * directory stay unset, so initializeFrom reads "" for both.
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(TargetMainTab.ATTR_USE_GLOBAL_PROGRAM_NAME, true);
		configuration.setAttribute(TargetMainTab.ATTR_PROGRAM_NAME, "a.out");
	}
	
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			// Hands a working copy of the configuration to JavaProjectTypes before any attribute
			// is read.
			JavaProjectTypes.setCurrentConfig(configuration.getWorkingCopy());
			needsDownload = false;
			// A stored "host" is shown as LOCALHOST; any other target, including the "" default,
			// is written into the combo as it is.
			if(configuration.getAttribute(TargetMainTab.ATTR_TARGET, "").equals("host")) {
				targetCombo.setText(LOCALHOST);
			} else {
				targetCombo.setText(configuration.getAttribute(TargetMainTab.ATTR_TARGET, ""));
			}
			remoteDirectory.setText(configuration.getAttribute(TargetMainTab.ATTR_REMOTE_DIRECTORY, ""));
			useGlobalProgramName.setSelection(configuration.getAttribute(TargetMainTab.ATTR_USE_GLOBAL_PROGRAM_NAME, true));
			programName.setText(configuration.getAttribute(TargetMainTab.ATTR_PROGRAM_NAME, "a.out"));
		} catch(CoreException ce) {
			// When reading fails, the fields not yet set keep their earlier contents, and the
			// enabling step below still runs.
			System.err.println("Jamaica Plugin: Error loading values from target site config");
		}
		// Runs outside the try, so the enabled state always follows the combo text even after a
		// failed load; a non-localhost target with the checkbox unchecked leaves programName
		// disabled.
		if(targetCombo.getText().equals(LOCALHOST)) {
			enableTargetLocalhostControls(false);
		} else {
			enableTargetLocalhostControls(true);
			if(!useGlobalProgramName.getSelection()) {
				programName.setEnabled(false);
			}
		}
	}
	
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// Reverses the display mapping from initializeFrom, so the attribute holds "host" rather
		// than the LOCALHOST text.
		if(targetCombo.getText().equals(LOCALHOST)) {
			configuration.setAttribute(TargetMainTab.ATTR_TARGET, "host");
		} else {
			configuration.setAttribute(TargetMainTab.ATTR_TARGET, targetCombo.getText());
		}
		configuration.setAttribute(TargetMainTab.ATTR_REMOTE_DIRECTORY, remoteDirectory.getText());
		configuration.setAttribute(TargetMainTab.ATTR_USE_GLOBAL_PROGRAM_NAME, useGlobalProgramName.getSelection());
		configuration.setAttribute(TargetMainTab.ATTR_PROGRAM_NAME, programName.getText());
		if(needsDownload) {
			configuration.setAttribute("needsDownload", true);
		}
	}
	
	public String getName() {
		return "Main";
	}
}
