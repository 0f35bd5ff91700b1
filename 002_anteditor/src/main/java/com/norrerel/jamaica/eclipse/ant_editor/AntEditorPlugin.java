package com.norrerel.jamaica.eclipse.ant_editor;

import com.norrerel.jamaica.eclipse.ant_editor.model.ProjectFile;
import com.norrerel.jamaica.eclipse.launcher.LauncherPlugin;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * Plugin activator. The single instance is reachable through getDefault() only between start and
 * stop.
 */
public class AntEditorPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.norrerel.jamaica.eclipse.ant_editor"; //$NON-NLS-1$
	
	private static AntEditorPlugin plugin;
	
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		
		ProjectFile.initCache();
	}
	
	public void stop(BundleContext context) throws Exception {
		// The cache is shut down before the instance is cleared, the reverse of start, so log()
		// calls made during shutdown still find the plugin.
		ProjectFile.shutdownCache();
		
		plugin = null;
		super.stop(context);
	}
	
	public static AntEditorPlugin getDefault() {
		return plugin;
	}

	/**
	 * Both log methods need a started plugin, because getDefault() is null otherwise.
	 */
	public static void log(Throwable t) {
		IStatus s =
			new Status(
				IStatus.ERROR, PLUGIN_ID, -1,
				Messages.AntEditorPlugin_generic_error_message, t);
		getDefault().getLog().log(s);
	}
	
	public static void log(String message) {
		IStatus s = new Status(IStatus.ERROR, PLUGIN_ID, -1, message, null);
		getDefault().getLog().log(s);
	}

	/**
	 * Returns an <code>org.eclipse.swt.widgets.Shell</code>.
	 */
	public static Shell getShell() {
			
		// This returns null when there is no active window, so callers must handle null.
		if (getDefault().getWorkbench().getActiveWorkbenchWindow() != null){
			return getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
		}else {
			return null;
		}
	}
	

	/**
	 * Returns null when the bundle has no Bundle-Version header.
	 */
	public Version getAntEditorVersion() {
		Version antEditorVersion = null;
		try{
			Dictionary<String, String> bundleHeaders = getBundle().getHeaders();
			String bVer = bundleHeaders.get( "Bundle-Version" );
			if (bVer != null){
				antEditorVersion =  new Version(bVer);
			}
		}catch (NullPointerException npe){
			// no version available
		}
		return antEditorVersion;
	}
	
	/*
	 * Joins an array of objects by converting all its elements to a String and separating them by a separator
	 * 
	 * param items the objects we want to convert to string and join
	 * param separators the first one is used as delimiter between the items; any of them inside an item
	 *       makes that item be surrounded by double quotes
	 * returns the String which results from the conversion and concatenation of all elements
	 */
	public static String join (Object[] items, List<String> separators) {
		
		// Elements must be non-null, and separators needs at least one entry. Items {"a", "b c"}
		// with separators [" "] give: a "b c". An empty array gives "".
		StringBuffer joinedString = new StringBuffer(); 
		for (int i=0; i<items.length; i++) {
			joinedString.append(wrapWithQuotes(items[i].toString(), separators));
			if (i!=items.length-1) {
				joinedString.append(separators.get(0));
			}
		}
		return joinedString.toString();
	}

	/*
	 * Transforms a String by wrapping it with double quotes if necessary.
	 * If any of the strings in forbiddenChars is found inside the 
	 * argument, then the argument will be wrapped by double quotes
	 * (a quote already present at the start or end is not doubled).
	 * 
	 * @param item the String we want to wrap (if needed)
	 * @param forbiddenChars the Strings used to decide if the argument must be surrounded by doubleQuotes or not
	 */
	public static String wrapWithQuotes(String item, List<String> forbiddenChars){
		StringBuffer wrappedItem = new StringBuffer();
		boolean mustBeWrapped = false;

		for (int i=0; i<forbiddenChars.size();i++){
			mustBeWrapped |= item.contains(forbiddenChars.get(i)); 
		}
		// Each end is checked on its own. With separator " ", the item "a b gives "a b", and "a b"
		// stays unchanged.
		if(mustBeWrapped && !item.startsWith("\"")){
			wrappedItem.append("\"");
		}
		wrappedItem.append(item);
		if(mustBeWrapped && !item.endsWith("\"")){
			wrappedItem.append("\"");
		}
		return wrappedItem.toString();
	}

	/**
	 * Obtain a listing of files (not directories) inside or under the folder
	 * passed into the method and matching the regex.
	 *
	 * @param folder root folder for the search
	 * @param regex Regular Expression to be matched by the file names
	 * @return A set of Files found under the root folder observing the criterion,
	 *         or null if the folder is null or not a directory.
	 */
	public static Set<File> findFile(File folder, final Pattern regex) {
		Set<File> retval = null;
		if (folder == null)
			return retval;
		if (folder.isDirectory()) {
			retval = new HashSet<File>();

			FileFilter ff = new FileFilter() {
				public boolean accept(File pathname) {
					// Directories pass whatever their name is, so the search can descend into
					// them. Only regular files reach the result.
					if (regex.matcher(pathname.getName()).matches()
							|| pathname.isDirectory())
						return true;
					return false;
				}
			};

			File[] files = folder.listFiles(ff);
			// listFiles returns null on an I/O error, and such a folder contributes nothing.
			if (files == null)
				return retval;
			for (File f : files) {
				if (f.isFile())
					retval.add(f);
				else
					retval.addAll(findFile(f, regex));
			}
		}
		return retval;
	}

	/**
	 * Obtains the IJavaProject whose name is passed as argument. If the project does not exist
	 * returns null.
	 */
	public static IJavaProject getJavaProjectByName(String name) {
		IWorkspaceRoot rootWorkspace = ResourcesPlugin.getWorkspace().getRoot();
		IJavaModel javaModel = JavaCore.create(rootWorkspace);
		IJavaProject[] javaProjects;
		try{
			javaProjects = javaModel.getJavaProjects();
		}catch (JavaModelException jme){
			return null;
		}
		for (int i=0;i<javaProjects.length;i++){
			IJavaProject javaProject = javaProjects[i];
			// The first project whose name matches exactly (case-sensitive) is returned.
			if (name.equals(javaProject.getProject().getName())){
				return javaProject;
			}
		}
		return null;
	}

	public static String resolve(IPath file) {
		return resolve(file, null);
	}

	/**
	 * Returns null for a null path or an unknown project. Otherwise it returns the file system location, normalized
	 * against relativeBase.
	 */
	public static String resolve(IPath file, String relativeBase) {
		if (file == null)
			return null;
		try {	
			// getFile throws IllegalArgumentException for paths with fewer than two segments, such
			// as a bare project path "/proj".
			IFile f = ResourcesPlugin.getWorkspace().getRoot().getFile(file);
			IPath p = f.getLocation();
			// With no local location, the workspace path text is used instead.
			return LauncherPlugin.normalize(p != null ? p.toString() : file.toString(), relativeBase);
		} catch (IllegalArgumentException e) {
			// the path is not a file path, so treat it as a project name
			String projectName = file.toString().startsWith("/") ? file.toString().substring(1) : file.toString();
			IJavaProject project = getJavaProjectByName(projectName) ;
			if (project == null)
				return null;
			return LauncherPlugin.normalize(project.getResource().getLocation().toString(), relativeBase);
		}
	}

	/**
	 * Used to obtain the extension of the executable file at running time. 
	 * (in windows .exe, in linux nothing). 
	 * @return the extension used in the OS
	 */
	public static String getExeExtension() {
		// Platform.getOS() reports "win32" on Windows.
		if ("win32".equals(Platform.getOS())) { //$NON-NLS-1$
			return ".exe"; //$NON-NLS-1$
		}
		return "";
	}

	/**
	 * Returns the last part of a fully qualified class name. 
	 */
	public static String getSimpleClassName(String fullyQualifiedClassName) {
		
		String result = fullyQualifiedClassName;
			
		boolean openProperty = false;
			int lastPackageSeparatorIndex = -1;
			int lastClassSeparatorIndex = -1;
			
			char nextChar = 0;
			for(int i=0; i<result.length(); i++) {
				
				if (i+1 < result.length())
					nextChar = result.charAt(i+1);
				else
					nextChar = 0;
				
				// separators inside ${...} properties are ignored
				switch (result.charAt(i)) {
					case '.':
						if (!openProperty)	
							lastPackageSeparatorIndex = i;
						continue;
					case '}':
						if (openProperty)
							openProperty = false;
						continue;
					case '$':
						// "${" opens a property, and the first "}" closes it. Any other '$'
						// outside a property separates nested classes.
						if (nextChar == '{')
							openProperty = true;							
						else {
							if (!openProperty)
								lastClassSeparatorIndex = i;
						}
						continue;
				}
			}
			
			// If no separator was found, the max is -1, so the substring starts at 0.
			result = result.substring(Math.max(lastPackageSeparatorIndex, lastClassSeparatorIndex)+1);
		
		return result;
	}

	/**
	 * Holds the output, source, library and variable locations of a project's classpath as strings.
	 */
	public static class StringClasspathDescriber {
		public ArrayList<String> outputLocations = new ArrayList<String>();
		public ArrayList<String> sourceLocations = new ArrayList<String>();
		public ArrayList<String> libraryLocations = new ArrayList<String>();

		public ArrayList<String> variableLocations = new ArrayList<String>();

		/**
		 * Returns the text before the first '/'. For example, "JRE_LIB/lib/rt.jar" gives
		 * "JRE_LIB". Null stays null.
		 */
		public String varName(String varLoc) {
			String retval = null;
			if (varLoc != null) {
				if (varLoc.indexOf('/') > -1)
					retval = varLoc.substring(0, varLoc.indexOf('/'));
				else
					retval = varLoc;
			}
			return retval;
		}

		/**
		 * Null when the variable is not defined.
		 */
		public String varValue(String varLoc) {
			String retval = null;
			if (varLoc != null) {
				String varName = varName(varLoc);
				IPath p = JavaCore.getClasspathVariable(varName);
				if (p != null) {
					retval = p.toString();
				} else {
					retval = null;
				}
			}
			return retval;
		}
	}

	/**
	 * Appends to cpDesc and returns it. For the target project every entry counts, otherwise only
	 * exported ones. Source-entry output locations are collected either way. Variable entries are
	 * kept as raw path text.
	 */
	private static StringClasspathDescriber getClasspath(StringClasspathDescriber cpDesc, IJavaProject jproj, boolean isTargetProject,
			IClasspathEntry ... cpEntries) throws JavaModelException {

		String pdol = resolve(jproj.getOutputLocation());
		// Only the project's default output location is deduplicated. Per-entry outputs may
		// repeat.
		if (!cpDesc.outputLocations.contains(pdol))
			cpDesc.outputLocations.add(pdol);

		for (IClasspathEntry ice : cpEntries) {
			if (ice.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
				if (isTargetProject || ice.isExported())
					cpDesc.sourceLocations.add(resolve(ice.getPath()));
				String outloc = resolve(ice.getOutputLocation());
				if (outloc != null)
					cpDesc.outputLocations.add(outloc);
			} else if (ice.getEntryKind() == IClasspathEntry.CPE_LIBRARY) {
				if (isTargetProject || ice.isExported())
					cpDesc.libraryLocations.add(resolve(ice.getPath()));
			} else if (ice.getEntryKind() == IClasspathEntry.CPE_VARIABLE) {
				if (isTargetProject || ice.isExported()) {
					cpDesc.variableLocations.add(ice.getPath().toString());
					String varName = cpDesc.varName(ice.getPath().toString());
					cpDesc.varValue(varName);
				}
			}
		}

		return cpDesc;
	}

	/**
	 * Tells the output locations, source folders and libraries of the Java
	 * project with the given name, normalized relative to the project location.
	 * Returns null if no such project exists.
	 * @param projectName
	 */
	public static StringClasspathDescriber getClasspath(String projectName) {
		IJavaProject project = getJavaProjectByName(projectName);
		if ((project == null) || (!project.exists())) {
			return null;
		}
		
		// The project location is the base that the collected locations are normalized against.
		String projectLocation = resolve(project.getProject().getLocation());

		StringClasspathDescriber scd = new StringClasspathDescriber();
		try {
			getClasspath(scd, project, true, project.getRawClasspath());
		} catch (JavaModelException jme) {
			AntEditorPlugin.log(jme);
		}
		
		// Fall back to the project directory when no output location is known
		if (scd.outputLocations.isEmpty()) {
			scd.outputLocations.add(".");
		}

		// Variable locations stay raw and are not normalized.
		for (int i=0; i<scd.outputLocations.size(); i++)
			scd.outputLocations.set(i, LauncherPlugin.normalize(scd.outputLocations.get(i), projectLocation));

		for (int i=0; i<scd.sourceLocations.size(); i++)
			scd.sourceLocations.set(i, LauncherPlugin.normalize(scd.sourceLocations.get(i), projectLocation));

		for (int i=0; i<scd.libraryLocations.size(); i++)
			scd.libraryLocations.set(i, LauncherPlugin.normalize(scd.libraryLocations.get(i), projectLocation));

		return scd;
	}
}
