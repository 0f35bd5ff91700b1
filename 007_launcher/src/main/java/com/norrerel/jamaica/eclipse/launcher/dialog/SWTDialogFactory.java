package com.norrerel.jamaica.eclipse.launcher.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Creates the labelled entries of the JamaicaVM environment tab: a label followed by its text or
 * combo in the parent's grid.
 */
public class SWTDialogFactory {

	private SWTDialogFactory() {
	}

	public static Text createText(Composite parent, String labelText, KeyListener listener) {
		new Label(parent, SWT.NONE).setText(labelText);
		Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		text.addKeyListener(listener);
		return text;
	}

	/**
	 * A text with a browse button; a chosen file is reported to the listener as if it was typed.
	 */
	public static Text createTextWithFileDialog(Composite parent, String labelText, final KeyListener listener) {
		final Text text = createText(parent, labelText, listener);
		Button browse = new Button(parent, SWT.PUSH);
		browse.setText("..."); //$NON-NLS-1$
		browse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String file = new FileDialog(text.getShell(), SWT.SAVE).open();
				if (file != null) {
					text.setText(file);
					Event event = new Event();
					event.widget = text;
					listener.keyReleased(new KeyEvent(event));
				}
			}
		});
		return text;
	}

	/**
	 * "true" comes first, as the tab selects index 0 for a stored "true".
	 */
	public static Combo createBooleanOptionCombo(Composite parent, String labelText, SelectionListener listener) {
		return createCombo(parent, labelText, listener, new String[] { "true", "false" }); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The scheduling policies, each at its index.
	 */
	public static Combo createEnumOptionCombo(Composite parent, String labelText, SelectionListener listener) {
		JamaicaEnvironmentTab.JamaicaScheduling[] values = JamaicaEnvironmentTab.JamaicaScheduling.values();
		String[] items = new String[values.length];
		for (JamaicaEnvironmentTab.JamaicaScheduling value : values) {
			items[value.getIndex()] = value.getName();
		}
		return createCombo(parent, labelText, listener, items);
	}

	private static Combo createCombo(Composite parent, String labelText, SelectionListener listener, String[] items) {
		new Label(parent, SWT.NONE).setText(labelText);
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.setItems(items);
		combo.addSelectionListener(listener);
		return combo;
	}
}
