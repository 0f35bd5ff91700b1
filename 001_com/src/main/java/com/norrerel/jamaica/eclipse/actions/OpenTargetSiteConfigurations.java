/*
 * Action that opens the launch configuration dialog for the plugin's target-site launch group.
 */
package com.norrerel.jamaica.eclipse.actions;

import org.eclipse.debug.ui.actions.OpenLaunchDialogAction;

public class OpenTargetSiteConfigurations extends OpenLaunchDialogAction
{
	public OpenTargetSiteConfigurations ()
	{
		super("com.norrerel.jamaica.eclipse.launching.targetSiteLaunchGroup");
	}
}
