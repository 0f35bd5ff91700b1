/*
 * Tests the Accelerated JAR export wizard and the job it starts, against the distribution
 * ToolsFixture provides. export builds the wizard's dialog without opening it, types a JAR path
 * into the page, finishes the wizard in code and collects the accelerator job's result through a
 * job-change listener. runJob reaches the wizard's nested AcceleratorJob by reflection and calls
 * its run method on the test thread, so progress units and failure statuses can be checked without
 * scheduling. jar writes small JAR files with named, empty entries into a fresh temporary
 * directory.
 */
package com.norrerel.jamaica.eclipse.tests.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.norrerel.jamaica.eclipse.core.ToolType;
import com.norrerel.jamaica.eclipse.launcher.wizards.AcceleratedJarExportWizard;
import com.norrerel.jamaica.eclipse.launcher.wizards.AcceleratedJarExportWizardPage;
import com.norrerel.jamaica.eclipse.tests.launcher.LauncherFixture;

/** File > Export > Accelerated JAR on the stand-in distribution's JAR accelerator. */
public class AcceleratedJarExportTest {

	/**
	 * Each entry is written with no content, and names ending in a slash serve as directories; the
	 * output JAR is later expected in the same temporary directory.
	 */
	private static File jar(String name, String... entries) throws Exception {
		File dir = Files.createTempDirectory("accel").toFile();
		File jar = new File(dir, name);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (String e : entries) {
				out.putNextEntry(new JarEntry(e));
				out.closeEntry();
			}
		}
		return jar;
	}

	/** Runs the wizard as the user does: the JAR typed in, Finish; gives the result of the job it starts. */
	private static IStatus export(File jar, String[] message) throws Exception {
		final List<IStatus> results = new ArrayList<>();
		// Only jobs whose names start with "Running JAR Accelerator" are counted, since other
		// workbench jobs may finish while the listener is registered.
		JobChangeAdapter listener = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (event.getJob().getName().startsWith("Running JAR Accelerator"))
					results.add(event.getResult());
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		final Exception[] failure = new Exception[1];
		// Runs on the display thread; an Exception is kept in failure and rethrown after syncExec
		// returns.
		Display.getDefault().syncExec(() -> {
			try {
				AcceleratedJarExportWizard wizard = new AcceleratedJarExportWizard();
				wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
				WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
				// create builds the pages' controls without showing the dialog, so nothing waits
				// for a user.
				dialog.create();
				AcceleratedJarExportWizardPage page = (AcceleratedJarExportWizardPage) wizard.getPages()[0];
				assertEquals(ToolsFixture.distribution(), page.getDistribution());
				assertEquals("linux-x86_64", page.getTarget());
				text((Composite) page.getControl()).setText(jar.getPath());
				// The page message after typing goes back to the caller; performFinish is called
				// only when the page reports itself complete.
				message[0] = page.getMessage();
				if (page.isPageComplete()) {
					assertEquals(jar.getPath(), page.getJarFile());
					assertTrue(wizard.performFinish());
				}
				dialog.close();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		// Polls up to 300 times at 100 ms, about 30 seconds, for a job result; a non-null page
		// message ends the wait at once.
		for (int i = 0; i < 300 && results.isEmpty() && message[0] == null; i++)
			Thread.sleep(100);
		Job.getJobManager().removeJobChangeListener(listener);
		// null when no matching job finished in time, as for a refused path.
		return results.isEmpty() ? null : results.get(0);
	}

	/**
	 * Depth-first search for the first Text under c; the JAR path is typed into whichever Text
	 * comes first.
	 */
	private static Text text(Composite c) {
		for (Control child : c.getChildren()) {
			if (child instanceof Text)
				return (Text) child;
			if (child instanceof Composite && text((Composite) child) != null)
				return text((Composite) child);
		}
		return null;
	}

	@Test
	public void exportsEachJarAndRefusesAMissingOne() throws Exception {
		LauncherFixture.jre();
		String[] message = new String[1];
		for (File jar : new File[] { jar("app.jar", "app/", "app/Main.class", "app/res.txt"), jar("lib.jar", "lib/", "lib/a/", "lib/a/B.class") }) {
			IStatus result = export(jar, message);
			assertNull(message[0]);
			assertNotNull("the accelerator job ran", result);
			assertTrue(result.getMessage(), result.isOK());
			// The output sits next to the input with -accelerated before .jar, so app.jar gives
			// app-accelerated.jar.
			File out = new File(jar.getParentFile(), jar.getName().replace(".jar", "-accelerated.jar"));
			try (JarFile accelerated = new JarFile(out)) {
				assertNotNull(accelerated.getEntry(jar.getName().startsWith("app") ? "app/Main.class" : "lib/a/B.class"));
				assertTrue(new String(accelerated.getInputStream(accelerated.getEntry("META-INF/ACCELERATED")).readAllBytes())
						.contains("target=linux-x86_64"));
			}
		}
		// A path that does not exist starts no job and leaves the read error as the page message.
		assertEquals(null, export(new File("/nonexistent/app.jar"), message));
		assertEquals("JAR file does not exist or can't be read.", message[0]);
	}

	private static IStatus runJob(IProgressMonitor monitor, String... args) throws Exception {
		// AcceleratorJob is a nested class of the wizard, loaded by its binary name with $.
		Class<?> c = Class.forName(AcceleratedJarExportWizard.class.getName() + "$AcceleratorJob");
		Constructor<?> constructor = c.getDeclaredConstructor(String.class, String[].class);
		constructor.setAccessible(true);
		Method run = c.getDeclaredMethod("run", IProgressMonitor.class);
		run.setAccessible(true);
		// The job is named "accelerate" and args is its command line, tool path first; run is
		// invoked here on this thread, not scheduled.
		return (IStatus) run.invoke(constructor.newInstance("accelerate", args), monitor);
	}

	@Test
	public void oneProgressStepPerOutputLineAndStderrOnFailure() throws Exception {
		String accelerator = ToolsFixture.distribution().getToolOptions(ToolType.JARACCELERATOR).getToolPath();
		File jar = jar("steps.jar", "a/", "a/b/", "a/b/C.class");
		final int[] work = new int[2];
		IStatus ok = runJob(new NullProgressMonitor() {
			@Override
			public void beginTask(String name, int total) {
				work[0] = total;
			}

			@Override
			public void worked(int units) {
				work[1] += units;
			}
		}, accelerator, "-target=linux-x86_64", jar.getPath());
		assertTrue(ok.isOK());
		// Waits up to 20 times 100 ms for the fourth worked unit before the counts are checked.
		for (int i = 0; i < 20 && work[1] < 4; i++)
			Thread.sleep(100); // the output reader may still be at the last lines
		// The JAR holds two packages, a and a/b, so the total is (2 + 1) × 2 = 6; its three
		// entries plus a summary line give 4 worked units.
		assertEquals("two units per package, one package more", 6, work[0]);
		assertEquals("a line per entry and the summary", 4, work[1]);

		IStatus failed = runJob(new NullProgressMonitor(), accelerator, "-target=mips", jar.getPath());
		assertEquals(IStatus.ERROR, failed.getSeverity());
		// The unknown target makes the tool exit with code 1; the status's exception carries its
		// error output, including "unknown target mips".
		assertEquals("JAR Accelerator terminated with exitcode: 1", failed.getMessage());
		assertTrue(failed.getException().getMessage().contains("unknown target mips"));
		assertFalse(runJob(new NullProgressMonitor(), accelerator, "-target=linux-x86_64", "/nonexistent/x.jar").isOK());
	}
}
