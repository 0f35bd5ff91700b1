/*
 * Tests the two preference pages, each created on a throwaway shell, edited through its Text
 * fields and committed with performOk on the display thread. The main page sets the home and
 * registers it as a JRE of the tested VM type, and it makes the home's configuration file readable
 * to the target lookups. The sub-page must show the same home in its first field and saves the
 * command path typed into its second.
 */
package com.norrerel.jamaica.eclipse.tests.com;

import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.button;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.find;
import static com.norrerel.jamaica.eclipse.tests.com.UiDriver.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.norrerel.jamaica.eclipse.JamaicaConfSettings;
import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.tests.jamaicavm.JamaicaVMTest;
import com.norrerel.jamaica.eclipse.ui.JamaicaPreferencePage;
import com.norrerel.jamaica.eclipse.ui.TargetsPage;

/** Preferences > Jamaica: the home, registered as a JRE; its sub-page with the Expect command. */
public class PreferencePageTest {

	static final String HOME_KEY = "jamaicaHome";

	@Test
	public void pageSetsTheHomeAndRegistersTheJre() throws Exception {
		IPreferenceStore store = JamaicaPlugin.getDefault().getPreferenceStore();
		// The default home is /usr/local/jamaica only when that directory exists on the machine,
		// and empty otherwise.
		assertEquals(new File("/usr/local/jamaica").isDirectory() ? "/usr/local/jamaica" : "", store.getDefaultString(HOME_KEY));
		String home = JamaicaVMTest.home().getPath();
		ui(() -> {
			Shell shell = new Shell();
			try {
				JamaicaPreferencePage page = new JamaicaPreferencePage();
				page.init(PlatformUI.getWorkbench());
				page.createControl(shell);
				assertNotNull("Configure... button", button(shell, "Configure..."));
				// The page's first text field holds the home.
				find(shell, Text.class).get(0).setText(home);
				assertTrue(page.performOk());
			} finally {
				shell.dispose();
			}
			return null;
		});
		assertEquals(home, store.getString(HOME_KEY));
		IVMInstall[] jres = JavaRuntime.getVMInstallType(JamaicaVMTest.TYPE_ID).getVMInstalls();
		// Some registered JRE of this type must have the home as its install location.
		assertTrue(Arrays.stream(jres).anyMatch(vm -> JamaicaVMTest.home().equals(vm.getInstallLocation())));
		// the home's jamaica.conf, read by the builder's screens
		assertEquals("host", new JamaicaConfSettings().getAttribute("XnewTarget.host"));
		assertEquals("host", TargetsPage.getTargetNames()[0]);
	}

	@Test
	public void subPageEditsTheExpectCommandBesideTheSameHome() throws Exception {
		// The sub-page is registered under the main page's id followed by its own id.
		assertNotNull(PlatformUI.getWorkbench().getPreferenceManager()
				.find("com.norrerel.jamaica.eclipse.ui.JamaicaPreferencePage/com.norrerel.jamaica.eclipse.JamaicaPreferencePage"));
		IPreferenceStore store = JamaicaPlugin.getDefault().getPreferenceStore();
		// The home is set before the page is created, so its first field shows it.
		store.setValue(HOME_KEY, JamaicaVMTest.home().getPath());
		ui(() -> {
			Shell shell = new Shell();
			try {
				com.norrerel.jamaica.eclipse.JamaicaPreferencePage page = new com.norrerel.jamaica.eclipse.JamaicaPreferencePage();
				page.init(PlatformUI.getWorkbench());
				page.createControl(shell);
				List<Text> texts = find(shell, Text.class);
				assertEquals(JamaicaVMTest.home().getPath(), texts.get(0).getText());
				texts.get(1).setText("/usr/bin/expect");
				assertTrue(page.performOk());
			} finally {
				shell.dispose();
			}
			return null;
		});
		// performOk stores the second field's path under this key.
		assertEquals("/usr/bin/expect", store.getString("ExpectBinary"));
	}
}
