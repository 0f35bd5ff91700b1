/*
 * Builds a preference page that holds no settings of its own, only a wrapping link whose selection
 * opens the installed JRE preference page in a separate dialog.
 */
package com.norrerel.jamaica.eclipse.launcher.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Provides no actual preferences, instead directs the user to
 * "JDK/JRE Installed Libraries".
 */
public class LauncherPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

  @Override
  protected Control createContents(Composite parent) {
    Composite top = new Composite(parent, SWT.NONE);
    top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    top.setLayout(new GridLayout(1, false));
    // SWT.WRAP lets long redirect text break across lines instead of widening the page.
    Link link = new Link(top, SWT.WRAP);
    link.setText(PreferencesMessages.LauncherPreferencePage_redirect_text);
    link.addSelectionListener(new SelectionAdapter() { 
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Opens a new preference dialog on the page with this ID, parented on this page's shell;
        // the nulls pass no page filter and no data.
        PreferencesUtil.createPreferenceDialogOn(getShell(),
            "org.eclipse.jdt.debug.ui.preferences.VMPreferencePage", null, null).open();
      }
    });
    return top;
  }

  /**
   * Nothing to set up, since the page stores no preferences.
   */
  public void init(IWorkbench workbench) {
  }

}
