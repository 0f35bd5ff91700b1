package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.target.ScriptDownload;
import com.norrerel.jamaica.eclipse.target.TargetSiteAccess;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Composite;

/**
 * Abstract baseclass for different download variants (FTP, script, expect).
 */
public abstract class DownloadType {
    /**
     * Launch configuration keys for the download settings. The variant composites and
     * generateArguments must use these same names.
     */
    public static final String ATTR_TYPE       =  "downloadType";
    public static final String ATTR_HOST       =  "downloadHost";
    public static final String ATTR_USERNAME   =  "downloadUsername";
    public static final String ATTR_PASSWORD   =  "downloadPassword";
    public static final String ATTR_SMART      =  "downloadSmart";

    /**
     * Help text for the placeholders that generateArguments replaces. Each code maps to one
     * attribute read there.
     */
    public static final String VARIABLES_INFO = " %h   Host\n" +
                                         " %u   Username\n" +
                                         " %p   Password\n" +
                                         " %f   Absolute path of application (on host)\n" +
                                         " %d   Remote directory\n" +
                                         " %b   Name of application (on target)\n";

    /**
     * Stands in for any missing or empty value, so each field of a space-separated argument list
     * still takes one position.
     */
    public static final String NILARG = "<nil>";

    /**
     * Create the controls on given <code>Composite</code>.
     * 
     * @param parent  Parent 
     */
    public abstract Composite createControl(Composite parent);


    /**
     * Return a <code>String</code> understandable by the user as a 
     * short description for a variant.
     *
     * @return String  Title
     */
    public abstract String getTypeTitle();
    /**
     * Apply current settings to the given <code>ILaunchConfiguration</code>.
     *
     * @param config  Config where  to copy values in
     */
    public abstract void performApply(ILaunchConfigurationWorkingCopy config);
    /**
     * Write default values to the given config.
     *
     * @param config  Config where to write default values
     */
    public abstract void setDefaults(ILaunchConfigurationWorkingCopy config);
    /**
     * Restore the values for this composite. If not present, default values are used.
     *
     * @param config  Config from which to load values
     */
    public abstract void initializeFrom(ILaunchConfiguration config);
    /**
     * Update the LaunchConfigurationDlg.
     */
    protected abstract void updateLaunchConfigurationDialog();
    /**
     * Validate settings in this composite.
     */
    protected abstract void validate();
    protected abstract void setControlsEnabled(boolean state);
    /**
     * Enable/Disable all the controls in this composite.
     * If type selection is enabled, also enable/disable all related widgets.
     *
     * @param newState  Enabled state.
     * @param type      Apply new state also to the type selection.
     */
    protected abstract void setControlsEnabled(boolean newState, boolean type);
    /**
     * Initialize all controls with values.
     */
    protected abstract void initControls();

    /**
     * Returns a String replacing the placeholders with the current configuration's values.
     *
     * @param config      This ILaunchConfiguration's attributes are used.
     */
    public static String generateArguments(ILaunchConfiguration config) {
        String host, port, user, password, remoteDirectory, programName, pathBuiltApplication, commandLine, scriptCommand, downloadType;
        // Every local starts non-null, so the length checks below cannot throw if reading the
        // attributes fails partway.
        host = port = user = password = remoteDirectory = programName = pathBuiltApplication = commandLine = scriptCommand = "";
        downloadType = commandLine;
        host = NILARG; user = NILARG; port = NILARG; password = NILARG; 
        remoteDirectory = NILARG; programName=NILARG; pathBuiltApplication = NILARG;

        try {
            host = config.getAttribute(DownloadType.ATTR_HOST, NILARG);
            // An absent port defaults to 21, the standard FTP control port.
            port = config.getAttribute(FTPComposite.ATTR_PORT, "21");
            user = config.getAttribute(DownloadType.ATTR_USERNAME, NILARG);
            password = config.getAttribute(DownloadType.ATTR_PASSWORD, TargetSiteAccess.getPassword(host, user, NILARG));

            // An absent directory gives ".". A stored empty string becomes NILARG below, not ".".
            remoteDirectory = config.getAttribute("remoteDirectory", ".");
            programName = config.getAttribute("programName", NILARG);
            pathBuiltApplication = config.getAttribute("pathBuiltApplication", NILARG);

            // May stay null. The script branch checks for that before use.
            scriptCommand = config.getAttribute("scriptDownloadCommand", (String)null);
            downloadType  = config.getAttribute(DownloadType.ATTR_TYPE, "");
        }
        catch (CoreException ce) {
            ce.printStackTrace();
        }
        // Empty stored values are treated like absent ones. Port falls back to "21", the others to
        // NILARG.
        if (host.length() < 1)                   host = NILARG;
        if (user.length() < 1)                   user = NILARG;
        if (port.length() < 1)                   port = "21";
        if (password.length() < 1)               password = NILARG;
        if (remoteDirectory.length() < 1)        remoteDirectory = NILARG;
        if (programName.length() < 1)            programName = NILARG;
        if (pathBuiltApplication.length() < 1)   pathBuiltApplication = NILARG;

        // FTP always yields seven fields. With only the host "tgt" set, the result is "tgt 21
        // <nil> <nil> . <nil> <nil>".
        if (downloadType.equals("FTP"))
        {
            commandLine = host + " " + port + " " + user + " " +
                          password + " " + remoteDirectory + " " +
                          programName + " " + pathBuiltApplication;
        }
        else if (downloadType.equals(ScriptDownload.ID))
        {
            // use everything after the script name as arguments
            if (scriptCommand != null && scriptCommand.indexOf(' ') > 0)
                commandLine = scriptCommand.substring(scriptCommand.indexOf(' '));
            else
                commandLine = "";
        }
        // Each call works on the previous result, so text inserted by an earlier step is scanned
        // by the later ones. Any type other than FTP or script reaches here with "".
        commandLine = TargetSiteAccess.replaceSubstring(commandLine,"%h",host);
        commandLine = TargetSiteAccess.replaceSubstring(commandLine,"%u",user);
        commandLine = TargetSiteAccess.replaceSubstring(commandLine,"%p",password);
        commandLine = TargetSiteAccess.replaceSubstring(commandLine,"%f",pathBuiltApplication);
        commandLine = TargetSiteAccess.replaceSubstring(commandLine,"%d",remoteDirectory);
        commandLine = TargetSiteAccess.replaceSubstring(commandLine,"%b",programName);
        return commandLine;
    }
}
