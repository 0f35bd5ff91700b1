/*
 * Starts an external designer jar in a separate JVM for a workspace project. The jar is looked for
 * under the tools folder of the project's JRE install, and only when that JRE is of the emulator
 * VM type. openDesigner checks the project, resolves the jar path and starts the process with its
 * error output merged into its standard output. It then starts daemon threads: OutputReader copies
 * the process output to System.out and, when a resource container is given, Refresher refreshes
 * the project each time that file changes, until the process exits. One lazily created instance is
 * shared through getInstance.
 */
package com.norrerel.jamaica.eclipse.cdc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

class DesignerRunner {

	private static DesignerRunner instance;

	private DesignerRunner() {
	}

	/**
	 * Creates the instance on the first call; later calls return that same object.
	 */
	public static DesignerRunner getInstance() {
		if (instance == null) {
			instance = new DesignerRunner();
		}
		return instance;
	}

	/**
	 * Returns null when the project has no VM install, when the VM lookup throws (after an error
	 * dialog), or when the VM type id differs. Otherwise it returns the install location plus
	 * tools/designer.jar, e.g. /opt/vm/tools/designer.jar with a '/' separator. The jar's
	 * existence is checked by openDesigner, not here.
	 */
	private String findDesignerFromProject(IProject project) {
		String path = null;
		IJavaProject jproject = JavaCore.create(project);
		IVMInstall vm = null;
		try {
			vm = JavaRuntime.getVMInstall(jproject);
		} catch (CoreException e) {
			MessageDialog.openError(null, "Error",
					"Starting designer failed:\n" + e.getMessage());
		}
		if (vm != null
				&& vm.getVMInstallType()
						.getId()
						.equals("com.norrerel.jamaica.eclipse.microlauncher.vm.JamaicaXletEmuType")) {
			String vmPath = vm.getInstallLocation().getAbsolutePath();
			path = vmPath + File.separator + "tools" + File.separator
					+ "designer.jar";
		}
		return path;
	}

	/**
	 * Shows one error dialog and starts nothing for a null project, a non-emulator JRE or a
	 * missing jar. Given resFile, its OS path becomes the jar's last argument and a Refresher
	 * watches it.
	 */
	public void openDesigner(IProject project, IContainer resFile) {
		if (project != null) {
			String pathDesigner = findDesignerFromProject(project);
			if (pathDesigner == null) {
				MessageDialog.openError(null, "Error",
						"Project JRE is not a Jamaica Xlet Emulator.");
			} else if (!new File(pathDesigner).exists()) {
				MessageDialog.openError(null, "Error",
						"No CodenameOne Designer found.");
			} else {
				if (resFile == null) {
					ProcessBuilder pb = new ProcessBuilder(getJavaBin(),
							"-Xmx256m", "-jar", pathDesigner);
					// startDesignerProcess returns null when starting fails, and both reader
					// threads then end at once because they check for null.
					Process p = startDesignerProcess(pb);
					new OutputReader(p).start();
				} else {
					String resFilePath = resFile.getLocation().toOSString();
					ProcessBuilder pb = new ProcessBuilder(getJavaBin(),
							"-Xmx256m", "-jar", pathDesigner, resFilePath);
					Process p = startDesignerProcess(pb);
					new Refresher(p, resFile).start();
					new OutputReader(p).start();
				}
			}
		} else {
			MessageDialog.openError(null, "Error",
					"No open xlet project.");
		}
	}
	
	public void openDesigner(IProject project) {
		openDesigner(project, null);
	}

	private Process startDesignerProcess(ProcessBuilder pb) {
		Process p = null;		
		// With the error stream merged, the single OutputReader drains all of the child's output,
		// so neither pipe is left unread.
		pb.redirectErrorStream(true);
		try {
			p = pb.start();
		} catch (IOException e) {
			MessageDialog.openError(null, "Error",
					"Starting designer failed:\n" + e.getMessage());
		}
		return p;
	}
	/**
	 * Takes the launcher from the running JVM's java.home, so the designer runs on the same Java
	 * as Eclipse. The .exe suffix is added when os.name, lowercased, contains "win", as "Windows"
	 * does.
	 */
	private String getJavaBin() {
		String os = System.getProperty("os.name").toLowerCase();
		String javaHome = System.getProperty("java.home");
		String javaPath = javaHome + File.separator + "bin" + File.separator;
		if(os.contains("win")){
			javaPath += "java.exe";
		} else {
			javaPath += "java";
		}
		return javaPath;
	}

	/**
	 * Runs as a daemon, so a designer that is still open does not keep the Eclipse JVM alive.
	 */
	class Refresher extends Thread {

		Process p;
		IContainer resFile;

		public Refresher(Process p, IContainer resFile) {
			this.p = p;
			this.resFile = resFile;
			this.setDaemon(true);
		}

		public void run() {
			IPath path = resFile.getLocation();
			File file = path.toFile();
			// The baseline is read once before polling; any later differing value, newer or older,
			// triggers a full project refresh and becomes the new baseline.
			long timeStamp = file.lastModified();
			if (p != null) {
				while (isRunning(p)) {
					try {
						Thread.sleep(1000);
						// While the file is missing, no refresh happens and the baseline stays as
						// it was.
						if (file.exists() && timeStamp != file.lastModified()) {
							resFile.getProject().refreshLocal(
									IResource.DEPTH_INFINITE, null);
							timeStamp = file.lastModified();
						}
					} catch (InterruptedException e) {
						// do nothing - this is just background stuff
					} catch (CoreException e) {
						// do nothing - this is just background stuff
					}
				}
			}
		}

		/**
		 * exitValue throws IllegalThreadStateException while the process still runs, which gives a
		 * check that does not block.
		 */
		private boolean isRunning(Process process) {
			try {
				process.exitValue();
				return false;
			} catch (IllegalThreadStateException e) {
				return true;
			}
		}
	}

	class OutputReader extends Thread {

		Process p = null;

		public OutputReader(Process p) {
			this.p = p;
			this.setDaemon(true);
		}

		public void run() {
			byte[] buf = new byte[8192];
			try {
				if (p != null) {
					InputStream is = p.getInputStream();
					int count;
					// Each read returns up to 8192 bytes and returns -1 once the process closes
					// its output, which ends the thread.
					while ((count = is.read(buf)) != -1) {
						// Each chunk is decoded with the platform default charset and searched on
						// its own.
						String str = new String(buf, 0, count);
						if(str.contains("Unsupported major.minor version 52.0")) {
							// The dialog is posted to the SWT display thread because this reader
							// thread may not open widgets itself.
							Display.getDefault().asyncExec(new Runnable() {

								@Override
								public void run() {
									MessageDialog.openError(null,
											"Error",
											"Starting the Designer failed with an UnsupportedClassVersionError.\n"
											+ "Please use JDK version 1.8 or higher, as eclipse runtime environment.");
								}
							});
						}
						System.out.print(str);
						
					}
				}
			} catch (IOException e) {
				// do nothing - this is just background stuff
			}
		}
	}

}
