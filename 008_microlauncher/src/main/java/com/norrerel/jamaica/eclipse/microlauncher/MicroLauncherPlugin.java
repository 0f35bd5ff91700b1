/*
 * Serves as the plug-in activator: start stores the shared instance and subscribes to JDT VM
 * install events, and stop undoes both in reverse order. The listener keeps the static
 * distribution cache in JamaicaDistribution in step with removed or added installs, keyed by
 * normalized path. Static helpers normalize paths, read the platform version and log errors.
 */
package com.norrerel.jamaica.eclipse.microlauncher;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallChangedListener;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.PropertyChangeEvent;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

public class MicroLauncherPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.norrerel.jamaica.eclipse.microlauncher"; //$NON-NLS-1$

	// The shared instance
	private static MicroLauncherPlugin plugin;
	
	/**
	 * Each handler normalizes the install location before using it as a cache key; vmChanged and
	 * defaultVMInstallChanged ignore their events.
	 */
	private IVMInstallChangedListener vmInstallChangedListener =
		new IVMInstallChangedListener () {

			public void vmRemoved(IVMInstall vm) {
				String path = normalize(vm.getInstallLocation().getAbsolutePath());
				if (JamaicaDistribution.distributions.containsKey(path))
					JamaicaDistribution.distributions.remove(path);
			}

			public void vmChanged(PropertyChangeEvent event) {
			}

			public void vmAdded(IVMInstall vm) {
				String path = normalize(vm.getInstallLocation().getAbsolutePath());
				// Acts only on paths already in the cache; other added installs are left alone.
				if (JamaicaDistribution.distributions.containsKey(path)) 
					// this will make sure that the VM install has the proper name
					JamaicaDistribution.findOrSetupDistribution(path).setName(vm.getName());
			}

			public void defaultVMInstallChanged(IVMInstall previous,
					IVMInstall current) {
			}
		};

	/**
	 * The constructor
	 */
	public MicroLauncherPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		
		// for updating our list of Jamaica distributions
		JavaRuntime.addVMInstallChangedListener(vmInstallChangedListener);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// The listener is removed before the shared instance is cleared, reversing the order used
		// in start.
		JavaRuntime.removeVMInstallChangedListener(vmInstallChangedListener);
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static MicroLauncherPlugin getDefault() {
		return plugin;
	}
	
	public static Version getEclipseVersion () {
		
		String platformVersionString = null;
		
		// Stops at the first group with the platform identifier within each provider; a later
		// provider's match would overwrite it, since the break leaves only the inner loop.
		for (IBundleGroupProvider bgp : Platform.getBundleGroupProviders()) {
			for (IBundleGroup bg : bgp.getBundleGroups()) {
				if ("org.eclipse.platform".equals(bg.getIdentifier())) { //$NON-NLS-1$
					platformVersionString = bg.getVersion();
					break;
				}
			}
		}
		
		if (platformVersionString != null)
			return new Version(platformVersionString);
		else
			log(Messages.MicroLauncherPlugin_Could_not_determine_the_Eclipse_version);
		
		return null;
	}
	
	public static String normalize(String path) {
		return normalize(path, null);
	}
	/**
	 * A base that prefixes the path yields the remainder without device, e.g. /a/b/c with base /a
	 * gives b/c, and an equal base gives '.'. Otherwise, also for a null base, the path is made
	 * absolute without trailing separator, e.g. a/b/ becomes /a/b.
	 */
	public static String normalize(String path, String relativeBase) {
		IPath pp = new Path(path);
		if (relativeBase != null) {
			IPath base = new Path(relativeBase);
			if (base.equals(pp))
				return ".";  //$NON-NLS-1$
			
			if (base.isPrefixOf(pp)) {
				IPath relative =
					pp.removeFirstSegments(pp.matchingFirstSegments(base));
				relative = relative.makeRelative();
				relative = relative.setDevice(null);
				
				return relative.toString();
			}
		} 
		
		return pp.makeAbsolute().removeTrailingSeparator().toString();
	}
	
	/**
	 * Both overloads log an ERROR status with the plug-in ID and code -1 via the shared instance;
	 * this one adds the generic message and the throwable.
	 */
	public static void log(Throwable t) {
		IStatus s = new Status(
				IStatus.ERROR,
				PLUGIN_ID,
				-1, 
				Messages.MicroLauncherPlugin_generic_error_message, 
				t);
		
		getDefault().getLog().log(s);
	}
	
	public static void log(String message) {
		IStatus s = new Status(
				IStatus.ERROR,
				PLUGIN_ID,
				-1,
				message,
				null);
		
		getDefault().getLog().log(s);
	}
}
