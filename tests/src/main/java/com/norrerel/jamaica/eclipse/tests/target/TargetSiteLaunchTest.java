package com.norrerel.jamaica.eclipse.tests.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;

/** The target-site launch type: the host target, and the prompt while a target-site launch still runs. */
public class TargetSiteLaunchTest {
	private TargetSite.Launches launches;

	@Before
	public void setUp() {
		launches = new TargetSite.Launches();
	}

	@After
	public void tearDown() {
		launches.dispose();
	}

	@Test
	public void hostTargetRunsTheProgramLocallyWithTheArguments() throws Exception {
		ILaunchConfigurationWorkingCopy c = TargetSite.config("hello-host", TargetSite.program());
		c.setAttribute("target", "host");
		c.doSave().launch(ILaunchManager.RUN_MODE, null);

		ILaunch run = launches.ended("program");
		String text = TargetSite.console(run, ": a b");
		assertTrue(text, text.startsWith("hello from ") && text.contains(": a b"));
	}

	@Test
	public void launchWhileOneRunsAsksAndNoAborts() throws Exception {
		IPreferenceStore store = JamaicaPlugin.getDefault().getPreferenceStore();
		store.setValue("WARN_ON_RUNNING_TARGET_CONFIG", "prompt");
		ILaunchConfigurationWorkingCopy c = TargetSite.config("hello-slow", TargetSite.program());
		c.setAttribute("downloadType", "Command");
		c.setAttribute("scriptDownloadCommand", TargetSite.script("#!/bin/sh\nsleep 5\n").getPath());
		c.setAttribute("remoteExecutionType", "none");
		ILaunchConfiguration saved = c.doSave();
		saved.launch(ILaunchManager.RUN_MODE, null);
		for (int i = 0; i < 100 && launches.named("User Script Download").isEmpty(); i++)
			Thread.sleep(100);

		final String[] question = new String[1];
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
		Thread.sleep(1000);
		assertEquals(launches.names(), 1, launches.named("User Script Download").size());
		assertEquals("prompt", store.getString("WARN_ON_RUNNING_TARGET_CONFIG"));
		store.setToDefault("WARN_ON_RUNNING_TARGET_CONFIG");
	}
}
