/*
 * Tests the environment tab of the local Java Application tab group without opening the launch
 * dialog. The tab is created from its extension, writes its defaults into a configuration that is
 * then saved, and edits a working copy of that saved configuration on a temporary shell on the UI
 * thread. Fields are found by walking the widget tree in order and taking the control that follows
 * a given label. After the edits, performApply writes them back, and the launched program prints
 * the heap size it receives through JAMAICAVM_HEAPSIZE.
 */
package com.norrerel.jamaica.eclipse.tests.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/** The JamaicaVM environment tab of the Java Application launch dialog. */
public class JamaicaEnvironmentTabTest {

	@Test
	public void defaultsReadBackAndTheVariablesReachTheProgram() throws Exception {
		IJavaProject jp = LauncherFixture.project("JamaicaEnvironment", LauncherFixture.jre());
		final ILaunchConfigurationTab tab = registeredTab();
		ILaunchConfigurationWorkingCopy saved = LauncherFixture.config(jp);
		// setDefaults writes the tab's default attributes into the unsaved configuration before it
		// is saved.
		tab.setDefaults(saved);
		// the dialog edits a working copy of the saved configuration
		final ILaunchConfigurationWorkingCopy wc = saved.doSave().getWorkingCopy();
		// A one-element array lets the UI-thread lambda hand the combo text back, so the test
		// thread can assert on it after syncExec.
		final String[] scheduling = new String[1];
		Display.getDefault().syncExec(() -> {
			Shell shell = new Shell();
			try {
				tab.createControl(shell);
				// as Run As > Java Application makes it: no map stored
				tab.initializeFrom(LauncherFixture.config(jp));
				tab.initializeFrom(wc);
				List<Control> controls = new ArrayList<>();
				collect(shell, controls);
				List<Combo> combos = new ArrayList<>();
				Text heap = null, analyse = null;
				// collect walks the tree in pre-order, so the control right after a label is the
				// one laid out after it, and it is cast to Text. Changing the widget order in the
				// tab breaks these lookups or the casts.
				for (int i = 0; i < controls.size(); i++) {
					if (controls.get(i) instanceof Combo)
						combos.add((Combo) controls.get(i));
					if (controls.get(i) instanceof Label && ((Label) controls.get(i)).getText().equals("Heap size:"))
						heap = (Text) controls.get(i + 1);
					if (controls.get(i) instanceof Label && ((Label) controls.get(i)).getText().equals("Analyse (JAMAICAVM_ANALYSE):"))
						analyse = (Text) controls.get(i + 1);
				}
				// The third combo in widget order holds the scheduling choice, and its text must
				// read "Other" (asserted after the UI block).
				scheduling[0] = combos.get(2).getText();
				assertTrue(tab.isValid(wc));
				// a letter typed into a number field is an error message, not an exception
				String analyseValue = analyse.getText();
				// Typing "5x" must make isValid false with the range message. The saved value is
				// then put back, so that only the heap change is applied.
				analyse.setText("5x");
				assertFalse(tab.isValid(wc));
				assertEquals("Analyse must be a number from 0 to 100.", tab.getErrorMessage());
				analyse.setText(analyseValue);
				heap.setText("6M");
				// The KeyUp event follows setText as typing would, so listeners that wait for key
				// events also see the new value before performApply.
				heap.notifyListeners(SWT.KeyUp, new Event());
				tab.performApply(wc);
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				shell.dispose();
			}
		});
		assertEquals("Other", scheduling[0]);
		// the dialog sees the change: Apply saves it
		assertFalse(wc.getOriginal().contentsEqual(wc));
		// Hello prints "hello " followed by JAMAICAVM_HEAPSIZE, so "hello 6M" proves the applied
		// field reached the process environment.
		assertEquals("hello 6M", LauncherFixture.output(wc.launch(ILaunchManager.RUN_MODE, null)).trim());
	}

	private static ILaunchConfigurationTab registeredTab() throws Exception {
		// Both the tab id and the local Java Application group must match, so the same tab
		// registered in a different group is not picked.
		for (IConfigurationElement e : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.debug.ui.launchConfigurationTabs"))
			if (e.getAttribute("id").equals("com.norrerel.jamaica.eclipse.launcher.dialog.JamaicaEnvironmentTab")
					&& e.getAttribute("group").equals("org.eclipse.jdt.debug.ui.launchConfigurationTabGroup.localJavaApplication"))
				return (ILaunchConfigurationTab) e.createExecutableExtension("class");
		// assertNotNull(null) always fails, so reaching this line ends the test with a failure;
		// the return is never reached.
		assertNotNull(null);
		return null;
	}

	/**
	 * Adds the control before its children, which gives the pre-order the label lookup above
	 * depends on.
	 */
	private static void collect(Control control, List<Control> into) {
		into.add(control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				collect(child, into);
	}
}
