package com.norrerel.jamaica.eclipse.cdc.wizards;

import com.norrerel.jamaica.eclipse.cdc.EmulatorPlugin;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.ui.wizards.NewJavaProjectWizardPageTwo;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Class page that follows the two Java project pages: when shown, it has page two create and
 * configure the project, then offers the project's first source folder, a default package in it
 * and the default class name.
 */
public class NewCodenameOneXletWizardPage extends NewTypeWizardPage {

  protected NewJavaProjectWizardPageTwo pageTwo;

  /** the project that page two last configured */
  private IJavaProject configuredProject;

  public NewCodenameOneXletWizardPage(boolean isClass, String pageName) {
    super(isClass, pageName);
  }

  public String getDefaultClassname() {
    return "CodenameOneXlet";
  }

  /**
   * The default package: the project name in lower case, reduced to letters and digits.
   */
  public String getDefaultPackagename() {
    String name = pageTwo.getJavaProject().getElementName().toLowerCase().replaceAll("[^a-z0-9]", "");
    return name.isEmpty() || !Character.isLetter(name.charAt(0)) ? "xlet" + name : name;
  }

  public String getWorkspaceLocation() {
    return ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
  }

  @Override
  public void createControl(Composite parent) {
    initializeDialogUnits(parent);
    Composite composite = new Composite(parent, SWT.NONE);
    int nColumns = 4;
    composite.setLayout(new GridLayout(nColumns, false));
    createDiscription(composite, nColumns);
    createPackageControls(composite, nColumns);
    createSeparator(composite, nColumns);
    createTypeNameControls(composite, nColumns);
    setControl(composite);
  }

  protected void createDiscription(Composite composite, int nColumns) {
    Label label = new Label(composite, SWT.WRAP);
    label.setText(getDescription() == null ? "" : getDescription());
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = nColumns;
    label.setLayoutData(gd);
  }

  @Override
  public void setVisible(boolean visible) {
    if (visible && !pageTwo.getJavaProject().equals(configuredProject)) {
      configureProject();
    }
    super.setVisible(visible);
  }

  /**
   * Lets page two create and configure the Java project, then points this page at its first
   * source folder and a new default package.
   */
  private void configureProject() {
    try {
      pageTwo.performFinish(new NullProgressMonitor());
      configuredProject = pageTwo.getJavaProject();
      for (IPackageFragmentRoot root : configuredProject.getPackageFragmentRoots()) {
        if (root.getKind() == IPackageFragmentRoot.K_SOURCE
            && root.getRawClasspathEntry().getEntryKind() == IClasspathEntry.CPE_SOURCE) {
          setPackageFragmentRoot(root, true);
          setPackageFragment(root.createPackageFragment(getDefaultPackagename(), true, null), true);
          break;
        }
      }
      setTypeName(getDefaultClassname(), true);
    } catch (Exception e) {
      EmulatorPlugin.log(e);
    }
    doStatusUpdate();
  }

  @Override
  public boolean isPageComplete() {
    // Finish only once page two has created the project, which it does when this page is shown
    return configuredProject != null && super.isPageComplete();
  }

  @Override
  protected void handleFieldChanged(String fieldName) {
    super.handleFieldChanged(fieldName);
    doStatusUpdate();
  }

  private void doStatusUpdate() {
    updateStatus(new IStatus[] { fContainerStatus, fPackageStatus, fTypeNameStatus });
  }
}
