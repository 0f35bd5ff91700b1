package com.norrerel.jamaica.eclipse.launcher.vm;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.packageview.PackageExplorerPart;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * A workspace job to add or remove JamaicaVM Project Nature to Java Projects
 * having a compliance level set to JamaicaVM_*.
 * 
 */
public class JamaicaVMNatureJob extends WorkspaceJob
{
	public static enum Mode
	{
		INIT, CHECK
	}

	private Mode mode;
	private IJavaProject javaProject;

	public JamaicaVMNatureJob()
	{
		this(Mode.INIT, null);
	}

	public JamaicaVMNatureJob(IJavaProject jp)
	{
		this(Mode.CHECK, jp);
	}

	private JamaicaVMNatureJob(Mode mode, IJavaProject project)
	{
		// The job name is the mode name followed by the suffix, for example "INIT JamaicaVM
		// Nature".
		super(mode.name() + " JamaicaVM Nature");
		this.mode = mode;
		this.javaProject = project;
		// The workspace root rule conflicts with every resource rule, so nature changes never
		// overlap other workspace-modifying jobs.
		setRule(ResourcesPlugin.getWorkspace().getRoot());
	}

	/**
	 * Running this task will either add the JamaicaVMProjectNature to the Java
	 * projects having a JamaicaVM as a compliance Java level, or it will remove
	 * the JamaicaVMProjectNature for all Java projects having a real Java
	 * compliance level.
	 * 
	 * @see org.eclipse.core.resources.WorkspaceJob#runInWorkspace(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
	{
		// CHECK with a null project does nothing and reports CANCEL_STATUS.
		IStatus retval = Status.CANCEL_STATUS;
		if(mode == Mode.INIT)
		{
			retval = checkJavaProjects();
		}
		else if(mode == Mode.CHECK && javaProject != null)
		{
			retval = checkJavaProject(javaProject);
		}
		return retval;
	}

	/**
	 * The caller must make sure the nature is absent first, because this method prepends it
	 * without checking. A CoreException leaves the project unchanged and yields CANCEL_STATUS.
	 */
	private IStatus addJamaicaVMNature(IProject p)
	{
		IStatus retval = Status.CANCEL_STATUS;
		try
		{
			// get the project description
			IProjectDescription pd = p.getDescription();

			// get the identifiers of the project nature of the project
			String[] natures = pd.getNatureIds();

			// prepare a new array with room for one more nature
			String[] newNatures = new String[natures.length + 1];

			// copy the existing natures behind the first slot
			System.arraycopy(natures, 0, newNatures, 1, natures.length);

			// put the new nature into the first slot
			newNatures[0] = "com.norrerel.jamaica.eclipse.launcher.jamaicavmnature";

			// set the newly defined natures
			pd.setNatureIds(newNatures);

			// put the new description back into the project
			p.setDescription(pd, null);

			retval = Status.OK_STATUS;
		}
		catch(CoreException e)
		{
			// if something goes wrong we end up here.
			retval = Status.CANCEL_STATUS;
		}
		return retval;
	}

	private IStatus removeJamaicaVMNature(IProject p)
	{
		IStatus retval = Status.CANCEL_STATUS;
		try
		{
			// get the project description
			IProjectDescription pd = p.getDescription();

			// get the identifiers of the project nature of the project
			String[] natures = pd.getNatureIds();

			// Look for the jamaicaVM nature id in the existing nature ids of this Java Project
			for(int i = 0; i < natures.length; i++)
			{
				// The matching id is cut out while order is kept. For example, natures [a, N, b]
				// with N at i = 1 become [a, b].
				if(natures[i].equals("com.norrerel.jamaica.eclipse.launcher.jamaicavmnature"))
				{
					// prepare a new array without this nature id
					String[] newNatures = new String[natures.length - 1];

					// copy the existing natures from the old location to the new location
					// copy top data
					System.arraycopy(natures, 0, newNatures, 0, i);
					// copy lower data
					System.arraycopy(natures, i + 1, newNatures, i, natures.length - i - 1);

					// set the newly defined natures
					pd.setNatureIds(newNatures);

					// put the new description back into the project
					p.setDescription(pd, null);

					retval = Status.OK_STATUS;
				}
			}
		}
		catch(CoreException e)
		{
			// if something goes wrong we end up here.
			retval = Status.CANCEL_STATUS;
		}
		return retval;
	}

	private IStatus checkJavaProject(IJavaProject jproject)
	{
		// CANCEL_STATUS is also returned when the nature already matches and nothing needs to
		// change.
		IStatus retval = Status.CANCEL_STATUS;
		try
		{
			IProjectDescription projDesc = jproject.getProject().getDescription();
			String[] natures = projDesc.getNatureIds();
			List<String> natureList = Arrays.asList(natures);

			// Get VM associated with the project
			IVMInstall jre = JavaRuntime.getVMInstall(jproject);

			// With no resolvable VM, the project is classified by the execution environment of
			// each JRE container. An environment id starting with "JamaicaVM" adds the nature, and
			// any other JRE container removes it. Other containers, such as a library's, are left
			// out.
			if(jre == null)
			{
				// Check its class path entries
				for(IClasspathEntry entry : jproject.getRawClasspath())
				{
					if(entry.getEntryKind() == IClasspathEntry.CPE_CONTAINER
						&& JavaRuntime.JRE_CONTAINER.equals(entry.getPath().segment(0)))
					{
						String eeId = JavaRuntime.getExecutionEnvironmentId(entry.getPath());
						if(eeId != null && eeId.startsWith("JamaicaVM"))
						{
							// Check if nature has been added already
							if(!natureList.contains("com.norrerel.jamaica.eclipse.launcher.jamaicavmnature"))
							{
								retval = addJamaicaVMNature(jproject.getProject());
							}
						}
						else
						{
							// Check if nature has been removed already
							if(natureList.contains("com.norrerel.jamaica.eclipse.launcher.jamaicavmnature"))
							{
								retval = removeJamaicaVMNature(jproject.getProject());
							}
						}

					}
				}
			}
			else
			{
				// The install type is matched by its literal id string.
				if(jre.getVMInstallType().getId().equals("com.norrerel.jamaica.eclipse.launcher.vm.JamaicaVMType"))
				{
					// Check if nature has been added already
					if(!natureList.contains("com.norrerel.jamaica.eclipse.launcher.jamaicavmnature"))
					{
						retval = addJamaicaVMNature(jproject.getProject());
					}
				}
				else
				{
					// Check if nature has been removed already
					if(natureList.contains("com.norrerel.jamaica.eclipse.launcher.jamaicavmnature"))
					{
						retval = removeJamaicaVMNature(jproject.getProject());
					}
				}
			}
		}
		catch(CoreException ce)
		{
			retval = Status.CANCEL_STATUS;
		}
		return retval;
	}

	/**
	 * Add or remove the JamaicaVM Project Nature to all Java Projects depending
	 * on their compliance level being a JamaicaVM or not.
	 */
	private IStatus checkJavaProjects()
	{
		IStatus retval = Status.CANCEL_STATUS;
		// get access to all the projects in the workspace
		final IJavaModel jmodel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());

		try
		{
			final IJavaProject[] jprojects = jmodel.getJavaProjects();

			// Loop over all projects
			for(final IJavaProject jp : jprojects)
			{
				// Only the last project's status is returned, and an empty workspace yields
				// CANCEL_STATUS.
				retval = checkJavaProject(jp);
			}

			// Refresh Package Explorer
			Display.getDefault().asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					if(window == null || window.getActivePage() == null)
					{
						return;
					}
					IViewPart packageView = window.getActivePage()
							.findView("org.eclipse.jdt.ui.PackageExplorer");
					if(packageView != null)
					{
						((PackageExplorerPart) packageView.getViewSite().getPart()).refresh(new StructuredSelection(jprojects));
					}
				}
			});

		}
		catch(JavaModelException jme)
		{
			retval = Status.CANCEL_STATUS;
		}

		return retval;
	}

}
