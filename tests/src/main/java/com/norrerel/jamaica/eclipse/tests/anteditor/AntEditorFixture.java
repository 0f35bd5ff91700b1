package com.norrerel.jamaica.eclipse.tests.anteditor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

import com.norrerel.jamaica.eclipse.tests.launcher.LauncherFixture;

/** Java projects with build files for the build-file editor's tests, and UI-thread helpers. */
final class AntEditorFixture {

	static final String HELLO = "public class Hello {\n\tpublic static void main(String[] args) {\n"
			+ "\t\tSystem.out.println(\"hello from \" + System.getProperty(\"greeting\"));\n\t}\n}\n";

	private AntEditorFixture() {
	}

	/** The JamaicaVM JRE on the stand-in distribution, added as Installed JREs > Add does. */
	static IVMInstall jre() throws CoreException {
		return LauncherFixture.jre();
	}

	/** A Java project on the given JRE (the workspace default if null) holding Hello.java, built. */
	static IJavaProject project(String name, IVMInstall vm) throws CoreException {
		return LauncherFixture.project(name, vm, HELLO);
	}

	/** A build file as the editor writes it: one taskdef of the builder and a build target of Hello. */
	static String buildFile(String options) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<project basedir=\".\" default=\"build_Hello\" name=\"Hello\">\n"
				+ "  <!-- JAMAICA_ANT_EDITOR_VERSION=1.0.0 -->\n"
				+ "  <property name=\"greeting\" value=\"world\"/>\n"
				+ "  <property environment=\"env\"/>\n"
				+ "  <condition property=\"jamaica\" value=\"${env.JAMAICA}\">\n"
				+ "    <isset property=\"env.JAMAICA\"/>\n"
				+ "  </condition>\n"
				+ "  <taskdef classname=\"com.norrerel.jamaica.tools.ant.JamaicaTask\" classpath=\"${jamaica}/lib/JamaicaTools.jar\" name=\"jamaicabuilder\"/>\n"
				+ "  <taskdef classname=\"com.norrerel.jamaica.tools.ant.JarAcceleratorTask\" classpath=\"${jamaica}/lib/JamaicaTools.jar\" name=\"jamaicajaraccelerator\"/>\n"
				+ "  <taskdef classname=\"com.norrerel.jamaica.tools.ant.ProfileAnalyzerTask\" classpath=\"${jamaica}/lib/JamaicaTools.jar\" name=\"profileanalyzer\"/>\n"
				+ "\n"
				+ "  <target name=\"build_Hello\" unless=\"jamaica.executable_of_build_Hello_available\">\n"
				+ "    <jamaicabuilder jamaica=\"${jamaica}\">\n"
				+ "      <option append=\"false\" enabled=\"true\" escape=\"false\" name=\"main\" value=\"Hello\"/>\n"
				+ options
				+ "    </jamaicabuilder>\n"
				+ "  </target>\n"
				+ "\n"
				+ "  <target name=\"launch_Hello\">\n"
				+ "    <available file=\"Hello\" property=\"jamaica.executable_of_build_Hello_available\"/>\n"
				+ "    <antcall target=\"build_Hello\"/>\n"
				+ "    <exec executable=\"Hello\" resolveexecutable=\"true\"/>\n"
				+ "  </target>\n"
				+ "</project>\n";
	}

	static IFile write(IJavaProject jp, String name, String content) throws CoreException {
		IFile file = jp.getProject().getFile(name);
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		if (file.exists())
			file.setContents(in, true, false, null);
		else
			file.create(in, true, null);
		return file;
	}

	static String read(IFile file) throws Exception {
		try (var in = file.getContents(true)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the code on the UI thread and gives its result; its exception is thrown here. */
	static <T> T ui(Callable<T> code) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(code.call());
			} catch (Throwable e) {
				failure.set(e);
			}
		});
		if (failure.get() instanceof Exception)
			throw (Exception) failure.get();
		if (failure.get() != null)
			throw (Error) failure.get();
		return result.get();
	}

	/** The widgets of the given type under the control, in the order they were created. */
	static <W extends Widget> List<W> widgets(Control control, Class<W> type) {
		List<W> found = new ArrayList<>();
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				found.addAll(widgets(child, type));
		return found;
	}

	/** Sets the texts of the text fields under the control, in their order; null leaves one as it is. */
	static void type(Control control, String... texts) {
		List<Text> fields = widgets(control, Text.class);
		for (int i = 0; i < texts.length; i++)
			if (texts[i] != null)
				fields.get(i).setText(texts[i]);
	}

	/** Presses the button with the given label as a click does. */
	static void press(Control control, String label) {
		for (Button b : widgets(control, Button.class))
			if (label.equals(b.getText())) {
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
		throw new AssertionError("no button " + label);
	}

	/** Once a shell of the given title is open, hands it to the code (on the UI thread). */
	static void whenShell(String title, java.util.function.Consumer<Shell> code) {
		Display.getDefault().timerExec(100, () -> {
			for (Shell s : Display.getDefault().getShells())
				if (title.equals(s.getText()) && s.isVisible()) {
					code.accept(s);
					return;
				}
			whenShell(title, code);
		});
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	/** Lets the UI thread run what was posted to it and the jobs finish. */
	static void settle() throws Exception {
		for (int i = 0; i < 5; i++) {
			ui(() -> {
				while (Display.getDefault().readAndDispatch())
					;
				return null;
			});
			Thread.sleep(200);
		}
	}
}
