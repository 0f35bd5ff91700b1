/*
 * Traces the update manager's install steps to standard output, and after each trace calls the
 * superclass so DefaultInstallHandler does the actual work.
 */
package com.norrerel.jamaica.eclipse;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.update.core.IFeatureContentConsumer;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.internal.core.DefaultInstallHandler;

/**
 * Install handler that reports the progress of the plugin installation
 * on the console.
 */
public class InstallHandler extends DefaultInstallHandler {
	public InstallHandler() {
		super();
	}

  /**
   * Prints one line per downloaded plugin entry before delegating, so an empty array prints
   * nothing.
   */
  public void pluginsDownloaded(IPluginEntry[] plugins) throws CoreException {
    for (int i = 0; i < plugins.length; i++) {
      System.out.println("[InstallHandler.pluginsDownloaded]: "+plugins[i]);
    }
    super.pluginsDownloaded(plugins);
  }
  
  public void completeInstall(IFeatureContentConsumer consumer) throws CoreException {
    System.out.println("[InstallHandler.completeInstall]: ");
    // Only reports whether the jar is already present at this fixed path. The result does not
    // change how installation completes.
    if (new File("/home/developer/tools/eclipse/plugins/com.norrerel.jamaica.eclipse_2.8.0.jar").exists()) {
      System.out.println("[InstallHandler.completeInstall]: plugin is on filesystem");
    } else {
      System.out.println("[InstallHandler.completeInstall]: plugin not on disk yet!");
    }
    super.completeInstall(consumer);
  }
}
