/*
 * Supplies the launch dialog's tab group for the Jamaica builder. Its tabs are the target tabs of
 * a TargetsPage built around a new JamaicaConfSettings. The tabs are created once in the
 * constructor, and createTabs installs that same array whatever dialog or mode it is given.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.JamaicaConfSettings;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class JamaicaBuilderTabGroup extends AbstractLaunchConfigurationTabGroup {

    
	private TargetsPage targetsPage;
	private ILaunchConfigurationTab[] tabs;
	public JamaicaBuilderTabGroup() {
		JamaicaConfSettings mainTab = new JamaicaConfSettings();
		targetsPage = new TargetsPage(mainTab);
		// Copies the target tabs into an array of the same length, calling getTargetTabs each time
		// it is read.
		tabs = new ILaunchConfigurationTab[targetsPage.getTargetTabs().length];
		for (int i = 0; i < targetsPage.getTargetTabs().length; i++) {
			tabs[i] = targetsPage.getTargetTabs()[i]; 
			}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTabGroup#createTabs(org.eclipse.debug.ui.ILaunchConfigurationDialog, java.lang.String)
	 */
	public void createTabs(
		ILaunchConfigurationDialog dialog,
		String mode) {
		setTabs(tabs);
	}

}
