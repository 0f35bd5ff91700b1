/*
 * Builds the new Xlet wizard's page and keeps one combined status in step with its fields. init
 * seeds the fields from the selection, and createControl lays them out in four columns. Every
 * field change recomputes the status, and containerChanged adds a JRE check on the chosen folder's
 * project.
 */
package com.norrerel.jamaica.eclipse.cdc.wizards;

import com.norrerel.jamaica.eclipse.microlauncher.vm.EmulatorType;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The page of the new Xlet wizard: source folder, package and class name. A source folder whose
 * project does not run on the Xlet emulator JRE is an error.
 */
public class NewXletWizardPage extends NewTypeWizardPage {

  public NewXletWizardPage() {
    super(true, "NewXletWizardPage");
    setTitle(Messages.NewXletWizard_new_xlet);
  }

  public void init(IStructuredSelection selection) {
    initContainerPage(getInitialJavaElement(selection));
    initTypePage(getInitialJavaElement(selection));
    doStatusUpdate();
  }

  @Override
  public void createControl(Composite parent) {
    initializeDialogUnits(parent);
    Composite composite = new Composite(parent, SWT.NONE);
    int nColumns = 4;
    composite.setLayout(new GridLayout(nColumns, false));
    createContainerControls(composite, nColumns);
    createPackageControls(composite, nColumns);
    createSeparator(composite, nColumns);
    createTypeNameControls(composite, nColumns);
    setControl(composite);
  }

  @Override
  protected IStatus containerChanged() {
    IStatus status = super.containerChanged();
    IPackageFragmentRoot root = getPackageFragmentRoot();
    // The JRE check runs only when the inherited check found no error and a source folder is
    // chosen, so an inherited error keeps precedence.
    if (status.getSeverity() != IStatus.ERROR && root != null) {
      SourceStatusInfo jreStatus = new SourceStatusInfo();
      try {
        // A lookup that throws counts as an invalid JRE instead of failing the page.
        IVMInstall vm = JavaRuntime.getVMInstall(root.getJavaProject());
        if (vm == null) {
          jreStatus.setError(Messages.XletProjectWizard_selected_jre_not_found);
        } else if (!EmulatorType.JAMAICAVM_TYPE_ID.equals(vm.getVMInstallType().getId())) {
          jreStatus.setError(Messages.XletProjectWizard_selected_jre_has_wrong_type);
        }
      } catch (CoreException e) {
        jreStatus.setError(Messages.XletProjectWizard_selected_jre_is_invalid);
      }
      // A failed JRE check replaces the inherited status. Otherwise the inherited status, possibly
      // a warning, is returned.
      if (!jreStatus.isOK()) {
        return jreStatus;
      }
    }
    return status;
  }

  @Override
  protected void handleFieldChanged(String fieldName) {
    super.handleFieldChanged(fieldName);
    doStatusUpdate();
  }

  /**
   * updateStatus shows the most severe of the three statuses, so a container error hides package
   * and type name problems.
   */
  private void doStatusUpdate() {
    updateStatus(new IStatus[] { fContainerStatus, fPackageStatus, fTypeNameStatus });
  }
}
