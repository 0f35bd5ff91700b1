package com.norrerel.jamaica.eclipse.tests.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.junit.Test;

/** Debug a Java application on a JamaicaVM JRE: a breakpoint in the user's class is hit. */
public class DebugOnJamaicaVMTest {

	@Test
	public void breakpointIsHit() throws Exception {
		// With the preference set to "never", a suspend does not switch the workbench's
		// perspective while the test runs.
		DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.switch_perspective_on_suspend", "never");
		IJavaProject jp = LauncherFixture.project("DebugOnJamaicaVM", LauncherFixture.jre());
		IBreakpoint breakpoint = JDIDebugModel.createLineBreakpoint(jp.getProject().getFile("src/Hello.java"), "Hello",
				4, -1, -1, 0, true, null);
		final BlockingQueue<IJavaThread> suspended = new ArrayBlockingQueue<>(4);
		IDebugEventSetListener listener = events -> {
			for (DebugEvent e : events)
				if (e.getKind() == DebugEvent.SUSPEND && e.getDetail() == DebugEvent.BREAKPOINT
						&& e.getSource() instanceof IJavaThread)
					suspended.add((IJavaThread) e.getSource());
		};
		DebugPlugin.getDefault().addDebugEventListener(listener);
		try {
			ILaunch launch = LauncherFixture.config(jp).launch(ILaunchManager.DEBUG_MODE, null);
			// jamaicavmdi_slim_bin is the binary JamaicaVMTypeTest expects for
			// VMType.VM_DEBUG_INTERFACE.
			assertTrue(launch.getProcesses()[0].getAttribute("org.eclipse.debug.core.ATTR_CMDLINE").contains("jamaicavmdi_slim_bin"));
			assertTrue(launch.getDebugTarget().getName(), launch.getDebugTarget().getName().startsWith("Hello at localhost:"));
			// Waits up to 60 seconds. A null thread means no breakpoint suspend arrived.
			IJavaThread thread = suspended.poll(60, TimeUnit.SECONDS);
			assertNotNull("no suspend at the breakpoint", thread);
			assertEquals(4, thread.getTopStackFrame().getLineNumber());
			thread.resume();
			// The expected text shows JAMAICAVM_HEAPSIZE is unset for this launch: getenv returns
			// null, and string concatenation prints it as "null".
			assertEquals("hello null", LauncherFixture.output(launch).trim());
		} finally {
			DebugPlugin.getDefault().removeDebugEventListener(listener);
			// Deleting the breakpoint removes it from the breakpoint manager, even after a failed
			// assertion.
			breakpoint.delete();
		}
	}
}
