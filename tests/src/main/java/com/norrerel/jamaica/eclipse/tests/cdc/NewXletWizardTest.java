/*
 * One test runs the New Xlet wizard three times through page, which builds the dialog without
 * opening it and sets the package and type name. In the emulator project's src folder, it creates
 * demo.MyXlet from the template and expects it in the active editor. In the default package, it
 * expects the file to start with the import because there is no package line. On a project made
 * with null in place of a JRE, it expects an incomplete page with the wrong-JRE message. Each
 * dialog's shell is closed before the next run, and errors inside syncExec are kept and rethrown.
 */
package com.norrerel.jamaica.eclipse.tests.cdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.norrerel.jamaica.eclipse.cdc.wizards.Messages;
import com.norrerel.jamaica.eclipse.cdc.wizards.NewXletWizard;
import com.norrerel.jamaica.eclipse.cdc.wizards.NewXletWizardPage;
import com.norrerel.jamaica.eclipse.tests.microlauncher.Emulators;

/** The New Xlet wizard creates the Xlet from its template on an emulator project and opens it. */
public class NewXletWizardTest {

	/** Runs the wizard on the source folder root up to its page, with the given package and class. */
	private static NewXletWizardPage page(IPackageFragmentRoot root, String pkg, String name) {
		NewXletWizard wizard = new NewXletWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(root));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// The dialog is only created, so page controls exist for the setters below without an
		// event loop blocking the test.
		dialog.create();
		NewXletWizardPage page = (NewXletWizardPage) wizard.getPages()[0];
		// The second argument true leaves the package field editable.
		page.setPackageFragment(root.getPackageFragment(pkg), true);
		page.setTypeName(name, true);
		return page;
	}

	@Test
	public void wizardCreatesTheXletFromTheTemplateAndOpensIt() throws Throwable {
		IJavaProject jp = Emulators.project("XletWizard", Emulators.jre("Emulator"));
		IPackageFragmentRoot root = jp.getPackageFragmentRoot(jp.getProject().getFolder("src"));
		// A project without the emulator JRE, used only for the refusal case.
		IJavaProject other = Emulators.project("OtherJre", null);
		Throwable[] error = new Throwable[1];
		Display.getDefault().syncExec(() -> {
			try {
				NewXletWizardPage page = page(root, "demo", "MyXlet");
				assertTrue(page.getErrorMessage(), page.isPageComplete());
				assertTrue(page.getWizard().performFinish());
				IFile file = jp.getProject().getFile("src/demo/MyXlet.java");
				String code = new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
				// The exact prefix, including the blank line after the package declaration, is
				// compared.
				assertTrue(code, code.startsWith("package demo;\n\nimport javax.tv.xlet.Xlet;"));
				assertTrue(code, code.contains("public class MyXlet implements Xlet {"));
				// The editor may open only after performFinish returns, so this polls; its own
				// result is ignored and the next assertion does the check.
				Emulators.waitFor(() -> activeEditor() != null && activeEditor().getTitle().equals("MyXlet.java"), 10);
				assertEquals("MyXlet.java", activeEditor().getTitle());
				page.getWizard().getContainer().getShell().close();

				// An empty package name selects the default package, so the file lies directly in
				// src.
				page = page(root, "", "TopXlet");
				page.getWizard().performFinish();
				code = new String(jp.getProject().getFile("src/TopXlet.java").getContents().readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(code, code.startsWith("import javax.tv.xlet.Xlet;"));
				page.getWizard().getContainer().getShell().close();

				page = page(other.getPackageFragmentRoot(other.getProject().getFolder("src")), "demo", "NoXlet");
				assertFalse(page.isPageComplete());
				// The expected text is the wizard's own message constant, so rewording it does not
				// break the test.
				assertEquals(Messages.XletProjectWizard_selected_jre_has_wrong_type, page.getErrorMessage());
				page.getWizard().getContainer().getShell().close();
			} catch (Throwable e) {
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];
	}

	private static IEditorPart activeEditor() {
		// Null when no editor is open, which the guard in the wait above checks before it reads
		// the title.
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
	}
}
