package com.norrerel.jamaica.eclipse.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Computer;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs every <code>*Test</code> class of this bundle inside the started workbench when the system property
 * <code>jamaica.tests</code> is set (its value, when not "all", keeps only the test classes whose
 * name contains it), prints "N passed, N failed" and closes the workbench.
 */
public class TestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		final String which = System.getProperty("jamaica.tests");
		if (which == null)
			return;
		// a breakpoint hit asks whether to switch to the debug perspective: that dialog would block the next test
		InstanceScope.INSTANCE.getNode("org.eclipse.debug.ui").put("org.eclipse.debug.ui.switch_perspective_on_suspend", "never");
		Bundle bundle = FrameworkUtil.getBundle(TestRunner.class);
		List<String> names = new ArrayList<>();
		Enumeration<URL> entries = bundle.findEntries("/", "*Test.class", true);
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			String name = path.substring(1, path.length() - ".class".length()).replace('/', '.');
			if (!name.contains("$") && (which.equals("all") || name.contains(which)))
				names.add(name);
		}
		Collections.sort(names);
		List<Class<?>> classes = new ArrayList<>();
		try {
			for (String name : names)
				classes.add(bundle.loadClass(name));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Request request = Request.classes(new Computer(), classes.toArray(new Class<?>[0]));
		JUnitCore core = new JUnitCore();
		core.addListener(new RunListener() {
			@Override
			public void testStarted(Description d) {
				System.out.println("TEST " + d.getDisplayName());
			}

			@Override
			public void testFailure(Failure f) {
				System.out.println("FAILED " + f.getTestHeader());
				System.out.println(f.getTrace());
			}
		});
		Result result = core.run(request);
		int failed = result.getFailureCount();
		System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
		System.out.flush();
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
	}
}
