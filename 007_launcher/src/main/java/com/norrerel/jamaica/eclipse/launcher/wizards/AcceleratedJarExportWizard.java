/*
 * Provides an export wizard that collects a JAR, a JamaicaVM distribution and a target platform on
 * one page, then runs the distribution's JAR Accelerator tool as an external process in a
 * background job. performFinish reads the page's validated values, builds the command line and
 * schedules AcceleratorJob, so the wizard closes before the tool finishes. The job sizes its
 * progress from the JAR's directory entries and drains stdout and stderr on two StreamReader
 * threads. It polls the process until it exits or is cancelled, then maps the outcome to an OK,
 * CANCEL or ERROR status.
 */
package com.norrerel.jamaica.eclipse.launcher.wizards;

import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.ToolType;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class AcceleratedJarExportWizard extends Wizard implements IExportWizard {

	private IStructuredSelection selection;
	/**
	 * The only page, created in addPages; performFinish reads the JAR path, distribution and
	 * target from it.
	 */
	private AcceleratedJarExportWizardPage jarAccSetPage;

	static class AcceleratorJob
		extends Job {

		class AcceleratorJobException
			extends RuntimeException {

			private static final long serialVersionUID = -807363713926516950L;

			public AcceleratorJobException(String msg) {
				super(msg);
			}

			public AcceleratorJobException(Exception e) {
				super(e);
			}
		}

		private String jarFilename;
		private String[] jobArgs;

		/**
		 * The JAR path is taken from the last argument only when there are at least two arguments;
		 * otherwise jarFilename stays null.
		 */
		AcceleratorJob(String jobname, String jobArgs[]) {
			super(jobname);
			this.jobArgs = jobArgs;
			if (jobArgs.length > 1) {
				jarFilename = jobArgs[jobArgs.length - 1];
			}
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.
		 * IProgressMonitor)
		 */
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			IStatus result = null;
			int accelExitcode = 0;
			Process proc = null;
			StringBuffer procOutStr = new StringBuffer();
			StringBuffer procErrStr = new StringBuffer();
			try {
				// Starts at 1 so total work is never zero. For a JAR with three directory entries
				// the count is 4, giving 8 work units, although the tool may print more or fewer
				// lines than that.
				int packageCounter = 1;
				JarFile jarFile = null;
				jarFile = new JarFile(jarFilename);
				Enumeration<JarEntry> jarEntries = jarFile.entries();
				/*
				 * Count all entries in the JAR that are directories (packages).
				 */
				while (jarEntries.hasMoreElements()) {
					JarEntry entry = jarEntries.nextElement();
					if (entry.isDirectory()) {
						packageCounter++;
					}
				}
				jarFile.close();

				/*
				 * Total work is two units per package; every line the
				 * accelerator prints on stdout counts as one unit.
				 */
				monitor.beginTask("Accelerating "+jarFilename, packageCounter * 2);
				proc = Runtime.getRuntime().exec(jobArgs);
				StreamReader stdOutReader =
					new StreamReader(proc.getInputStream(), procOutStr, monitor);
				// stderr gets no monitor, so only stdout lines advance progress; its text is kept
				// as the error detail for a non-zero exit code.
				StreamReader stdErrReader =
					new StreamReader(proc.getErrorStream(), procErrStr, null);
				stdOutReader.start();
				stdErrReader.start();
				boolean procAlive = true;
				// Polls every 250 ms, because exitValue throws while the process is still running.
				// The loop also ends on cancellation or on a reader failure; in those cases the
				// readers are not joined and the finally block destroys the process.
				while (!monitor.isCanceled() && procAlive
					&& stdOutReader.getFailure() == null
					&& stdErrReader.getFailure() == null) {
					try {
						accelExitcode = proc.exitValue();
						procAlive = false;
					} catch (IllegalThreadStateException ise) {
						Thread.sleep(250);
					}
				}
				// Once the process has exited, let both readers finish so all output, progress and
				// late failures are collected.
				if (!procAlive) {
					stdOutReader.join();
					stdErrReader.join();
				}

				// Cancellation wins over reader failures and over the exit code, even if the
				// process had already exited.
				if (monitor.isCanceled()) {
					String msg = "JAR Accelerator has been cancelled.";
					result = new Status(
						IStatus.CANCEL,
						"com.norrerel.jamaica.eclipse.launcher",
						msg);
				}
				else if (stdOutReader.getFailure() != null) {
					throw stdOutReader.getFailure();
				}
				else if (stdErrReader.getFailure() != null) {
					throw stdErrReader.getFailure();
				}
			} catch (Exception e) {
				String msg =
					"The execution of the JAR Accelerator resulted in an exception.";
				AcceleratorJobException accJobExcep =
					new AcceleratorJobException(e);
				result =
					new Status(
						IStatus.ERROR,
						"com.norrerel.jamaica.eclipse.launcher",
						msg,
						accJobExcep);
			} finally {
				if (proc != null) {
					proc.destroy();
				}
			}

			// result is still null only when the process exited without cancellation or a reader
			// failure, so the exit code decides.
			if (result == null) {
				if (accelExitcode == 0) {
					String msg = "Successfully accelerated the selected JAR.";
					result =
						new Status(
							IStatus.OK,
							"com.norrerel.jamaica.eclipse.launcher",
							msg);
				} else {
					String msg =
						"JAR Accelerator terminated with exitcode: "
							+ accelExitcode;
					String detailMsg =
						procErrStr.toString().isEmpty() ? "<no output on stderr>"
							: procErrStr.toString();
					AcceleratorJobException accJobExcep =
						new AcceleratorJobException(detailMsg);
					result =
						new Status(
							IStatus.ERROR,
							"com.norrerel.jamaica.eclipse.launcher",
							msg,
							accJobExcep);
				}
			}
			monitor.done();
			return result;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse
	 * .jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Kept for addPages, which hands it to the page so it can preselect a JAR and a matching
		// distribution.
		this.selection = selection;
		setWindowTitle("Accelerated JAR Export");
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages() {
		jarAccSetPage = new AcceleratedJarExportWizardPage(selection);
		addPage(jarAccSetPage);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#canFinish()
	 */
	@Override
	public boolean canFinish() {
		boolean finish = super.canFinish();
		return finish;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	@Override
	public boolean performFinish() {

		// The page stores only validated, already absolute paths; a relative one would be resolved
		// against the workspace root here, e.g. proj/lib/a.jar becomes <workspace
		// root>/proj/lib/a.jar.
		String jarFilename = jarAccSetPage.getJarFile();
		if (jarFilename != null && !jarFilename.isEmpty()) {
			IPath jarPath = new Path(jarFilename);
			if (!jarPath.isAbsolute()) {
				IWorkspace ws = ResourcesPlugin.getWorkspace();
				IPath wspath = ws.getRoot().getLocation();
				jarPath = wspath.append(jarPath);
			}
			jarFilename = jarPath.toOSString();
		}

		String jarAccelFilename = null;
		JamaicaVMDistribution distro = jarAccSetPage.getDistribution();
		IToolOptions toolOpts = distro.getToolOptions(ToolType.JARACCELERATOR);
		if (toolOpts != null) {
			jarAccelFilename = toolOpts.getToolPath();
		}

		String target = jarAccSetPage.getTarget();
		ArrayList<String> jobArgs = new ArrayList<String>();
		jobArgs.add(jarAccelFilename);
		// The JAR must stay the last argument, because the job reads it from there to count
		// directory entries.
		jobArgs.add("-target=" + target);
		jobArgs.add(jarFilename);
		AcceleratorJob job =
			new AcceleratorJob(
				"Running JAR Accelerator " + distro.getVersion(),
				jobArgs.toArray(new String[] {}));

		// Returning true right after scheduling closes the wizard while the tool still runs; its
		// outcome is reported only as the job's status.
		job.schedule();
		return true;
	}

}
