package com.norrerel.jamaica.eclipse.tests.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchesListener;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;

import com.norrerel.jamaica.eclipse.target.TargetSiteAccess;

/**
 * What the target-site tests share: the real servers on 127.0.0.1 (target-servers.sh), a built program, a
 * configuration of the target-site launch type, and the launches that its launch starts with their console text.
 */
final class TargetSite {
	static final String TYPE = "com.norrerel.jamaica.eclipse.launching.jamaicaTargetSite";
	static final String HOST = "127.0.0.1";
	/** The stand-in distribution's target that the servers stand for. */
	static final String TARGET = "linux-x86_64";
	static final String USER = "jtarget";
	static final String REMOTE_DIR = "/home/jtarget";
	static final String FTP_PORT = "2121";
	static final String TELNET_PORT = "2323";

	private TargetSite() {
	}

	/** Starts the servers (nothing happens while they run). */
	static void startServers() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("jamaica.root") + "/target-servers.sh", "start")
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	/** A file to run: prints who runs it with which arguments. */
	static File program() throws IOException {
		return script("#!/bin/sh\necho \"hello from $(id -un): $*\"\n");
	}

	static File script(String text) throws IOException {
		File f = File.createTempFile("program", ".sh");
		Files.writeString(f.toPath(), text);
		f.setExecutable(true, false);
		f.setReadable(true, false);
		return f;
	}

	/** A configuration for a remote target, downloading the built program to the test user's home. */
	static ILaunchConfigurationWorkingCopy config(String programName, File built) throws CoreException {
		ILaunchManager m = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationWorkingCopy c = m.getLaunchConfigurationType(TYPE).newInstance(null,
				m.generateLaunchConfigurationName(programName));
		c.setAttribute("target", TARGET);
		c.setAttribute("pathBuiltApplication", built.getAbsolutePath());
		c.setAttribute("programName", programName);
		c.setAttribute("remoteDirectory", REMOTE_DIR);
		c.setAttribute("downloadSmart", false);
		c.setAttribute("downloadHost", HOST);
		c.setAttribute("downloadUsername", USER);
		c.setAttribute("downloadPassword", USER);
		c.setAttribute("ftpPort", FTP_PORT);
		c.setAttribute("remoteExecutionHost", HOST);
		c.setAttribute("remoteExecutionUername", USER);
		c.setAttribute("remoteExecutionPassword", USER);
		c.setAttribute("remoteExecutionArguments", "a b");
		c.setAttribute("telnetPort", TELNET_PORT);
		c.setAttribute("telnetLoadCommand", "./%b %a");
		return c;
	}

	/** The launches that are added while a target-site configuration launches. */
	static final class Launches implements ILaunchesListener {
		final List<ILaunch> added = new ArrayList<>();

		Launches() {
			DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
		}

		@Override
		public synchronized void launchesAdded(ILaunch[] launches) {
			for (ILaunch l : launches)
				added.add(l);
		}

		@Override
		public void launchesRemoved(ILaunch[] launches) {
		}

		@Override
		public void launchesChanged(ILaunch[] launches) {
		}

		synchronized List<ILaunch> named(String part) {
			List<ILaunch> r = new ArrayList<>();
			for (ILaunch l : added)
				if (l.getLaunchConfiguration() != null && l.getLaunchConfiguration().getName().contains(part))
					r.add(l);
			return r;
		}

		/** Waits for the first launch whose configuration name holds part, and for its end. */
		ILaunch ended(String part) throws InterruptedException {
			return await(part, 0, true);
		}

		/** Waits for the launch number n whose configuration name holds part to run a process (or to end). */
		ILaunch await(String part, int n, boolean ended) throws InterruptedException {
			for (int i = 0; i < 600; i++) {
				List<ILaunch> l = named(part);
				if (l.size() > n && l.get(n).getProcesses().length > 0 && (!ended || l.get(n).isTerminated()))
					return l.get(n);
				Thread.sleep(100);
			}
			fail("no launch '" + part + "' among " + names());
			return null;
		}

		synchronized String names() {
			List<String> r = new ArrayList<>();
			for (ILaunch l : added)
				r.add(l.getLaunchConfiguration() == null ? "?" : l.getLaunchConfiguration().getName());
			return r.toString();
		}

		/** Waits (10 s at most) for the target-site launches to end, so that none counts as running in the next test. */
		void dispose() throws InterruptedException {
			DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
			for (int i = 0; i < 100 && TargetSiteAccess.TARGET_INSTANCES > 0; i++)
				Thread.sleep(100);
		}
	}

	/** The console text of a launch's process once it holds expected (or after 20 s). */
	static String console(ILaunch launch, String expected) throws InterruptedException {
		IProcess p = launch.getProcesses()[0];
		String text = "";
		for (int i = 0; i < 200 && !text.contains(expected); i++) {
			IConsole c = DebugUITools.getConsole(p);
			if (c instanceof TextConsole)
				text = ((TextConsole) c).getDocument().get();
			Thread.sleep(100);
		}
		return text;
	}

	/** Presses the button labelled label on the first shell titled title that opens within 30 s; its text. */
	static String answer(String title, String label) throws InterruptedException {
		final String[] found = new String[1];
		for (int i = 0; i < 300 && found[0] == null; i++) {
			Display.getDefault().syncExec(() -> {
				for (Shell s : Display.getDefault().getShells())
					if (s.isVisible() && title.equals(s.getText())) {
						StringBuilder text = new StringBuilder();
						Button b = find(s, label, text);
						found[0] = text.toString();
						if (b != null)
							b.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
						else
							s.close();
						return;
					}
			});
			Thread.sleep(100);
		}
		return found[0];
	}

	/** The first control of the given class and style (editable, for a text; with text, for a button) under parent. */
	static <T extends Control> T find(Composite parent, Class<T> type, int style, String... text) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && (c.getStyle() & style) != 0 && !(c instanceof Text && !((Text) c).getEditable())
					&& (text.length == 0 || ((Button) c).getText().replace("&", "").equals(text[0])))
				return type.cast(c);
			if (c instanceof Composite) {
				T found = find((Composite) c, type, style, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static Button find(Composite parent, String label, StringBuilder text) {
		Button r = null;
		for (Control c : parent.getChildren()) {
			if (c instanceof org.eclipse.swt.widgets.Label)
				text.append(((org.eclipse.swt.widgets.Label) c).getText()).append('\n');
			if (c instanceof Button && ((Button) c).getText().replace("&", "").equals(label))
				r = (Button) c;
			if (c instanceof Composite) {
				Button b = find((Composite) c, label, text);
				if (b != null)
					r = b;
			}
		}
		return r;
	}
}
