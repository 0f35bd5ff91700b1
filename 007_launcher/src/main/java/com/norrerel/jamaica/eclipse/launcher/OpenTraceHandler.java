/*
 * Opens the thread-monitor trace tool for the project in focus. It takes the Java project, and
 * where possible a trace file, from the active editor or from the window's first selected element.
 * It then resolves that project's VM install and the distribution at the VM's install location,
 * and reads the thread-monitor tool jar path from its options. Finally it starts that jar with the
 * workbench's own Java runtime. Each missing piece along this path ends the handler silently or
 * with a printed stack trace, and it always returns null.
 */
package com.norrerel.jamaica.eclipse.launcher;

import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.ToolType;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.packageview.PackageFragmentRootContainer;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class OpenTraceHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IProject project = null;
		IJavaProject jp = null;
		IPath traceFile = null;
		IWorkbench wb = PlatformUI.getWorkbench();
		IWorkbenchWindow window = wb .getActiveWorkbenchWindow();
		IWorkbenchPage page = window .getActivePage();
		IWorkbenchPart part = page.getActivePart();
		// When an editor is active, the file shown in it is the trace to open. Otherwise the first
		// element of the window's selection decides the project.
		if (part instanceof IEditorPart) {
			IEditorPart editor = page.getActiveEditor();
			if (editor != null) {
				IEditorInput input = editor.getEditorInput();
				// Only editors with a FileEditorInput are handled here; any other input is
				// skipped.
				if (input instanceof FileEditorInput) {
					IFile ifile = ((FileEditorInput) input).getFile();
					traceFile = ifile.getLocation();
					project = ifile.getProject();
					jp = JavaCore.create(project);
				}
			}
		}
		else {
			ISelection sel = window.getSelectionService().getSelection();
			IStructuredSelection ssel = sel instanceof IStructuredSelection ? (IStructuredSelection) sel : null;
			Object firstElement = ssel != null ? ssel.getFirstElement() : null;
			// A selected resource gives both a file location and its project. Java elements and
			// package fragment root containers give only the project, so the tool is then started
			// with no file argument.
			if (firstElement instanceof IResource) {
				IResource res = (IResource) firstElement;
				traceFile = res.getLocation();
				IProject p = res.getProject();
				jp = JavaCore.create(p);
			}
			else if (firstElement instanceof IJavaElement) {
				IJavaElement jele = (IJavaElement) firstElement;
				jp = jele.getJavaProject();
			}
			else if (firstElement instanceof PackageFragmentRootContainer) {
				PackageFragmentRootContainer container = (PackageFragmentRootContainer) firstElement;
				jp = container.getJavaProject();
			}
		}
		if (jp != null) {
			IVMInstall vm = null;
			try {
				// If the project's VM cannot be resolved, the stack trace is printed and vm stays
				// null, so nothing is launched.
				vm = JavaRuntime.getVMInstall(jp);
			} catch(CoreException ce) {
				ce.printStackTrace();
			}
			if (vm != null) {
				// The VM install location is the key for finding the distribution. Its
				// thread-monitor tool options supply the jar path passed to -jar.
				final String distroPath = vm.getInstallLocation().getAbsolutePath();
				final JamaicaVMDistribution distro = JamaicaVMDistribution.findOrSetup(distroPath);
				if (distro != null) {
					final IToolOptions traceOptions = distro.getToolOptions(ToolType.THREADMONITOR);
					if (traceOptions != null) {
						String tracePath = traceOptions.getToolPath();
						// The tool runs on the Java runtime of the workbench itself, found through
						// java.home, not on the project's VM.
						String javaHome = System.getProperty("java.home");
						if (javaHome != null) {
							String[] binNames = {"java", "java.exe"};
							IPath javaBinary = null;
							// Tries java, then java.exe, under java.home/bin and stops at the
							// first executable one. If neither is executable, javaBinary holds the
							// java.exe path and the check below skips the launch.
							for (int i = 0; i < binNames.length; i++) {
								javaBinary = new Path(javaHome + File.separator + "bin" + File.separator + binNames[i]);
								if (javaBinary.toFile().canExecute()) {
									break;
								}
							}
							try {
								if (javaBinary.toFile().canExecute()) {
									String javaPath = javaBinary.makeAbsolute().toOSString();
									// Example: with java at /jre/bin/java, tool jar /t.jar and a
									// selected file /w/a.trace, the command is java -jar /t.jar
									// /w/a.trace. Without a trace file, the last argument is left
									// out.
									String[] cmdArgs = traceFile == null ? new String[] {javaPath, "-jar", tracePath}
											: new String[] {javaPath, "-jar", tracePath, traceFile.toOSString()};
									// The process is started and not waited on, and its output
									// streams are never read.
									Runtime.getRuntime().exec(cmdArgs);
								}
							}
							catch(IOException ioe) {
								ioe.printStackTrace();
							}
						}
					}
				}
			}
		}
		return null;
	}
}
