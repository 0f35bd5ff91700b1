/*
 * Property tester that is true only when the active editor in the active workbench window shows a
 * workspace file. That file's project JRE must be of the emulator VM type and must have
 * tools/designer.jar under its install location. The receiver, property, args and expected value
 * are not read. The check is the same one DesignerRunner makes before starting the designer.
 */
package com.norrerel.jamaica.eclipse.cdc;

import java.io.File;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class IsDesignerAvailableTester extends PropertyTester {
	
	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		boolean result = false;
		IWorkbench wb = PlatformUI.getWorkbench();
		IWorkbenchWindow window = wb.getActiveWorkbenchWindow();
		// A missing window, page or editor, or an input that is not a FileEditorInput, leaves the
		// result false.
		if (window != null) {
			IWorkbenchPage page = window.getActivePage();
			if (page != null) {
				IEditorPart editor = page.getActiveEditor();
				if (editor != null) {
					IEditorInput input = editor.getEditorInput();
					if (input instanceof FileEditorInput) {
						IFile ifile = ((FileEditorInput) input).getFile();
						IProject project = ifile.getProject();
						IJavaProject jproject = JavaCore.create(project);
						IVMInstall vm = null;
						try {
							// A CoreException leaves vm null, so the result stays false.
							vm = JavaRuntime.getVMInstall(jproject);
						} catch (CoreException e) {
							//this means no vm could be found
						}
						if (vm != null
								&& vm.getVMInstallType()
										.getId()
										.equals("com.norrerel.jamaica.eclipse.microlauncher.vm.JamaicaXletEmuType")) {
							String vmPath = vm.getInstallLocation()
									.getAbsolutePath();
							result = new File(vmPath + File.separator + "tools"
									+ File.separator + "designer.jar").exists();
						}
					}
				}
			}
		}
		return result;
	}
}
