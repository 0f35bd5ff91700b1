/*
 * Builds the launch-dialog tab for choosing which Jamaica emulator binary runs an Xlet.
 * createControl builds radio buttons for the XLET_EMU types that fit the dialog's mode, plus an
 * ALTERNATE button with a field for a custom binary name. initializeFrom resolves the distribution
 * from the configuration's JRE container, hides emulators it lacks and selects the stored type.
 * performApply writes the chosen type back into the VM-install-type-specific attribute map.
 * createControl must run first, since the other methods use its widgets and the mode it records.
 */
package com.norrerel.jamaica.eclipse.microlauncher.vm;

import com.norrerel.jamaica.eclipse.core.AbstractJamaicaDistribution.VMType;
import com.norrerel.jamaica.eclipse.microlauncher.JamaicaDistribution;
import com.norrerel.jamaica.eclipse.microlauncher.MicroLauncherPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class EmulatorLaunchConfigurationTab extends AbstractLaunchConfigurationTab {

	/**
	 * Key inside the VM-install-type-specific attribute map whose value is a VMType constant name,
	 * read back with VMType.valueOf.
	 */
	public static final String VM_TYPE_ATTRIBUTE = "com.norrerel.jamaica.eclipse.microlauncher.vm.VM_TYPE";
	public static final String ATTR_START_ARGS = "com.norrerel.jamaica.eclipse.microlauncher.attr.START_ARGS";
	public static final String ATTR_SECURE_CONF = "com.norrerel.jamaica.eclipse.microlauncher.attr.SECURE_CONF";
	public static final String ATTR_FONT_PROP = "com.norrerel.jamaica.eclipse.microlauncher.attr.FONT_PROP";
	public static final String ATTR_XLET_INSTALL = "com.norrerel.jamaica.eclipse.microlauncher.attr.XLET_INSTALL";
	public static final String ATTR_XLET_EXTENSION = "com.norrerel.jamaica.eclipse.microlauncher.attr.XLET_EXTENSION";
	public static final String ATTR_EXTENSION = "com.norrerel.jamaica.eclipse.microlauncher.attr.EXTENSION";
	public static final String ATTR_VERBOSE_LEVEL = "com.norrerel.jamaica.eclipse.microlauncher.attr.VERBOSE_LEVEL";
	public static final String ATTR_IS_DAEMON = "com.norrerel.jamaica.eclipse.microlauncher.attr.DAEMON";
	public static final String ATTR_AUTO_START_DAEMON = "com.norrerel.jamaica.eclipse.microlauncher.attr.AUTO_START_DAEMON";
	public static final String ATTR_IS_264_OR_NEWER = "com.norrerel.jamaica.eclipse.microlauncher.attr.IS_264_OR_NEWER";
	public static final String ATTR_THEME = "com.norrerel.jamaica.eclipse.microlauncher.attr.THEME";
	/**
	 * Key in the same map holding the ALTERNATE binary's file name, resolved against the host
	 * target's bin directory.
	 */
	public static final String VM_BINARY_NAME_ATTRIBUTE = "com.norrerel.jamaica.eclipse.microlauncher.vm.VM_BINARY_NAME";

	private Text vmAlternateText;
	/**
	 * Run mode until createControl reads the dialog's mode; it decides which emulator buttons are
	 * built and the fallback type in performApply and setDefaults.
	 */
	private String dialogMode = ILaunchManager.RUN_MODE;

	/**
	 * Buttons currently offered for selection; initializeFrom removes emulators whose binary is
	 * missing and adds them back when it is found again, and performApply reads only this map.
	 */
	private Map<VMType, Button> shownVMs = new HashMap<>();
	/**
	 * Every button built by createControl, kept so initializeFrom can revisit buttons it removed
	 * from shownVMs earlier.
	 */
	private Map<VMType, Button> allVMs = new HashMap<>();

	@Override
	public void createControl(Composite parent) {

		if (getLaunchConfigurationDialog() != null)
			dialogMode = getLaunchConfigurationDialog().getMode();

		Composite composite = new Composite(parent, parent.getStyle());
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group group = new Group(composite, SWT.NONE);
		GridLayout groupLayout = new GridLayout();
		groupLayout.numColumns = 2;
		group.setLayout(groupLayout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		group.setLayoutData(data);
		group.setText(LaunchingMessages.JamaicaVMLaunchConfigurationTab_executableGroup_name);


		for (VMType curVmType : VMType.values()) {
			// Show all XLET_EMU*  VMs which fit the mode of the launch tab dialog
			// Make exception for ALTERNATE VM, which is shown always as selectable but disabled as long as the alternate VM is not selected.
			if (curVmType.name().startsWith("XLET_EMU") && vmFitsLaunchDialogMode(curVmType) ) {
				data = new GridData(SWT.BEGINNING);
				data.horizontalSpan = 2;
				Button b = new Button(group, SWT.RADIO);
				b.setText(curVmType.getDescription());
				b.setToolTipText(curVmType.getTooltipText());
				b.addSelectionListener(selectionAdapter);
				b.setLayoutData(data);

				shownVMs.put(curVmType, b);
			}
			else if (curVmType.name().equals("ALTERNATE")) {
				data = new GridData(SWT.BEGINNING);
				data.horizontalSpan = 1;
				Button b = new Button(group, SWT.RADIO);
				b.setText(curVmType.getDescription());
				b.setToolTipText(curVmType.getTooltipText());
				b.addSelectionListener(selectionAdapter);
				b.setLayoutData(data);

				shownVMs.put(curVmType, b);

				data = new GridData(GridData.FILL_HORIZONTAL);
				vmAlternateText = new Text(group, SWT.BORDER|SWT.SINGLE);
				// Editing the name revalidates the tab, because isValid checks the typed name
				// against the bin directory.
				vmAlternateText.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						EmulatorLaunchConfigurationTab.this.updateLaunchConfigurationDialog();
					}
				});
				vmAlternateText.setLayoutData(data);
			}
		}
		allVMs.putAll(shownVMs);
		setControl(composite);
	}

	private final SelectionListener selectionAdapter = new SelectionAdapter() {

		@Override
		public void widgetSelected(SelectionEvent se) {
			if (se.getSource() instanceof Button) {
				Button b = (Button)se.getSource();
				// ALTERNATE is recognised by its label; this works because initializeFrom adds
				// binary names only to the other buttons' labels.
				if (b.getText().equals(VMType.ALTERNATE.getDescription())) {
					vmAlternateText.setEnabled(b.getSelection());
				}
			}
			EmulatorLaunchConfigurationTab.this.updateLaunchConfigurationDialog();
		}
	};

	private boolean vmFitsLaunchDialogMode(VMType type) {
		// Any mode other than run or debug, such as profile, matches no type, so no emulator
		// buttons appear.
		if (dialogMode.equals(ILaunchManager.RUN_MODE) && !type.name().contains("DEBUG") ||
			dialogMode.equals(ILaunchManager.DEBUG_MODE) && type.name().contains("DEBUG"))
			return true;
		else
			return false;
	}

	private JamaicaDistribution getDistribution(ILaunchConfiguration launchConfig) {
		// Null when no JRE container is named, it resolves to no VM install, or the install has no
		// location; a CoreException is logged and also gives null.
		JamaicaDistribution dist = null;
		try {
			String jreContainer = launchConfig.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH, (String)null);
			if (jreContainer != null) {
				IVMInstall vmInstall = JavaRuntime.getVMInstall(new Path(jreContainer));
				File installLocation = (vmInstall != null) ? vmInstall.getInstallLocation() : null;
				if (installLocation != null) {
					dist = JamaicaDistribution.findOrSetupDistribution(MicroLauncherPlugin.normalize(installLocation.getAbsolutePath()));
				}
			}
		} catch (CoreException ce) {
			MicroLauncherPlugin.log(ce);
		}
		return dist;
	}

	private String getAlternateVMBinaryName(ILaunchConfiguration configuration) {
		String binName = null;
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> attributeMap = configuration.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE_SPECIFIC_ATTRS_MAP, (Map<String, String>)null);
			if (attributeMap != null && attributeMap.get(VM_BINARY_NAME_ATTRIBUTE) != null) {
				binName = attributeMap.get(VM_BINARY_NAME_ATTRIBUTE);
			}
		} catch (CoreException ce) {
			MicroLauncherPlugin.log(ce);
		}
		return binName;
	}

	private VMType getVMType(ILaunchConfiguration configuration) {
		VMType type = VMType.XLET_EMU_DEFAULT; //use default
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> attributeMap = configuration.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE_SPECIFIC_ATTRS_MAP, (Map<String, String>)null);
			if (attributeMap != null && attributeMap.get(VM_TYPE_ATTRIBUTE) != null) {
				// An unknown name makes valueOf throw IllegalArgumentException, which this method
				// does not catch.
				type = VMType.valueOf(attributeMap.get(VM_TYPE_ATTRIBUTE));
			}
		} catch (CoreException ce) {
			MicroLauncherPlugin.log(ce);
		}
		return type;
	}

	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		JamaicaDistribution dist = getDistribution(launchConfig);
		if (dist == null) {
			setErrorMessage(LaunchingMessages.JamaicaVMLaunchConfigurationTab_Associated_Jamaica_distribution_is_unavailable__);
			return false;
		}

		String vmExePath = null;
		VMType vmtype = getVMType(launchConfig);
		// ALTERNATE uses the name currently in the text field, so 'myvm' becomes the bin directory
		// path plus '/myvm', which must be an existing regular file.
		if (!vmtype.equals(VMType.ALTERNATE))
			vmExePath = dist.getVM(vmtype);
		else {
			String binPath = MicroLauncherPlugin.normalize(dist.getTargetBinDirectory(dist.getHostTarget()) + "/" + vmAlternateText.getText());
			File vmFile = new File(binPath);
			if (vmFile.isFile())
				vmExePath = vmFile.getAbsolutePath();
		}

		if (vmExePath == null) {
			setErrorMessage(LaunchingMessages.JamaicaVMLaunchConfigurationTab_The_VM_is_not_available_in_the_selected_Jamaica_distribution__);
			return false;
		}
		setErrorMessage(null);
		return true;
	}

	@Override
	public String getName() {
		return LaunchingMessages.common_JamaicaVM;
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		// The stored type is read first so the loop below can select its button once availability
		// is known.
		VMType defaultVmType = getVMType(configuration);
		updateLaunchConfigurationDialog();

		JamaicaDistribution dist = getDistribution(configuration);

		if (dist != null) {

			// Iterates over every button, since entries are added to and removed from shownVMs
			// inside the loop.
			for (Map.Entry<VMType, Button> entry : allVMs.entrySet()) {

				VMType curType = entry.getKey();
				String curVMPath = null;
				boolean vmBinaryAvailable = false;

				if (!curType.equals(VMType.ALTERNATE)) {
					curVMPath = dist.getVM(curType);
				}
				else {
					String altBinaryName = getAlternateVMBinaryName(configuration);
					if (altBinaryName == null || altBinaryName.isEmpty()) {
						// No alternate binary configured: fall back to the emulator of the dialog mode
						if (dialogMode.equals(ILaunchManager.DEBUG_MODE))
							curVMPath = dist.getVM(VMType.XLET_EMU_DEBUG);
						else
							curVMPath = dist.getVM(VMType.XLET_EMU_DEFAULT);
					}
					else {
						String binPath = MicroLauncherPlugin.normalize(dist.getTargetBinDirectory(dist.getHostTarget()) + "/" + altBinaryName);
						curVMPath = binPath;
					}
				}

				// A configured alternate name always counts as available here even if no such file
				// exists; only the fallback emulator lookup can leave ALTERNATE without a path.
				vmBinaryAvailable = (curVMPath != null) ? true : false;

				if (vmBinaryAvailable) {
					// Keeps the text after the last slash, so '/dist/bin/emu' gives 'emu'; a path
					// without a slash is kept whole.
					String vmBinaryName = curVMPath.substring(curVMPath.lastIndexOf("/") + 1);
					// Emulator buttons get the binary name added to their label; for ALTERNATE the
					// name goes into the field, so with no configured name the field shows the
					// fallback emulator's file name.
					if (!curType.equals(VMType.ALTERNATE))
						entry.getValue().setText(curType.getDescription() + " (" + vmBinaryName + ")");
					else
						vmAlternateText.setText( vmBinaryName );
				}

				// Emulators missing from the distribution are hidden and left out of shownVMs, so
				// performApply cannot choose them. ALTERNATE is never hidden here.
				Button radiobutton = entry.getValue();
				boolean shown = curType.equals(VMType.ALTERNATE) || vmBinaryAvailable;
				// Hiding also sets the GridData exclude flag so GridLayout leaves no gap, which
				// takes effect when the parent is laid out again below.
				radiobutton.setVisible(shown);
				((GridData) radiobutton.getLayoutData()).exclude = !shown;
				if (shown)
					shownVMs.put(curType, radiobutton);
				else
					shownVMs.remove(curType);

				// A button is selected only for the stored type with an available binary; if that
				// binary is missing nothing is selected and performApply falls back to the mode's
				// default type.
				if (shownVMs.containsKey(curType))
					shownVMs.get(curType).setSelection(defaultVmType.equals(curType) && vmBinaryAvailable);
			}

			// The field is editable only while ALTERNATE is selected; ALTERNATE is always in
			// shownVMs here, since the loop never hides it.
			vmAlternateText.setEnabled(shownVMs.get(VMType.ALTERNATE).getSelection());
			vmAlternateText.getParent().layout();
		}
		updateLaunchConfigurationDialog();
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// A fresh map replaces the whole type-specific map, so a binary name stored earlier is
		// dropped unless ALTERNATE is chosen now.
		Map<String, String> attributeMap = new HashMap<>(1);

		VMType vmtype;

		if (dialogMode.equals(ILaunchManager.DEBUG_MODE))
			vmtype = VMType.XLET_EMU_DEBUG;
		else
			vmtype = VMType.XLET_EMU_DEFAULT;

		// Only shown buttons count, so a hidden emulator is never written even if its button still
		// holds a selection.
		for (Map.Entry<VMType, Button> entry : shownVMs.entrySet()) {
			if (entry.getValue().getSelection()) {
				vmtype = entry.getKey();
			}
		}

		attributeMap.put(VM_TYPE_ATTRIBUTE, vmtype.name());

		// Other types store no binary name, so getAlternateVMBinaryName returns null for them
		// later.
		if (vmtype.equals(VMType.ALTERNATE))
			attributeMap.put(VM_BINARY_NAME_ATTRIBUTE, vmAlternateText.getText());

		configuration.setAttribute(
				IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE_SPECIFIC_ATTRS_MAP, attributeMap);
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// Stores only the mode's default emulator type, with no alternate binary name.
		Map<String, String> attributeMap = new HashMap<>(1);

		if (dialogMode.equals(ILaunchManager.DEBUG_MODE))
			attributeMap.put(VM_TYPE_ATTRIBUTE, VMType.XLET_EMU_DEBUG.name());
		else
			attributeMap.put(VM_TYPE_ATTRIBUTE, VMType.XLET_EMU_DEFAULT.name());

		configuration.setAttribute(
				IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE_SPECIFIC_ATTRS_MAP, attributeMap);
	}
}
