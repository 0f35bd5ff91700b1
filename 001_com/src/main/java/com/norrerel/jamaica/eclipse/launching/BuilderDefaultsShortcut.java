/*
 * Launch shortcut that turns an editor or a selection into a saved Jamaica Builder launch
 * configuration and starts it. Both public launch entry points adapt their input to Java elements
 * and pass them to searchAndLaunch, which searches for types with a main method and lets the user
 * pick one when several are found. The user then picks a build target, and createConfiguration
 * fills a working copy with default settings and project settings, rejects project names
 * containing spaces, records the main class, program name and target, and saves it. The saved
 * configuration is launched through DebugUITools in the requested mode. The Class object for
 * IJavaElement is cached in a static field shared by both adaptation paths.
 */
package com.norrerel.jamaica.eclipse.launching;

import com.norrerel.jamaica.eclipse.JamaicaConfSettings;
import com.norrerel.jamaica.eclipse.JavaProjectTypes;
import com.norrerel.jamaica.eclipse.ui.TargetsPage;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.internal.debug.ui.JDIDebugUIPlugin;
import org.eclipse.jdt.internal.debug.ui.launcher.MainMethodSearchEngine;
import org.eclipse.jdt.internal.debug.ui.launcher.DebugTypeSelectionDialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Respond to any launch commands from the context menu shortcuts.
 */
public class BuilderDefaultsShortcut implements ILaunchShortcut {
	
	/**
	 * Holds the IJavaElement class once it has been looked up by name, so later getAdapter calls
	 * reuse it instead of calling Class.forName again.
	 */
	static Class cachedJavaElementClass;

	
	/**
	 * Helper method to search for an application launching
	 * @param searchIn - array of Elements to search in
	 * @param mode - the mode. Currently debug and run 
	 * @param fromEditor - true when the search starts from the active editor
	 */
	public void searchAndLaunch(Object[] searchIn, String mode, boolean fromEditor) {
		// types stays null only on the paths that return early, so the length checks below run
		// only after a search has completed.
		IType[] types = null;
		if (searchIn == null) {
			return;
		}
		try {
			IJavaElement[] javaElements = getJavaElements(searchIn);
			MainMethodSearchEngine engine = new MainMethodSearchEngine();
			// The false flag limits the scope to the given elements themselves, without the
			// projects they reference.
			IJavaSearchScope scope = SearchEngine.createJavaSearchScope(
					javaElements, false);
			types = engine.searchMainMethods(PlatformUI
					.getWorkbench().getProgressService(), scope,
					true);
		} catch (InterruptedException e) {
			// Cancelling the search in the progress dialog ends up here, and the method returns
			// quietly without showing an error.
			return;
		} catch (InvocationTargetException e) {
			// The exception wraps a failure thrown inside the search, and its message is shown to
			// the user as is.
			MessageDialog.openError(getShell(), "Launch failed",
					e.getMessage());
			return;
		}
		IType toLaunch = null;
		// The fromEditor flag only picks the error wording. Several main types ask the user, and a single
		// one launches directly.
		if (types.length == 0) {
			String message;
			if (fromEditor) {
				message = "The active editor does not contain a main type.";
			} else {
				message = "The selection does not contain a main type.";
			}
			MessageDialog
					.openError(getShell(), "Launch failed", message);
		} else if (types.length > 1) {
			toLaunch = chooseType(types, mode);
		} else {
			toLaunch = types[0];
		}
		if (toLaunch != null) {
			launch(toLaunch, mode);
		}
	}

	private IJavaElement[] getJavaElements(Object[] searchIn) {
		// Objects that are not adaptable, or that do not adapt to a Java element, are skipped, so
		// the result can be shorter than the input.
		List results = new ArrayList(searchIn.length);
		for (int i= 0; i < searchIn.length; i++) {
			Object current = searchIn[i];
			if  (current instanceof IAdaptable) {
				IAdaptable adaptable = (IAdaptable)current; 
				Class javaElementClass = cachedJavaElementClass;
				if (javaElementClass == null) {
					try {
						javaElementClass = Class.forName("org.eclipse.jdt.core.IJavaElement"); //$NON-NLS-1$;
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					cachedJavaElementClass= javaElementClass;
				}
				IJavaElement javaElement = (IJavaElement)adaptable.getAdapter(javaElementClass);
				if (javaElement != null) {
					// A selected method or field is replaced by its declaring type, so selecting
					// main() searches the whole class that contains it.
					if (javaElement instanceof IMember) {
						results.add(((IMember)javaElement).getDeclaringType());
					} else {
						results.add(javaElement);
					}
				}
			}
		}
		return(IJavaElement[])results.toArray(new IJavaElement[results.size()]);
	}
	
	/**
	 * Show a selection dialog that allows the user to choose one of the
	 * specified types.  Return the chosen type, or <code>null</code> if the
	 * dialog is cancelled.
	 */
	protected IType chooseType(IType[] types, String mode) {
		DebugTypeSelectionDialog dialog = new DebugTypeSelectionDialog(getShell(), types, "");
		if (mode.equals(ILaunchManager.DEBUG_MODE)) {
			dialog.setTitle("Type Selection Debug");
		} else {
			dialog.setTitle("Main Type Selection Jamaica Builder");
		}
		// On cancel this returns null, and searchAndLaunch then launches nothing.
		int result = dialog.open();
		if (result == Window.OK) {
			return (IType) dialog.getFirstResult();
		}
		return null;
	}	
	
	protected void launch(IType type, String mode) {		
		// The target is chosen before any configuration exists, so cancelling this dialog leaves
		// nothing saved.
		String targetName = chooseTarget();
		if (targetName != null) {
			ILaunchConfiguration config= createConfiguration(type, targetName);
			// A null config means creation failed or the project name was rejected, and the user
			// has already seen an error.
			if (config != null) {
				DebugUITools.launch(config, mode);
			}
		} 
	}

	protected String chooseTarget() {
		IDebugModelPresentation labelProvider= 
			DebugUITools.newDebugModelPresentation(); 
		ElementListSelectionDialog dialog= 
			new ElementListSelectionDialog(getShell(),labelProvider); 
		// Only one target name can be returned because multiple selection is turned off below.
		dialog.setElements(TargetsPage.getTargetNames());
		dialog.setTitle("Target selection");
		dialog.setMessage("Choose a target");
		dialog.setMultipleSelection(false);
		int result= dialog.open();
		// The label provider is needed only while the dialog shows its elements, so it is disposed
		// as soon as the dialog closes.
		labelProvider.dispose(); 
		if (result == Window.OK) {
			return(String)dialog.getFirstResult(); 
		}
		return null;
	}
	
	/**
	 * Create a new <code>ILaunchConfiguration</code> for the application
	 * with default project settings based on the origins type.    
	 */
	protected ILaunchConfiguration createConfiguration(IType type, String target) {
		ILaunchConfiguration config = null;
		// For example, type com.x.Main with target linux gives "com.x.Main for linux", which the
		// manager then makes unique if a configuration with that name already exists.
		String configName = new StringBuffer(
				type.getFullyQualifiedName()).append(" for ").append(target).toString();
		ILaunchManager manager = getLaunchManager();
		configName = manager.generateUniqueLaunchConfigurationNameFrom(configName);
		ILaunchConfigurationType configType = getBuilderLaunchConfigType();
		ILaunchConfigurationWorkingCopy wc = null;
		try {
			// A null container makes the configuration local to the workspace metadata instead of
			// storing it as a file in a project.
			wc = configType.newInstance(null, configName);
		} catch (CoreException exception) {
			reportCreatingConfiguration(exception);
			// config is still null here, so the caller launches nothing.
			return config;
		}
		// Setting up the defaults can only be done once the wc has been obtained
		wc.setAttributes(new JamaicaConfSettings().getDefaultsMap());
		
		//set up the project settings
		JavaProjectTypes jpt = new JavaProjectTypes();
		// This must come after setAttributes, because setAttributes replaces the whole attribute
		// map and would wipe any project settings written earlier.
		jpt.initializeProjectTypes(wc);

		String pn = "";
		try {
			// If the attribute cannot be read, pn stays empty, and an empty name passes the space
			// check below.
			pn = wc.getAttribute("@projectName", "");
		} catch (CoreException e) {
			e.printStackTrace();
		}
		// Returning here discards the unsaved working copy, so a rejected project leaves no
		// configuration behind.
		if (pn.indexOf(" ") != -1) {
			MessageDialog.openError(getShell(), "Jamaica Builder",
			"Java projects to be used with Jamaica must\nnot contain spaces in the project name.\n\nPlease rename your project using 'Refactor->Rename...'.");
			return null;
		}
		wc.setAttribute("@mainClassName", type.getFullyQualifiedName());
		wc.setAttribute("@programName", type.getElementName());
		wc.setAttribute("target", target);
		
		//Default is off
		wc.setAttribute("@directExecute", false);

		//make this config current
		JavaProjectTypes.setCurrentConfig(wc);
	
		try {
			// doSave writes the configuration and returns the stored version; if it fails, the
			// error is reported and null is returned.
			config = wc.doSave();
		} catch (CoreException exception) {
			reportCreatingConfiguration(exception);
		}		
		return config;
	}
	
	protected void reportCreatingConfiguration(final CoreException exception) {
		// asyncExec queues the dialog on the UI thread, so this can be called from any thread, and
		// the dialog appears after this method has returned.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				ErrorDialog.openError(getShell(), "Error Launching",
				"Jamaica Builder Launch Shortcut Exception", exception
				.getStatus());
			}
		});
	}	

	/**
	 * Get the launch configuration type for the Builder application
	 * @return launch configuration type
	 */
	protected ILaunchConfigurationType getBuilderLaunchConfigType() {
		ILaunchManager manager = getLaunchManager();
		// This id must match the launch configuration type that the plugin registers; the manager
		// returns null for an unknown id.
		ILaunchConfigurationType type = 
			manager.getLaunchConfigurationType("com.norrerel.jamaica.eclipse.launching.jamaicaBuilder");
		return type;
	}	
	
	/**
	 * Get the launch manager
	 * @return a reference to the launch manager
	 */
	protected ILaunchManager getLaunchManager() {
		return DebugPlugin.getDefault().getLaunchManager();
	}	
	
	protected Shell getShell() {
		return JDIDebugUIPlugin.getActiveWorkbenchShell();
	}	

	/**
	 * @see ILaunchShortcut#launch(IEditorPart, String)
	 */
	public void launch(IEditorPart editor, String mode) {
		IEditorInput ei = editor.getEditorInput();
		IJavaElement je;
		Class javaElementClass = cachedJavaElementClass;
		if (javaElementClass == null) {
			try {
				javaElementClass = Class.forName("org.eclipse.jdt.core.IJavaElement"); //$NON-NLS-1$;
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedJavaElementClass= javaElementClass;
		}
		// The editor input is adapted to a Java element so it can take the same search path as a
		// selection; without an adapter the user gets an error and no search runs.
		je = (IJavaElement) ei.getAdapter(javaElementClass);
		if (je != null) {
			searchAndLaunch(new Object[]{je}, mode, true);
		} else {
			MessageDialog.openError(getShell(), "Launch failed",
					"The active editor does not contain a main type.");
		}
	}

	/**
	 * @see ILaunchShortcut#launch(ISelection, String)
	 */
	public void launch(ISelection selection, String mode) {
		// Only structured selections, such as items in a tree view, carry elements; any other kind
		// of selection is reported as having no main type.
		if (selection instanceof IStructuredSelection) {
			Object[] selected = ((IStructuredSelection) selection).toArray();
			searchAndLaunch(selected, mode, false);
		} else {
			MessageDialog.openError(getShell(), "Launch failed", "The selection does not contain a main type.");
		}
	}	
}
