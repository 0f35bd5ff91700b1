/*
 * Two tests drive the custom component project wizard in a dialog that open creates and in which
 * it types the project name. The first checks that Finish is disabled at the start, shows pages
 * two and three, presses Cancel, and then expects no project of that name in the workspace. The
 * second sets page two's classpath to a source folder and the emulator JRE and finishes. It then
 * checks the component source, its properties, build.xml, the res library entry and the VM, and
 * builds with no error markers. Errors inside syncExec are kept and rethrown.
 */
package com.norrerel.jamaica.eclipse.tests.cdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.ui.wizards.NewJavaProjectWizardPageOne;
import org.eclipse.jdt.ui.wizards.NewJavaProjectWizardPageTwo;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.norrerel.jamaica.eclipse.cdc.wizards.NewCustomComponentProjectWizard;
import com.norrerel.jamaica.eclipse.tests.com.UiDriver;
import com.norrerel.jamaica.eclipse.tests.microlauncher.Emulators;

/** The custom component project wizard makes a Java project on the emulator JRE with its component. */
public class NewCustomComponentProjectWizardTest {

	@Test
	public void finishOnlyOnceThereIsAProjectAndCancelRemovesIt() throws Throwable {
		Throwable[] error = new Throwable[1];
		Display.getDefault().syncExec(() -> {
			try {
				NewCustomComponentProjectWizard wizard = new NewCustomComponentProjectWizard();
				WizardDialog dialog = open(wizard, "Cancelled");
				IWizardPage[] pages = wizard.getPages();
				// Finish is checked before pages two and three have ever been shown.
				assertFalse(UiDriver.button(dialog.getShell(), "&Finish").isEnabled());
				// The pages are shown in order, as Next would show them, before cancelling.
				dialog.showPage(pages[1]);
				dialog.showPage(pages[2]);
				// Cancel is pressed through its Selection listener, as a user's click would be, so
				// the dialog's own cancel path runs rather than a bare close.
				UiDriver.button(dialog.getShell(), "Cancel").notifyListeners(SWT.Selection, new Event());
			} catch (Throwable e) {
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];
		// Checked after syncExec has returned, once the cancel handling is done.
		assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject("Cancelled").exists());
	}

	@Test
	public void wizardCreatesTheProjectTheComponentAndItsFiles() throws Throwable {
		IVMInstall vm = Emulators.jre("Emulator");
		Throwable[] error = new Throwable[1];
		Display.getDefault().syncExec(() -> {
			try {
				NewCustomComponentProjectWizard wizard = new NewCustomComponentProjectWizard();
				WizardDialog dialog = open(wizard, "Components");
				IWizardPage[] pages = wizard.getPages();
				dialog.showPage(pages[1]);
				// on page two's Libraries tab: the emulator JRE in place of the default one
				NewJavaProjectWizardPageTwo pageTwo = (NewJavaProjectWizardPageTwo) pages[1];
				IJavaProject jp = pageTwo.getJavaProject();
				// Arguments: the project, output folder bin, the classpath entries (source folder
				// src and the emulator VM's JRE container), and true to override the existing
				// classpath.
				pageTwo.init(jp, jp.getPath().append("bin"), new IClasspathEntry[] { JavaCore.newSourceEntry(jp.getPath().append("src")),
						JavaCore.newContainerEntry(JavaRuntime.newJREContainerPath(vm)) }, true);
				dialog.showPage(pages[2]);
				// The third page's error message is the failure text if the wizard cannot finish.
				assertTrue(pages[2].getErrorMessage(), wizard.canFinish());
				UiDriver.button(dialog.getShell(), "&Finish").notifyListeners(SWT.Selection, new Event());
			} catch (Throwable e) {
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Components");
		assertTrue(project.getFile("src/components/MyComponent.java").exists());
		String properties = new String(project.getFile("res/component.properties").getContents().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(properties, properties.contains("class=components.MyComponent"));
		assertTrue(project.getFile("build.xml").exists());
		IClasspathEntry[] cp = JavaCore.create(project).getRawClasspath();
		// The res folder must be on the raw classpath as a library entry without source
		// attachment, so component.properties is on the classpath.
		assertTrue(Arrays.toString(cp), Arrays.asList(cp).contains(JavaCore.newLibraryEntry(project.getFolder("res").getFullPath(), null, null)));
		// The project's VM must be the emulator JRE chosen on page two, not the default one.
		assertEquals(vm, JavaRuntime.getVMInstall(JavaCore.create(project)));
		// the emulator's class library has no modules
		project.getFile("src/module-info.java").delete(true, null);
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		// Depth 2 is IResource.DEPTH_INFINITE; only error-severity problems fail, and a marker
		// without severity is read as 0, which is info.
		for (IMarker m : project.findMarkers(IMarker.PROBLEM, true, 2))
			assertTrue(String.valueOf(m.getAttribute(IMarker.MESSAGE)), m.getAttribute(IMarker.SEVERITY, 0) != IMarker.SEVERITY_ERROR);
	}

	/** The wizard's dialog with the project name typed on page one. */
	private static WizardDialog open(NewCustomComponentProjectWizard wizard, String project) {
		// An empty selection, so no container or project is preset for the wizard.
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// create builds the shell and pages without opening the dialog, so no event loop blocks
		// before the name is set.
		dialog.create();
		((NewJavaProjectWizardPageOne) wizard.getPages()[0]).setProjectName(project);
		// what the typing started runs before Next is pressed
		while (Display.getCurrent().readAndDispatch()) {
		}
		// The dialog is returned created but not open; callers press its buttons or call showPage
		// directly.
		return dialog;
	}
}
