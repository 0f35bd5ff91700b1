package com.norrerel.jamaica.eclipse.tests.com;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;

/** Drives the workbench's UI thread from a test thread, as a user's clicks would. */
public class UiDriver {

	/** Runs on the UI thread and gives the result; an exception is thrown on in the test thread. */
	public static <T> T ui(Callable<T> c) throws Exception {
		Object[] r = new Object[2];
		Display.getDefault().syncExec(() -> {
			try {
				r[0] = c.call();
			} catch (Throwable t) {
				r[1] = t;
			}
		});
		if (r[1] instanceof Exception)
			throw (Exception) r[1];
		if (r[1] != null)
			throw new AssertionError(r[1]);
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	/** Waits up to the given seconds for an open dialog shell whose title matches. */
	public static Shell shell(Predicate<String> title, int seconds) throws Exception {
		return shell(title, Dialog.class, seconds);
	}

	/** Waits up to the given seconds for an open shell of a window of the given class whose title matches. */
	public static Shell shell(Predicate<String> title, Class<?> window, int seconds) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			Shell s = ui(() -> {
				for (Shell shell : Display.getDefault().getShells())
					if (!shell.isDisposed() && shell.isVisible() && window.isInstance(shell.getData()) && title.test(shell.getText()))
						return shell;
				return null;
			});
			if (s != null)
				return s;
			Thread.sleep(100);
		}
		return null;
	}

	/** Opens the launch dialog of the group (as its menu item does) on the selection; its shell, waited for up to 60 s. */
	public static Shell launchDialog(Object selection, String group) throws Exception {
		Display.getDefault().asyncExec(() -> DebugUITools.openLaunchConfigurationDialogOnGroup(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new StructuredSelection(selection), group));
		return shell(t -> true, LaunchConfigurationsDialog.class, 60);
	}

	/** Closes every editor and selects the selection in the Package Explorer (UI thread). */
	public static void selectInPackageExplorer(IStructuredSelection selection) throws PartInitException {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		page.closeAllEditors(false);
		((ISetSelectionTarget) page.showView(JavaUI.ID_PACKAGES)).selectReveal(selection);
	}

	/** Presses the launch dialog's "New launch configuration" tool item (UI thread). */
	public static void newConfiguration(Shell dialog) {
		for (ToolBar bar : find(dialog, ToolBar.class))
			for (ToolItem item : bar.getItems())
				if ("New launch configuration".equals(item.getToolTipText()))
					item.notifyListeners(SWT.Selection, new Event());
	}

	/** Every control of the given class below the composite (UI thread). */
	public static <T extends Control> List<T> find(Composite c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : c.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				found.addAll(find((Composite) child, type));
		}
		return found;
	}

	/** The push button with the given label (UI thread). */
	public static Button button(Composite c, String label) {
		for (Button b : find(c, Button.class))
			if (label.equals(b.getText()))
				return b;
		return null;
	}

	/** Presses the button later on the UI thread, without waiting for what it opens. */
	public static void press(Button b) {
		Display.getDefault().asyncExec(() -> {
			if (b.getStyle() == (b.getStyle() | SWT.CHECK) || b.getStyle() == (b.getStyle() | SWT.RADIO))
				b.setSelection(!b.getSelection());
			b.notifyListeners(SWT.Selection, null);
		});
	}
}
