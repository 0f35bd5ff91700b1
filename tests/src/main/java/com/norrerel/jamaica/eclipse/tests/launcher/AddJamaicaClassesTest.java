/*
 * Tests the popup action on Java projects that adds a distribution's host classes directory to the
 * project classpath. The delegate is created from its org.eclipse.ui.popupMenus contribution and
 * bound to a drop-down Action, and the project is given to it as the selection. Its menu is then
 * built on a temporary shell on the UI thread. Choosing the item that names the fixture
 * distribution must insert a library entry at classpath index 1: the source entry stays at 0, and
 * the JRE container moves from 1 to 2.
 */
package com.norrerel.jamaica.eclipse.tests.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionDelegate2;
import org.junit.Test;

/** "Add Jamaica classes" on a Java project links the developer build's host classes into its classpath. */
public class AddJamaicaClassesTest {

	@Test
	public void developerBuildIsListedAndItsClassesAreLinked() throws Exception {
		IJavaProject jp = LauncherFixture.project("AddJamaicaClasses", LauncherFixture.jre());
		final IActionDelegate2 delegate = registeredDelegate();
		// The test relies on the delegate giving this drop-down action a menu creator during init
		// or selectionChanged; getMenuCreator is read only after both calls.
		final IAction action = new Action("Add Jamaica classes", IAction.AS_DROP_DOWN_MENU) {
		};
		// The expected library path is the host target's classes directory, linux-x86_64, inside
		// the distribution.
		final String classes = new File(LauncherFixture.distribution(), "target/linux-x86_64/classes").getAbsolutePath();
		Display.getDefault().syncExec(() -> {
			Shell shell = new Shell();
			try {
				delegate.init(action);
				delegate.selectionChanged(action, new StructuredSelection(jp));
				Menu menu = action.getMenuCreator().getMenu(new Menu(shell, SWT.POP_UP));
				MenuItem chosen = null;
				// An item matches when its label contains the distribution's absolute path; if
				// several match, the last one is chosen.
				for (MenuItem item : menu.getItems())
					if (item.getText().contains(LauncherFixture.distribution().getAbsolutePath()))
						chosen = item;
				assertNotNull("distribution not listed", chosen);
				// Sending Selection straight to the item runs its listeners as a click on the menu
				// entry would.
				chosen.notifyListeners(SWT.Selection, new Event());
			} finally {
				// Both the delegate and the temporary shell are disposed even when the assertion
				// above fails.
				delegate.dispose();
				shell.dispose();
			}
		});
		IClasspathEntry linked = jp.getRawClasspath()[1];
		assertEquals(IClasspathEntry.CPE_LIBRARY, linked.getEntryKind());
		assertEquals(classes, linked.getPath().toOSString());
		assertEquals(IClasspathEntry.CPE_CONTAINER, jp.getRawClasspath()[2].getEntryKind());
	}

	/**
	 * Only contributions whose objectClass is IJavaProject are searched, and the action whose
	 * class name ends in .AddJamaicaClassesDelegate is instantiated. If none is found, the test
	 * fails with an AssertionError.
	 */
	private static IActionDelegate2 registeredDelegate() throws Exception {
		for (IConfigurationElement contribution : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
			if ("org.eclipse.jdt.core.IJavaProject".equals(contribution.getAttribute("objectClass")))
				for (IConfigurationElement a : contribution.getChildren("action"))
					if (a.getAttribute("class").endsWith(".AddJamaicaClassesDelegate"))
						return (IActionDelegate2) a.createExecutableExtension("class");
		throw new AssertionError("no Add Jamaica classes action");
	}
}
