/*
 * Exercises the builder launch from start to finish. A shortcut subclass picks the host target and
 * captures the configuration it creates, launching that configuration runs the builder as a
 * process, and a target site configuration then records where the built program is. Further tests
 * drive the builder tab group, the classpath option, the temporary properties file that is written
 * from a configuration's option and _state attributes, and the toolbar pull-down menus. The
 * @BeforeClass hook sets the home preference before any test, because the builder and its tabs
 * read it. Results that appear asynchronously are found by polling the launch manager or the
 * display.
 */
package com.norrerel.jamaica.eclipse.tests.com;

import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.button;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.find;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.press;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.shell;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.BeforeClass;
import org.junit.Test;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.JavaProjectTypes;
import com.norrerel.jamaica.eclipse.actions.OpenBuilderConfigurations;
import com.norrerel.jamaica.eclipse.extpoint.ALaunchData;
import com.norrerel.jamaica.eclipse.launching.BuilderDefaultsShortcut;
import com.norrerel.jamaica.eclipse.launching.BuilderLaunchUtils;
import com.norrerel.jamaica.eclipse.launching.BuilderToolMenuDelegate;
import com.norrerel.jamaica.eclipse.launching.TargetSiteLaunchConfigurationDelegate;
import com.norrerel.jamaica.eclipse.launching.TargetSiteMenuDelegate;
import com.norrerel.jamaica.eclipse.target.TargetSiteAccess;
import com.norrerel.jamaica.eclipse.ui.JamaicaBuilderTabGroup;
import com.norrerel.jamaica.eclipse.tests.jamaicavm.JamaicaVMTest;

/**
 * The builder launch: a configuration made with the shortcut for a main class, its option tabs, and its
 * launch building the program with the builder, which records where the result is.
 */
public class BuilderLaunchTest {

	/**
	 * Launch group ids used to open the launch dialog and checked to be registered.
	 */
	static final String BUILDER_GROUP = "com.norrerel.jamaica.eclipse.launching.builderLaunchGroup";
	static final String TARGET_SITE_GROUP = "com.norrerel.jamaica.eclipse.launching.targetSiteLaunchGroup";

	/** The shortcut with the target chosen as a user would in its dialog. */
	static class HostShortcut extends BuilderDefaultsShortcut {
		/**
		 * The configuration that the last createConfiguration call returned; it stays null until
		 * the shortcut launches.
		 */
		ILaunchConfiguration created;

		@Override
		protected String chooseTarget() {
			// Always answers host, so no target dialog has to be driven during the test.
			return "host";
		}

		@Override
		protected ILaunchConfiguration createConfiguration(IType type, String target) {
			// Records the created configuration while still returning it to the shortcut.
			return created = super.createConfiguration(type, target);
		}
	}

	@BeforeClass
	public static void home() {
		// Every test in the class relies on this home being set.
		JamaicaPlugin.getDefault().getPreferenceStore().setValue("jamaicaHome", JamaicaVMTest.home().getPath());
	}

	@Test
	public void shortcutConfigurationShowsItsTabsAndBuildsTheProgram() throws Exception {
		IJavaProject project = JamaicaVMTest.project("builderdemo", JamaicaVMTest.jre());
		IFile hello = project.getProject().getFile("src/demo/Hello.java");
		HostShortcut shortcut = new HostShortcut();
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType siteType = manager.getLaunchConfigurationType(TargetSiteMenuDelegate.ID_JAMAICA_TARGETSITE_LAUNCHCONFIG_TYPE);
		// another program's configuration, whose name starts with this program's
		ILaunchConfigurationWorkingCopy other = siteType.newInstance(null, "HelloWorld on host");
		other.setAttribute("target", "host");
		other.setAttribute("pathBuiltApplication", "/tmp/HelloWorld");
		ILaunchConfiguration otherSaved = other.doSave();
		// A snapshot of the current launches, so the builder's new launch can be found by what is
		// missing from it.
		ILaunch[] before = manager.getLaunches();
		// Opening an editor needs the display thread; the shortcut is launched from that editor,
		// so it takes the main class from the open file.
		ui(() -> {
			IEditorPart editor = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), hello);
			shortcut.launch(editor, ILaunchManager.RUN_MODE);
			return null;
		});
		ILaunchConfiguration config = shortcut.created;
		assertNotNull(config);
		assertEquals("builderdemo", config.getAttribute("@projectName", ""));
		assertEquals("demo.Hello", config.getAttribute("@mainClassName", ""));
		// The expected output path is the project location plus Hello; for example, a project at
		// /ws/builderdemo gives /ws/builderdemo/Hello.
		String destination = project.getProject().getLocation().append("Hello").toString();
		assertEquals(destination, config.getAttribute("destination", ""));

		// the builder runs, then BuildRunner records the result in a target site configuration
		IProcess builder = null;
		// Polls up to 300 times at 100 ms (about 30 seconds) for a launch not in the snapshot that
		// already has a process, and takes its first process.
		for (int i = 0; i < 300 && builder == null; i++) {
			for (ILaunch l : DebugPlugin.getDefault().getLaunchManager().getLaunches())
				if (!Arrays.asList(before).contains(l) && l.getProcesses().length > 0)
					builder = l.getProcesses()[0];
			Thread.sleep(100);
		}
		assertNotNull("builder started", builder);
		// The builder's output is the message of the exit-code assertion, so a failed build shows
		// what the builder printed.
		String output = JamaicaVMTest.output(builder);
		assertEquals(output, 0, builder.getExitValue());
		// A dialog with this title announces the new target site configuration and must be
		// dismissed with OK.
		Shell created = shell(t -> t.equals("JamaicaVM Target Site"), 60);
		assertNotNull("target site configuration created", created);
		press(ui(() -> button(created, "OK")));
		ILaunchConfiguration site = null;
		// Matches the exact name; if several configurations match, the last one wins.
		for (ILaunchConfiguration c : manager.getLaunchConfigurations(siteType))
			if (c.getName().equals("Hello on host"))
				site = c;
		assertNotNull(site);
		assertEquals(destination, site.getAttribute("pathBuiltApplication", ""));
		assertEquals("/tmp/HelloWorld", otherSaved.getAttribute("pathBuiltApplication", ""));
		otherSaved.delete();
		// Runs the built program with the argument builder, merging stderr into stdout, and
		// expects its greeting back.
		Process built = new ProcessBuilder(destination, "builder").redirectErrorStream(true).start();
		assertEquals("hello from builder", new String(built.getInputStream().readAllBytes()).trim());

		// building again updates that configuration under its name
		ILaunchConfigurationWorkingCopy downloaded = site.getWorkingCopy();
		// Clearing the flag makes the rebuild visible: the polling below waits for the flag to
		// become true again.
		downloaded.setAttribute(TargetSiteLaunchConfigurationDelegate.ATTR_NEEDS_DOWNLOAD, false);
		downloaded.doSave();
		config.launch(ILaunchManager.RUN_MODE, null);
		ILaunchConfiguration rebuilt = null;
		// Polls up to 600 times at 100 ms (about 60 seconds). Matching by prefix also catches a
		// copy saved under a changed name, which the exact-name assertion then rejects.
		for (int i = 0; i < 600 && rebuilt == null; i++) {
			for (ILaunchConfiguration c : manager.getLaunchConfigurations(siteType))
				if (c.getName().startsWith("Hello on host") && c.getAttribute(TargetSiteLaunchConfigurationDelegate.ATTR_NEEDS_DOWNLOAD, false))
					rebuilt = c;
			Thread.sleep(100);
		}
		assertNotNull("rebuilt", rebuilt);
		assertEquals("Hello on host", rebuilt.getName());

		// its option tabs in the launch dialog: one per target beside the global one
		ILaunchConfiguration saved = config;
		Shell dialog = UiDriver.launchDialog(saved, BUILDER_GROUP);
		assertNotNull("launch dialog", dialog);
		try {
			// The option groups are labelled with option names, so the names of the global tab's
			// options should be among these labels.
			List<String> tabs = ui(() -> find(dialog, Group.class).stream().map(Group::getText).toList());
			assertTrue(tabs.toString(), tabs.containsAll(List.of("verbose", "heapSize", "smart")));
			// Collects the tab labels from every shell on the display, not only the dialog.
			List<String> pages = ui(() -> Arrays.stream(dialog.getDisplay().getShells()).flatMap(s -> find(s, org.eclipse.swt.widgets.TabFolder.class).stream())
					.flatMap(f -> Arrays.stream(f.getItems())).map(TabItem::getText).toList());
			assertTrue(pages.toString(), pages.containsAll(List.of("General", "Memory and threads")));
			String heap = ui(() -> {
				for (Group g : find(dialog, Group.class))
					if (g.getText().equals("heapSize"))
						return find(g, Text.class).get(0).getText();
				return null;
			});
			// The value the heapSize group's first text field shows for this configuration.
			assertEquals("2097152", heap);
		} finally {
			// The dialog is closed even after a failed assertion, so it cannot block later tests.
			press(ui(() -> button(dialog, "Close")));
		}
	}

	/** New in the launch dialog with a project of the stand-in JRE selected: its main class, not one of the JRE's jar. */
	@Test
	public void newConfigurationTakesTheSelectedProjectsMainClass() throws Exception {
		// the JRE's jar, with main types of its own, comes first on the build path
		IJavaProject project = jreFirst();
		ILaunchManager m = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = m.getLaunchConfigurationType("com.norrerel.jamaica.eclipse.launching.jamaicaBuilder");
		// A snapshot used to spot the configuration that the New action adds.
		List<ILaunchConfiguration> before = Arrays.asList(m.getLaunchConfigurations(type));
		ui(() -> { UiDriver.selectInPackageExplorer(new StructuredSelection(project)); return null; });
		Shell dialog = UiDriver.launchDialog(type, BUILDER_GROUP);
		// Polls up to 100 times at 100 ms for a configuration missing from the snapshot.
		ui(() -> { UiDriver.newConfiguration(dialog); return null; });
		ILaunchConfiguration created = null;
		for (int i = 0; i < 100 && created == null; i++, Thread.sleep(100))
			for (ILaunchConfiguration c : m.getLaunchConfigurations(type))
				if (!before.contains(c))
					created = c;
		// Closed before the assertions, so a failure does not leave the dialog open.
		press(ui(() -> button(dialog, "Close")));
		assertNotNull(created);
		assertEquals("hello2", created.getAttribute("@projectName", ""));
		// The main class must come from the selected project, even though the JRE's jar with its
		// own main types comes first on the path.
		assertEquals("demo.Hello", created.getAttribute("@mainClassName", ""));
		assertEquals("Hello", created.getAttribute("@programName", ""));
	}

	/** The project hello2 on the stand-in JRE, with the JRE container first on its build path. */
	private static IJavaProject jreFirst() throws Exception {
		IJavaProject project = JamaicaVMTest.project("hello2", JamaicaVMTest.jre());
		List<IClasspathEntry> entries = new ArrayList<>(Arrays.asList(project.getRawClasspath()));
		// The sort key is false for containers and false sorts before true, so containers move to
		// the front; List.sort is stable, so the other entries keep their order, for example [src,
		// lib, JRE] becomes [JRE, src, lib].
		entries.sort(Comparator.comparing(e -> e.getEntryKind() != IClasspathEntry.CPE_CONTAINER));
		project.setRawClasspath(entries.toArray(IClasspathEntry[]::new), null);
		return project;
	}

	/** A library first on the build path, here the JRE's jar, stays on the builder's classpath. */
	@Test
	public void classpathKeepsTheFirstBuildPathEntry() throws Exception {
		IJavaProject project = jreFirst();
		// After jreFirst, the first resolved entry is the JRE's library.
		String first = project.getResolvedClasspath(true)[0].getPath().toOSString();
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.norrerel.jamaica.eclipse.launching.jamaicaBuilder").newInstance(null, "cp");
		String classpath = ui(() -> {
			// The project is selected in the same UI runnable, just before the option is computed
			// from the workspace.
			UiDriver.selectInPackageExplorer(new StructuredSelection(project));
			new JavaProjectTypes().setClasspathOption(wc);
			return wc.getAttribute("classpath", "");
		});
		// Only containment is checked, so other entries may also appear in the option.
		assertTrue(classpath, classpath.contains(first));
	}

	/** The tabs keep a target's option at Global when they apply while that target's tab is not shown. */
	@Test
	public void hiddenTargetTabKeepsAGlobalOption() throws Exception {
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.norrerel.jamaica.eclipse.launching.jamaicaBuilder").newInstance(null, "hidden global");
		wc.setAttribute("target", "host");
		// The host target's heapSize option is set to global; the assertion at the end requires it
		// to survive a round through the tabs.
		wc.setAttribute("heapSize.host_state", "global");
		ui(() -> {
			Shell shell = new Shell();
			try {
				JamaicaBuilderTabGroup group = new JamaicaBuilderTabGroup();
				// Tabs are created without a real dialog.
				group.createTabs(null, ILaunchManager.RUN_MODE);
				// Every call the tabs make on this dialog returns null; a method with a primitive
				// return type would then throw NullPointerException when the null is unboxed.
				ILaunchConfigurationDialog none = (ILaunchConfigurationDialog) Proxy.newProxyInstance(
						ILaunchConfigurationDialog.class.getClassLoader(), new Class<?>[] { ILaunchConfigurationDialog.class }, (p, m, a) -> null);
				for (ILaunchConfigurationTab tab : group.getTabs()) {
					tab.setLaunchConfigurationDialog(none);
					tab.createControl(shell);
				}
				// Initialize and apply run without any tab being shown, which is the hidden-tab
				// case under test.
				group.initializeFrom(wc);
				group.performApply(wc);
			} finally {
				shell.dispose();
			}
			return null;
		});
		assertEquals("global", wc.getAttribute("heapSize.host_state", ""));
	}

	@Test
	public void configurationFileHoldsTheOptionsThatAreOn() throws Exception {
		IJavaProject project = JamaicaVMTest.project("builderdemo", JamaicaVMTest.jre());
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.norrerel.jamaica.eclipse.launching.jamaicaBuilder").newInstance(null, "rules");
		wc.setAttribute("@projectName", project.getElementName());
		wc.setAttribute("@mainClassName", "demo.Hello");
		wc.setAttribute("target", "host");
		wc.setAttribute("verbose", "3");
		// State on writes the option, and off leaves it out even though it has a value.
		wc.setAttribute("verbose_state", "on");
		wc.setAttribute("smart", "true");
		wc.setAttribute("smart_state", "off");
		wc.setAttribute("heapSize", "8M");
		wc.setAttribute("heapSize_state", "on");
		wc.setAttribute("heapSize.host", "");
		// Global on the host entry makes the file take the global 8M as heapSize.host.
		wc.setAttribute("heapSize.host_state", "global");
		wc.setAttribute("heapSize.other", "1M");
		// This entry belongs to a target other than host, so it is not written although its state
		// is on.
		wc.setAttribute("heapSize.other_state", "on");
		wc.setAttribute("destination.host", "/tmp/hello-host");
		wc.setAttribute("destination.host_state", "on");
		// The temporary file is loaded as properties; @mainClassName appears there only as main,
		// not under its own key.
		IPath file = BuilderLaunchUtils.createTemporaryBuilderConfFile(wc);
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(file.toFile())) {
			p.load(in);
		}
		assertEquals("demo.Hello", p.getProperty("main"));
		assertEquals("3", p.getProperty("verbose"));
		assertEquals("8M", p.getProperty("heapSize.host"));
		assertEquals("/tmp/hello-host", p.getProperty("destination.host"));
		assertFalse(p.containsKey("smart"));
		assertFalse(p.containsKey("heapSize.other"));
		assertFalse(p.containsKey("@mainClassName"));
		// the target site reads the per-target destination the tabs write
		assertEquals("/tmp/hello-host", TargetSiteAccess.getPathBuiltApplication(wc));
		// Removes the temporary file, but only when all the assertions above have passed.
		new File(file.toOSString()).delete();
	}

	/** The launch data that other plug-ins read take the per-target destination the tabs write. */
	@Test
	public void launchDataTakesThePerTargetDestination() throws Exception {
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.norrerel.jamaica.eclipse.launching.jamaicaBuilder").newInstance(null, "data");
		wc.setAttribute("target", "host");
		wc.setAttribute("destination.host", "/tmp/hello-host");
		wc.setAttribute("destination.host_state", "on");
		// An anonymous subclass with no overrides, so the check covers the inherited
		// getPathBuiltApplication.
		assertEquals("/tmp/hello-host", new ALaunchData() {}.getPathBuiltApplication(wc));
	}

	@Test
	public void pullDownsAndActionsOpenTheLaunchGroups() throws Exception {
		assertNotNull(DebugUIPlugin.getDefault().getLaunchConfigurationManager().getLaunchGroup(BUILDER_GROUP));
		assertNotNull(DebugUIPlugin.getDefault().getLaunchConfigurationManager().getLaunchGroup(TARGET_SITE_GROUP));
		int items = ui(() -> {
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			BuilderToolMenuDelegate builder = new BuilderToolMenuDelegate();
			builder.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
			TargetSiteMenuDelegate site = new TargetSiteMenuDelegate();
			site.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
			Menu b = builder.getMenu(shell), s = site.getMenu(shell);
			// The pull-down menus fill their items on SWT.Show, so the event is sent before the
			// items are counted; taking the smaller count makes the check require items in both
			// menus.
			b.notifyListeners(org.eclipse.swt.SWT.Show, null);
			s.notifyListeners(org.eclipse.swt.SWT.Show, null);
			return Math.min(b.getItemCount(), s.getItemCount());
		});
		assertTrue(items > 0);
		ui(() -> {
			// The action runs asynchronously because the dialog it opens blocks the display
			// thread, which would otherwise hold ui() until the dialog closed.
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> new OpenBuilderConfigurations().run());
			return null;
		});
		// Waits up to 60 for a shell whose title contains the builder dialog's name.
		Shell dialog = shell(t -> t.contains("Jamaica Builder"), Object.class, 60);
		assertNotNull("builder launch dialog", dialog);
		press(ui(() -> button(dialog, "Close")));
	}
}
