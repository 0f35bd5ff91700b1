/*
 * Drives the target-site launch type end to end through the workbench UI and the debug core: the
 * builder and target-site launch dialogs, the target-site tab group built off screen, the target
 * list of the Jamaica home, and the question shown when a running target-site configuration is
 * launched again. Each test points the plugin's jamaicaHome preference at JamaicaVMTest.home() and
 * gets a fresh TargetSite.Launches, which the tests query for launches by name. Dialog work goes
 * through the UiDriver helpers. Modal dialogs are answered by TargetSite.answer, given a dialog
 * title and a button label, in one test from a second thread while the test thread makes a launch.
 */
package com.norrerel.jamaica.eclipse.tests.target;

import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.button;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.find;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.launchDialog;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.newConfiguration;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.press;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.selectInPackageExplorer;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.shell;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.tests.jamaicavm.JamaicaVMTest;
import com.norrerel.jamaica.eclipse.ui.TargetSiteTabGroup;
import com.norrerel.jamaica.eclipse.ui.TargetsPage;

/**
 * The target-site launch type: the program built by a builder configuration downloaded and run on the target,
 * its Main tab, the host target, and the prompt while a target-site launch still runs.
 */
public class TargetSiteLaunchTest {
	/**
	 * Per-test record of launches, queried by name through ended, named and names; setUp makes a
	 * new one and tearDown disposes it.
	 */
	private TargetSite.Launches launches;

	@Before
	public void setUp() {
		// Set before every test because missingConfigurationFileGivesNoTargets points the home
		// elsewhere, and the other tests need the home that JamaicaVMTest provides.
		JamaicaPlugin.getDefault().getPreferenceStore().setValue("jamaicaHome", JamaicaVMTest.home().getPath());
		launches = new TargetSite.Launches();
	}

	@After
	public void tearDown() throws InterruptedException {
		launches.dispose();
	}

	/** A builder configuration made in its launch dialog (main class by Search..., the target) run by the dialog's Run. */
	@Test
	public void programBuiltByTheBuilderIsDownloadedByFtpAndRunByTelnet() throws Exception {
		TargetSite.startServers();
		IJavaProject project = JamaicaVMTest.project("targetsite", JavaRuntime.getDefaultVMInstall());
		ILaunchManager m = DebugPlugin.getDefault().getLaunchManager();
		// no editor or selection of another test gives the new configuration its project and main class
		ui(() -> { selectInPackageExplorer(StructuredSelection.EMPTY); return null; });
		Shell dialog = launchDialog(m.getLaunchConfigurationType("com.norrerel.jamaica.eclipse.launching.jamaicaBuilder"),
				"com.norrerel.jamaica.eclipse.launching.builderLaunchGroup");
		ui(() -> { newConfiguration(dialog); return null; });
		Button searchButton = null;
		// button gives null until the Main tab has its Search... button, so this polls up to 100
		// times at 100 ms, about 10 seconds.
		for (int i = 0; i < 100 && (searchButton = ui(() -> button(dialog, "Search..."))) == null; i++)
			Thread.sleep(100);
		press(searchButton);
		Shell search = shell(t -> t.equals("Choose Main Class"), 120);
		ui(() -> { find(search, Text.class).get(0).setText("Hello"); return null; });
		Button ok = ui(() -> button(search, "OK"));
		// the other tests' projects hold a demo.Hello too: this project's one, in the list of their places
		for (int i = 0; i < 600 && !ui(() -> {
			List<Table> tables = find(search, Table.class);
			Table places = tables.get(tables.size() - 1);
			for (int j = 0; j < places.getItemCount(); j++)
				if (places.getItem(j).getText().contains("targetsite") && ok.isEnabled()) {
					places.setSelection(j);
					// Setting a selection in code sends no SWT event, so Selection is sent by hand
					// to the table's listeners and then to OK, as a click would.
					places.notifyListeners(SWT.Selection, new Event());
					ok.notifyListeners(SWT.Selection, new Event());
					return true;
				}
			return false;
		}); i++)
			Thread.sleep(100);
		// Every Combo of the dialog that lists TargetSite.TARGET is switched to it, with a
		// Selection event so the tab takes up the new value.
		ui(() -> {
			for (Combo target : find(dialog, Combo.class))
				if (target.indexOf(TargetSite.TARGET) >= 0) {
					target.select(target.indexOf(TargetSite.TARGET));
					target.notifyListeners(SWT.Selection, new Event());
				}
			return null;
		});
		press(ui(() -> TargetSite.find(dialog, Button.class, SWT.PUSH, "Run")));

		ILaunch build = launches.ended("demo.Hello for " + TargetSite.TARGET);
		// Running the builder configuration brings up a notice titled "JamaicaVM Target Site"
		// about the new target-site configuration; it is dismissed with OK.
		assertNotNull("no notice of the new target-site configuration", TargetSite.answer("JamaicaVM Target Site", "OK"));
		String output = JamaicaVMTest.output(build.getProcesses()[0]);
		assertTrue(output, output.contains("building demo.Hello for " + TargetSite.TARGET));
		ILaunchConfiguration created = null;
		// The new configuration is found among all configurations of the target-site type by the
		// name "Hello on " plus the target; if several match, the last one wins.
		for (ILaunchConfiguration c : m.getLaunchConfigurations(m.getLaunchConfigurationType(TargetSite.TYPE)))
			if (c.getName().equals("Hello on " + TargetSite.TARGET))
				created = c;
		assertNotNull(created);
		// The built program is expected at the project folder plus Hello, with FTP download and
		// Telnet execution as the values the configuration was created with.
		assertEquals(project.getProject().getLocation().append("Hello").toString(), created.getAttribute("pathBuiltApplication", ""));
		assertEquals("FTP", created.getAttribute("downloadType", ""));
		assertEquals("Telnet", created.getAttribute("remoteExecutionType", ""));
		// what the user enters in the configuration's tabs, then Run in its launch dialog
		ILaunchConfigurationWorkingCopy c = TargetSite.config("hello-built", TargetSite.program());
		c.setAttribute("pathBuiltApplication", created.getAttribute("pathBuiltApplication", ""));
		ILaunchConfigurationWorkingCopy wc = created.getWorkingCopy();
		for (java.util.Map.Entry<String, Object> a : c.getAttributes().entrySet())
			wc.setAttribute(a.getKey(), a.getValue());
		wc.setAttribute("remoteExecutionArguments", "the target");
		Shell site = launchDialog(wc.doSave(), "com.norrerel.jamaica.eclipse.launching.targetSiteLaunchGroup");
		press(ui(() -> TargetSite.find(site, Button.class, SWT.PUSH, "Run")));

		ILaunch telnet = launches.ended("Telnet Remote Execution 'hello-built'");
		// The console is checked for "hello from the", where "the" is the first word of the
		// arguments set above.
		String text = TargetSite.console(telnet, "hello from the");
		assertTrue(text, text.contains("hello from the"));
		// No file named after the builder's launch configuration with .conf may remain in the
		// project folder after the run.
		assertFalse("builder configuration file left", new File(project.getProject().getLocation().toFile(),
				build.getLaunchConfiguration().getName() + ".conf").exists());
		// the tabs kept the passwords that logged in out of the configuration file
		assertFalse(created.hasAttribute("downloadPassword"));
		assertFalse(created.hasAttribute("remoteExecutionPassword"));
	}

	@Test
	public void mainTabPicksTheTargetAndTheProgramName() throws Exception {
		// Starts on the host target; seen records the combo text and whether the first Text is
		// enabled, once before and once after TargetSite.TARGET is chosen.
		ILaunchConfigurationWorkingCopy wc = TargetSite.config("hello-main", TargetSite.program());
		wc.setAttribute("target", "host");
		final List<String> seen = new ArrayList<>();
		applyTabs(wc, group -> {
			List<Control> controls = new ArrayList<>();
			// The Main tab is tab 0; its descendants are gathered in order, so the first Combo is
			// the target list, texts[0] the remote directory and texts[1] the program name, as the
			// asserts below confirm.
			collect((Composite) group.getTabs()[0].getControl(), controls);
			Combo target = (Combo) controls.stream().filter(x -> x instanceof Combo).findFirst().get();
			List<Control> texts = new ArrayList<>();
			controls.stream().filter(x -> x instanceof Text).forEach(texts::add);
			seen.add(target.getText() + " " + texts.get(0).isEnabled());
			target.select(target.indexOf(TargetSite.TARGET));
			target.notifyListeners(SWT.Selection, new Event());
			seen.add(target.getText() + " " + texts.get(0).isEnabled());
			((Text) texts.get(0)).setText("/opt/app");
			((Text) texts.get(1)).setText("app");
		});
		assertEquals("[Execute application on localhost false, " + TargetSite.TARGET + " true]", seen.toString());
		assertEquals(TargetSite.TARGET, wc.getAttribute("target", ""));
		assertEquals("/opt/app", wc.getAttribute("remoteDirectory", ""));
		assertEquals("app", wc.getAttribute("programName", ""));
		// getAttribute's default of true would make this fail, so it passes only if performApply
		// stored false.
		assertFalse(wc.getAttribute("downloadSmart", true));
	}

	/** Without a jamaica.conf at the Jamaica home the error is shown and the target list is empty. */
	@Test
	public void missingConfigurationFileGivesNoTargets() throws Exception {
		JamaicaPlugin.getDefault().getPreferenceStore().setValue("jamaicaHome", "/nonexistent");
		// One-element array so the lambda can hand back either the names or the RuntimeException,
		// whose text then shows in the failure message.
		final Object[] names = new Object[1];
		try {
			// asyncExec lets the display thread sit in the error dialog while this thread answers
			// it.
			Display.getDefault().asyncExec(() -> {
				try {
					names[0] = TargetsPage.getTargetNames();
				} catch (RuntimeException e) {
					names[0] = e;
				}
			});
			assertNotNull("no error shown", TargetSite.answer("Jamaica Builder", "OK"));
			// Answers OK up to 100 more times until the display thread has stored a result, in
			// case further error dialogs come up.
			for (int i = 0; i < 100 && names[0] == null; i++)
				TargetSite.answer("Jamaica Builder", "OK");
		} finally {
			// Restored in finally so a failed assertion still leaves the right home for later
			// tests.
			JamaicaPlugin.getDefault().getPreferenceStore().setValue("jamaicaHome", JamaicaVMTest.home().getPath());
		}
		// Only an empty array passes; a null (no result) or an exception fails with its text.
		assertTrue(String.valueOf(names[0]), names[0] instanceof String[] && ((String[]) names[0]).length == 0);
	}

	/** Apply in the tabs, without opening the expect dialog, keeps the stored expect commands. */
	@Test
	public void applyKeepsTheExpectCommands() throws Exception {
		ILaunchConfigurationWorkingCopy wc = TargetSite.config("hello-keep", TargetSite.program());
		wc.setAttribute("expectCommands", "spawn telnet %h");
		applyTabs(wc, group -> {});
		// The stored commands must come back unchanged from initializeFrom and performApply with
		// no user action in between.
		assertEquals("spawn telnet %h", wc.getAttribute("expectCommands", ""));
	}

	/** Tabs built for another configuration while the first are open leave the first their own types. */
	@Test
	public void secondTabGroupLeavesTheFirstItsTypes() throws Exception {
		ILaunchConfigurationWorkingCopy wc = TargetSite.config("hello-first", TargetSite.program());
		ILaunchConfigurationWorkingCopy other = TargetSite.config("hello-second", TargetSite.program());
		// The second configuration's port differs from TargetSite.TELNET_PORT, so tab state shared
		// between the groups would put 23 into wc.
		other.setAttribute("telnetPort", "23");
		applyTabs(wc, group -> {
			try {
				// A whole second group is built, initialized and applied while the first is
				// initialized but not yet applied.
				applyTabs(other, second -> {});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals(TargetSite.TELNET_PORT, wc.getAttribute("telnetPort", ""));
	}

	/** The target-site tabs, built in a shell that is not shown, take the configuration, let the user act, and apply. */
	private static void applyTabs(ILaunchConfigurationWorkingCopy wc, Consumer<TargetSiteTabGroup> user) throws Exception {
		// The tabs get a null dialog and a shell that is never opened; steps run as createTabs,
		// createControl for each tab, initializeFrom, the user action, performApply, and the shell
		// is disposed in finally even when a step throws.
		ui(() -> {
			Shell shell = new Shell();
			try {
				TargetSiteTabGroup group = new TargetSiteTabGroup();
				group.createTabs(null, ILaunchManager.RUN_MODE);
				for (ILaunchConfigurationTab tab : group.getTabs())
					tab.createControl(shell);
				group.initializeFrom(wc);
				user.accept(group);
				group.performApply(wc);
			} finally {
				shell.dispose();
			}
			return null;
		});
	}

	/**
	 * Depth-first, each parent before its children, in getChildren order; this is what lets the
	 * first control of a type stand for a fixed field of the tab.
	 */
	private static void collect(Composite parent, List<Control> into) {
		for (Control c : parent.getChildren()) {
			into.add(c);
			if (c instanceof Composite)
				collect((Composite) c, into);
		}
	}

	@Test
	public void hostTargetRunsTheProgramLocallyWithTheArguments() throws Exception {
		ILaunchConfigurationWorkingCopy c = TargetSite.config("hello-host", TargetSite.program());
		c.setAttribute("target", "host");
		// The saved configuration is launched directly, without a dialog; the host target runs the
		// program on this machine.
		c.doSave().launch(ILaunchManager.RUN_MODE, null);

		ILaunch run = launches.ended("program");
		String text = TargetSite.console(run, ": a b");
		assertTrue(text, text.startsWith("hello from ") && text.contains(": a b"));
	}

	@Test
	public void launchWhileOneRunsAsksAndNoAborts() throws Exception {
		IPreferenceStore store = JamaicaPlugin.getDefault().getPreferenceStore();
		// With "prompt", launching a configuration that is still running brings up the question
		// answered below.
		store.setValue("WARN_ON_RUNNING_TARGET_CONFIG", "prompt");
		ILaunchConfigurationWorkingCopy c = TargetSite.config("hello-slow", TargetSite.program());
		// A download command that sleeps 5 seconds keeps the first launch running long enough to
		// launch again; remote execution is off, so the download is the only launch it makes.
		c.setAttribute("downloadType", "Command");
		c.setAttribute("scriptDownloadCommand", TargetSite.script("#!/bin/sh\nsleep 5\n").getPath());
		c.setAttribute("remoteExecutionType", "none");
		ILaunchConfiguration saved = c.doSave();
		saved.launch(ILaunchManager.RUN_MODE, null);
		// Waits up to about 10 seconds for the first download launch to appear.
		for (int i = 0; i < 100 && launches.named("User Script Download").isEmpty(); i++)
			Thread.sleep(100);

		final String[] question = new String[1];
		// The question is answered from another thread while this thread makes the second launch;
		// join waits until the answer has been given.
		Thread answerer = new Thread(() -> {
			try {
				question[0] = TargetSite.answer("JamaicaVM Builder", "No");
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		answerer.start();
		saved.launch(ILaunchManager.RUN_MODE, null);
		answerer.join();
		assertNotNull("no question", question[0]);

		launches.ended("User Script Download");
		// A one-second pause gives any launch that No did not stop time to appear before the
		// count.
		Thread.sleep(1000);
		assertEquals(launches.names(), 1, launches.named("User Script Download").size());
		// Answering No leaves the preference at prompt; it is then reset to its default for other
		// tests.
		assertEquals("prompt", store.getString("WARN_ON_RUNNING_TARGET_CONFIG"));
		store.setToDefault("WARN_ON_RUNNING_TARGET_CONFIG");
	}
}
