package com.norrerel.jamaica.eclipse.cdc.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Widget factory for the launch tabs, with the signatures of the debug UI's SWTFactory.
 */
public class JamaicaSWTFactory {

	/**
	 * A group of the given columns that spans hspan columns of its parent (at least one) and fills
	 * as the GridData style fill says.
	 */
	public static Group createGroup(Composite parent, String text, int columns, int hspan, int fill) {
		Group g = new Group(parent, SWT.NONE);
		g.setLayout(new GridLayout(columns, false));
		g.setText(text);
		g.setFont(parent.getFont());
		GridData gd = new GridData(fill);
		gd.horizontalSpan = hspan;
		g.setLayoutData(gd);
		return g;
	}

	/**
	 * A text that fills the row horizontally and spans hspan columns.
	 */
	public static Text createText(Composite parent, int style, int hspan, String text) {
		Text t = new Text(parent, style);
		t.setFont(parent.getFont());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = hspan;
		t.setLayoutData(gd);
		t.setText(text);
		return t;
	}
}
