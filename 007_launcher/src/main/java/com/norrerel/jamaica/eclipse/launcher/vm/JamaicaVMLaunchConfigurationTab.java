package com.norrerel.jamaica.eclipse.launcher.vm;

import com.norrerel.jamaica.eclipse.core.AbstractJamaicaDistribution.VMType;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;
import com.norrerel.jamaica.eclipse.launcher.LauncherPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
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

/**
 * A launch configuration tab that displays and edits the VM binary name to use
 * for JamaicaVM launches.
 */
public class JamaicaVMLaunchConfigurationTab extends AbstractLaunchConfigurationTab
{
	/**
	 * The launch config attribute name for the vm type.
	 */
	public final static String VM_TYPE_ATTRIBUTE = "com.norrerel.jamaica.eclipse.launcher.vm.VM_TYPE";
	/**
	 * The launch config attribute name for the vm binary file name (used only
	 * with AlternateVM type).
	 */
	public final static String VM_BINARY_NAME_ATTRIBUTE = "com.norrerel.jamaica.eclipse.launcher.vm.VM_BINARY_NAME";

	private String dialogMode = ILaunchManager.RUN_MODE;
	private Text vmAlternateText;
	private Map<VMType, Button> shownVMs = new LinkedHashMap<>();
	private Map<VMType, Button> allVMs = new LinkedHashMap<>();
	private Composite topCompo;

	/**
	 * Creates a launch dialog tab displaying available VMs for a
	 * JamaicaVMLaunch dialog. The available VMs depend on the actual Jamaica
	 * (Java) configuration selected and are taken dynamically from it.
	 */
	public JamaicaVMLaunchConfigurationTab()
	{
		super();
	}

	/**
	 * This method creates the top level control for this launch configuration
	 * tab. Under normal conditions the control is a composite, however subclass
	 * implementations can modify the initial setup of the control in order to
	 * improve or alter the presentation provided by this tab. For example,
	 * SWT.SCROLL_BARS can be added to provide scrollbars for this tab.
	 * Regardless of the type of Control created, it must be a widget
	 * descendant.
	 * 
	 * @param parent
	 *            The parent component.
	 */
	@Override
	public void createControl(Composite parent)
	{
		if(getLaunchConfigurationDialog() != null)
		{
			dialogMode = getLaunchConfigurationDialog().getMode();
		}

		topCompo = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		topCompo.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 1;
		topCompo.setLayoutData(gd);

		Group btnGroup = new Group(topCompo, SWT.NONE);
		GridLayout groupLayout = new GridLayout(2, false);
		btnGroup.setLayout(groupLayout);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		btnGroup.setLayoutData(layoutData);
		btnGroup.setText(LaunchingMessages.JamaicaVMLaunchConfigurationTab_executableGroup_name);

		for(VMType curVmType : VMType.values())
		{
			// Only constants whose names start with "VM" and fit the dialog mode get a radio
			// button spanning both columns. ALTERNATE never starts with "VM", so it reaches the
			// else branch and is shown in every mode. Any other constant gets no button.
			if(curVmType.name().startsWith("VM") && vmFitsLaunchDialogMode(curVmType))
			{
				layoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
				Button vmRadioButton = new Button(btnGroup, SWT.RADIO);
				vmRadioButton.setText(curVmType.getDescription());
				vmRadioButton.setToolTipText(curVmType.getTooltipText());
				vmRadioButton.addSelectionListener(selectionAdapter);
				vmRadioButton.setLayoutData(layoutData);
				shownVMs.put(curVmType, vmRadioButton);
			}
			else
			{
				if(curVmType.name().equals("ALTERNATE"))
				{
					// The ALTERNATE radio button takes one column, and its binary name text field
					// fills the second.
					layoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
					Button vmRadioButton = new Button(btnGroup, SWT.RADIO);
					vmRadioButton.setText(curVmType.getDescription());
					vmRadioButton.setToolTipText(curVmType.getTooltipText());
					vmRadioButton.addSelectionListener(selectionAdapter);
					vmRadioButton.setLayoutData(layoutData);
					shownVMs.put(curVmType, vmRadioButton);
					layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
					vmAlternateText = new Text(btnGroup, SWT.SINGLE | SWT.BORDER);
					vmAlternateText.addModifyListener(new ModifyListener()
					{
						@Override
						public void modifyText(ModifyEvent e)
						{
							updateLaunchConfigurationDialog();
						}
					});
					vmAlternateText.setLayoutData(layoutData);
				}
			}
		}
		allVMs.putAll(shownVMs);
		setControl(topCompo);
	}

	// -- SELECTION LISTENERS

	private final SelectionListener selectionAdapter = new SelectionAdapter()
	{
		@Override
		public void widgetSelected(SelectionEvent se)
		{
			if(se.getSource() instanceof Button)
			{
				Button b = (Button) se.getSource();
				// The ALTERNATE button is recognised by its label. This works because
				// initializeFrom appends " (binary)" only to the other buttons.
				if(b.getText().equals(VMType.ALTERNATE.getDescription()))
				{
					vmAlternateText.setEnabled(b.getSelection());
				}
			}
			updateLaunchConfigurationDialog();
		}
	};

	// -- UTILITY METHODS

	/**
	 * Test whether the VM entry should be shown for the given dialog mode.
	 * 
	 * @param type
	 *            -> the vm type to analyze
	 * @return true if the vm type matches the dialog mode
	 */
	private boolean vmFitsLaunchDialogMode(VMType type)
	{
		// Run mode shows types without "DEBUG" in their name, and debug mode shows only types with
		// it. Any other mode shows none of them.
		if((dialogMode.equals(ILaunchManager.RUN_MODE) && !type.name().contains("DEBUG")) || (dialogMode.equals(ILaunchManager.DEBUG_MODE) && type.name().contains("DEBUG")))
		{
			return true;
		}
		return false;
	}

	/**
	 * Return the active distribution from the configuration.
	 */
	private JamaicaVMDistribution getDistribution(ILaunchConfiguration launchConfig)
	{
		JamaicaVMDistribution dist = null;
		try
		{
			// The result is null when the configuration names no JRE container, the VM cannot be
			// resolved or the VM has no install location.
			String jreContainer = launchConfig.getAttribute(IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH, (String) null);
			if(jreContainer != null)
			{
				IVMInstall vmInstall = JavaRuntime.getVMInstall(new Path(jreContainer));
				File installLocation = (vmInstall == null) ? null : vmInstall.getInstallLocation();
				if(installLocation != null)
				{
					dist = JamaicaVMDistribution.findOrSetup(LauncherPlugin.normalize(installLocation.getAbsolutePath()));
				}
			}
		}
		catch(CoreException ce)
		{
			LauncherPlugin.log(ce);
		}

		return dist;
	}

	/**
	 * Return the active VM binary name from the launch configuration only if
	 * the launch dialog was launched with the VMType.ALTERNATE type.
	 */
	private String getAlternateVMBinaryName(ILaunchConfiguration configuration)
	{
		String binName = null;
		try
		{
			Map<String, String> attributeMap = configuration
					.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE_SPECIFIC_ATTRS_MAP, (Map<String, String>) null);
			if(attributeMap != null)
			{
				if(attributeMap.get(VM_BINARY_NAME_ATTRIBUTE) != null)
				{
					binName = attributeMap.get(VM_BINARY_NAME_ATTRIBUTE);
				}
			}
		}
		catch(CoreException ce)
		{
			LauncherPlugin.log(ce);
		}
		return binName;
	}

	/**
	 * Return the VM type name stored in the configuration.
	 * 
	 * @param configuration
	 * @return the stored vm type, or VM_DEFAULT if none is stored
	 */
	private VMType getVMType(ILaunchConfiguration configuration)
	{
		VMType type = VMType.VM_DEFAULT;
		try
		{
			Map<String, String> attributeMap = configuration
					.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE_SPECIFIC_ATTRS_MAP, (Map<String, String>) null);
			if(attributeMap != null)
			{
				if(attributeMap.get(VM_TYPE_ATTRIBUTE) != null)
				{
					// The stored value must be an exact VMType constant name, as written by
					// performApply or setDefaults.
					type = VMType.valueOf(attributeMap.get(VM_TYPE_ATTRIBUTE));
				}
			}
		}
		catch(CoreException ce)
		{
			LauncherPlugin.log(ce);
		}
		return type;
	}

	/**
	 * Check whether the selected VM type is valid. It is valid only if the VM
	 * is available in the Jamaica distribution used to launch the program.
	 */
	@Override
	public boolean isValid(ILaunchConfiguration launchConfig)
	{
		JamaicaVMDistribution dist = getDistribution(launchConfig);
		if(dist == null)
		{
			setErrorMessage(LaunchingMessages.JamaicaVMLaunchConfigurationTab_Associated_Jamaica_distribution_is_unavailable__);
			return false;
		}
		String vmExePath = null;
		VMType vmtype = getVMType(launchConfig);
		if(!vmtype.equals(VMType.ALTERNATE))
		{
			vmExePath = dist.getVM(vmtype);
		}
		else
		{
			// ALTERNATE is checked against the text field's current content, not the stored
			// attribute. The result must be an existing regular file in the host target's bin
			// directory. An empty field resolves to the directory itself and fails.
			String binPath = LauncherPlugin
					.normalize(dist.getTargetBinDirectory(dist.getHostTarget()) + IPath.SEPARATOR + vmAlternateText.getText());
			File vmFile = new File(binPath);
			if(vmFile.isFile())
			{
				vmExePath = vmFile.getAbsolutePath();
			}
		}

		if(vmExePath == null)
		{
			setErrorMessage(LaunchingMessages.JamaicaVMLaunchConfigurationTab_The_VM_is_not_available_in_the_selected_Jamaica_distribution__);
			return false;
		}

		setErrorMessage(null);
		return true;
	}

	/**
	 * Returns the name of this tab.
	 * 
	 * @return the tab name
	 */
	@Override
	public String getName()
	{
		return LaunchingMessages.common_JamaicaVM;
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration)
	{
		VMType defaultVmType = getVMType(configuration);
		updateLaunchConfigurationDialog();
		JamaicaVMDistribution dist = getDistribution(configuration);
		if(dist != null)
		{
			// get configuration value
			Entry<VMType, Button>[] vmEntries = allVMs.entrySet().toArray(new Entry[0]);
			shownVMs.clear();
			for(final Entry<VMType, Button> entry : vmEntries)
			{
				VMType curType = entry.getKey();
				String curVMPath = null;
				boolean vmBinaryAvailable = false;
				if(!curType.equals(VMType.ALTERNATE))
				{
					curVMPath = dist.getVM(curType);
				}
				else
				{
					String altBinaryName = getAlternateVMBinaryName(configuration);
					if((altBinaryName != null) && !altBinaryName.isEmpty())
					{
						curVMPath = LauncherPlugin
								.normalize(dist.getTargetBinDirectory(dist.getHostTarget()) + IPath.SEPARATOR + altBinaryName);
					}
					else
					{
						// With no stored alternate name, the field is prefilled with the VM this
						// mode would use by default.
						if(dialogMode.equals(ILaunchManager.DEBUG_MODE))
						{
							curVMPath = dist.getVM(VMType.VM_DEBUG_INTERFACE);
						}
						else
						{
							curVMPath = dist.getVM(VMType.VM_DEFAULT);
						}
					}
				}

				vmBinaryAvailable = (curVMPath != null);

				if(vmBinaryAvailable)
				{
					// The text after the last '/' is kept. If there is no '/', the whole path is
					// kept, since lastIndexOf gives -1 and -1 + 1 = 0.
					String vmBinaryName = curVMPath.substring(curVMPath.lastIndexOf("/") + 1);
					if(!curType.equals(VMType.ALTERNATE))
					{
						// The label becomes "Description (binary)", which
						// getExecutableNameFromButtonText parses back.
						entry.getValue().setText(curType.getDescription() + " (" + vmBinaryName + ")");
					}
					else
					{
						vmAlternateText.setText(vmBinaryName);
					}

				}

				// Buttons for VMs missing from the distribution are hidden and dropped from the shown VMs.
				// ALTERNATE always stays, so the lookup at the end of this method finds it.
				Button radiobutton = entry.getValue();
				boolean shown = curType.equals(VMType.ALTERNATE) || vmBinaryAvailable;
				radiobutton.setVisible(shown);
				((GridData) radiobutton.getLayoutData()).exclude = !shown;
				if(shown)
				{
					shownVMs.put(curType, radiobutton);
				}
			}
			for(Button b : allVMs.values())
			{
				b.setSelection(false);
			}
			if(shownVMs.containsKey(defaultVmType))
			{
				shownVMs.get(defaultVmType).setSelection(true);
			}
			else
			{
				if(shownVMs.size() > 0)
				{
					// LinkedHashMap keeps enum declaration order, so this is the first remaining
					// VM. If that VM is ALTERNATE, its label has no parentheses and the field is
					// cleared.
					Button firstBtn = shownVMs.values().toArray(new Button[0])[0];
					firstBtn.setSelection(true);
					String exeName = getExecutableNameFromButtonText(firstBtn.getText());
					vmAlternateText.setText(exeName);
				}
			}

			vmAlternateText.setEnabled(shownVMs.get(VMType.ALTERNATE).getSelection());
			topCompo.layout(true, true);
		}
		updateLaunchConfigurationDialog();
	}

	private String getExecutableNameFromButtonText(String btnText)
	{
		String retval = "";
		int op = btnText.lastIndexOf("(");
		int cp = btnText.lastIndexOf(")");
		// A '(' must come before the last ')', otherwise the result is empty. For example, "Name
		// (vm)" gives "vm".
		if((op > -1) && (cp > -1) && (op < cp))
		{
			retval = btnText.substring(op + 1, cp);
		}
		return retval;
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration)
	{
		Map<String, String> attributeMap = new HashMap<String, String>(1);
		VMType vmtype;
		// This mode default is used when no button is selected, and it matches setDefaults.
		if(dialogMode.equals(ILaunchManager.DEBUG_MODE))
		{
			vmtype = VMType.VM_DEBUG_INTERFACE;
		}
		else
		{
			vmtype = VMType.VM_DEFAULT;
		}
		for(Entry<VMType, Button> entry : shownVMs.entrySet())
		{
			// Radio buttons allow at most one selection, so at most one entry overrides the
			// default.
			if(entry.getValue().getSelection())
			{
				vmtype = entry.getKey();
			}
		}
		attributeMap.put(VM_TYPE_ATTRIBUTE, vmtype.name());
		if(vmtype.equals(VMType.ALTERNATE))
		{
			// The binary name is stored only for ALTERNATE. Because the whole map is replaced, a
			// previous binary name is dropped when another type is chosen.
			attributeMap.put(VM_BINARY_NAME_ATTRIBUTE, vmAlternateText.getText());
		}
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE_SPECIFIC_ATTRS_MAP, attributeMap);
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
	{
		Map<String, String> attributeMap = new HashMap<String, String>(1);
		if(dialogMode.equals(ILaunchManager.DEBUG_MODE))
			attributeMap.put(VM_TYPE_ATTRIBUTE, VMType.VM_DEBUG_INTERFACE.name());
		else
			attributeMap.put(VM_TYPE_ATTRIBUTE, VMType.VM_DEFAULT.name());
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE_SPECIFIC_ATTRS_MAP, attributeMap);
	}
}
