package com.norrerel.jamaica.eclipse.launching;

import org.eclipse.debug.ui.actions.AbstractLaunchToolbarAction;

/**
 * Corresponds to the dynamically created entries in the
 * Jamaica VM Target Site menu.
 *
 */
public class TargetSiteMenuDelegate extends AbstractLaunchToolbarAction {

  /**
   * Launch group passed to the toolbar action, so its menu lists that group's configurations.
   */
  public static final String ID_JAMAICA_TARGETSITE_LAUNCH_GROUP =
    "com.norrerel.jamaica.eclipse.launching.targetSiteLaunchGroup";
  /**
   * BuildRunner uses this type to look up and create target site configurations.
   */
  public static final String ID_JAMAICA_TARGETSITE_LAUNCHCONFIG_TYPE =
    "com.norrerel.jamaica.eclipse.launching.jamaicaTargetSite";

  /**
   * Creates the delegate for the target site launch group.
   */
  public TargetSiteMenuDelegate() {

    super(ID_JAMAICA_TARGETSITE_LAUNCH_GROUP);
  }
}
