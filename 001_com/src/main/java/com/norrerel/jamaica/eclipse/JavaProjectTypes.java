/*
 * Fills a launch configuration working copy with defaults taken from the Java element in the
 * active selection or editor: project name and path, main class and program name, classpath and
 * destination. initializeProjectTypes runs the steps in a fixed order. The main-type step must
 * come before the destination step, because the destination is built from the programName field
 * that step sets. Each step looks up the context again through getContext and leaves its
 * attributes empty or unset when none is found.
 */
package com.norrerel.jamaica.eclipse;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.internal.debug.ui.JDIDebugUIPlugin;
import org.eclipse.jdt.internal.ui.util.BusyIndicatorRunnableContext;
import org.eclipse.jdt.internal.debug.ui.launcher.MainMethodSearchEngine;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

public class JavaProjectTypes
{
	/**
	 * Set only when the main-method search finds a type; otherwise it keeps the value from an
	 * earlier call on this instance, or null.
	 */
	private String mainClassName;
	private String programName;
	/**
	 * Static, so every instance and any caller of getCurrentConfig sees the configuration most
	 * recently passed in.
	 */
	private static ILaunchConfigurationWorkingCopy currentConfig;	
	
	public JavaProjectTypes()
	{
	}
	
	public void initializeProjectTypes(ILaunchConfigurationWorkingCopy config)
	{
		// Stored first because initializeJavaProject writes the project path through
		// getCurrentConfig rather than through its parameter.
		setCurrentConfig(config);
		
		initializeJavaProject(config);
		// Must run before setDestinationOption, which appends programName to the project location.
		initializeMainTypeAndName(config);
		setClasspathOption(config);
		setDestinationOption(config);
	}
	
	public static void setCurrentConfig(ILaunchConfigurationWorkingCopy config)
	{
		currentConfig = config;
	}
	
	public static ILaunchConfigurationWorkingCopy getCurrentConfig()
	{
		return currentConfig;
	}
	
	public void initializeJavaProject(ILaunchConfigurationWorkingCopy configuration)
	{
		IJavaElement javaElement = getContext();
		if (javaElement == null)
		{
			configuration.setAttribute("@projectName", "");
			return;
		}
		
		// get the active projects name
		IJavaProject javaProject = javaElement.getJavaProject();
		String name = null;
		if (javaProject != null && javaProject.exists())
			name= javaProject.getElementName();
		
		configuration.setAttribute("@projectName", name);
		
		String projPath = javaProject.getProject().getLocation().toOSString();
		getCurrentConfig().setAttribute("@projectPath", projPath);
	}
	
	public void initializeMainTypeAndName(ILaunchConfigurationWorkingCopy configuration)
	{
		// retrieve the java element
		IJavaElement javaElement = getContext();
		if (javaElement == null)
		{
			configuration.setAttribute("@mainClassName", "");
			configuration.setAttribute("@programName", "");
			return;
		}
			
		// search for the class that contains the main method
		MainMethodSearchEngine engine = new MainMethodSearchEngine();
		IType[] types = null;
		
		try
		{
			// The search scope is limited to source folders below the selected element.
			types = engine.searchMainMethods(
								new BusyIndicatorRunnableContext(),
								SearchEngine.createJavaSearchScope(new IJavaElement[] {javaElement}, IJavaSearchScope.SOURCES),
								false);
			if (types != null && types.length > 0)
			{
				/* the first class that is found with the main method is set
				 * as the class that will be used as a starting point.
				 */
				mainClassName = types[0].getFullyQualifiedName();
				programName = types[0].getElementName();
			}
		}
		catch (InterruptedException intex)
		{
		}
		catch (InvocationTargetException intargetex)
		{
		}
		
		// If nothing was found, or the search was interrupted or failed, these attributes get the
		// fields' earlier values.
		configuration.setAttribute("@mainClassName", mainClassName);
		configuration.setAttribute("@programName", programName);
	}
	
	public void setClasspathOption(ILaunchConfigurationWorkingCopy configuration)
	{
		// retrieve the current java element
		IJavaElement javaElement = getContext();
		if (javaElement == null)
		{
			return;
		}
		// get the active java project
		IJavaProject javaProj = javaElement.getJavaProject();
		String classpath = "";
				
		IClasspathEntry[] pathEntries = (IClasspathEntry[])null;
		try
		{
			// Unresolvable entries are skipped; on failure the loop sees an empty array, and only
			// the build folder ends up on the classpath.
			pathEntries = javaProj.getResolvedClasspath(true /* ignoreUnresolvedClasspathEntries */);
		}
		catch (JavaModelException jmex)
		{
			System.err.println(
					"JamaicaPlugin: Error getting the project build paths");
			pathEntries = new IClasspathEntry[0];
		}
		
		for (int i = 0; i < pathEntries.length; i++)
		{
			String str = pathEntries[i].getPath().toOSString();
			// An entry whose OS path does not exist is taken as workspace-relative: for
			// /proj/lib/a.jar the project segment is dropped and lib/a.jar is appended to the
			// project location.
			if (!new File(str).exists())
			{
				// remove the first segment
				IPath filename = pathEntries[i].getPath().removeFirstSegments(1);
				String relative = filename.toString();
				str = (javaProj.getProject().getLocation().toString() + File.separator + relative);
			}
			// Entries that still do not exist are dropped; each kept one is prefixed with the path
			// separator, so the string joins directly onto the build folder.
			if(new File(str).exists())	
				classpath = classpath + File.pathSeparatorChar + str;
		}
		
		String buildFolderPath = "";
		try
		{
			buildFolderPath = javaProj.getOutputLocation().toOSString();
		}
		catch (JavaModelException jmex)
		{
			System.err.println("Jamaica Plugin: Error retrieving project output location");
		}
		
		// strip the leading project segment from the output location
		int pathSep = buildFolderPath.indexOf(File.separator, 1);
		
		if (pathSep > 1)
			buildFolderPath = buildFolderPath.substring(pathSep);
		else
			buildFolderPath = "";
		
		String project = javaProj.getProject().getLocation().toOSString();
		
		buildFolderPath = project + buildFolderPath;
		
		configuration.setAttribute("@projectPath", project);
		// Gives the absolute build folder followed by the existing entries, e.g.
		// /ws/proj/bin:/ws/proj/lib/a.jar on a Unix host.
		configuration.setAttribute("classpath", buildFolderPath + classpath);
		configuration.setAttribute("classpath_state", "on");
	}
	
	public void setDestinationOption(ILaunchConfigurationWorkingCopy configuration)
	{
		// retrieve the java element from the active selection
		IJavaElement javaElement = getContext();
		if (javaElement == null)
		{
			return;
		}
		
		String dest = javaElement.getJavaProject().getProject().getLocation().toOSString();
		
		dest += (File.separator + programName);
		
		// If a directory named after the program already exists, the executable goes two levels
		// deeper, e.g. /ws/proj/Hello becomes /ws/proj/Hello/Hello/Hello.
		if (new File(dest).isDirectory()) 
			dest += (File.separator + programName + File.separator + programName);
		
		configuration.setAttribute("destination", dest.replace('\\','/').trim());
		configuration.setAttribute("destination_state", "on");
	} 
	
	/* returns the <code>IJavaElement</code> that represents
	 * the active selection within the Java browser or the 
	 * active editor.
	 */
	static Class javaElementClass;
	/**
	 * Tries, in order, the first selected element, then a selected resource converted by JavaCore
	 * (falling back to its project), then the active editor's input adapted to IJavaElement;
	 * returns null when none applies.
	 */
	private IJavaElement getContext()
	{
		final IWorkbenchPage activePage= JDIDebugUIPlugin.getActivePage();
		if (activePage == null) 
		{
			return null;
		}
		ISelection sel= activePage.getSelection();
		if (sel instanceof IStructuredSelection) 
		{
			IStructuredSelection ss= (IStructuredSelection) sel;
			if (!ss.isEmpty()) 
			{
				Object obj= ss.getFirstElement();
				if (obj instanceof IJavaElement) 
				{
					return (IJavaElement) obj;
				}
				if (obj instanceof IResource) 
				{
					IJavaElement jelem= JavaCore.create((IResource) obj);
					if (jelem == null) 
					{
						jelem= JavaCore.create(((IResource) obj).getProject());
					}
					if (jelem != null) 
					{
						return jelem;
					}
				}
			}
		}
		IEditorPart part= activePage.getActiveEditor();
		if (part != null) 
		{
			IEditorInput input= part.getEditorInput();
			// The IJavaElement class object is looked up once by name and cached in the static
			// field for later calls.
			Class jClass= javaElementClass;
			if (jClass == null) 
			{
				try 
				{
					jClass= Class.forName("org.eclipse.jdt.core.IJavaElement"); //$NON-NLS-1$
				} 
				catch (ClassNotFoundException ex) 
				{
					throw new NoClassDefFoundError(ex.getMessage());
				}
				javaElementClass= jClass;
			}
			Object elem= input.getAdapter(jClass);
			return (IJavaElement) elem;
		}
		return null;
	} 
}
