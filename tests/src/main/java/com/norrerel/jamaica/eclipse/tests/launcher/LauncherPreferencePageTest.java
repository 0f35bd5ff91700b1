/*
 * Opens the launcher preference page in a non-blocking preferences dialog on the UI thread. It
 * then fires a selection event at the first link in the dialog's widget tree and checks that the
 * dialog has switched to the Installed JREs page.
 */
package com.norrerel.jamaica.eclipse.tests.launcher;

import static org.junit.Assert.assertEquals;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

/** The launcher's preference page links to Installed JREs. */
public class LauncherPreferencePageTest {

	@Test
	public void linkOpensInstalledJREs() {
		// The lambda run by syncExec can only capture effectively final locals, so this
		// one-element array carries the page name back to the test thread.
		final String[] opened = new String[1];
		Display.getDefault().syncExec(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null,
					"com.norrerel.jamaica.eclipse.launcher.preferences.LauncherPreferencePage", null, null);
			// Without this, open would block the UI thread until the dialog closed, and the link
			// could never be pressed.
			dialog.setBlockOnOpen(false);
			dialog.open();
			try {
				find(dialog.getShell()).notifyListeners(SWT.Selection, new Event());
				opened[0] = dialog.getSelectedPage().getClass().getSimpleName();
			} finally {
				dialog.close();
			}
		});
		assertEquals("JREsPreferencePage", opened[0]);
	}

	/**
	 * Searches depth-first and returns the first Link in child order, or null if there is none.
	 */
	private static Link find(Control control) {
		if (control instanceof Link)
			return (Link) control;
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren()) {
				Link link = find(child);
				if (link != null)
					return link;
			}
		return null;
	}
}
