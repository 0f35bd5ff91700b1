package com.norrerel.jamaica.eclipse.launcher;

import com.norrerel.jamaica.eclipse.launcher.vm.JamaicaVMNatureJob;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ElementChangedEvent;
import org.eclipse.jdt.core.IElementChangedListener;
import org.eclipse.jdt.core.IJavaElementDelta;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.AbstractVMInstall;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallChangedListener;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.PropertyChangeEvent;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

public class LauncherPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.norrerel.jamaica.eclipse.launcher"; //$NON-NLS-1$

	// The shared instance.
	private static LauncherPlugin plugin;
	/**
	 * Only installs of the Jamaica VM type are handled. Paths are normalised so they match the
	 * keys in JamaicaVMDistribution.distributions.
	 */
	private IVMInstallChangedListener vmInstallChangedListener = new IVMInstallChangedListener() {
		public void vmRemoved(IVMInstall vm) {
			if (vm.getVMInstallType().getId().equals("com.norrerel.jamaica.eclipse.launcher.vm.JamaicaVMType")) { //$NON-NLS-1$
				String path = normalize(vm.getInstallLocation().getAbsolutePath());
				if (JamaicaVMDistribution.distributions.containsKey(path)) {
					JamaicaVMDistribution.distributions.remove(path);
				}
			}
		}
		// Reacts only to the name property. findOrSetup returns null when the location is not a
		// usable distribution, and then nothing is renamed.
		public void vmChanged(PropertyChangeEvent event) {
			if (event.getSource() instanceof AbstractVMInstall) {
				AbstractVMInstall avm = (AbstractVMInstall) event.getSource();

				if (avm.getVMInstallType().getId().equals("com.norrerel.jamaica.eclipse.launcher.vm.JamaicaVMType")) { //$NON-NLS-1$
					if (event.getProperty().equals("org.eclipse.jdt.launching.PROPERTY_NAME")) { //$NON-NLS-1$
						String path = normalize(
								avm.getInstallLocation()
								.getAbsolutePath());
						JamaicaVMDistribution distro = 
							JamaicaVMDistribution
								.findOrSetup(path);
						if (distro != null) {
							distro.setName(avm.getName());
						}
					}
				}
			}
		}
		// Creates and caches the distribution on first sight. A null result means the location is
		// not a valid distribution.
		public void vmAdded(IVMInstall vm) {
			if (vm.getVMInstallType().getId().equals("com.norrerel.jamaica.eclipse.launcher.vm.JamaicaVMType")) { //$NON-NLS-1$
				String path = normalize(vm.getInstallLocation().getAbsolutePath());
				JamaicaVMDistribution distro = JamaicaVMDistribution.findOrSetup(path);
				if (distro != null) {
					distro.setName(vm.getName());
				}
			}
		}
		public void defaultVMInstallChanged(IVMInstall previous, IVMInstall current) {
			/* no-op */ 
		}
	};
	
	private IElementChangedListener javaProjectChangedListener = new IElementChangedListener() {
		public void elementChanged(ElementChangedEvent event) {
			// Only POST_CHANGE events are handled, and only the direct children of the root delta
			// are inspected. One job is scheduled per qualifying child.
			if (event.getType() == ElementChangedEvent.POST_CHANGE) {
				IJavaElementDelta rootdelta = event.getDelta();
				IJavaElementDelta[] child_deltas = rootdelta
						.getAffectedChildren();
				for (IJavaElementDelta delta : child_deltas) {
					if ((delta.getKind() == 4 && (delta.getFlags() & 0x20000) != 0) ||
							delta.getKind() == 1) {
						// An element was added or changed with the checked flag.
						// Update the affected project's Jamaica settings asap.
						IJavaProject jproj = delta.getElement().getJavaProject();
						new JamaicaVMNatureJob(jproj).schedule();
					}
				}
				return;
			}
		}
	};
	

	/**
	 * The constructor.
	 */
	public LauncherPlugin() {
		super();
	}

	/**
	 * This method is called upon plug-in activation
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// plugin must be set before the listeners and the job start, because log() goes through
		// getDefault().
		plugin = this;
		// we want to receive changes regarding the VMInstallType
		JavaRuntime.addVMInstallChangedListener(vmInstallChangedListener);
		JavaCore.addElementChangedListener(javaProjectChangedListener);
		// Apply the Jamaica VM natures to the projects.
		new JamaicaVMNatureJob().schedule();
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Listeners are removed before plugin is cleared, so no event can reach log() once
		// getDefault() returns null.
		JavaCore.removeElementChangedListener(javaProjectChangedListener);
		JavaRuntime.removeVMInstallChangedListener(vmInstallChangedListener);
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static LauncherPlugin getDefault() {
		return plugin;
	}
	
	public static Version getEclipseVersion() { 
		String platformVersionString = null; 
		// break leaves only the inner loop, so a match from a later provider replaces an earlier
		// one. If no group matches, the failure is logged and null is returned. new Version throws
		// IllegalArgumentException for a malformed string.
		for (IBundleGroupProvider bgp : Platform.getBundleGroupProviders()) { 
			for (IBundleGroup bg : bgp.getBundleGroups()) { 
				if ("org.eclipse.platform".equals(bg.getIdentifier())) { //$NON-NLS-1$ 
					platformVersionString = bg.getVersion(); 
					break; 
				} 
			} 
		} 
		if (platformVersionString != null) { 
			return new Version(platformVersionString); 
		} 
		LauncherPlugin.log(Messages.LauncherPlugin_Could_not_determine_the_Eclipse_version); 
		return null; 
	}

	/**
	 * Returns a normalised path for <code>path</code>, ready for storage.
	 * <ul>
	 * <li>Replaces redundant <code>./</code> and <code>../</code> by the
	 * shortest equivalent path.
	 * <li>Removes any trailing path separator.
	 * </ul>
	 * 
	 * @see #normalize(String, String)
	 * 
	 * @param path
	 *            an absolute or relative path. Note that although relative paths
	 *            may not exist, they may still be valid relative to a later
	 *            path. Example: <code>"../foo/bar.jar"</code> vs.
	 *            <code>"../../jamaica/target/classes"</code>
	 * @return equivalent, normalised path, as a string
	 */
	public static String normalize(String path) {
		return normalize(path, null);
	}

	/**
	 * Returns a normalised path for <code>path</code> and relative base
	 * <code>relativeBase</code>, ready for storage. If <code>relativeBase</code>
	 * is an absolute path, and is a prefix of <code>path</code>, then a
	 * relative path equivalent to <code>path</code> is created, by removing
	 * the matching prefix.
	 * <ul>
	 * <li>Replaces redundant <code>./</code> and <code>../</code> by the
	 * shortest equivalent path.
	 * <li>Removes any trailing path separator.
	 * </ul>
	 * 
	 * @param path
	 *            an absolute or relative path. Note that although relative paths
	 *            may not exist, they may still be valid relative to a later
	 *            path. Example: <code>"../foo/bar.jar"</code> vs.
	 *            <code>"../../jamaica/target/classes"</code>
	 * @param relativeBase
	 *            an absolute path that is used to create the relative path. A
	 *            matching prefix is removed from <code>path</code> in order
	 *            to make it relative.
	 * @return equivalent, normalised path, as a string
	 */
	public static String normalize(String path, String relativeBase) {
		// Examples: "/opt/jamaica/" becomes "/opt/jamaica", and "foo/../bar" becomes "/bar". With
		// base "/opt/j", "/opt/j/target/x" becomes "target/x" and "/opt/j" becomes ".". A base
		// that is not a prefix is ignored.
		IPath pp = new Path(path);

		if (relativeBase != null) {
			IPath base = new Path(relativeBase);
			if (base.equals(pp)) {
				return "."; //$NON-NLS-1$
			} else if (base.isPrefixOf(pp)) {
				IPath relative = pp.removeFirstSegments(pp
						.matchingFirstSegments(base));
				relative = relative.makeRelative();
				/*
				 * On Microsoft Windows, the device letter is kept by
				 * IPath#makeRelative, so it has to be cleared
				 * in order to finally get a relative path
				 */
				relative = relative.setDevice(null);
				return relative.toString();
			}
		}
		return pp.makeAbsolute().removeTrailingSeparator().toString();
	}

	/**
	 * Log a throwable to the LauncherPlugin's IStatus channel
	 * 
	 * This method is a convenience method, it's implementation is equivalent with:
	 * 
	 * <pre>
	 * log(Messages.LauncherPlugin_generic_error_message, t);
	 * </pre>
	 * 
	 * @param t
	 *            the throwable to log
	 */
	public static void log(Throwable t) {
		log(Messages.LauncherPlugin_generic_error_message, t);
	}
	
	/**
	 * Log a message to the LauncherPlugin's IStatus channel
	 * 
	 * This method is a convenience method, it's implementation is equivalent with:
	 * 
	 * <pre>
	 * log(message, null);
	 * </pre>
	 * 
	 * @param message
	 *            the message to be logged
	 */
	public static void log(String message) {
		log(message, null);
	}

	/**
	 * Log well-known parameters to getDefault().getLog()
	 * 
	 * This method is a convenience method, it's implementation is equivalent with:
	 * 
	 * <pre>
	 *      log(IStatus.ERROR,
	 *      	"com.norrerel.jamaica.eclipse.launcher",
	 *      	-1, message, t);
	 * </pre>
	 * 
	 * @param message
	 * @param t
	 */
	public static void log(String message, Throwable t) {
		log(IStatus.ERROR, PLUGIN_ID, -1, message, t);
	}
	
	/**
	 * getDefault() is null before start and after stop, so logging then throws
	 * NullPointerException.
	 */
	public static void log(int sev, String id, int code, String msg, Throwable t) {
		IStatus s = new Status(sev, id, code, msg, t);
		getDefault().getLog().log(s);
	}
}
