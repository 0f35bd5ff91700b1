/*
 * A drop-down action whose menu lists each registered distribution marked as a developer build.
 * Choosing one links that distribution's host-target classes directory into the selected Java
 * project and adds the link as a library on its raw classpath. selectionChanged tracks the
 * selected project. init creates the menu creator and registers it as a VM install listener, so
 * the menu is rebuilt when VMs are added, removed or changed. dispose unregisters it, so it relies
 * on init having run first.
 */
package com.norrerel.jamaica.eclipse.launcher.actions;

import com.norrerel.jamaica.eclipse.core.AbstractJamaicaDistribution;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;
import com.norrerel.jamaica.eclipse.launcher.LauncherPlugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallChangedListener;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.PropertyChangeEvent;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.actions.ActionDelegate;
import org.eclipse.ui.progress.UIJob;

public class AddJamaicaClassesDelegate extends ActionDelegate {

	/**
	 * On macOS the label separates name and install directory with a space, elsewhere with a tab,
	 * giving for example "Jamaica\t[/opt/jamaica]".
	 */
	private static final String labelFormat = Platform.getOS().equals("macosx") ? "{0} [{1}]" : "{0}\t[{1}]";
	
	private IAction theAction;
	private IJavaProject selectedJavaProject;
	private DistributionMenuCreator dmc;
	
	private class DistributionMenuCreator implements IMenuCreator,
			IVMInstallChangedListener {

		private Menu theMenu;
		/**
		 * These are the items in the current menu. cleanMenu disposes and clears them, so a
		 * rebuild does not duplicate entries.
		 */
		private List<ActionContributionItem> items = new ArrayList<ActionContributionItem>();
		private MenuItem emptyItem;
		@Override
		public void dispose() {
			if (theMenu != null) {
				cleanMenu();
				theMenu.dispose();
				theMenu = null;
			}
		}

		private void setupMenu(Menu menu) {
			boolean empty = true;
			for (AbstractJamaicaDistribution dist : JamaicaVMDistribution.distributions.values()) {
				if (dist.isDeveloperBuild()) {
					ActionContributionItem aci = new ActionContributionItem(
							new AddJamaicaClassesAction(dist));
					aci.fill(menu, -1);
					items.add(aci);
					empty = false;
				}
			}
			// When no developer build exists, a single disabled item says so, so the menu is never
			// left empty.
			if (empty) {
				emptyItem = new MenuItem(menu, SWT.NONE);
				emptyItem
						.setText(ActionsMessages.AddJamaicaClassesDelegate_No_suitable_developer_build_found);
				emptyItem.setEnabled(false);
			}
		}

		private void cleanMenu() {
			if (emptyItem != null) {
				emptyItem.dispose();
				emptyItem = null;
			}
			for (ActionContributionItem aci : items) {
				aci.dispose();
			}
			items.clear();
		}

		@Override
		public Menu getMenu(Control parent) {
			return null;
		}

		/**
		 * Each request disposes the previous menu and fills a fresh one from the current
		 * distributions.
		 */
		@Override
		public Menu getMenu(Menu parent) {
			dispose();
			theMenu = new Menu(parent);
			setupMenu(theMenu);
			return theMenu;
		}
		
		private void distributionsChanged() {
			if (theMenu != null) {
				// SWT widgets may only be touched on the UI thread, so the rebuild runs as a
				// UIJob. theMenu is checked again inside the job because the menu may have been
				// disposed before it runs.
				UIJob job = new UIJob("") { //$NON-NLS-1$
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						if (theMenu != null) {
							cleanMenu();
							setupMenu(theMenu);
						}
						return Status.OK_STATUS;
					}
				};
				job.schedule();
			}			
		}

		/**
		 * A change of default VM leaves the menu as it is; only added, removed or changed VMs
		 * trigger a rebuild.
		 */
		@Override
		public void defaultVMInstallChanged(IVMInstall previous,
				IVMInstall current) {
		}

		@Override
		public void vmChanged(PropertyChangeEvent event) {
			distributionsChanged();			
		}

		@Override
		public void vmAdded(IVMInstall vm) {
			distributionsChanged();			
		}

		@Override
		public void vmRemoved(IVMInstall vm) {
			distributionsChanged();			
		}
		
	}

	private class AddJamaicaClassesAction extends Action {

		private AbstractJamaicaDistribution dist;
		public AddJamaicaClassesAction(AbstractJamaicaDistribution dist) {
			this.dist = dist;
			setText(MessageFormat.format(labelFormat, dist.toString(), dist.getInstallDirectory()));
		}

		@Override
		public void run() {
			// Without a selected Java project, the action does nothing.
			if(selectedJavaProject != null) {
				try {
					
					/* get old classpath */
					IClasspathEntry[] oldClasspath = selectedJavaProject
							.getRawClasspath();

					/* copy old class path and add new entry */
					IFolder linkFolder = selectedJavaProject
							.getProject()
							.getFolder(
									"/jamaica_link_" //$NON-NLS-1$
											+ Integer.toHexString(dist
													.getClassesDirectory(dist.getHostTarget())
													.hashCode()));
					// The link folder sits at the project root and is named from the hex hash code
					// of the classes directory path, so the same path always maps to the same
					// folder name. ALLOW_MISSING_LOCAL lets the link be created even if the
					// directory does not exist.
					linkFolder.createLink(new Path(dist.getClassesDirectory(dist.getHostTarget())),
							IResource.ALLOW_MISSING_LOCAL, new NullProgressMonitor());

					IClasspathEntry[] newClasspath = new IClasspathEntry[oldClasspath.length + 1];

					IClasspathEntry jamaicaClasses = JavaCore
							.newLibraryEntry(linkFolder.getLocation(),
									null, null);
					// The new entry goes just before the first container entry, or at the end if
					// there is none. Example: old entries [src, CONTAINER, lib] give insertIdx 1
					// and the new classpath [src, jamaica, CONTAINER, lib].
					int insertIdx = newClasspath.length -1;
					for(int i = 0; i < oldClasspath.length; i++) {
						if(oldClasspath[i].getEntryKind() == IClasspathEntry.CPE_CONTAINER) {
							insertIdx = i;
							break;
						}
					}
					
					int oldIdx = 0;
					int newIdx = 0;
					// Old entries are copied in order, and the new entry is placed once at
					// insertIdx. Because newClasspath is exactly one longer, oldIdx never runs
					// past the end of oldClasspath.
					while (newIdx < newClasspath.length) {
						if (newIdx == insertIdx) {
							newClasspath[newIdx++] = jamaicaClasses;
							continue;
						}
						newClasspath[newIdx++] = oldClasspath[oldIdx++];
					}
					selectedJavaProject.setRawClasspath(newClasspath, true,
							new NullProgressMonitor());
				} catch (JavaModelException e) {
					LauncherPlugin.log(e);
				} catch (CoreException ce) {
					LauncherPlugin.log(ce);
				}
			}
		}
		
	}

	@Override
	public void init(IAction action) {
		theAction = action;
		dmc = new DistributionMenuCreator();
		JavaRuntime.addVMInstallChangedListener(dmc);
		theAction.setMenuCreator(dmc);
	}

	@Override
	public void dispose() {
		// The listener is removed before the menu is disposed; a rebuild job already scheduled
		// then finds theMenu null and does nothing.
		JavaRuntime.removeVMInstallChangedListener(dmc);
		dmc.dispose();
		super.dispose();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Only a first element that is itself an IJavaProject is kept. Any other selection clears
		// it, and the menu actions then do nothing.
		if (selection instanceof IStructuredSelection) {
			Object first = ((IStructuredSelection) selection).getFirstElement();
			if (first instanceof IJavaProject) {
				selectedJavaProject = (IJavaProject) first;
			} else {
				selectedJavaProject = null;
			}
		}
		else {
			selectedJavaProject = null;
		}
	}

}
