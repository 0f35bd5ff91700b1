/*
 * Checks that JamaicaVMNatureJob adds or removes NATURE according to a project's JRE container,
 * and that the isJamaicaVMProject property tester answers for a file or the project itself. The
 * steps build on one project in order. First the project is on the fixture JRE, where the nature
 * is expected. Then it is on a named execution environment that resolves no VM, with a user
 * library container added, and the nature must stay. Finally it is on the workspace default JRE,
 * where the nature must go and the tester gives FALSE.
 */
package com.norrerel.jamaica.eclipse.tests.launcher;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.TestExpression;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.junit.Test;

import com.norrerel.jamaica.eclipse.launcher.vm.JamaicaVMNatureJob;

/** The JamaicaVM project nature follows the project's JRE; the property tester answers for the project. */
public class JamaicaVMNatureTest {

	private static final String NATURE = "com.norrerel.jamaica.eclipse.launcher.jamaicavmnature";

	@Test
	public void natureAndPropertyFollowTheJRE() throws Exception {
		IJavaProject jp = LauncherFixture.project("JamaicaVMNature", LauncherFixture.jre());
		// awaitNature returns the final state, not whether the wait succeeded, so comparing it
		// with the expected value is the actual check.
		assertEquals(true, awaitNature(jp, true));
		assertEquals(EvaluationResult.TRUE, isJamaicaVMProject(jp.getProject().getFile("src/Hello.java")));
		assertEquals(EvaluationResult.TRUE, isJamaicaVMProject(jp));

		// with no resolvable VM, a JamaicaVM environment keeps the nature beside a library's container
		IClasspathEntry[] cp = jp.getRawClasspath();
		// cp[1] is the JRE container that LauncherFixture.project puts second. It is replaced by
		// the container of the execution environment named JamaicaVM-test.
		cp[1] = JavaCore.newContainerEntry(JavaRuntime.newJREContainerPath(JavaRuntime.getExecutionEnvironmentsManager()
				.getEnvironment("JamaicaVM-test")));
		cp = Arrays.copyOf(cp, cp.length + 1);
		cp[cp.length - 1] = JavaCore.newContainerEntry(new Path("org.eclipse.jdt.USER_LIBRARY/lib"));
		jp.setRawClasspath(cp, null);
		// A null VM confirms that this case has no install to decide from, so the job can only go
		// by the environment.
		assertEquals(null, JavaRuntime.getVMInstall(jp));
		assertEquals(true, awaitNature(jp, true));
		// A second run of the job on the same classpath must leave the nature in place.
		JamaicaVMNatureJob again = new JamaicaVMNatureJob(jp);
		again.schedule();
		again.join();
		assertEquals(true, jp.getProject().hasNature(NATURE));

		cp = jp.getRawClasspath();
		// Switching to the default JRE container has to remove the nature.
		cp[1] = JavaCore.newContainerEntry(JavaRuntime.newDefaultJREContainerPath());
		jp.setRawClasspath(cp, null);
		assertEquals(false, awaitNature(jp, false));
		assertEquals(EvaluationResult.FALSE, isJamaicaVMProject(jp.getProject()));
	}

	/**
	 * Schedules the job and joins it, then polls up to 300 times every 100 ms (30 s) for the
	 * nature to reach the expected state. If it never does, the method returns the state it last
	 * read.
	 */
	private static boolean awaitNature(IJavaProject jp, boolean expected) throws Exception {
		JamaicaVMNatureJob job = new JamaicaVMNatureJob(jp);
		job.schedule();
		job.join();
		for (int i = 0; i < 300 && jp.getProject().hasNature(NATURE) != expected; i++)
			Thread.sleep(100);
		return jp.getProject().hasNature(NATURE);
	}

	private static EvaluationResult isJamaicaVMProject(Object receiver) throws CoreException {
		// The expression has no arguments, an expected value of true, and
		// forcePluginActivation=true, so the tester's plug-in is loaded instead of the evaluation
		// giving NOT_LOADED. The receiver is the default variable of the context.
		return new TestExpression("com.norrerel.jamaica.eclipse.launcher", "isJamaicaVMProject", null, null, true)
				.evaluate(new EvaluationContext(null, receiver));
	}
}
