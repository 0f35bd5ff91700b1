/*
 * Launch configuration tab titled "Download". It builds a scrollable page with a "Skip download
 * task" radio, a general block (host, username, password, smart download), and then one section
 * per DownloadType, each preceded by an empty spacer label. The Eclipse calls setDefaults,
 * initializeFrom, performApply and isValid each handle the general fields first and then pass the
 * same configuration to every type in array order. The password is kept through TargetSiteAccess,
 * keyed by host and username, not as a configuration attribute. Enabling follows the "target"
 * attribute: when it is "host", everything stays disabled.
 */
package com.norrerel.jamaica.eclipse.ui;

import com.norrerel.jamaica.eclipse.target.TargetSiteAccess;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TargetDownloadTab extends AbstractLaunchConfigurationTab {

	/**
	 * Everything under "General settings" is enabled or disabled together through
	 * setGeneralControlsEnabled; the skip radio is not in this list.
	 */
	private ArrayList generalControls = new ArrayList();

	private Label generalLabel;

	private Text host;

	private Label hostLabel;

	private Text password;

	private Label passwordLabel;

	private Text username;

	private Label usernameLabel;

	/**
	 * Each tab has its own, from its construction, so setDefaults reaches them before
	 * createControl. This order is the on-screen order. It is also the order in which defaults,
	 * loading and saving are passed to the types.
	 */
	private DownloadType[] downloadTypes = new DownloadType[] { new FTPComposite(this),
			new ExpectDownloadComposite(this),
			new ScriptDownloadComposite(this) };

	private Button smartDownload;

	/**
	 * Called by eclipse to let this component draw it self as part of the small
	 * dialog
	 */
	@Override
	public void createControl(Composite parent) {
		// The content composite goes inside a scrolled composite, and setControl hands the
		// scroller to Eclipse as this tab's control.
		ScrolledComposite scroll = new ScrolledComposite(parent,
				SWT.V_SCROLL | SWT.H_SCROLL);
		scroll.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite composite = new Composite(scroll, SWT.NONE);
		scroll.setContent(composite);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		setControl(scroll);

		createSkipComposite(composite);

		createGeneralComposite(composite);

		// One spacer label before each type section; the on-screen order follows downloadTypes.
		for (int i = 0; i < downloadTypes.length; i++) {
			createSpaceComponent(composite);
			downloadTypes[i].createControl(composite);
		}

		// The preferred size is measured only after every child exists and is then set as the
		// minimum, so scrollbars appear once the dialog is smaller than the content.
		Point size = composite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		scroll.setExpandVertical(true);
		scroll.setMinWidth(size.x);
		scroll.setExpandHorizontal(true);
		scroll.setMinHeight(size.y);
	}

	private void createSpaceComponent(Composite parent) {
		new Label(parent, SWT.NONE);
	}

	/**
	 * When selected, performApply writes "downloadType" = "none", and initializeFrom selects it
	 * when it reads that value.
	 */
	private Button skipDownload;

	private void createSkipComposite(Composite parent) {

		// add skip
		skipDownload = new Button(parent, SWT.RADIO);
		skipDownload.setText("Skip download task");
		try {
			FontData fdata = skipDownload.getFont().getFontData()[0];
			fdata.setStyle(fdata.getStyle() | SWT.BOLD);
			final Font font = new Font(parent.getDisplay(), fdata);
			skipDownload.setFont(font);
			skipDownload.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					font.dispose();
				}
			});
		} catch (Throwable t) {
			t.printStackTrace(System.err);
		}
		skipDownload.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// Passing false for the radio flag disables the general block and each type's
				// fields but leaves the type radios as they were, so the user can still switch
				// away from skipping.
				setAllControlsEnabled(false, false);

				updateLaunchConfigurationDialog();
			}
		});
	}

	private void createGeneralComposite(Composite parent) {
		// ***************** Create General composite ************************/

		generalLabel = new Label(parent, SWT.NONE);
		generalLabel.setText("General settings");
		try {
			FontData fdata = generalLabel.getFont().getFontData()[0];
			fdata.setStyle(fdata.getStyle() | SWT.BOLD);
			final Font font = new Font(parent.getDisplay(), fdata);
			generalLabel.setFont(font);
			generalLabel.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					font.dispose();
				}
			});
		} catch (Throwable t) {
			t.printStackTrace(System.err);
		}
		generalControls.add(generalLabel);

		// The outer grid has two equal columns with one child, so the settings fill the left half.
		// The inner grid puts each label beside its field, one per row, and the smart download
		// checkbox sits alone in the first cell of the fourth row.
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout l = new GridLayout();
		l.makeColumnsEqualWidth = true;
		l.marginHeight = 0;
		l.marginWidth = 0;
		l.numColumns = 2;
		c.setLayout(l);

		Composite targetComposite = new Composite(c, SWT.NONE);
		targetComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		l = new GridLayout();
		l.makeColumnsEqualWidth = true;
		l.marginHeight = 0;
		l.marginWidth = 0;
		l.numColumns = 2;
		targetComposite.setLayout(l);

		hostLabel = new Label(targetComposite, SWT.NULL);
		hostLabel.setText("Host:");

		host = new Text(targetComposite, SWT.SINGLE | SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		host.setLayoutData(gridData);
		host.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		generalControls.add(hostLabel);
		generalControls.add(host);

		usernameLabel = new Label(targetComposite, SWT.NULL);
		usernameLabel.setText("Username:");

		username = new Text(targetComposite, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		username.setLayoutData(gridData);
		username.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		generalControls.add(usernameLabel);
		generalControls.add(username);

		passwordLabel = new Label(targetComposite, SWT.NULL);
		passwordLabel.setText("Password:");

		password = new Text(targetComposite, SWT.SINGLE | SWT.BORDER);
		// The echo character masks the input only on screen; performApply still reads the plain
		// text.
		password.setEchoChar('*');
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		password.setLayoutData(gridData);
		password.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		generalControls.add(passwordLabel);
		generalControls.add(password);

		smartDownload = new Button(targetComposite, SWT.CHECK);
		smartDownload.setText("Smart download");
		smartDownload
				.setToolTipText("Only download application if it was rebuilt before.");
		smartDownload.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		generalControls.add(smartDownload);
	}

	/**
	 * Returns this tab's own array, not a copy.
	 */
	public DownloadType[] getTypes() {
		return downloadTypes;
	}

	/**
	 * Notifies the launch configuration dialog that the settings changed
	 */
	@Override
	public void updateLaunchConfigurationDialog() {
		super.updateLaunchConfigurationDialog();
	}

	/**
	 * Fill the new configuration popup with default values
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		// "none" makes the skip radio selected on first load. The types run after this and write
		// into the same configuration.
		config.setAttribute("downloadType", "none");
		for (int i = 0; i < downloadTypes.length; i++) {
			downloadTypes[i].setDefaults(config);
		}
	}

	/**
	 * Getting back the settings from the debug framework
	 */
	@Override
	public void initializeFrom(ILaunchConfiguration config) {
		// Starts as "host" so that if reading the configuration fails before "target" is loaded,
		// all controls, including the skip radio, stay disabled.
		String target = "host";
		try {
			String type = config.getAttribute("downloadType", "none");
			if (type.equals("none")) {
				skipDownload.setSelection(true);
			} else {
				skipDownload.setSelection(false);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		String execHost = "";
		String execUN = "";
		try {
			// The remote execution host and user serve only as fallbacks for empty download values
			// below.
			execHost = config.getAttribute("remoteExecutionHost", "");
			execUN = config.getAttribute("remoteExecutionUername", "");
		} catch (CoreException e) {
			e.printStackTrace();
		}

		try {
			String val = config.getAttribute("downloadHost", "");

			// Example: with downloadHost empty and remoteExecutionHost "board1", the field shows
			// "board1". If the execution host is empty or "localhost", the stored value is shown
			// even when it is empty.
			if (execHost.length() > 0 && !execHost.equals("localhost")
					&& val.length() < 1) {
				host.setText(execHost);
			} else {
				host.setText(val);
			}

			val = config.getAttribute("downloadUsername", "");
			if (execUN.length() > 0 && val.length() < 1) {
				username.setText(execUN);
			} else {
				username.setText(val);
			}

			// A stored "downloadPassword" wins; if there is none, TargetSiteAccess is asked using
			// the host and username just filled in, so this must come after both fields are set.
			password.setText(config.getAttribute("downloadPassword",
					TargetSiteAccess.getPassword(host.getText(), username.getText(), "")));
            // Smart download is on when the attribute is absent.
            smartDownload.setSelection(config.getAttribute("downloadSmart", true));

			target = config.getAttribute("target", "");

		} catch (CoreException e) {
			System.err
					.println("Jamaica Plugin: Error loading values from ftp launch config");
			e.printStackTrace();
		}

		// The types load even if the general reads above failed.
		for (int i = 0; i < downloadTypes.length; i++) {
			downloadTypes[i].initializeFrom(config);
		}

		// The one-argument form also disables the type radios. Only a target other than "host"
		// re-enables the skip radio and lets each type choose its own enabling through
		// initControls.
		setAllControlsEnabled(false);
		skipDownload.setEnabled(false);
		if (!target.equals("host")) {
			skipDownload.setEnabled(true);
			for (int i = 0; i < downloadTypes.length; i++) {
				downloadTypes[i].initControls();
			}
		}
	}

	/**
	 * Storing the data to the debug framework
	 */
	@Override
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		// "none" is written only when skip is selected; otherwise "downloadType" is left to the
		// type sections, which run afterwards.
		if (skipDownload.getSelection()) {
			config.setAttribute("downloadType", "none");
		}
		config.setAttribute("downloadHost", host.getText());
		config.setAttribute("downloadUsername", username.getText());
		// The password goes to the secure storage, not into the configuration file.
		TargetSiteAccess.setPassword(host.getText(), username.getText(), password.getText());
		// Removing the attribute drops any value stored earlier, so the next initializeFrom falls
		// back to TargetSiteAccess.
		config.removeAttribute("downloadPassword");
        config.setAttribute("downloadSmart", smartDownload.getSelection());
		config.setAttribute("configID", config.getName());

		for (int i = 0; i < downloadTypes.length; i++) {
			downloadTypes[i].performApply(config);
		}
	}

	/**
	 * Passes true for the radio flag, so the type radios are switched as well.
	 */
	public void setAllControlsEnabled(boolean enabled) {
		setAllControlsEnabled(enabled, true);
	}

	public void setAllControlsEnabled(boolean enabled, boolean radio) {
		setGeneralControlsEnabled(enabled);
		for (int i = 0; i < downloadTypes.length; i++) {
			downloadTypes[i].setControlsEnabled(enabled, radio);
		}
	}

	public void setGeneralControlsEnabled(boolean enabled) {
		Iterator it = generalControls.iterator();
		while (it.hasNext()) {
			Control c = (Control) it.next();
			c.setEnabled(enabled);
		}
	}

	/**
	 * Validate the settings that the user set. This method is called by eclipse
	 * before a configuration is saved.
	 */
	@Override
	public boolean isValid(ILaunchConfiguration config) {
		// The message is cleared first, so a message left from an earlier check cannot fail this
		// one. Any type's validate can set a new one, and the result is valid only when none is
		// set.
		setErrorMessage(null);
		for (int i = 0; i < downloadTypes.length; i++) {
			downloadTypes[i].validate();
		}
		return getErrorMessage() == null;
	}

	@Override
	protected void setErrorMessage(String message) {
		super.setErrorMessage(message);
	}

	/**
	 * Return the title to eclipse
	 */
	@Override
	public String getName() {
		return "Download";
	}

}
