/*
 * Tests the new-build-file wizard in a non-blocking WizardDialog that open initialises with
 * Hello's compilation unit as the selection. On a project made with jre(), the general page shows
 * no error and Finish writes build_jamaica.xml, which must hold taskdefs for four tools and
 * build/launch targets named after Hello. The new file must also open in the Jamaica editor. On a
 * project made with a null JRE, the page shows the JRE error and canFinish is false.
 */
package com.norrerel.jamaica.eclipse.tests.anteditor;

import static com.norrerel.jamaica.eclipse.tests.anteditor.AntEditorFixture.*;
import static org.junit.Assert.*;

import com.norrerel.jamaica.eclipse.ant_editor.editors.JamaicaAntEditor;
import com.norrerel.jamaica.eclipse.ant_editor.wizards.NewJamaicaBuildFileWizard;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** File > New > Jamaica Build File on a project of a JamaicaVM JRE, and on one of another JRE. */
public class NewBuildFileWizardTest {

	@Test
	public void writesTheBuildFileAndOpensIt() throws Exception {
		IJavaProject jp = project("anteditor.wizard", jre());
		ui(() -> page().showView("org.eclipse.jdt.ui.PackageExplorer"));
		NewJamaicaBuildFileWizard wizard = new NewJamaicaBuildFileWizard();
		WizardDialog dialog = open(wizard, jp);
		ui(() -> {
			assertNull(wizard.getGeneralPage().getErrorMessage());
			// A label with the exact text "File name:" confirms that the page's file-name field is
			// on the dialog's shell.
			assertTrue(widgets(dialog.getShell(), Label.class).stream().anyMatch(l -> "File name:".equals(l.getText())));
			assertTrue(wizard.performFinish());
			// The dialog is closed in the same UI block after Finish, and close's result is
			// returned.
			return dialog.close();
		});
		settle();
		IFile file = jp.getProject().getFile("build_jamaica.xml");
		String text = read(file);
		// Each of the four task names must appear with the full class name and the
		// JamaicaTools.jar classpath; the task name is the failure message, so the missing one is
		// reported.
		for (String task : new String[] { "JamaicaTask", "JamaicahTask", "JarAcceleratorTask", "ProfileAnalyzerTask" })
			assertTrue(task, text.contains("classname=\"com.norrerel.jamaica.tools.ant." + task + "\" classpath=\"${jamaica}/lib/JamaicaTools.jar\""));
		// Target names come from the class Hello selected in open: build_Hello and launch_Hello.
		assertTrue(text.contains("<target name=\"build_Hello\""));
		assertTrue(text.contains("<target name=\"launch_Hello\">"));
		// Finish must leave the new file open in the active editor, as the Jamaica editor.
		assertTrue(ui(() -> page().getActiveEditor()) instanceof JamaicaAntEditor);
		ui(() -> page().closeAllEditors(false));
	}

	@Test
	public void refusesAProjectOnAnotherJre() throws Exception {
		IJavaProject jp = project("anteditor.wizard.other", null);
		NewJamaicaBuildFileWizard wizard = new NewJamaicaBuildFileWizard();
		WizardDialog dialog = open(wizard, jp);
		ui(() -> {
			// The exact text is compared, so any change to the message wording breaks this test.
			assertEquals("The JRE of the Java project must be a JamaicaVM.", wizard.getGeneralPage().getErrorMessage());
			assertFalse(wizard.canFinish());
			return dialog.close();
		});
	}

	/** The wizard's dialog, open on Hello.java selected in the project. */
	private static WizardDialog open(NewJamaicaBuildFileWizard wizard, IJavaProject jp) throws Exception {
		// With setBlockOnOpen(false), open returns at once instead of running the dialog's own
		// event loop until it closes, so the test can drive the dialog afterwards.
		return ui(() -> {
			// The project must contain a type Hello; its compilation unit is the selection that
			// the target names build_Hello and launch_Hello derive from.
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(jp.findType("Hello").getCompilationUnit()));
			WizardDialog dialog = new WizardDialog(page().getWorkbenchWindow().getShell(), wizard);
			dialog.setBlockOnOpen(false);
			dialog.open();
			return dialog;
		});
	}
}
