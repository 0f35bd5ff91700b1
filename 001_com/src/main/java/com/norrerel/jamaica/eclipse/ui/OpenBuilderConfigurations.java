/*
 * Opens the launch configuration dialog on the builder launch group named by the identifier passed
 * to the superclass.
 */
package com.norrerel.jamaica.eclipse.ui;

import org.eclipse.debug.ui.actions.OpenLaunchDialogAction;

public class OpenBuilderConfigurations extends OpenLaunchDialogAction {

    public OpenBuilderConfigurations() {
        super("com.norrerel.jamaica.eclipse.launching.builderLaunchGroup");
    }

}
