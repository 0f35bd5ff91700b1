package com.norrerel.jamaica.eclipse.launching;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.target.ExpectDownload;
import com.norrerel.jamaica.eclipse.target.ExpectRemoteExecution;
import com.norrerel.jamaica.eclipse.target.FTPDownloadUtil;
import com.norrerel.jamaica.eclipse.target.ScriptDownload;
import com.norrerel.jamaica.eclipse.target.ScriptRemoteExecution;
import com.norrerel.jamaica.eclipse.target.TargetSiteAccess;
import com.norrerel.jamaica.eclipse.target.TelnetRemoteExecutionUtil;
import com.norrerel.jamaica.eclipse.ui.TelnetComposite;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A Launch Configuration Delegate for Jamaica TargetSite.
 * 
 * A launch configuration delegate is capable of
 * launching launch configurations.
 * 
 * How to launch the target:
 * * if downloadType is not set to none: download application
 * 		* remoteExecutionType not set to none: run application
 * * else if remoteExecutionType is set to Telnet: run remote execution
 */
public class TargetSiteLaunchConfigurationDelegate implements
		ILaunchConfigurationDelegate {
  
	/**
	 * BuildRunner sets this to true after every successful build. A smart download clears it, and
	 * a failed download sets it again.
	 */
	public final static String ATTR_NEEDS_DOWNLOAD = "needsDownload";
	/**
	 * Written inside the dialog runnable on the UI thread and read after syncExec has returned.
	 */
	private static boolean ABORT_LAUNCH = false;

	/**
	 * Launches the target site configuration. If the target is the host,
	 * the application is run locally as an external tool; otherwise it is
	 * downloaded and executed remotely in a separate thread. If another
	 * target site launch is still running, the user may be asked whether
	 * to continue.
	 * 
	 * @see ILaunchConfigurationDelegate#launch(ILaunchConfiguration, String,
	 *      ILaunch, IProgressMonitor)
	 */
	public void launch(ILaunchConfiguration configFinal, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException
	{

    String downloadTypeFinal = "none";
    String remoteExecutionTypeFinal = "none";
    String pathBuiltApplication = "";
    String target = "host";
    boolean downloadSmart = true;
    boolean needsDownloadFinal = true;
    boolean deleteOnExitFinal = false;
    
    // Check if another target site launch is still running.
    if (TargetSiteAccess.TARGET_INSTANCES > 0) {
      final IPreferenceStore store = JamaicaPlugin.getDefault().getPreferenceStore();
      
      // "never" means the new launch is silently dropped while another one is still running.
      if (store.getString("WARN_ON_RUNNING_TARGET_CONFIG").equals("never")) {
        return;
      }
      
      // The preference may be stored as a string or as a boolean.
      if (store.getString("WARN_ON_RUNNING_TARGET_CONFIG").equals("prompt") ||
          store.getBoolean("WARN_ON_RUNNING_TARGET_CONFIG")) {
        final Display display = Display.getDefault();
        // syncExec blocks until the user has answered, so ABORT_LAUNCH is set before it is
        // checked.
        display.syncExec(new Runnable() {
          public void run() {
            String message = JamaicaPlugin.getResourceString("Warning_TargetConfigRunning");
            Shell shell = new Shell();
            MessageDialogWithToggle toggleDialog = MessageDialogWithToggle.openYesNoQuestion(
                shell,
                "JamaicaVM Builder",
                message,
                "Do not ask me again",
                false,
                store,
                "WARN_ON_RUNNING_TARGET_CONFIG");
            shell.dispose();

            // No with the toggle checked stores "never", and Yes with the toggle checked stores
            // "always". Without the toggle, "prompt" is stored so the question comes back next
            // time.
            if (toggleDialog.getReturnCode() == IDialogConstants.NO_ID) {

              // Temporarily set this value to remember the current result
              // if it was not already set to "always"
              store.setValue(
                  "WARN_ON_RUNNING_TARGET_CONFIG",
                  toggleDialog.getToggleState() ? "never" : "prompt");
              ABORT_LAUNCH = true;
            }
            else {

              // Temporarily set this value to remember the current state
              // if it was not already set to "always"
              store.setValue(
                  "WARN_ON_RUNNING_TARGET_CONFIG",
                  toggleDialog.getToggleState() ? "always" : "prompt");
              ABORT_LAUNCH = false;
            }
          }
        });
      }

      if (ABORT_LAUNCH) {
        return;
      }
    }

  	try {
      downloadTypeFinal = configFinal.getAttribute("downloadType", "none");
      remoteExecutionTypeFinal =
        configFinal.getAttribute("remoteExecutionType", "none");
      pathBuiltApplication =
        configFinal.getAttribute("pathBuiltApplication", "");
      target = configFinal.getAttribute("target", "host");
      downloadSmart = configFinal.getAttribute("downloadSmart", true);
      needsDownloadFinal = configFinal.getAttribute(ATTR_NEEDS_DOWNLOAD, true);
      deleteOnExitFinal = configFinal.getAttribute(TelnetComposite.ATTR_DELETE_ON_EXIT, false);
    } catch (CoreException e) {
      e.printStackTrace();
    }
    
    // A missing built file means the builder has not yet produced an application for this
    // configuration.
    if (!new File(pathBuiltApplication).exists()) {
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          Shell shell = new Shell();
          MessageDialog.openError(
            shell,
            "JamaicaVM Target Site",
            JamaicaPlugin.getResourceString("ErrorMessage_NoBuilderConfigForTargetYet"));
          shell.dispose();
        }
      });
      return;
    }
    
    // Host launches run locally and bypass the host checks, the smart-download logic and the
    // instance counter.
    if (target.equals("host")) {
      runOnLocalhost(configFinal);
      return;
    }
    
    if ((downloadTypeFinal.equals("FTP")) || (remoteExecutionTypeFinal.equals("Telnet"))) {
      String downloadHost = null;
      String remoteExecutionHost = null;
      try {
        downloadHost = configFinal.getAttribute("downloadHost", (String)null);
        remoteExecutionHost = configFinal.getAttribute("remoteExecutionHost", (String)null);
      } catch (CoreException e) {
        e.printStackTrace();
      }
      // Both hosts are required as soon as either FTP or Telnet is selected, even if only one of
      // them is used.
      if (((downloadTypeFinal.equals("FTP")) || (remoteExecutionTypeFinal.equals("Telnet"))) &&
          ((downloadHost == null) || (downloadHost.length() < 1) ||
            (remoteExecutionHost == null) || (remoteExecutionHost.length() < 1))) {
        Display.getDefault().asyncExec(new Runnable() {
          public void run() {
            Shell shell = new Shell();
            MessageDialog.openError(
              shell,
              "JamaicaVM Target Site",
              JamaicaPlugin.getResourceString("ErrorMessage_InvalidTargetConfig"));
            shell.dispose();
          }
        });
        return;
      }
    }
    
    // if download type set to 'smart', and the application has
    // already been downloaded once within this eclipse session,
    // then do not do it again...
    if ((downloadSmart == true) && (TargetSiteAccess.PROGRAM_ON_TARGET_EXISTS == true)) {
      try {
        ILaunchConfigurationWorkingCopy copy = configFinal.getWorkingCopy();
        copy.setAttribute(ATTR_NEEDS_DOWNLOAD, false);
        configFinal = copy.doSave();
      } catch (CoreException e) {
        e.printStackTrace();
      }
    } else {
      // otherwise the application has to be downloaded
      needsDownloadFinal = true;
    }
    
    // Effectively final copies so the anonymous thread can capture the values.
    final String downloadTypeFinal1 = downloadTypeFinal;
    final boolean needsDownloadFinal1 = needsDownloadFinal;
    final ILaunchConfiguration configFinal1 = configFinal;
    final String remoteExecutionTypeFinal1 = remoteExecutionTypeFinal;
    final boolean deleteOnExitFinal1 = deleteOnExitFinal;
    // Download and remote execution run on their own thread so launch returns without waiting for
    // them.
    // Count this running target site launch
    synchronized (TargetSiteAccess.class) {
      TargetSiteAccess.TARGET_INSTANCES++;
    }
    new Thread(new Runnable() {
      public void run() {
        int downloadResult = 0;
        
        
        if (!downloadTypeFinal1.equals("none")) {
          if (needsDownloadFinal1) {

            if (downloadTypeFinal1.equals("FTP")) {
              // A result of 0 means success. An unrecognised download type leaves the result at 0.
              downloadResult = new FTPDownloadUtil().launch(configFinal1);
            } else if (downloadTypeFinal1.equals(ScriptDownload.ID)) {
              downloadResult = new ScriptDownload().launch(configFinal1);
            } else if (downloadTypeFinal1.equals(ExpectDownload.ID)) {
              downloadResult = new ExpectDownload().launch(configFinal1);
            }
            
            // something went wrong, so we'll try again with the
            // next launch to download the application
            if (downloadResult != 0) {
              // something went wrong with the download
              try {
                // Setting the flag again makes the next launch retry the download even when smart
                // download is on.
                ILaunchConfigurationWorkingCopy copy = configFinal1.getWorkingCopy();
                copy.setAttribute(ATTR_NEEDS_DOWNLOAD, true);
                copy.doSave();
              } catch (CoreException e) {
                e.printStackTrace();
              }
            }
          }
        }
        // Execution runs when no download was needed or the download returned 0. When downloadType
        // is "none", the result stays 0.
        if (!remoteExecutionTypeFinal1.equals("none") &&
            (((downloadResult == 0) && (needsDownloadFinal1)) || (!needsDownloadFinal1))) {
          if (remoteExecutionTypeFinal1.equals("Telnet")) {
            new TelnetRemoteExecutionUtil().launch(configFinal1);
          } else if (remoteExecutionTypeFinal1.equals(ExpectRemoteExecution.ID)) {
            new ExpectRemoteExecution().launch(configFinal1);
          } else if (remoteExecutionTypeFinal1.equals(ScriptRemoteExecution.ID)) {
            new ScriptRemoteExecution().launch(configFinal1);
          }
          // With delete-on-exit the program is treated as gone, so the next smart launch downloads
          // again.
          if (deleteOnExitFinal1) {
            TargetSiteAccess.PROGRAM_ON_TARGET_EXISTS = false;
          } else {
            TargetSiteAccess.PROGRAM_ON_TARGET_EXISTS = true;
          }
        }
        
        // This target site launch has finished
        synchronized (TargetSiteAccess.class) {
          TargetSiteAccess.TARGET_INSTANCES--;
          // This one shouldn't occur, but for safety we check for that
          if (TargetSiteAccess.TARGET_INSTANCES < 0) {
            TargetSiteAccess.TARGET_INSTANCES = 0;
          }
        }
      }
    }).start();
  }

  /**
   * Run the application locally by creating and starting
   * an ExternalTool launch configuration with the command
   * line that would otherwise be issued to execute a Jamaica
   * application on the target platform (e.g. Linux).
   * 
   * @param configuration the target site launch configuration.
   */
  private void runOnLocalhost(ILaunchConfiguration configuration) {

    ILaunchManager launchManager =
        DebugPlugin.getDefault().getLaunchManager();
    // A standard external tools program configuration runs the built executable directly on this
    // machine.
    ILaunchConfigurationType launchConfigurationType =
        launchManager.getLaunchConfigurationType(
          "org.eclipse.ui.externaltools.ProgramLaunchConfigurationType");

    ILaunchConfigurationWorkingCopy copy = null;

    String pathBuiltApplication = "";
    String remoteExecutionArguments = "";
    try {
      pathBuiltApplication =
        configuration.getAttribute("pathBuiltApplication",
          "");
      remoteExecutionArguments =
        configuration.getAttribute("remoteExecutionArguments",
          "");
      // The new configuration is named after the executable's file name and made unique among
      // existing configurations.
      String configName = (new Path(pathBuiltApplication)).lastSegment();
      copy = launchConfigurationType.newInstance(null, launchManager.generateUniqueLaunchConfigurationNameFrom(configName));
    } catch (CoreException e) {
      System.err.println("Jamaica Plugin: Error creating working copy of launch configuration");
      return;
    }
    copy.setAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION", pathBuiltApplication);
    // Arguments are set only when non-empty, so no empty argument attribute is stored.
    if (remoteExecutionArguments.length() > 0) {
      copy.setAttribute("org.eclipse.ui.externaltools.ATTR_TOOL_ARGUMENTS", remoteExecutionArguments);
    }
    // An empty path is only logged, and the launch below is still attempted.
    if (pathBuiltApplication.length() < 1) {
      System.err.println("Jamaica Plugin: Error launching application as external tool");
    }
    try {
      copy.launch(ILaunchManager.RUN_MODE, null);
    } catch (CoreException e) {
      System.err.println(
        "Jamaica Plugin: Error launching target site launch configuration \"" +
        configuration.getName() + "\"");
    }
  }
}
