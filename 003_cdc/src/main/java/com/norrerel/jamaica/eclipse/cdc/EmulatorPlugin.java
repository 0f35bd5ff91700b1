package com.norrerel.jamaica.eclipse.cdc;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.core.LaunchManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class EmulatorPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.norrerel.jamaica.eclipse.cdc";

	// The shared instance
	private static EmulatorPlugin plugin;

	// Launch manager
	private LaunchManager launchManager;
	// Declarative list of xlet project
	private static LinkedList<IProject> xletProject = new LinkedList<IProject>();

	/**
	 * The constructor
	 */
	public EmulatorPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after the superclass has started, and cleared before it stops. Outside that
		// window getDefault() returns null, and the log methods depend on it.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static EmulatorPlugin getDefault() {
		return plugin;
	}

	/**
	 * Log to Eclipse pool.
	 * 
	 * @param t
	 *            a throwable to be logged
	 */
	public static void log(Throwable t) {
		IStatus s = new Status(IStatus.ERROR, PLUGIN_ID, -1,
				Messages.CDCPlugin_generic_error_message, t);
		// Requires the plugin to be started.
		getDefault().getLog().log(s);
	}

	/**
	 * Log to Eclipse pool.
	 * 
	 * @param message
	 *            the text message to be logged.
	 */
	public static void log(String message) {
		IStatus s = new Status(IStatus.ERROR, PLUGIN_ID, -1, message, null);
		getDefault().getLog().log(s);
	}

	/**
	 * Get the launch manager. Create a new one if necessary.
	 * 
	 * @return a launch manager
	 */
	public ILaunchManager getLaunchManager() {
		// Each plugin instance owns one LaunchManager, created on the first call.
		if (launchManager == null) {
			launchManager = new LaunchManager();
		}
		return launchManager;
	}

	/**
	 * Get an icon image descriptor.
	 * 
	 * @param imageName
	 *            icon image file name
	 * @return the image descriptor for the given file
	 */
	public static ImageDescriptor getIconImageDescriptor(String imageName) {
		// Returns null when the URL is malformed. The name is resolved from the bundle root, so
		// "icons/x.gif" becomes <bundle>/icons/x.gif.
		ImageDescriptor img = null;
		try {
			URL pluginURL = getDefault().getBundle().getEntry("/");
			URL imgURL = new URL(pluginURL, imageName);
			img = ImageDescriptor.createFromURL(imgURL);
		} catch (MalformedURLException e) {
			// Fall back to no icon
			log("getIconImage " + e);
		}
		return img;
	}

    /**
     * Declares the project as a xlet.
     * @param project
     */
    public static void setXlet(IProject project) {
        // A failure is only logged, so the caller cannot tell whether the nature was added.
        try {
            // Add a project nature
            addXletNature(project);
        }
        catch (CoreException e) {
            log(e);
        }
    }

    /**
     * @param project
     * @return true if the given project is a xlet project, false otherwise.
     */
    public static boolean isXlet(IProject project) {
        // The non-short-circuit | always queries hasNature. A CoreException, for example from a
        // closed project, yields false even when the list matched.
        boolean result = false;
        try {
            result = xletProject.contains(project)
                    | project
                            .hasNature(JamaicaCdcConstants.XLET_NATURE_ID);
        }
        catch (CoreException e) {
        // just return false
        }
        return result;
    }
	
	/**
	 * Does nothing if the nature is already present. Otherwise it appends the nature after the
	 * existing ones, keeping their order: [javanature] becomes [javanature, xletnature].
	 */
	private static void addXletNature(IProject project) throws CoreException {
		// Add nature
		if (!project
				.hasNature(JamaicaCdcConstants.XLET_NATURE_ID)) {
			IProjectDescription description = project.getDescription();
			String[] prevNatures = description.getNatureIds();
			String[] newNatures = new String[prevNatures.length + 1];
			System.arraycopy(prevNatures, 0, newNatures, 0, prevNatures.length);
			newNatures[prevNatures.length] = JamaicaCdcConstants.XLET_NATURE_ID;
			description.setNatureIds(newNatures);
			// Save nature to description
			project.setDescription(description, null);
		}
	}

}
