package com.norrerel.jamaica.eclipse.tests;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Runs {@link AllTests} inside the started workbench when the system property
 * <code>jamaica.tests</code> is set (its value, when not "all", keeps only the test classes whose
 * name contains it), prints "N passed, N failed" and closes the workbench.
 */
public class TestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		final String which = System.getProperty("jamaica.tests");
		if (which == null)
			return;
		Request request = Request.aClass(AllTests.class);
		if (!which.equals("all"))
			request = request.filterWith(new Filter() {
				@Override
				public boolean shouldRun(Description d) {
					return d.getClassName() == null || d.getClassName().contains(which) || !d.getChildren().isEmpty();
				}

				@Override
				public String describe() {
					return which;
				}
			});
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
