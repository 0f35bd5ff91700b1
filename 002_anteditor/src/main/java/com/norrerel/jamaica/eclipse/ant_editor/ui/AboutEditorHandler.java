/*
 * Shows an information dialog listing the running Ant-Editor plugin version and the Eclipse
 * platform version, each replaced by "unknown" when its lookup returns null. As a command handler,
 * execute runs once each time the bound command is invoked and keeps no state between calls.
 */
package com.norrerel.jamaica.eclipse.ant_editor.ui;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.launcher.LauncherPlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.osgi.framework.Version;

public class AboutEditorHandler
    extends AbstractHandler
{

    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        String nl = System.lineSeparator();
        Version antEditVer = AntEditorPlugin.getDefault().getAntEditorVersion();
        Version eclVer = LauncherPlugin.getEclipseVersion();
        
        String message = "Welcome user...   you are running:" + nl + nl;
        
        if(antEditVer != null) {
            message += "Jamaica Ant-Editor: " + antEditVer  + nl;
        } else {
            message += "Jamaica Ant-Editor: unknown" + nl;
        }
        if(eclVer != null) {
            // Only major, minor and micro are printed for the platform, so any qualifier is
            // dropped, while the editor version is appended in full through its toString.
            message += "Eclipse Platform: " + eclVer.getMajor() + "." + eclVer.getMinor() + "." + eclVer.getMicro();
        } else {
            message += "Eclipse Platform: unknown";
        }

        // No parent shell is passed, so the dialog is opened without an owning window.
        MessageDialog.openInformation( null, "Version info", message) ;
        
        // The handler result is null.
        return null;
    }

}
