/*
 * Answers the expression property isJamaicaVMProject for an editor, a view, a resource or a Java
 * element. It first finds the Java project involved, then reports true only when that project's VM
 * install type has the Jamaica VM type ID. Any other property or receiver, an unresolved project
 * or a VM lookup failure yields false.
 */
package com.norrerel.jamaica.eclipse.launcher;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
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
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.FileEditorInput;

public class PropertyTester
	extends org.eclipse.core.expressions.PropertyTester {

	public PropertyTester() {
		super();
	}

	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		/* only check if this is indeed our property */
		boolean retval = false;
		// Only the isJamaicaVMProject property on an IAdaptable receiver is tested; all other
		// input returns false.
		if ("isJamaicaVMProject".equals(property)
				&& receiver instanceof IAdaptable) {
			/* Get the IAdaptable that was handed to us. */
			IAdaptable adaptable = null;
			adaptable = (IAdaptable)receiver;
			IProject project = null;
			IJavaProject jproject = null;
			IEditorPart activeEditor = null;
			IViewPart activeView = null;
			if (adaptable instanceof IEditorPart) {
				activeEditor = (IEditorPart)adaptable;
				IEditorInput input = activeEditor.getEditorInput();
				// An editor counts only if its input is a FileEditorInput; the file's project is
				// then turned into a Java project.
				if (input instanceof FileEditorInput) {
					IFile ifile = ((FileEditorInput) input).getFile();
					project = ifile.getProject();
					jproject = JavaCore.create(project);
				}
			} else if (adaptable instanceof IViewPart) {
				activeView = (IViewPart)adaptable;
				// A view with no site or no selection provider has no selection to inspect, so the
				// test fails at once.
				if(activeView.getSite() == null ||  activeView.getSite().getSelectionProvider() == null) {
					return false;
				}
		     	ISelection selection =  activeView.getSite().
		     		getSelectionProvider().getSelection();
		     	// As in the editor case, a resource's project goes through JavaCore.create, while
		     	// Java elements and package fragment root containers give their Java project
		     	// directly. Any other first element leaves jproject null.
		     	if (selection instanceof IStructuredSelection) {
					Object firstElement = ((IStructuredSelection) selection)
	     				.getFirstElement();
		     		if (firstElement instanceof IResource) {
		     			IResource res = (IResource) firstElement;
			     		project = res.getProject();				
				     	jproject = JavaCore.create(project);
		     		}
		     		else if (firstElement instanceof IJavaElement) {
		     			IJavaElement jele = (IJavaElement) firstElement;
		     			jproject = jele.getJavaProject();
		     		}
		     		else if (firstElement instanceof PackageFragmentRootContainer) {
		     			PackageFragmentRootContainer container = (PackageFragmentRootContainer) firstElement;
		     			jproject = container.getJavaProject();
		     		}
				}
			}
			else if (adaptable instanceof IResource) {
				IResource resource = (IResource) adaptable;
				project = resource.getProject();
				jproject = JavaCore.create(project);
			}
			else if (adaptable instanceof IJavaElement) {
				IJavaElement javaElement = (IJavaElement)adaptable;
				jproject = javaElement.getJavaProject();
			}
			if (jproject != null) {
				/* Now let's see if the VM for this project has our
				 * magic type ID. */
				IVMInstall vm = null;
				try {
					// A CoreException while resolving the VM is ignored, leaving vm null and the
					// result false.
					vm = JavaRuntime.getVMInstall(jproject);
				}
				catch(CoreException e) {
				}
				if (vm != null) {
					// The install type ID must match this exact string; a VM of any other type
					// gives false.
					retval = (vm.getVMInstallType().getId().equals(
							"com.norrerel.jamaica.eclipse.launcher.vm.JamaicaVMType"));
				}
			}
		}
		return retval;
	}
}
