/*
 * Checks the startup configuration dialog and the install handler. The first test has to run while
 * the plug-in is still unconfigured: it finds the dialog already open, checks that Configure is
 * enabled only for the home directory itself, presses it, and then inspects the bundle jar for the
 * generated options class. The bundle's bytes are read before Configure is pressed and written
 * back in finally, so the next run starts again from an unconfigured bundle.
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
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.update.core.Feature;
import org.eclipse.update.core.IInstallHandler;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.InstallHandlerEntry;
import org.eclipse.update.core.PluginEntry;
import org.eclipse.update.internal.core.InstallHandlerProxy;
import org.junit.Test;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.tests.jamaicavm.JamaicaVMTest;
import com.norrerel.jamaica.eclipse.ui.ConfigurationDialog;

/**
 * The startup configuration: while the plug-in has no configured builder options the dialog is open; with a
 * Jamaica home it runs the builder, compiles the generated options into the installed bundle and asks for a
 * restart.
 */
public class ConfigurationTest {

	@Test
	public void dialogAtStartupConfiguresTheInstalledBundle() throws Exception {
		assertFalse(JamaicaPlugin.isConfigured());
		// Waits up to 60 for the dialog that opened at startup.
		Shell dialog = shell(t -> t.equals("Jamaica Configuration"), 60);
		assertNotNull("configuration dialog opened at startup", dialog);
		assertTrue(ui(() -> dialog.getData() instanceof ConfigurationDialog));
		Text path = ui(() -> find(dialog, Text.class).get(0));
		Button configure = ui(() -> button(dialog, "Configure"));

		ui(() -> { path.setText(new File(JamaicaVMTest.home(), "etc").getPath()); return null; });
		// The etc subdirectory lacks the target directory, so the button stays disabled; the home
		// itself then enables it.
		assertFalse("no target directory: refused", ui(() -> configure.isEnabled()));
		ui(() -> { path.setText(JamaicaVMTest.home().getPath()); return null; });
		assertTrue(ui(() -> configure.isEnabled()));

		File bundle = FileLocator.getBundleFileLocation(Platform.getBundle(JamaicaPlugin.PLUGIN_ID)).get();
		byte[] original = Files.readAllBytes(bundle.toPath());
		try {
			press(configure);
			// Any shell other than the configuration dialog counts as the next step; its title is
			// checked just below.
			Shell restart = shell(t -> !t.equals("Jamaica Configuration"), 120);
			assertNotNull("restart requested", restart);
			assertEquals("Install/Update", ui(() -> restart.getText()));
			// The ampersand is the button label's mnemonic marker.
			Button no = ui(() -> button(restart, "&No"));
			press(no);
			assertEquals(JamaicaVMTest.home().getPath(), JamaicaPlugin.getPreferenceString("jamaicaHome"));
			try (ZipFile jar = new ZipFile(bundle)) {
				assertNotNull("options class in the bundle", jar.getEntry("com/norrerel/jamaica/eclipse/options/BuilderOptions.class"));
			}
			// With a null parent the class is loaded from the rewritten jar alone, not from the
			// plug-in's already loaded copy.
			try (URLClassLoader l = new URLClassLoader(new URL[] { bundle.toURI().toURL() }, null)) {
				assertEquals("2.6 Release 4 (stand-in)",
						l.loadClass("com.norrerel.jamaica.eclipse.options.BuilderOptions").getField("VERSION_STRING").get(null));
			}
		} finally {
			Files.write(bundle.toPath(), original);
		}
	}

	/** The update manager's part for the install handler: looked up by its id, initialized for an install, told of the plug-ins and finished. */
	@Test
	public void installHandlerRunsThroughAnInstall() throws Exception {
		InstallHandlerEntry entry = new InstallHandlerEntry();
		entry.setHandlerName("com.norrerel.jamaica.eclipse.InstallHandler");
		// The proxy finds the handler by the name set in the entry and is created for an install;
		// the calls that follow run the install's order from download to completion.
		IInstallHandler handler = new InstallHandlerProxy(IInstallHandler.HANDLER_ACTION_INSTALL, new Feature(), entry, null);
		handler.pluginsDownloaded(new IPluginEntry[] { new PluginEntry() });
		handler.completeInstall(null);
	}
}
