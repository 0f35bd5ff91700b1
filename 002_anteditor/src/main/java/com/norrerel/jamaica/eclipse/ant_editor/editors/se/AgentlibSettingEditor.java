/*
 * Edits a debug-agent option string of the form
 * BuiltInAgent=transport=dt_socket,server=y|n,suspend=y|n,address=[host:]port through two text
 * fields and two check boxes. Each edit in a field or check box runs handeModify, which rebuilds
 * the whole string from all four controls, resolves properties in it and stores it with setValue.
 * In the other direction, updateUI parses the resolved value with OPT_VALIDATION_REGEX through
 * AgentlibOption and writes the parts back into the controls while deactivateEvents is set, so
 * that filling the controls does not trigger a rebuild. createInputArea must run before updateUI
 * or grabFocus, since both use the controls it creates.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors.se;

import com.norrerel.jamaica.eclipse.ant_editor.model.ModelException;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.RowDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Editor for editing the agentlib options.
 *
 * This class also provides the constant {@link #AGENT_AND_TRANSPORT_DEFINITION}
 */
public class AgentlibSettingEditor extends AbstractSettingEditor {
	private Text hostnameField;

	private Text portField;

	private Button serverModeButton;

	private Button suspendButton;

	/**
	 * The same fixed prefix that OPT_VALIDATION_REGEX expects and that handeModify writes ahead of
	 * the server, suspend and address parts.
	 */
	public static final String AGENT_AND_TRANSPORT_DEFINITION = "BuiltInAgent"//$NON-NLS-1$
																			+ "=transport=dt_socket"; //$NON-NLS-1$

	/**
	 * Matches only the exact order server, suspend, address. Groups 1 and 2 take y or n; group 3
	 * is either a host of letters, digits, dots and dashes followed by a colon, or empty; group 4
	 * takes one to five digits. For example
	 * "BuiltInAgent=transport=dt_socket,server=y,suspend=n,address=8000" gives groups "y", "n", ""
	 * and "8000".
	 */
	private static final Pattern OPT_VALIDATION_REGEX = Pattern
			.compile("BuiltInAgent" + "=transport=dt_socket," + "server=([yn])," //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "suspend=([yn])," + "address=([\\p{Alnum}\\.-]+:|.{0})([0-9]{1,5})"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Splits an option value into its four parts once, at construction; every part is the empty
	 * string when the value does not match the whole pattern.
	 */
	private static class AgentlibOption {

		private final Matcher m;
		public final boolean matched;
		public final String SERVER;
		public final String SUSPEND;
		public final String HOST;
		public final String PORT;

		/**
		 * matched must be set before the accessor calls below, because each of them reads it to
		 * choose between a group and "".
		 */
		public AgentlibOption(String optVal) {
			m = OPT_VALIDATION_REGEX.matcher(optVal);
			matched = m.matches();
			SERVER = server();
			SUSPEND = suspend();
			HOST = host();
			PORT = port();
		}

		private String server() {
			return matched ? m.group(1) : ""; //$NON-NLS-1$
		}

		private String suspend() {
			return matched ? m.group(2) : ""; //$NON-NLS-1$
		}

		private String host() {
			// Strips the colon that group 3 keeps, so "localhost:" becomes "localhost" and the
			// empty alternative stays "".
			return matched ? m.group(3).replaceAll(":", "") : ""; //$NON-NLS-1$ //$NON-NLS-2$
		}

		private String port() {
			return matched ? m.group(4) : ""; //$NON-NLS-1$
		}
	}

	// Used to deactivate the modify listener when the UI is simply updated
	// without any user interaction.
	private boolean deactivateEvents = false;
	/**
	 * Both the listener and updateUI take this lock before reading or writing deactivateEvents.
	 */
	private Object deactivateEventsLock = new Object();

	public AgentlibSettingEditor(String optionName, ToolChunk chunk) {
		super(optionName, chunk);
	}

	@Override
	protected void createInputArea(Composite parent, FormToolkit toolkit) {
		GridLayout gridLay = new GridLayout(1, false);
		gridLay.verticalSpacing = 10;
		gridLay.horizontalSpacing = 7;
		gridLay.marginHeight = 10;
		gridLay.marginWidth = 10;
		parent.setLayout(gridLay);

		Composite rowAddress = new Composite(parent, SWT.NONE);
		rowAddress.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(1, 1).hint(430, -1).create());

		RowLayout rowLay = new RowLayout();
		rowLay.center = true;
		rowLay.spacing = 6;
		rowLay.wrap = false;
		rowAddress.setLayout(rowLay);
		// Serves as a template for the two text fields through RowDataFactory.createFrom; each
		// field then adds its own width hint (220 for the host, 55 for the port).
		RowData rowData = new RowData();

		// Label for *host:*
		Label hostnameLabel = new Label(rowAddress, SWT.NONE);
		hostnameLabel.setText(Messages.AgentlibSettingEditor_Host + ':');
		hostnameLabel.setLayoutData(rowData);
		hostnameLabel.setFont(groupFont);

		// Display name of the host
		hostnameField = new Text(rowAddress, SWT.BORDER | SWT.SINGLE);
		hostnameField.setMessage("<domain.or.ip>"); //$NON-NLS-1$
		hostnameField.setToolTipText("Enter the host address (domain or IP).\n\nLeaving this field blank represents host address 'localhost'."); //$NON-NLS-1$
		hostnameField.addListener(SWT.Modify, handlyModifyListener);
		hostnameField.setLayoutData(RowDataFactory.createFrom(rowData).hint(220, -1).create());
		hostnameField.setFont(groupFont);

		// Label for *:port*
		Label portLabel = new Label(rowAddress, SWT.NONE);
		portLabel.setText(Messages.AgentlibSettingEditor_Port + ':');
		portLabel.setLayoutData(new RowData());
		portLabel.setFont(groupFont);

		// Display name of the port
		portField = new Text(rowAddress, SWT.BORDER | SWT.SINGLE);
		portField.setMessage("<num>"); //$NON-NLS-1$
		portField.setToolTipText("Enter the port number for the connection.");
		portField.addListener(SWT.Modify, handlyModifyListener);
		portField.setLayoutData(RowDataFactory.createFrom(rowData).hint(55, -1).create());
		portField.setFont(groupFont);

		// Some extra buttons
		Composite rowCheckbox = new Composite(parent, SWT.NONE);
		rowCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		// Reuses rowLay, so the check boxes get the same centring, spacing and no wrapping as the
		// address row.
		rowCheckbox.setLayout(rowLay);

		serverModeButton = new Button(rowCheckbox, SWT.CHECK);
		serverModeButton.setText(Messages.AgentlibSettingEditor_Server_mode);
		serverModeButton.setToolTipText("In server mode, the built application will listen on given <host:port> for an incoming debug connection.\n\nIn client mode, the built application will try to connect to <host:port> to establish a debug connection."); //$NON-NLS-1$
		// Both boxes start checked; updateUI overwrites them once a matching value is present.
		serverModeButton.setSelection(true);
		serverModeButton.addListener(SWT.Selection, handlyModifyListener);
		serverModeButton.setLayoutData(new RowData());
		serverModeButton.setFont(groupFont);

		suspendButton = new Button(rowCheckbox, SWT.CHECK);
		suspendButton.setText(Messages.AgentlibSettingEditor_Suspend_in_main);
		suspendButton.setToolTipText("In suspend mode, the built application will stop program execution until a debug connection could be established.");
		suspendButton.setSelection(true);
		suspendButton.addListener(SWT.Selection, handlyModifyListener);
		suspendButton.setLayoutData(new RowData());
		suspendButton.setFont(groupFont);

		// Set default value if nothing else is given
		if (getValue().getString().length() == 0) {
			setValue(PossiblyEscapedString
					.plain("BuiltInAgent=transport=dt_socket,server=y,suspend=y,address=localhost:8000")); //$NON-NLS-1$
		}

		// The invalid marker is attached to the whole address row, not to a single field.
		invalidDecorator = new ControlDecoration(rowAddress, SWT.LEFT | SWT.CENTER, optionControls);
	}

	/**
	 * Builds the value from the current state of all four controls, not only the one that changed.
	 * The host and its colon are left out when the host field is empty, so host "" with port
	 * "8000" gives "address=8000". An empty port gives a string ending in "address=" or "host:",
	 * which the regex does not match, so updateUI then leaves the controls as they are.
	 */
	private void handeModify() {
		String newValue = new StringBuilder("BuiltInAgent").append("=transport=dt_socket,") //$NON-NLS-1$ //$NON-NLS-2$
				.append("server=").append(serverModeButton.getSelection() ? "y" : "n").append(',') //$NON-NLS-1$ //$NON-NLS-2$
				.append("suspend=").append(suspendButton.getSelection() ? "y" : "n").append(',') //$NON-NLS-1$ //$NON-NLS-2$
				.append("address=") //$NON-NLS-1$
				.append((!hostnameField.getText().isEmpty()) ? new StringBuilder(hostnameField.getText()).append(":") //$NON-NLS-1$
						.toString() : "") //$NON-NLS-1$
				.append(portField.getText()).toString();
		try {
			// Replaces property references with their values before storing; if resolving throws,
			// the string is stored exactly as built.
			newValue = propertiesManager.resolveStringWithProperties(newValue);
		} catch (ModelException e) {
			// Keep newValue
		}
		setValue(PossiblyEscapedString.plain(newValue));

	}

	/**
	 * Shared by both text fields (Modify events) and both check boxes (Selection events); it
	 * ignores events while updateUI is filling the controls.
	 */
	private final Listener handlyModifyListener = new Listener() {
		public void handleEvent(Event event) {
			synchronized (deactivateEventsLock) {
				if (!deactivateEvents) {
					AgentlibSettingEditor.this.handeModify();
				}
			}
		}
	};

	@Override
	public void updateUI() {
		super.updateUI();

		// When the editor state is off, all four controls are greyed out together.
		boolean state = getState();
		hostnameField.setEnabled(state);
		portField.setEnabled(state);
		serverModeButton.setEnabled(state);
		suspendButton.setEnabled(state);

		// Parses the resolved value, so property references show their values; a value that does
		// not match leaves all controls unchanged.
		AgentlibOption opt = new AgentlibOption(getValueResolved().getString());
		// Deactivate the modify listener while updating the UI to ensure that
		// this will not cause some recursive updates.
		if (opt.matched) {
			synchronized (deactivateEventsLock) {
				deactivateEvents = true;
			}

			// Without the flag, each setText would fire Modify, and handeModify would rebuild and
			// store the value from half-updated controls, for example the new host combined with
			// the old port.
			hostnameField.setText(opt.HOST);
			// Moves the caret to the end of the new text.
			hostnameField.setSelection(hostnameField.getText().length());
			portField.setText(opt.PORT);
			portField.setSelection(portField.getText().length());
			serverModeButton.setSelection(opt.SERVER.equals("y")); //$NON-NLS-1$
			suspendButton.setSelection(opt.SUSPEND.equals("y")); //$NON-NLS-1$

			synchronized (deactivateEventsLock) {
				deactivateEvents = false;
			}
		}
	}

	@Override
	public void grabFocus() {
		super.grabFocus();
		// Focus goes to the host field, the first control of the address row.
		hostnameField.setFocus();
	}

}
