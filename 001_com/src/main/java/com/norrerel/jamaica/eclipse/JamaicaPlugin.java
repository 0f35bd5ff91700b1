package com.norrerel.jamaica.eclipse;

import com.norrerel.jamaica.eclipse.ui.ConfigurationDialog;

import java.io.File;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The entry point for the jamaica eclipse plugin.
 * This Plugin provides the basic set of workbench parts and methods
 * needed for creating, managing and building Jamaica projects in Eclipse 
 * 
 *
 */
public class JamaicaPlugin extends AbstractUIPlugin implements IStartup {
	/**
	 * The plugin identifier
	 */
	public static final String PLUGIN_ID = "com.norrerel.jamaica.eclipse"; //$NON-NLS-1$

	/**
	 * The location of all our icons
	 */
	public static final String ICONS_PATH = "/icons"; //$NON-NLS-1$

	/**
	 * The one instance of this plugin
	 */
	private static JamaicaPlugin plugin;
	
  
	/**
	 * The framework creates the single instance. getDefault returns null until this runs. The
	 * workbench creates one more for the startup extension: the started instance stays the default.
	 */
	public JamaicaPlugin() {
		if (plugin == null)
			plugin = this;
	}
	
	/**
	 * @return The JamaicaPlugin instance. Note this value can
	 * be null if called before the plugin framework has been started
	 */
	public static JamaicaPlugin getDefault() {
		return plugin;
	}

	/**
	 * Delegate convenience method to obtain a preference value from 
	 * the plugin's preference store. 
	 * This method can only be called once the plugin has started.
	 */
  public static String getPreferenceString(String id) {
    // Throws NullPointerException when called before the plugin instance exists.
    return getDefault().getPreferenceStore().getString(id);
  }


  /**
	 * Sets the default jamaica home to the standard installation
	 * directory if it exists, otherwise to an empty string.
	 */
	protected void initializeDefaultPreferences(IPreferenceStore store) {
		// Only a default, used while the user has not set jamaicaHome. An empty string leaves
		// getJamaicaHome with an empty path.
		if(Platform.getOS().equals(Platform.OS_WIN32)){
			File f = new File("c:/programs/jamaica");
			if(f.exists() && f.isDirectory()){
				store.setDefault("jamaicaHome", "c:/programs/jamaica");
			} else {
				store.setDefault("jamaicaHome", "");
			}
		} else {
			File f = new File("/usr/local/jamaica");
			if(f.exists() && f.isDirectory()){
				store.setDefault("jamaicaHome", "/usr/local/jamaica");
			} else {
				store.setDefault("jamaicaHome", "");
			}
		}
	}



	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IStartup#earlyStartup()
	 */
	public void earlyStartup() {
		// Not called on the UI thread, so the dialog is queued on the display thread with
		// asyncExec.
		if (!isConfigured())
		{
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					// getShell may be null here, and the dialog then opens without a parent.
					ConfigurationDialog dialog = new ConfigurationDialog(getShell());
					dialog.create();
					dialog.open();
				}
			});
		}
	}

	/**
	 * Returns the active workbench shell or <code>null</code> if none
	 */
	public static Shell getShell() {
		// Null when no workbench window is active, for instance on a non-UI thread.
		if (getDefault().getWorkbench().getActiveWorkbenchWindow() != null)
			return getDefault().getWorkbench().getActiveWorkbenchWindow()
					.getShell();
		return null;
	}

	/**
	 * Display a generic error dialog to the user showing a simple message 
	 * and a status
	 * 
	 * @param title the String used for the dialog's title
	 * @param message message the String used for the dialog's message
	 * @param s The status causing the error
	 */
	public static void errorDialog(String title, String message, IStatus s) {
		// Drops the message when it equals the status text, so the dialog does not show it twice.
		if (s != null && message.equals(s.getMessage()))
			message = null;
		ErrorDialog.openError(JamaicaPlugin.getShell(), title, message, s);
	}

	/**
	 * Display a generic error dialog to the user showing a simple message 
	 * and a status corresponding to the specified Throwable e
	 * @param title the String used for the dialog's title
	 * @param message message the String used for the dialog's message
	 * @param e The Throwable causing the error 
	 */
	public static void errorDialog(String title, String message, Throwable e) {
	    IStatus status;
		// A CoreException's own status is shown but not logged. Any other throwable, null
		// included, is wrapped with INTERNAL_ERROR and logged.
		if (e instanceof CoreException) {
			CoreException ce = (CoreException) e;
			status = ce.getStatus();
			if (status != null && message.equals(status.getMessage()))
				message = null;
		} else {
			status = new Status(IStatus.ERROR, getDefault().getBundle().getSymbolicName(),
                    IJamaicaPluginConstants.INTERNAL_ERROR,
                    Messages.getString("JamaicaPlugin.1"), e); //$NON-NLS-1$
            log(status);
		}
		ErrorDialog.openError(JamaicaPlugin.getShell(), title, message, status);
	}

	/**
	 * Log the specified status with this plug-in's log.
	 * 
	 * @param status status to log
	 */
	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}

	/**
	 * Create an <code>IStatus</code> from the specified message and throwable.
	 * 
	 * @param message the message to be included in the status
	 * @param exception the exception to be included in the status
	 * @return an <code>IStatus</code> representing the error
	 */
	public static IStatus newErrorStatus(String message, Throwable exception) {
		return new Status(IStatus.ERROR, getDefault().getBundle().getSymbolicName(),
		        IJamaicaPluginConstants.INTERNAL_ERROR, message,
		        exception);
	}

	public static void log(Throwable t) {
		log(newErrorStatus(Messages.getString("JamaicaPlugin.2"), t)); //$NON-NLS-1$
	}
	
	/**
	 * Returns the string of the plugin's resource bundle under the given key.
	 */
	public static String getResourceString(String key) {
		// A missing key yields the key itself.
		try {
			return ResourceBundle.getBundle("com.norrerel.jamaica.eclipse.JamaicaPluginResources").getString(key); //$NON-NLS-1$
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Any failure to load the class or find VERSION_STRING counts as not configured. earlyStartup
	 * then opens the configuration dialog.
	 */
	public static boolean isConfigured()
	{
		// configured once the generated builder options class is available
		try {
			Class c = Class.forName("com.norrerel.jamaica.eclipse.options.BuilderOptions");
			c.getField("VERSION_STRING");
			return true;
		} catch (Exception e) {
		}
		return false;
	}
}
