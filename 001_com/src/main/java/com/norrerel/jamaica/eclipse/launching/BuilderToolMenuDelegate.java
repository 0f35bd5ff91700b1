/*
 * Toolbar launch action whose menu and behaviour come wholly from the Eclipse base class, bound to
 * one launch group id.
 */
package com.norrerel.jamaica.eclipse.launching;

import org.eclipse.debug.ui.actions.AbstractLaunchToolbarAction;

public class BuilderToolMenuDelegate extends AbstractLaunchToolbarAction {
 
	public BuilderToolMenuDelegate()
	{
		super("com.norrerel.jamaica.eclipse.launching.builderLaunchGroup");
	}
}
