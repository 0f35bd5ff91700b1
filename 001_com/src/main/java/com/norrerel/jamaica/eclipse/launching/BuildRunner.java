package com.norrerel.jamaica.eclipse.launching;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.target.TargetSiteAccess;
import com.norrerel.jamaica.eclipse.ui.FTPComposite;
import com.norrerel.jamaica.eclipse.ui.TelnetComposite;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Waits for a running JamaicaVM Builder process and
 * afterwards creates or updates the corresponding
 * target site launch configuration.
 *
 */
public class BuildRunner implements Runnable {
  
  private IProcess process;
  private IProgressMonitor monitor;
  private ILaunchConfiguration builderConfig;

  /**
   * Constructor.
   *
   * @param process the process of the builder
   * @param monitor the progress monitor for the builder
   * @param builderConfig the Builder launch config
   */
  public BuildRunner(IProcess process, IProgressMonitor monitor, ILaunchConfiguration builderConfig) {
    
    this.process = process;
    this.monitor = monitor;
    this.builderConfig = builderConfig;
  }

  /**
   * Waits until the builder has finished or has been
   * aborted via the progress monitor.
   * Then it will check for a corresponding target site
   * launch configuration, create or update it, and run
   * it if possible, provided no errors occured
   * during building.
   */
  public void run() {

    // The shared builder counter counts this runner as active for as long as it waits. The
    // matching decrement follows the polling loop.
    TargetSiteAccess.BUILDER_INSTANCES++;
    
    // Polls every 50 ms instead of blocking, so a cancel on the monitor is noticed within about
    // one interval and turns into terminating the process.
    while (!process.isTerminated()) {
      if (monitor.isCanceled()) {
        try {
          process.terminate();
          // If terminate throws, the break is skipped and the loop keeps polling, so the cancel is
          // tried again on the next pass.
          break;
        } catch (DebugException e) {
          TargetSiteAccess.BUILDER_INSTANCES--;
          System.err.println("Jamaica Plugin: Error in Build Runner");
          e.printStackTrace();
        }
      } else {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          TargetSiteAccess.BUILDER_INSTANCES--;
          System.err.println("Jamaica Plugin: Error in Build Runner");
          e.printStackTrace();
        }
      }
    }
    
    TargetSiteAccess.BUILDER_INSTANCES--;
    
    // Stays -1 when the exit value cannot be read, so that case takes the failure branch and shows
    // the error dialog.
    int exitValue = -1;
    try {
      exitValue = process.getExitValue();
    } catch (DebugException e) {
      TargetSiteAccess.BUILDER_INSTANCES--;
      System.err.println("Jamaica Plugin: Error getting exit value of build process");
      e.printStackTrace();
    }

    // Only exit code 0 leads to creating, updating or launching the target site configuration and
    // to the cleanup below.
    if (exitValue == 0) {

      String target = "host";
      String programName = "Application";
      try {
        target = builderConfig.getAttribute("target", "host");
        programName = builderConfig.getAttribute("@programName", "<none>");
      } catch (CoreException e1) {
        e1.printStackTrace();
      }
      ILaunchConfiguration configuration =
        checkForTargetSiteConfig(target, programName);
      if (configuration != null) {
        try {
          // Marks the configuration as needing a download before the optional launch, so the
          // freshly built application is sent to the target.
          setUpTargetConfig(configuration);
          if (canLaunchTargetSiteConfig(configuration)) {
            configuration.launch(ILaunchManager.RUN_MODE, null);
          }
        } catch (CoreException e) {
          e.printStackTrace();
        }
      }

      String configurationFile = null;
      try {
        configurationFile = builderConfig.getAttribute("@configurationFile", (String)null);
      } catch (CoreException e) {
        e.printStackTrace();
      }
      // Only a regular file is deleted. A missing path or a directory is left alone.
      if (configurationFile != null) {
        if (new File(configurationFile).isFile()) {
          new File(configurationFile).delete();
        }
      }

      String projectName = null;
      try {
        projectName = builderConfig.getAttribute("@projectName", (String)null);
      } catch (CoreException e) {
        e.printStackTrace();
      }
      // Refreshes the project so the files written by the builder show up in the workspace. If no
      // member of that name exists, the refresh is skipped.
      IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(projectName);
      try {
        if (resource != null) {
          resource.refreshLocal(IResource.DEPTH_INFINITE, null);
        }
      } catch (CoreException e) {
        e.printStackTrace();
      }

    } else {
      // the builder failed
      Display.getDefault().asyncExec(new Runnable() {
        // The runner is not on the UI thread, so the dialog is posted with asyncExec and the
        // runner does not wait for it.
        public void run() {
          MessageDialog.openError(
            null,
            "JamaicaVM Builder",
            JamaicaPlugin.getResourceString("ErrorMessage_LaunchingBuilder"));
        }
      });
    }
  }

  /**
   * This will set up the launch configuration of the TargetSite.
   * 
   * @param configuration the launch configuration that needs to be updated.
   */
  private void setUpTargetConfig(ILaunchConfiguration configuration) {
    // Defaults to true, so the program name is only overwritten when the configuration explicitly
    // turns the global name off.
    boolean useGlobalProgramName = true;
  
    try {
      useGlobalProgramName = configuration.getAttribute(
        "useGlobalProgramName", true);
    } catch (CoreException e1) {
      e1.printStackTrace();
    }
  
    ILaunchConfigurationWorkingCopy copy = null;
    try {
      copy = configuration.getWorkingCopy();
    } catch (CoreException e) {
      e.printStackTrace();
    }
    if (!useGlobalProgramName) {
      // The file name of the built application becomes the program name, e.g. "/work/out/myapp"
      // gives "myapp".
      String pathBuiltApplication = TargetSiteAccess.getPathBuiltApplication(builderConfig);
      copy.setAttribute("programName", (new Path
          (pathBuiltApplication)).lastSegment());
    }
  
    // need download is always set true, because the
    // code base has changed. Any build triggers this, no
    // matter what.
    copy.setAttribute(
      TargetSiteLaunchConfigurationDelegate.ATTR_NEEDS_DOWNLOAD, true);

    try {
      copy.doSave();
    } catch (CoreException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Check if a corresponding launch configuration already exists.
   * If not, create a new one. If it does exist, then update it.
   * 
   * @param target The current target of the application
   * @param programName The current program name (main class)
   * @return a target site launch configuration
   */
  private ILaunchConfiguration checkForTargetSiteConfig(String target, String programName) {
    // get the existing launch configurations
    ILaunchManager launchManager =
      DebugPlugin.getDefault().getLaunchManager();
    ILaunchConfigurationType launchConfigurationType =
      launchManager.getLaunchConfigurationType(
        TargetSiteMenuDelegate.ID_JAMAICA_TARGETSITE_LAUNCHCONFIG_TYPE);
    ILaunchConfiguration[] configurations = null;
    try {
      configurations = launchManager.getLaunchConfigurations(launchConfigurationType);
    } catch (CoreException e) {
      e.printStackTrace();
    }
    ILaunchConfiguration configuration = null;

    // check if there is already a configuration for the
    // current target whose name starts with the program name
    String currentTarget = "";
    // The first configuration whose target matches and whose name starts with programName and a
    // space wins, so "App on linux" matches "App" but "AppTest on linux" does not.
    for (int i = 0; i < configurations.length; i++) {
      try {
        currentTarget =
          configurations[i].getAttribute("target", "");
      } catch (CoreException e) {
        e.printStackTrace();
      }
      if (currentTarget.equals(target)) {
        if (configurations[i].getName().startsWith(programName + " ")) {
          configuration = configurations[i];
          break;
        }
      }
    }
    
    // if there is no corresponding launch config, create one
    // else update the corresponding one
    if (configuration == null) {
      return createTargetSiteConfig(target, programName);
    } else {
      return updateTargetSiteConfig(configuration);
    }
  }

  /**
   * Updates the specified TargetSite launch configuration.
   * The PathToBuiltApplication is refreshed, and the name
   * is adjusted if necessary.
   * 
   * @param configuration the TargetSite launch configuration
   * @return the saved launch configuration
   */
  private ILaunchConfiguration updateTargetSiteConfig(ILaunchConfiguration configuration) {

    ILaunchConfiguration savedConfiguration = null;
    String name = "";
    String target = "";

    // get path to myapplication.dat for builder
    String pathBuiltApplication = TargetSiteAccess.getPathBuiltApplication(builderConfig);

    // save path to myapplication.dat on target site config
    ILaunchConfigurationWorkingCopy copy = null;
    try {
      copy = configuration.getWorkingCopy();
      target = copy.getAttribute(
          "target", "");
    } catch (CoreException e) {
      e.printStackTrace();
    }
    // The path is rewritten on every build so the configuration always points at the latest
    // output.
    copy.setAttribute("pathBuiltApplication",
      pathBuiltApplication);
    String applicationName = (new Path(pathBuiltApplication)).lastSegment();
    // set a new name of the launch config in eclipse:
    // if the user has changed the name of the launch configuration itself
    // we must not alter it and can not do anything! But if the configuration
    // name is still the one set by the plugin, we can adjust it.
    name = copy.getName();
    // Only names still in the "<program> on <target>" form produced by createTargetSiteConfig are
    // replaced, e.g. "Main on linux" becomes "myapp on linux". Any other name is kept.
    if (name.endsWith("on " + target)) {
      name = applicationName + " on " + target;
    }
    // A changed name passes through generateUniqueLaunchConfigurationNameFrom so it cannot clash
    // with an existing configuration name. An unchanged name is kept as it is.
    if (!name.equals(copy.getName())) {
      copy.rename(DebugPlugin.getDefault().getLaunchManager().generateUniqueLaunchConfigurationNameFrom(name));
    }
    // override old eclipse launch configuration
    try {
      savedConfiguration = copy.doSave();
    } catch (CoreException e) {
      e.printStackTrace();
    }
    return savedConfiguration;
  }

  /**
   * Creates a new TargetSite launch configuration for the
   * specified target and program name. A message dialog will
   * be displayed informing the user about the fact.
   * 
   * @param target the target of the configuration
   * @param programName the program name (main class) of
   * the launch configuration to be created.
   * @return the target site launch configuration
   */
  private ILaunchConfiguration createTargetSiteConfig(String target, String programName) {
    ILaunchConfigurationType launchConfigurationType =
      DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(
        TargetSiteMenuDelegate.ID_JAMAICA_TARGETSITE_LAUNCHCONFIG_TYPE);
    // This "<program> on <target>" pattern is what checkForTargetSiteConfig and
    // updateTargetSiteConfig rely on to find and rename the configuration.
    String configName = programName + " on " + target;
    ILaunchConfigurationWorkingCopy copy = null;
    try {
      copy = launchConfigurationType.newInstance(null, configName);
    } catch (CoreException e) {
      System.err.println("Jamaica Plugin: Error creating working copy of target site launch configuration");
    }
    copy.setAttribute("target", target);
    // The host needs neither download nor remote execution. Other targets default to FTP into the
    // remote home directory and Telnet execution.
    if (target.equals("host")) {
      copy.setAttribute("downloadType", "none");
      copy.setAttribute("remoteExecutionType", "none");
    } else {
      // set remote directory to '.' (the remote home directory)
      copy.setAttribute(
          "remoteDirectory", ".");
      copy.setAttribute("downloadType", "FTP");
      copy.setAttribute(
          "remoteExecutionType", "Telnet");
    }
    // The standard FTP and Telnet ports are stored for every target, including the host.
    copy.setAttribute(FTPComposite.ATTR_PORT, "21");
    copy.setAttribute(TelnetComposite.ATTR_PORT, "23");
    // The command runs on the target, so it takes the target's "/" whatever the machine running
    // Eclipse uses: "./%b %a".
    copy.setAttribute(TelnetComposite.ATTR_LOAD_COMMAND,
      "." + "/" + "%b" + " " + "%a");
    copy.setAttribute(
      "pathBuiltApplication",
      TargetSiteAccess.getPathBuiltApplication(builderConfig));
    ILaunchConfiguration configuration = null;
    try {
      configuration = copy.doSave();
    } catch (CoreException e) {
      System.err.println("Jamaica Plugin: Error saving target site launch configuration to file");
    }
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        MessageDialog.openInformation(
          null,
          "JamaicaVM Target Site",
          JamaicaPlugin.getResourceString("InfoMessage_ConfigForTargetCreated"));
      }
    });
    return configuration;
  }

  /**
   * Checks if the specified launch configuration
   * can be launched. A download host and a remote
   * execution host must be specified, and the builder
   * configuration must request direct execution.
   * 
   * @param configuration the corresponding target site launch configuration.
   * @return true if it can be launched, otherwise false
   */
  private boolean canLaunchTargetSiteConfig(ILaunchConfiguration configuration) {
    boolean directExecute = false;
    String downloadHost = null;
    String remoteExecutionHost = null;
    try {
      directExecute = builderConfig.getAttribute("@directExecute", false);
      downloadHost = configuration.getAttribute("downloadHost",
        (String)null);
      remoteExecutionHost = configuration.getAttribute("remoteExecutionHost",
        (String)null);
    } catch (CoreException e) {
      e.printStackTrace();
    }
    // Both hosts must be non-empty, whatever directExecute says. A configuration freshly created
    // for "host" has neither set, so it is not started automatically.
    if ((downloadHost == null) || (downloadHost.length() < 1)
        || (remoteExecutionHost == null) || (remoteExecutionHost.length() < 1)) {
      return false;
    }
    return directExecute;
  }
}
