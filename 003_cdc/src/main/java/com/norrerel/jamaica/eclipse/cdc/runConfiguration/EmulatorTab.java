/*
 * Provides the "Emulator Main" launch configuration tab for Xlets, whose widgets depend on the
 * version of the Jamaica emulator resolved for the chosen project. createControl builds the oldest
 * layout first. initializeFrom stores the configuration, and initControls loads its attributes
 * into the widgets and calls checkAvailableFeatures. That method resolves the emulator through
 * getEmulator, compares its version in isFeatureAvailable and rebuilds the tab with buildPre263,
 * build263 or build264. The compositeLevel field records the current layout, and initControls and
 * performApply touch only the attributes whose widgets that layout created.
 */
package com.norrerel.jamaica.eclipse.cdc.runConfiguration;

import com.norrerel.jamaica.eclipse.cdc.EmulatorPlugin;
import com.norrerel.jamaica.eclipse.cdc.swt.JamaicaSWTFactory;
import com.norrerel.jamaica.eclipse.core.AbstractJamaicaDistribution;
import com.norrerel.jamaica.eclipse.microlauncher.JamaicaDistribution;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaLaunchTab;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.environments.IExecutionEnvironment;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Tab is build for every Xlet with different Emulator version. If version
 * update, it is necessary to implement a new level building
 */
@SuppressWarnings("restriction")
public class EmulatorTab extends JavaLaunchTab {
	/**
	 * These three strings are the only values compositeLevel takes after the first build, each
	 * naming the layout built by the matching build method.
	 */
	private static final String VERSION_PRE263 = "pre-2.6.3";
	private static final String VERSION_263 = "2.6.3";
	private static final String VERSION_264 = "2.6.4";

	/**
	 * Widget fields are reassigned each time a layout is built. After a rebuild, fields of groups
	 * left out of the new layout keep pointing at disposed widgets, so code must check
	 * compositeLevel before using them.
	 */
	private Text xletProject;
	private Text xletMainClass;
	private Text xletStartArgs;
	private Text securityConfig;
	private Text fontProperties;
	private Text verboselevel;

	private Button searchButton;
	private Button projectBrowseButton;
	private Button isDaemonCheckButton;
	private Button isAutoStartDaemonCheckButton;
	private Button secureButton;
	private Button fontPropertiesButton;

	private Group fontPropertiesGroup;
	private Group verboseGroup;
	private Group appGroup;
	private Group classpathGroup;
	private Group startArgsGroup;
	private Group securityGroup;
	private Group AMSDirectoriesGroup;

	private Composite comp;
	private ScrolledComposite sc;

	/**
	 * "non" matches none of the version strings, so the first call to any build method always
	 * builds.
	 */
	private String compositeLevel = "non";
	/**
	 * Last project name read from the configuration in initControls.
	 */
	private String projectName;

	/**
	 * These directory fields are created only by the 2.6.4 layout.
	 */
	private Text xletInstallDir;
	private Text xletExtensionDir;
	private Text extensionDir;;

	@Override
	public void createControl(Composite parent) {
		// Stored only when the tab is hosted in a ScrolledComposite; initControls later uses it to
		// update the scrollable minimum size.
		if (parent instanceof ScrolledComposite) {
			sc = (ScrolledComposite) parent;
		}
		comp = new Composite(parent, SWT.NONE);
		// One column, so groups stack vertically in the order the build methods create them.
		GridLayout gridLayout = new GridLayout(1, false);
		comp.setLayout(gridLayout);
		setControl(comp);
		// Starts with the oldest layout; configuration is null unless initializeFrom already ran,
		// so the initControls call inside loads nothing yet.
		buildPre263();
	}

	/**
	 * Disposes every child of comp, including each group and its widgets, so a builder starts from
	 * an empty composite.
	 */
	private void clearComposite() {
		Control[] children = comp.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].dispose();
		}
	}

	/**
	 * Builds a group of old interfaces for the Emulator Tab
	 */
	private void buildPre263() {
		// Rebuilds only when the layout actually changes; otherwise the current widgets and their
		// values stay as they are.
		if (!compositeLevel.equals(VERSION_PRE263)) {
			clearComposite();
			createAppGroup();
			createClasspathGroup();
			createStartArgsGroup();
			createSecurityGroup();
			createVerboseGroup();
			createDeamonCheckBox();
			// Set before initControls so the nested checkAvailableFeatures call finds this layout
			// already current and does not rebuild it again.
			compositeLevel = VERSION_PRE263;
			initControls();
		}
	}

	/**
	 * Builds a group of old interfaces for the Emulator Tab plus a font
	 * properties group
	 */
	private void build263() {
		// Differs from the pre-2.6.3 layout only by the font properties group, placed between the
		// security and verbosity groups.
		if (!compositeLevel.equals(VERSION_263)) {
			clearComposite();
			createAppGroup();
			createClasspathGroup();
			createStartArgsGroup();
			createSecurityGroup();
			createFontProperties();
			createVerboseGroup();
			createDeamonCheckBox();
			compositeLevel = VERSION_263;
			initControls();
		}
	}

	/**
	 * Builds the Emulator Tab without main class and daemon selection, plus
	 * font properties, AMS directories and an autostart daemon check box
	 */
	private void build264() {
		// Leaves out the main class group and daemon check box, so xletMainClass and
		// isDaemonCheckButton are not recreated here. The AMS group comes before the autostart
		// check box, whose enabled state its install directory listener sets.
		if (!compositeLevel.equals(VERSION_264)) {
			clearComposite();
			createAppGroup();
			createStartArgsGroup();
			createSecurityGroup();
			createFontProperties();
			createVerboseGroup();
			createAMSDirectoriesGroup();
			createAutoStartDeamonCheckBox();
			compositeLevel = VERSION_264;
			initControls();
		}
	}

	/**
	 * Create the Group and configure the associated widgets for the Xlet
	 * project
	 */
	private void createAppGroup() {
		appGroup = JamaicaSWTFactory.createGroup(this.comp, "Xlet Project", 3, 0, GridData.FILL_HORIZONTAL);

		xletProject = JamaicaSWTFactory.createText(appGroup, SWT.SINGLE | SWT.BORDER, 0, "");
		// Besides refreshing the dialog, a project name change re-resolves the emulator and may
		// dispose and rebuild the whole tab for another version.
		xletProject.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
				checkAvailableFeatures();
			}
		});
		projectBrowseButton = createPushButton(appGroup, "Browse", null);
		projectBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowseProjectButtonSelected(comp);
			}
		});
	}

	/**
	 * Create the Group and configure the associated widgets for the Xlet
	 * Main Class
	 */
	private void createClasspathGroup() {
		classpathGroup = JamaicaSWTFactory.createGroup(this.comp, "Xlet Main Class", 3, 0, GridData.FILL_HORIZONTAL);

		xletMainClass = JamaicaSWTFactory.createText(classpathGroup, SWT.SINGLE | SWT.BORDER, 1, "");
		xletMainClass.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		searchButton = createPushButton(classpathGroup, "Browse", null);
		searchButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowseMainButtonSelected(comp);
			}
		});
	}

	/**
	 * Create the Group and configure the associated widgets for the Xlet
	 * Start Arguments
	 */
	private void createStartArgsGroup() {
		startArgsGroup = JamaicaSWTFactory.createGroup(this.comp, "Xlet Start Arguments", 1, 0, GridData.FILL_HORIZONTAL);

		xletStartArgs = JamaicaSWTFactory.createText(this.startArgsGroup, SWT.SINGLE | SWT.BORDER, 1, "");
		xletStartArgs.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});

		// Info text
		CLabel infoText = new CLabel(startArgsGroup, SWT.NONE);
		// Shows the expected argument format only as a hint; the entered text is stored unchecked
		// as START_ARGS in performApply.
		infoText.setText("e.g.: {\"arg1\":\"value1\",\"arg2\":\"value2\"}");
	}

	/**
	 * Create the Group and configure the associated widgets for the Xlet
	 * Security Configuration
	 */
	private void createSecurityGroup() {
		securityGroup = JamaicaSWTFactory.createGroup(this.comp, "Security Configuration", 3, 0, GridData.FILL_HORIZONTAL);

		securityConfig = JamaicaSWTFactory.createText(securityGroup, SWT.SINGLE | SWT.BORDER, 1, "");
		securityConfig.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		secureButton = createPushButton(securityGroup, "Browse", null);
		secureButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(secureButton.getShell(), SWT.OPEN);
				// Only .jar files are offered; a cancelled dialog returns null and leaves the
				// field unchanged.
				fd.setFilterExtensions(new String[] { "*.jar" });
				String result = fd.open();
				if (result != null) {
					securityConfig.setText(result);
				}
			}
		});
	}

	/**
	 * Create the Group and configure the associated widgets for the Xlet Font
	 * Path Settings
	 */
	private void createFontProperties() {
		fontPropertiesGroup = JamaicaSWTFactory.createGroup(this.comp, "Font properties", 3, 0, GridData.FILL_HORIZONTAL);

		fontProperties = JamaicaSWTFactory.createText(fontPropertiesGroup, SWT.SINGLE | SWT.BORDER, 1, "");
		fontProperties.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		fontPropertiesButton = createPushButton(fontPropertiesGroup, "Browse", null);
		fontPropertiesButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(fontPropertiesButton.getShell(), SWT.OPEN);
				// Only .properties files are offered; cancelling leaves the text unchanged.
				fd.setFilterExtensions(new String[] { "*.properties" });
				String result = fd.open();
				if (result != null) {
					fontProperties.setText(result);
				}
			}
		});
	}

	/**
	 * Create the Group and configure the associated widgets for the AMS
	 * directories
	 */
	private void createAMSDirectoriesGroup() {
		// Two columns: each directory takes one row with a label and an empty placeholder, then a
		// row with its text field and Browse button.
		AMSDirectoriesGroup = JamaicaSWTFactory.createGroup(this.comp, "AMS Directories", 2, 0, GridData.FILL_HORIZONTAL);

		// Directory of installed xlet
		CLabel infoText = new CLabel(AMSDirectoriesGroup, SWT.NONE);
		infoText.setText("Xlet installation directory");
		new Label(AMSDirectoriesGroup, SWT.NONE); //placeholder for dynamic grid layout

		xletInstallDir = JamaicaSWTFactory.createText(AMSDirectoriesGroup, SWT.SINGLE | SWT.BORDER, 1, "");
		xletInstallDir.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				// The autostart check box is usable only while an installation directory is
				// entered; an empty field disables it.
				if (xletInstallDir.getText().isEmpty()) {
					isAutoStartDaemonCheckButton.setEnabled(false);
				} else {
					isAutoStartDaemonCheckButton.setEnabled(true);
				}
				updateLaunchConfigurationDialog();
			}
		});
		Button xletInstallDirButton = createPushButton(AMSDirectoriesGroup, "Browse", null);
		xletInstallDirButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Cancel returns null, which keeps the current path.
				DirectoryDialog dd = new DirectoryDialog(xletInstallDirButton.getShell(), SWT.OPEN);
				String result = dd.open();
				if (result != null) {
					xletInstallDir.setText(result);
				}
			}
		});

		// Directory of xlet extension
		CLabel infoText2 = new CLabel(AMSDirectoriesGroup, SWT.NONE);
		infoText2.setText("Xlet extension directory");
		new Label(AMSDirectoriesGroup, SWT.NONE); //placeholder for dynamic grid layout

		xletExtensionDir = JamaicaSWTFactory.createText(AMSDirectoriesGroup, SWT.SINGLE | SWT.BORDER, 1, "");
		xletExtensionDir.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		Button xletExtensionDirButton = createPushButton(AMSDirectoriesGroup, "Browse", null);
		xletExtensionDirButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dd = new DirectoryDialog(xletExtensionDirButton.getShell(), SWT.OPEN);
				String result = dd.open();
				if (result != null) {
					xletExtensionDir.setText(result);
				}
			}
		});

		// Directory of installed Extensions
		CLabel infoText3 = new CLabel(AMSDirectoriesGroup, SWT.NONE);
		infoText3.setText("Extension directory");
		new Label(AMSDirectoriesGroup, SWT.NONE); //placeholder for dynamic grid layout

		extensionDir = JamaicaSWTFactory.createText(AMSDirectoriesGroup, SWT.SINGLE | SWT.BORDER, 1, "");
		extensionDir.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
		Button extensionDirButton = createPushButton(AMSDirectoriesGroup, "Browse", null);
		extensionDirButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dd = new DirectoryDialog(extensionDirButton.getShell(), SWT.OPEN);
				String result = dd.open();
				if (result != null) {
					extensionDir.setText(result);
				}
			}
		});
	}

	/**
	 * Create the Group and configure the associated widgets for the Xlet
	 * Verbosity Settings
	 */
	private void createVerboseGroup() {
		verboseGroup = JamaicaSWTFactory.createGroup(this.comp, "Verbosity Level", 1, 0, GridData.FILL_HORIZONTAL);

		verboselevel = JamaicaSWTFactory.createText(verboseGroup, SWT.SINGLE | SWT.BORDER, 1, "");
		verboselevel.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});

		// Info Text
		CLabel verboseInfoText = new CLabel(verboseGroup, SWT.NONE);
		// The range and default are only shown to the user; the text is saved as entered, without
		// parsing.
		verboseInfoText.setText("Between 0 and 5, 0 means no output and 5 maximum output. Default is 3");
	}

	/**
	 * Create and configure the Xlet daemon check box
	 */
	private void createDeamonCheckBox() {
		// Placed directly on comp, outside any group, and only in the two pre-2.6.4 layouts.
		isDaemonCheckButton = createCheckButton(this.comp, "Start as daemon xlet");
		isDaemonCheckButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				updateLaunchConfigurationDialog();
			}
		});
	}

	/**
	 * Create and configure the v2.6.4 Xlet autostart daemon check box
	 */
	private void createAutoStartDeamonCheckBox() {
		// Exists only in the 2.6.4 layout; its state is saved as AUTO_START_DAEMON.
		isAutoStartDaemonCheckButton = createCheckButton(this.comp, "Autostart all daemon xlets");
		isAutoStartDaemonCheckButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent se) {
				updateLaunchConfigurationDialog();
			}
		});
	}

	/**
	 * Checks if the selected version supports the additional features
	 */
	private void checkAvailableFeatures() {
		// Tests the newest version first, since any emulator at 2.6.4 or later also passes the
		// 2.6.3 test. When no emulator can be resolved, both tests fail and the oldest layout is
		// chosen.
		if (isFeatureAvailable(2, 6, 4)) {
			build264();
		} else if (isFeatureAvailable(2, 6, 3)) {
			build263();
		} else {
			buildPre263();
		}
	}

	/**
	 * Checks if the selected emulator version is at least the given minimum
	 * version.
	 */
	private boolean isFeatureAvailable(int minMajor, int minMinor, int minRevision) {
		boolean result = false;
		// Resolves the emulator from the stored configuration and the project name as currently
		// typed, not as saved.
		JamaicaDistribution emulator = getEmulator(configuration, xletProject.getText().trim());
		// Without an emulator the result stays false.
		if (emulator != null) {
			int major = emulator.getVersionMajor();
			int minor = emulator.getVersionMinor();
			int revision = emulator.getVersionRelease();
			// Lexicographic comparison. For a minimum of 2.6.4: 2.7.0 passes on the minor part (7
			// > 6), 2.6.4 passes on an equal revision, 2.6.3 fails because 3 < 4, and 3.0.0 passes
			// on the major part alone.
			if ((major > minMajor) || ((major == minMajor) && ((minor > minMinor) || (minor == minMinor && revision >= minRevision)))) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns the emulator distribution based on the given launch
	 * configuration and project name.
	 *
	 * @param launchConfiguration
	 * @param projectName
	 * @return the Emulator representation of the enviroment
	 */
	static JamaicaDistribution getEmulator(ILaunchConfiguration launchConfiguration, String projectName) {
		String vmAttr = null;
		JamaicaDistribution result = null;
		IVMInstall vm = null;
		String vmName = null;
		try {
			// The JRE container path, if the configuration has one, decides how the VM is found; a
			// CoreException is logged and treated like a missing attribute.
			Map<String, Object> attr = launchConfiguration.getAttributes();
			vmAttr = (String) attr.get(JavaRuntime.JRE_CONTAINER);
		} catch (CoreException ce) {
			EmulatorPlugin.log(ce);
		}
		// Without a container path, the VM comes from the named project's Java settings; a null or
		// empty name, or a failed lookup, leaves vm null.
		if (vmAttr == null) {
			if (projectName != null && !projectName.equals("")) {
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
				IJavaProject jproject = JavaCore.create(project);
				try {
					vm = JavaRuntime.getVMInstall(jproject);
				} catch (CoreException e) {
					// ignore, do nothing
				}
			}
		} else if (vmAttr.contains("JamaicaXletEmuType")) {
			// The VM name is the last path segment of the container path, e.g.
			// ".../JamaicaXletEmuType/Emu1/" (the JRE tab stores a trailing '/') gives "Emu1".
			vmName = Path.fromPortableString(vmAttr).lastSegment();
			// The name is looked up among installs of the Jamaica Xlet emulator VM type.
			IVMInstallType type = JavaRuntime.getVMInstallType("com.norrerel.jamaica.eclipse.microlauncher.vm.JamaicaXletEmuType");
			vm = type.findVMInstallByName(vmName);
		} else {
			// Any other container path is read as an execution environment id taken from its last
			// segment.
			vmName = Path.fromPortableString(vmAttr).lastSegment();
			IExecutionEnvironment env = JavaRuntime.getExecutionEnvironmentsManager().getEnvironment(vmName);

			if (env != null) {
				// The environment's default VM is used if set; otherwise the compatible VMs are
				// scanned.
				vm = env.getDefaultVM();
				if (vm == null) {
					IVMInstall[] eeVms = env.getCompatibleVMs();

					if (eeVms.length > 0) {
						// Takes the first strictly compatible VM; if none is, the last pass picks
						// the first compatible one. With VMs [a, b] and neither strict, the loop
						// reaches i = 1 with vm still null and chooses a.
						for (int i = 0; i < eeVms.length; i++) {
							if (env.isStrictlyCompatible(eeVms[i])) {
								vm = eeVms[i];
								break;
							} else if (i == eeVms.length - 1 && vm == null) {
								vm = eeVms[0];
							}
						}
					}
				}
			}
		}

		// Only a VM of the Jamaica Xlet emulator type yields a distribution, found or set up from
		// its install directory; any other VM, or none, gives null.
		if (vm != null) {
			if (vm.getVMInstallType().getId()
					.equals("com.norrerel.jamaica.eclipse.microlauncher.vm.JamaicaXletEmuType")) {
				String path = vm.getInstallLocation().getAbsolutePath();
				JamaicaDistribution dist = JamaicaDistribution.findOrSetupDistribution(path);

				result = dist;
			}
		}

		return result;

	}

	/**
	 * Event handling for "Project" - "Browse" button.
	 */
	protected void handleBrowseProjectButtonSelected(Composite comp) {
		// Lists all Java projects in the workspace; if reading them fails, the error is logged and
		// the dialog opens with no entries.
		ILabelProvider labelProvider = new JavaElementLabelProvider(JavaElementLabelProvider.SHOW_DEFAULT);
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), labelProvider);
		dialog.setTitle("Select a project");
		dialog.setMessage("Filter projects:");
		try {
			dialog.setElements(JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProjects());
		} catch (JavaModelException jme) {
			EmulatorPlugin.log(jme);
		}

		if (dialog.open() == IDialogConstants.OK_ID) {
			// Setting the name fires the project listener, which can rebuild the tab for the
			// project's emulator version.
			xletProject.setText(((IJavaProject) dialog.getFirstResult()).getProject().getName());
		}
	}

	/**
	 * cache for searchXlet
	 */
	private IType types[] = null;

	/**
	 * the current launch configuration
	 */
	private ILaunchConfiguration configuration;

	/**
	 * Event handling for "Main" - "Browse" button.
	 */
	protected void handleBrowseMainButtonSelected(Composite parent) {
		// An empty project name is no project handle: then all Java projects are searched.
		IJavaProject jproject = xletProject.getText().isEmpty() ? null : JavaCore.create(ResourcesPlugin.getWorkspace().getRoot().getProject(xletProject.getText()));
		// Searches only the named project if it exists, otherwise every Java project; if the model
		// cannot be read, the scope is built from an empty array.
		IJavaElement[] elements = null;
		if ((jproject != null) && jproject.exists()) {
			elements = new IJavaElement[] { jproject };
		} else {
			IJavaModel model = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
			if (model != null) {
				try {
					elements = model.getJavaProjects();
				} catch (JavaModelException e) {
					EmulatorPlugin.log(e);
				}
			}
		}
		if (elements == null) {
			elements = new IJavaElement[] {};
		}
		// The scope covers source folders only, so types from libraries are not offered.
		final int constraints = IJavaSearchScope.SOURCES;
		final IJavaSearchScope searchScope = SearchEngine.createJavaSearchScope(elements, constraints);
		final XletSearchEngine engine = new XletSearchEngine();
		try {

			// With fork false the search runs in the UI thread while the dialog shows progress,
			// and it can be cancelled. Any exception is logged, and the selection dialog still
			// opens with whatever types holds.
			getLaunchConfigurationDialog().run(false, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) {
					types = engine.searchXlet(monitor, searchScope, true);
				}

			});
		} catch (Exception e) {
			EmulatorPlugin.log(e);
		}
		ElementListSelectionDialog elsd = new ElementListSelectionDialog(getShell(), new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof IType) {
					IType t = (IType) element;
					// Labels read like "p.MyXlet in /Proj/src/p/MyXlet.java"; elements that are
					// not types get no text.
					return MessageFormat.format("{0} in {1}", t.getFullyQualifiedName(), t.getPath().toString());
				} else {
					return null;
				}
			}
		});
		elsd.setTitle("Select a xlet type");
		elsd.setMessage("Filter types:");
		elsd.setElements(types);
		// Cancelling keeps both fields unchanged.
		if (elsd.open() == Window.CANCEL) {
			return;
		}
		Object[] results = elsd.getResult();
		// Only the first selected type is used.
		IType type = (IType) results[0];
		if (type != null) {
			xletMainClass.setText(type.getFullyQualifiedName());
			// The project is taken from the chosen type, and setting it fires the project
			// listener.
			xletProject.setText(type.getJavaProject().getElementName());
		}
	}

	@Override
	public String getName() {
		// Title shown for this tab in the launch dialog.
		return "Emulator Main";
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		// Kept for initControls and for the version checks that isFeatureAvailable runs on later
		// edits.
		this.configuration = configuration;
		initControls();
	}

	private void initControls() {
		if (configuration != null) {
			try {

				// The project field is filled first because checkAvailableFeatures reads that text
				// to pick the emulator and layout.
				projectName = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
				xletProject.setText(projectName);

				// May rebuild the tab. The builder then runs initControls itself, and this call
				// continues with the fields pointing at the new widgets.
				checkAvailableFeatures();

				// Reads only the attributes whose widgets the current layout created; the others
				// stay as stored.
				if (!compositeLevel.equals(VERSION_264)) {
					xletMainClass.setText(configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, ""));
					isDaemonCheckButton.setSelection(configuration.getAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.DAEMON", false));
				} else {
					xletInstallDir.setText(configuration.getAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.XLET_INSTALL", ""));
					xletExtensionDir.setText(configuration.getAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.XLET_EXTENSION", ""));
					extensionDir.setText(configuration.getAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.EXTENSION", ""));
					isAutoStartDaemonCheckButton.setSelection(configuration.getAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.AUTO_START_DAEMON", false));

				}

				xletStartArgs.setText(configuration.getAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.START_ARGS", ""));
				securityConfig.setText(configuration.getAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.SECURE_CONF", ""));
				// Font properties exist only in the 2.6.3 and 2.6.4 layouts.
				if (!compositeLevel.equals(VERSION_PRE263)) {
					fontProperties.setText(configuration.getAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.FONT_PROP", ""));
				}
				verboselevel.setText(configuration.getAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.VERBOSE_LEVEL", ""));

				// Sets the scroll area's minimum size to the newly computed content size, so a
				// taller layout can be scrolled.
				sc.setMinSize(comp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			} catch (CoreException e) {
				// A read failure is logged; fields filled before it keep their new values and the
				// rest stay as they were.
				EmulatorPlugin.log(e);
			}
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, xletProject.getText());
		// Writes only the current layout's own attributes, leaving values for absent widgets
		// untouched in the configuration; IS_264_OR_NEWER records which set was written.
		if (!compositeLevel.equals(VERSION_264)) {
			configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, xletMainClass.getText());
			configuration.setAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.DAEMON", isDaemonCheckButton.getSelection());
			configuration.setAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.IS_264_OR_NEWER", false);
		} else {
			configuration.setAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.XLET_INSTALL", xletInstallDir.getText());
			configuration.setAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.XLET_EXTENSION", xletExtensionDir.getText());
			configuration.setAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.EXTENSION", extensionDir.getText());
			configuration.setAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.AUTO_START_DAEMON", isAutoStartDaemonCheckButton.getSelection());
			configuration.setAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.IS_264_OR_NEWER", true);
		}
		configuration.setAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.START_ARGS", xletStartArgs.getText());
		configuration.setAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.SECURE_CONF", securityConfig.getText());
		// FONT_PROP is skipped in the oldest layout, so any previously stored value is kept.
		if (!compositeLevel.equals(VERSION_PRE263)) {
			configuration.setAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.FONT_PROP", fontProperties.getText());
		}
		// Saved as text, without a range check.
		configuration.setAttribute("com.norrerel.jamaica.eclipse.microlauncher.attr.VERBOSE_LEVEL", verboselevel.getText());
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {

		// Jamaica VM arguments
		Map<String, String> attributeMap = new HashMap<String, String>(1);
		// Selects the default Xlet emulator VM type through the VM-specific attribute map.
		attributeMap.put("com.norrerel.jamaica.eclipse.microlauncher.vm.VM_TYPE", AbstractJamaicaDistribution.VMType.XLET_EMU_DEFAULT.name());
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE_SPECIFIC_ATTRS_MAP, attributeMap);


		// project
		IJavaElement javaElement = getContext();
		// When a Java element is selected, the inherited helper derives the project from it;
		// otherwise the project name is set empty.
		if (javaElement != null) {
			initializeJavaProject(javaElement, configuration);
		} else {
			configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
		}

		// main class
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "");
	}
}
