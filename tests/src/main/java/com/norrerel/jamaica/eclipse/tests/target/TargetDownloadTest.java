/*
 * Launches target-site configurations that download a program to a local target and run it there,
 * one test for each pair of download and remote execution types. Each test builds a configuration
 * with TargetSite.config, overrides the type attributes, saves and launches it. It then polls the
 * shared Launches listener for follow-on launches by configuration-name fragment and reads their
 * console text. setUp starts the servers and registers a fresh listener before each test; tearDown
 * unregisters it and waits for running target instances, so launches from one test do not leak
 * into the next.
 */
package com.norrerel.jamaica.eclipse.tests.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;
import com.norrerel.jamaica.eclipse.target.TargetSiteAccess;
import com.norrerel.jamaica.eclipse.ui.ExpectDialog;

/**
 * The target-site launch downloads a built program to the target (real FTP and telnet servers on 127.0.0.1) and
 * runs it there, by each download and remote execution type; the program's output reaches the console.
 */
public class TargetDownloadTest {
	/**
	 * Created anew in setUp, so it only holds launches added after the current test began.
	 */
	private TargetSite.Launches launches;

	@Before
	public void setUp() throws Exception {
		TargetSite.startServers();
		launches = new TargetSite.Launches();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Runs after failed tests too; otherwise the listener would stay registered and keep
		// collecting launches from later tests.
		launches.dispose();
	}

	@Test
	public void ftpDownloadThenTelnetExecution() throws Exception {
		ILaunchConfigurationWorkingCopy c = TargetSite.config("hello-ftp", TargetSite.program());
		c.setAttribute("downloadType", "FTP");
		c.setAttribute("remoteExecutionType", "Telnet");
		// The saved configuration is launched, not the working copy, since doSave returns the
		// stored configuration.
		c.doSave().launch(ILaunchManager.RUN_MODE, null);

		// Blocks until the download launch has a process and has terminated, failing after about
		// 60 s of 100 ms polls.
		ILaunch ftp = launches.ended("FTP Download 'hello-ftp'");
		String text = TargetSite.console(ftp, "226 ");
		// Exit value 0 marks a successful download; the console text is the failure message.
		assertEquals(text, 0, ftp.getProcesses()[0].getExitValue());
		assertTrue(text, text.contains("STOR hello-ftp"));
		ILaunch telnet = launches.ended("Telnet Remote Execution 'hello-ftp'");
		// The program prints the remote user from id -un followed by its arguments, so "jtarget: a
		// b" shows it ran as USER with the configured arguments "a b".
		text = TargetSite.console(telnet, "hello from jtarget: a b");
		assertTrue(text, text.contains("hello from jtarget: a b"));
	}

	@Test
	public void wrongPasswordIsReportedAndNothingRuns() throws Exception {
		ILaunchConfigurationWorkingCopy c = TargetSite.config("hello-wrong", TargetSite.program());
		c.setAttribute("downloadType", "FTP");
		c.setAttribute("downloadPassword", "wrong");
		c.setAttribute("remoteExecutionType", "Telnet");
		c.doSave().launch(ILaunchManager.RUN_MODE, null);

		ILaunch ftp = launches.ended("FTP Download 'hello-wrong'");
		String text = TargetSite.console(ftp, "Could not login");
		assertTrue(text, text.contains("Could not login to FTP server"));
		// A failed login ends the download with exit value 1.
		assertEquals(1, ftp.getProcesses()[0].getExitValue());
		// The two-second pause gives any telnet execution launch time to be added before the test
		// checks that none was.
		Thread.sleep(2000);
		assertTrue(launches.names(), launches.named("Telnet").isEmpty());
	}

	@Test
	public void telnetExecutionEndsWhenTheTargetClosesTheConnection() throws Exception {
		// Port 0 picks a free port; the backlog of 1 and the binding to HOST keep this listener
		// local.
		try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getByName(TargetSite.HOST))) {
			new Thread(() -> {
				try {
					// Accepts a single connection and closes it at once, so the telnet client sees
					// the target end the session.
					target.accept().close();
				} catch (IOException e) {
				}
			}).start();
			ILaunchConfigurationWorkingCopy c = TargetSite.config("hello-closed", TargetSite.program());
			// Download type "none" skips the download step, so only the telnet launch runs against
			// this socket.
			c.setAttribute("downloadType", "none");
			c.setAttribute("remoteExecutionType", "Telnet");
			c.setAttribute("telnetPort", String.valueOf(target.getLocalPort()));
			c.doSave().launch(ILaunchManager.RUN_MODE, null);

			// ended is false here, so await returns as soon as the launch has a process, without
			// waiting for it to end.
			ILaunch telnet = launches.await("Telnet Remote Execution 'hello-closed'", 0, false);
			// Polls for at most 100 × 100 ms = 10 s.
			for (int i = 0; i < 100 && !telnet.isTerminated(); i++)
				Thread.sleep(100);
			boolean ended = telnet.isTerminated();
			// Terminating before the assertion stops a launch that is still reading, so it does
			// not outlive the test.
			telnet.terminate();
			assertTrue("still reading the closed connection", ended);
		}
	}

	@Test
	public void commandDownloadThenCommandExecution() throws Exception {
		// The download script takes positional arguments host, port, user, password, file,
		// directory and name, and echoes "put <name>" so the test can see it finished.
		File put = TargetSite.script("#!/bin/sh\n# host port user password file directory name\n"
				+ "ftp -n -p \"$1\" \"$2\" <<END\nuser $3 $4\nbinary\ncd $6\nput $5 $7\nbye\nEND\n"
				+ "echo \"put $7\"\n");
		File run = TargetSite.script("#!/usr/bin/expect -f\n# host user password directory name arguments\n"
				+ "lassign $argv host user password dir name args\nset timeout 20\n"
				+ "spawn telnet $host " + TargetSite.TELNET_PORT + "\n"
				+ "expect ogin: {send \"$user\\r\"}\nexpect assword: {send \"$password\\r\"}\n"
				+ "expect {$ } {send \"cd $dir; chmod 755 $name; ./$name $args; exit\\r\"}\nexpect eof\n");
		ILaunchConfigurationWorkingCopy c = TargetSite.config("hello-command", TargetSite.program());
		c.setAttribute("downloadType", "Command");
		// The placeholders are listed in the order of the script's positional parameters; the FTP
		// port is passed literally between %h and %u.
		c.setAttribute("scriptDownloadCommand", put + " %h " + TargetSite.FTP_PORT + " %u %p %f %d %b");
		c.setAttribute("remoteExecutionType", "Command");
		// The run script's arguments follow its own comment: host, user, password, directory,
		// name, then the program arguments.
		c.setAttribute("scriptRemoteExecutionCommand", run + " %h %u %p %d %b %a");
		c.doSave().launch(ILaunchManager.RUN_MODE, null);

		// Command-type launches are matched by fixed names that do not contain the program name.
		ILaunch download = launches.ended("User Script Download");
		String text = TargetSite.console(download, "put hello-command");
		assertTrue(text, text.contains("put hello-command"));
		ILaunch execution = launches.ended("User Script Remote Execution");
		text = TargetSite.console(execution, "hello from jtarget: a");
		assertTrue(text, text.contains("hello from jtarget: a"));
	}

	@Test
	public void expectDownloadThenExpectExecution() throws Exception {
		// Points the plugin at an expect binary before the expect-based launches run.
		JamaicaPlugin.getDefault().getPreferenceStore().setValue("ExpectBinary", "/usr/bin/expect");
		final ILaunchConfigurationWorkingCopy c = TargetSite.config("hello-expect", TargetSite.program());
		c.setAttribute("downloadType", "ExpectDownload");
		c.setAttribute("remoteExecutionType", "Expect");
		// the command sequences as the user edits them in the expect dialogs, from their templates
		final List<String> templates = new ArrayList<>();
		Display.getDefault().syncExec(() -> {
			// Set before the dialogs are created, so each ExpectDialog reads and writes c.
			TargetSiteAccess.setCurrentConfig(c);
			for (String key : new String[] { "expectDownloadCommands", "expectCommands" }) {
				// Each key opens its own dialog, which shows the template for that command
				// sequence.
				ExpectDialog dialog = new ExpectDialog(new Shell(), key);
				dialog.setBlockOnOpen(false);
				dialog.open();
				// Picks the first editable multi-line text in the dialog.
				Text text = TargetSite.find(dialog.getShell(), Text.class, SWT.MULTI);
				templates.add(text.getText());
				// The timeout goes from -1 to 20 so a stalled session ends, the FTP and telnet
				// ports are appended, and chmod 755 runs before the program is started.
				text.setText(text.getText().replace("timeout -1", "timeout 20")
						.replace("spawn ftp %h", "spawn ftp %h " + TargetSite.FTP_PORT)
						.replace("spawn telnet %h", "spawn telnet %h " + TargetSite.TELNET_PORT)
						.replace("\"./%b %a", "\"chmod 755 %b; ./%b %a"));
				// Pressing OK stores the edited text in c, which the saved attribute checked below
				// confirms.
				TargetSite.find(dialog.getShell(), Button.class, SWT.PUSH, "OK").notifyListeners(SWT.Selection, new Event());
			}
		});
		// The templates were captured before editing, so this checks the unedited defaults.
		assertTrue(templates.toString(), templates.get(0).contains("put %f %b") && templates.get(1).contains("./%b %a"));
		ILaunchConfiguration saved = c.doSave();
		assertTrue(saved.getAttribute("expectCommands", "").contains("chmod 755 %b; ./%b %a"));
		saved.launch(ILaunchManager.RUN_MODE, null);

		// Index 1 takes the second launch whose name holds " Expect", and waits for it to end.
		ILaunch execution = launches.await(" Expect", 1, true);
		String text = TargetSite.console(execution, "hello from jtarget: a b");
		assertTrue(text, text.contains("hello from jtarget: a b"));
	}

	@Test
	public void ftpDownloadThenInteractiveTelnet() throws Exception {
		ILaunchConfigurationWorkingCopy c = TargetSite.config("hello-interactive", TargetSite.program());
		c.setAttribute("downloadType", "FTP");
		c.setAttribute("remoteExecutionType", "Telnet");
		// Auto login makes the session log in by itself, so the test only has to type commands
		// once the prompt appears.
		c.setAttribute("telnetInteractive", true);
		c.setAttribute("telnetInteractiveAutoLogin", true);
		c.doSave().launch(ILaunchManager.RUN_MODE, null);

		ILaunch session = launches.await("Interactive Telnet Session", 0, false);
		// Waits for the shell prompt "$ " before typing, so the command is not sent before login
		// completes.
		TargetSite.console(session, "$ ");
		// Writes the command line to the session's process input, as a user typing in the console
		// would; the final exit ends the session.
		session.getProcesses()[0].getStreamsProxy()
				.write("cd /home/jtarget; chmod 755 hello-interactive; ./hello-interactive typed; exit\n");
		session = launches.ended("Interactive Telnet Session");
		String text = TargetSite.console(session, "hello from jtarget: typed");
		assertTrue(text, text.contains("hello from jtarget: typed"));
	}
}
