/*
 * Offers FTP as one of the download types on the target download tab. It draws a bold radio button
 * and a port field, and it reads and writes the "downloadType" and "ftpPort" attributes of a
 * launch configuration. createControl must run before initializeFrom, performApply or
 * initControls, because those use the widgets it creates. Any edit to the radio or the port calls
 * back into the owning TargetDownloadTab so the dialog refreshes. Selecting the radio enables the
 * port controls and the tab's general controls. When the radio is off, the port controls are
 * disabled but the radio stays enabled so it can be chosen again.
 */
package com.norrerel.jamaica.eclipse.ui;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FTPComposite extends DownloadType {

    public String getTypeTitle() {
        return "FTP";
    }

    /**
     * Launch configuration key for the port text, which defaults to "21" in both setDefaults and
     * initializeFrom.
     */
    public static String ATTR_PORT = "ftpPort";

    private Button typeSelection;

    private Label portLabel;
    private Text port;

    /**
     * Holds the port label and field, the widgets that setControlsEnabled switches together; it is
     * filled in createControl.
     */
    private ArrayList controls = new ArrayList();

    private TargetDownloadTab targetDownloadTab;

    public FTPComposite(TargetDownloadTab main) {
	super();
	this.targetDownloadTab = main;
    }

    public Composite createControl(Composite parent) {
	typeSelection = new Button(parent, SWT.RADIO);
	typeSelection.setText("FTP Download");
	// make label bold
	try {
	    // Takes the first FontData of the current font and ORs in SWT.BOLD. SWT fonts hold system
	    // resources, so the new font is disposed together with the radio. Any failure only prints
	    // the stack trace and leaves the default font.
	    FontData fontData = typeSelection.getFont().getFontData()[0];
	    fontData.setStyle(fontData.getStyle() | SWT.BOLD);
	    final Font boldFont = new Font(parent.getDisplay(), fontData);
	    typeSelection.setFont(boldFont);
	    typeSelection.addDisposeListener(new DisposeListener() {
		public void widgetDisposed(DisposeEvent evt) {
		    boldFont.dispose();
		}
	    });
	} catch (Throwable ex) {
	    ex.printStackTrace(System.err);
	}
	// Choosing the radio first re-applies the enable states and then refreshes the dialog so the
	// new state is seen.
	typeSelection.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent evt) {
		initControls();
		updateLaunchConfigurationDialog();
	    }
	});

	// The outer grid has two equal columns with no margins, and the nested grid g1 fills only its
	// first column, so the port row takes the left half of the width.
	Composite parentControl = new Composite(parent, SWT.NONE);
	parentControl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	GridLayout gridLayout = new GridLayout();
	gridLayout.makeColumnsEqualWidth = true;
	gridLayout.marginHeight = 0;
	gridLayout.marginWidth = 0;
	gridLayout.numColumns = 2;
	parentControl.setLayout(gridLayout);

	Composite g1 = new Composite(parentControl, SWT.NONE);
	g1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	gridLayout = new GridLayout();
	gridLayout.makeColumnsEqualWidth = true;
	gridLayout.marginHeight = 0;
	gridLayout.marginWidth = 0;
	gridLayout.numColumns = 2;
	g1.setLayout(gridLayout);

	portLabel = new Label(g1, SWT.NONE);
	portLabel.setText("Port:");
	port = new Text(g1, SWT.SINGLE | SWT.BORDER);
	GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
	port.setLayoutData(gridData);
	port.addModifyListener(new ModifyListener() {
	    public void modifyText(ModifyEvent evt) {
		updateLaunchConfigurationDialog();
	    }
	});

	// groups
	controls.add(portLabel);
	controls.add(port);

	// Returns the given parent, not the new composite, because the radio and the port grid were
	// both added to it.
	return parent;
    }

    public void setDefaults(ILaunchConfigurationWorkingCopy config) {
	config.setAttribute(ATTR_PORT, "21");
    }

    // load
    public void initializeFrom(ILaunchConfiguration config) {
	try {
	    // The radio is on only when the stored type is exactly "FTP". A missing attribute reads as
	    // "none", which leaves the radio off.
	    String type = config.getAttribute("downloadType", "none");
	    if (type.equals("FTP")) {
		typeSelection.setSelection(true);
	    } else {
		typeSelection.setSelection(false);
	    }
	    port.setText(config.getAttribute(ATTR_PORT, "21"));
	} catch (CoreException e) {
	    // On a CoreException the widgets keep whatever values they had before the failing read.
	    System.err
		    .println("Jamaica Plugin: Error loading values from ftp launch config");
	    e.printStackTrace();
	}
    }

    // save
    public void performApply(ILaunchConfigurationWorkingCopy config) {
	// downloadType is written only when FTP is chosen, so a value saved by another type stays
	// untouched. The port is saved in every case.
	if (typeSelection.getSelection())
	    config.setAttribute("downloadType", "FTP");
	config.setAttribute(ATTR_PORT, port.getText());
    }

    protected void updateLaunchConfigurationDialog() {
	targetDownloadTab.updateLaunchConfigurationDialog();
    }


    protected void validate() {
    }

    /**
     * Applies val to every widget in controls, and to the radio only when control is true.
     */
    protected void setControlsEnabled(boolean val, boolean control) {
	Iterator iter = controls.iterator();
	while (iter.hasNext())
	    ((Control) iter.next()).setEnabled(val);
	if (control)
	    typeSelection.setEnabled(val);
    }

    /**
     * Leaves the radio's enabled state unchanged.
     */
    protected void setControlsEnabled(boolean ena) {
	setControlsEnabled(ena, false);
    }

    /**
     * When selected, both the tab's general controls and this type's controls are enabled.
     * Otherwise the port widgets are disabled, and the radio is re-enabled so the user can still
     * switch to FTP.
     */
    protected void initControls() {
	if (typeSelection.getSelection()) {
	    targetDownloadTab.setGeneralControlsEnabled(true);
	    setControlsEnabled(true, true);
	} else {
	    setControlsEnabled(false);
	    typeSelection.setEnabled(true);
	}
    } 

}
