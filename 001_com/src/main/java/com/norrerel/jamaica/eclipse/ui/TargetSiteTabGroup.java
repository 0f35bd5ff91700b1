package com.norrerel.jamaica.eclipse.ui;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * Represents the view for configuring launch configurations
 * for target site operations. 
 */
public class TargetSiteTabGroup 
	extends AbstractLaunchConfigurationTabGroup
{
	/** 
	Create the tabs for the target site operations launch configuration
	dialog. The tabs are:
	<ul>
	<li>{@link TargetMainTab the target selection page}</li>
	<li>{@link TargetDownloadTab the download page}</li>
	<li>{@link TargetRemoteExecutionTab the remote execution page}</li>
	</ul>
	*/
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		// Array order is the order of the tabs in the dialog.
		ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
			new TargetMainTab(),
			new TargetDownloadTab(),
			new TargetRemoteExecutionTab()
		};
		setTabs(tabs);
	}
}
