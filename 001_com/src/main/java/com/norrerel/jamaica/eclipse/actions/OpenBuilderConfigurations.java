/*
 * Action that opens the launch configuration dialog for the plugin's builder launch group.
 */
package com.norrerel.jamaica.eclipse.actions;

import org.eclipse.debug.ui.actions.OpenLaunchDialogAction;

public class OpenBuilderConfigurations extends OpenLaunchDialogAction
{
	public OpenBuilderConfigurations ()
	{
		super("com.norrerel.jamaica.eclipse.launching.builderLaunchGroup");
	}
}
