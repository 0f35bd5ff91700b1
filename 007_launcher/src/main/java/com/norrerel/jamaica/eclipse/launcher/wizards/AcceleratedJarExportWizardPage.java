/*
 * Builds and validates the single page of the accelerated JAR export wizard. The page has a JAR
 * path field with a file browser, a chooser of JamaicaVM distributions that provide the JAR
 * Accelerator, and a target platform chooser. createControl lays out the widgets, then initialize
 * fills the distribution list and preselects a distribution, its host target and, from the
 * workbench selection, a JAR file. Every edit, browse or selection change runs dialogChanged,
 * which resolves relative paths against the workspace root, refreshes the targets when the
 * distribution changes, and marks the page complete only when all checks pass.
 */
package com.norrerel.jamaica.eclipse.launcher.wizards;

import com.norrerel.jamaica.eclipse.core.ToolType;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AcceleratedJarExportWizardPage extends WizardPage {

    private IStructuredSelection selection;
    private ComboViewer targetChooser;
    private ComboViewer distroChooser;
    /**
     * Holds the last target that passed validation in dialogChanged; initialize also presets it to
     * the host target of the preselected distribution.
     */
    private String target;
    /**
     * Absolute path of the last JAR that passed validation; it stays null until one does.
     */
    private String jarFile;
    /**
     * Changes as soon as a different distribution is selected, even while the rest of the page is
     * invalid; dialogChanged compares against it to detect a switch.
     */
    private JamaicaVMDistribution distribution;
    private Text jarFileText;
    /**
     * Workspace root location, set in initialize before any text change can fire, because
     * dialogChanged appends relative paths to it.
     */
    private IPath workspacePath;
    /**
     * Disabled while no distribution is available or selected, which greys out the target chooser
     * inside it.
     */
    private DialogEntry optionsGroup;

    /**
     * Composite whose setEnabled also reaches its children and grandchildren, but no deeper
     * levels. That is enough for the target combo, which sits inside a Group child.
     */
    static class DialogEntry extends Composite {

        public DialogEntry(Composite parent, int style) {
            super(parent, style);
            // Default five-column grid; createControl replaces it with the shared three-column
            // layout.
            setLayout(new GridLayout(5, false));
        }

        public void setEnabled(boolean state) {
            super.setEnabled(state);
            for (Control c : getChildren()) {
                c.setEnabled(state);
                if (c instanceof Composite) {
                    for (Control cc : ((Composite) c).getChildren()) {
                        cc.setEnabled(state);
                    }
                }
            }
        }
    };

    /**
     * Only stores the selection; all widgets are created later in createControl.
     */
    public AcceleratedJarExportWizardPage(IStructuredSelection selection) {
        super("AcceleratedJarExportWizardPage");
        setTitle("Jamaica JAR Accelerator");
        setDescription("Create a new Accelerated JAR file (most-used methods will be compiled).");
        this.selection = selection;
    }

    @Override
    public void createControl(Composite parent) {
        Composite dialogComposite = new Composite(parent, SWT.NONE);
        GridLayout dialogCompositeLayout = new GridLayout(3, false);
        dialogCompositeLayout.verticalSpacing = 6;
        dialogComposite.setLayout(dialogCompositeLayout);
        // Spans all three columns of the page grid; it is used for the distribution header label.
        GridData wholeLine = new GridData(GridData.FILL, SWT.DEFAULT, true,
                false, 3, 1);
        // Shared by the three groups and the options box: a label, a stretched field and an
        // optional button per row.
        GridLayout groupLayout = new GridLayout(3, false);
        groupLayout.verticalSpacing = 6;

        DialogEntry jarFileGroup = new DialogEntry(dialogComposite, SWT.NONE);
        jarFileGroup.setLayoutData(new GridData(GridData.FILL, SWT.DEFAULT,
                true, false, 3, 1));
        jarFileGroup.setLayout(groupLayout);
        Label jarFileLabel = new Label(jarFileGroup, SWT.NONE);
        jarFileLabel.setText("JAR:");
        jarFileText = new Text(jarFileGroup, SWT.BORDER);
        jarFileText.setLayoutData(new GridData(GridData.FILL, SWT.DEFAULT,
                true, false, 1, 1));
        jarFileText.setToolTipText("The JAR file you want to accelerate.");
        jarFileText.addModifyListener(dialogChangedListener);
        Button jarFileBrowse = new Button(jarFileGroup, SWT.PUSH);
        jarFileBrowse.setText("Browse...");
        jarFileBrowse.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                handleJarFileBrowse();
                // Setting the text already fires the modify listener; this extra call also
                // revalidates when the dialog was cancelled and the text did not change.
                dialogChanged();
            }

            private void handleJarFileBrowse() {
                workspacePath =
                        ResourcesPlugin.getWorkspace().getRoot().getLocation();
                FileDialog dialog =
                        new FileDialog(getShell(), SWT.OPEN);
                dialog.setText("Select a JAR file:");
                dialog.setFilterExtensions(new String[] { "*.jar" });
                dialog.setFilterPath(workspacePath.toOSString());
                String selectedFile = dialog.open();
                if (selectedFile != null) {
                    IPath selectedPath = new Path(selectedFile);
                    // A file under the workspace is shown relative to it, e.g.
                    // <workspace>/proj/lib/a.jar as proj/lib/a.jar; dialogChanged turns that back
                    // into the absolute path.
                    if (workspacePath.isPrefixOf(selectedPath)) {
                        // path is within the workspace
                        jarFileText
                                .setText(selectedPath
                                        .makeRelativeTo(workspacePath)
                                        .toOSString());
                    } else {
                        jarFileText.setText(selectedPath.toOSString());
                    }
                }
            }
        });

        DialogEntry distroGroup = new DialogEntry(dialogComposite, SWT.NONE);
        distroGroup.setLayoutData(new GridData(GridData.FILL, SWT.DEFAULT,
                true, false, 3, 1));
        distroGroup.setLayout(groupLayout);
        Label distroGroupHeader = new Label(distroGroup, SWT.NONE);
        distroGroupHeader.setLayoutData(wholeLine);
        distroGroupHeader.setText("Select the JAR Accelerator version:");
        Label distroLabel = new Label(distroGroup, SWT.NONE);
        distroLabel.setText("Use:");
        distroChooser = new ComboViewer(distroGroup, SWT.READ_ONLY | SWT.DROP_DOWN);
        distroChooser.getControl().setLayoutData(
                new GridData(GridData.FILL, SWT.DEFAULT, true, false));
        distroChooser
                .getControl()
                .setToolTipText(
                        "The JAR accelerator that will be used for JAR compilation.");
        distroChooser.setLabelProvider(new LabelProvider());
        distroChooser.setContentProvider(new ArrayContentProvider());
        distroChooser.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                dialogChanged();
            }
        });

        optionsGroup = new DialogEntry(dialogComposite, SWT.NONE);
        optionsGroup.setLayoutData(new GridData(GridData.FILL, SWT.DEFAULT,
                true, false, 3, 1));
        optionsGroup.setLayout(groupLayout);

        Group optionsBox = new Group(optionsGroup, SWT.NONE);
        optionsBox.setLayoutData(new GridData(GridData.FILL, SWT.DEFAULT,
                true, false, 3, 1));
        optionsBox.setLayout(groupLayout);
        optionsBox.setText("Accelerator options:");
        Label targetLabel = new Label(optionsBox, SWT.NONE);
        targetLabel.setText("Target platform:");
        targetChooser = new ComboViewer(optionsBox, SWT.READ_ONLY | SWT.DROP_DOWN);
        targetChooser.getControl().setLayoutData(
                new GridData(GridData.FILL, SWT.DEFAULT, true, false));
        targetChooser
                .getControl()
                .setToolTipText(
                        "The target platform for which the JAR will be compiled.");
        targetChooser.setLabelProvider(new LabelProvider());
        targetChooser.setContentProvider(new ArrayContentProvider());
        targetChooser.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                dialogChanged();
            }
        });

        setControl(dialogComposite);

        // initialize needs the viewers created above. The final dialogChanged sets the first
        // message and completion state even when no text change fired.
        initialize();
        dialogChanged();
    }

    private void initialize() {
        workspacePath =
                ResourcesPlugin.getWorkspace().getRoot().getLocation();
        IJavaProject jproj = null;
        List<JamaicaVMDistribution> accelDistros =
                new ArrayList<JamaicaVMDistribution>();
        // Keeps only installs of the Jamaica VM type that have an install location and whose
        // distribution lists the JAR Accelerator among its tools.
        IVMInstall[] allJamaicaJres =
                JavaRuntime
                        .getVMInstallType("com.norrerel.jamaica.eclipse.launcher.vm.JamaicaVMType")
                        .getVMInstalls();
        for (IVMInstall jamaicaJre : allJamaicaJres) {
            File instLoc = jamaicaJre.getInstallLocation();
            if (instLoc != null) {
                String instPath = instLoc.getAbsolutePath();
                JamaicaVMDistribution distro =
                        JamaicaVMDistribution.findOrSetup(instPath);
                if (distro != null
                        && distro.getAvailableTools().contains(
                                ToolType.JARACCELERATOR)) {
                    accelDistros.add(distro);
                }
            }
        }

        // The input is set even when the list is empty, because dialogChanged casts it to a list
        // and reports the empty case.
        distroChooser.setInput(accelDistros);
        // The default is the first distribution with its host target; a matching project VM may
        // replace it below.
        if (accelDistros.size() > 0) {
            distroChooser.setSelection(new StructuredSelection(accelDistros
                    .get(0)), true);
            distribution = accelDistros.get(0);
            targetChooser.setInput(accelDistros.get(0).getAvailableTargets());
            targetChooser.setSelection(new StructuredSelection(accelDistros
                    .get(0).getHostTarget()));
            target = accelDistros.get(0).getHostTarget();
        }

        // Only the first selected element is considered.
        if (selection != null && !selection.isEmpty() && selection.size() > 0) {
            Object obj = selection.getFirstElement();
            if (obj instanceof IResource) {
                IResource res = (IResource) obj;
                IPath location = res.getLocation();
                // A resource that is an existing .jar file fills the JAR field; any other resource
                // still supplies its project.
                if (location != null && location.toFile().isFile()
                        && location.toFile().getName().endsWith(".jar")) {
                    if (workspacePath.isPrefixOf(location)) {
                        jarFileText.setText(location.makeRelativeTo(
                                workspacePath).toOSString());
                    } else {
                        jarFileText.setText(location.toOSString());
                    }
                }
                jproj = JavaCore.create(res.getProject());
            } else if (obj instanceof IJavaElement) {
                IJavaElement javaElement = (IJavaElement) obj;

                // When the element has no resource, no JAR is filled in, but its Java project is
                // still used.
                IResource res = javaElement.getResource();
                if (res != null) {
                    IPath location = javaElement.getResource().getLocation();
                    if (location != null) {
                        File f = location.toFile();
                        if (f.isFile() && f.getName().endsWith(".jar")) {

                            if (workspacePath.isPrefixOf(location)) {
                                jarFileText.setText(location.makeRelativeTo(
                                        workspacePath).toOSString());
                            } else {
                                jarFileText.setText(location.toOSString());
                            }
                        }
                    }
                }
                jproj = javaElement.getJavaProject();
            }
            // If the project's VM maps to a distribution already in the list, that distribution
            // replaces the default; VMs whose distribution lacks the accelerator are ignored.
            if (jproj != null) {
                // If looking up the project's VM throws CoreException, the default selection is
                // kept.
                try {
                    IVMInstall vm = JavaRuntime.getVMInstall(jproj);
                    if (vm != null) {
                        JamaicaVMDistribution dist =
                                JamaicaVMDistribution.findOrSetup(vm
                                        .getInstallLocation().getAbsolutePath());
                        if (accelDistros.contains(dist)) {
                            distroChooser.setSelection(
                                    new StructuredSelection(dist), true);
                            distribution = dist;
                            targetChooser.setInput(dist.getAvailableTargets());
                            targetChooser.setSelection(new StructuredSelection(
                                    dist.getHostTarget()));
                            target = dist.getHostTarget();
                        }
                    }
                } catch (CoreException ce) {
                }
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * createControl registers it on the text field.
     */
    private final ModifyListener dialogChangedListener = new ModifyListener() {
        public void modifyText(ModifyEvent e) {
            dialogChanged();
        }
    };

    /**
     * Checks run in a fixed order and stop at the first problem: no distributions, none selected,
     * empty path, unreadable path, not a .jar file, relative path. Only when all of them pass are
     * jarFile, distribution and target stored and the page marked complete.
     */
    private void dialogChanged() {
        IPath jarPath = Path.EMPTY;
        // Empty text leaves jarPath as Path.EMPTY, whose OS string is empty, so the prompt further
        // down is shown.
        IPath jarpathFromTextfield = new Path(jarFileText.getText());
        if (!jarpathFromTextfield.isEmpty()) {
            // Relative text is taken from the workspace root, e.g. proj/a.jar becomes <workspace
            // root>/proj/a.jar.
            if (!jarpathFromTextfield.isAbsolute()) {
                jarPath = workspacePath.append(jarpathFromTextfield);
            } else {
                jarPath = jarpathFromTextfield;
            }
        }
        String curJAR = jarPath.toOSString();

        JamaicaVMDistribution curDistro =
                (JamaicaVMDistribution) ((IStructuredSelection) distroChooser
                        .getSelection()).getFirstElement();
        // On a distribution switch the target list is replaced and the new host target selected,
        // so curTarget below comes from the refreshed list.
        if (curDistro != null && !curDistro.equals(this.distribution)) {
            this.distribution = curDistro;
            targetChooser.setInput(curDistro.getAvailableTargets());
            targetChooser.setSelection(new StructuredSelection(curDistro
                    .getHostTarget()));
        }
        String curTarget =
                (String) ((IStructuredSelection) targetChooser.getSelection())
                        .getFirstElement();

        List<JamaicaVMDistribution> accelDistros =
                (List<JamaicaVMDistribution>) distroChooser.getInput();
        if (accelDistros.isEmpty()) {
            updateStatus(
                    "No JamaicaVM distribution with JAR Accelerator available.",
                    IMessageProvider.ERROR);
            optionsGroup.setEnabled(false);
            return;
        }
        if (curDistro == null) {
            updateStatus("No JAR Accelerator selected.",
                    IMessageProvider.ERROR);
            optionsGroup.setEnabled(false);
            return;
        }
        optionsGroup.setEnabled(true);

        // INFORMATION instead of ERROR, but any non-null message still leaves the page incomplete.
        if (curJAR == null || curJAR.isEmpty()) {
            updateStatus(
                    "Select a JAR file that contains Java code.\n (Relative paths reference the Eclipse Workspace.)",
                    IMessageProvider.INFORMATION);
            return;
        }
        File file =  new File(curJAR);
        // canRead is false both for a missing file and for one that cannot be read.
        if (!file.canRead()) {
            updateStatus("JAR file does not exist or can't be read.",
                    IMessageProvider.ERROR);
            return;
        }
        if(file.isDirectory()|| !file.getName().endsWith(".jar")){
            updateStatus("Select a JAR file that contains Java code.",
                    IMessageProvider.INFORMATION);
            return;
        }
        
        if (!file.isAbsolute()) {
            updateStatus("Relative paths are based on workspace location.", IMessageProvider.INFORMATION);
            return;
        }

        this.jarFile = curJAR;
        this.distribution = curDistro;
        this.target = curTarget;
        updateStatus(null, IMessageProvider.NONE);
    }

    /**
     * A null message clears the message area and is the only way the page becomes complete.
     */
    private void updateStatus(String message, int type) {
        this.setMessage(message, type);
        this.setPageComplete(message == null);
    }

    /**
     * Read by the wizard in performFinish once the page is complete.
     */
    public JamaicaVMDistribution getDistribution() {
        return distribution;
    }

    public String getTarget() {
        return target;
    }

    public String getJarFile() {
        return jarFile;
    }
}
