/*
 * Creates a new xlet class in an existing project. A single page collects the package and type
 * name; on finish the page creates the type, its source file is written from a bundled template,
 * the project is refreshed and the file is opened in an editor. init must run before addPages,
 * because the page is set up from the stored selection. Protected helpers serve subclasses:
 * showing an error dialog, finding the active workbench part, and checking that a project's JRE
 * has the expected emulator type id.
 */
package com.norrerel.jamaica.eclipse.cdc.wizards;

import com.norrerel.jamaica.eclipse.cdc.EmulatorPlugin;
import com.norrerel.jamaica.eclipse.cdc.IOUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class NewXletWizard extends Wizard implements INewWizard {

  protected IOUtil io = new IOUtil();
  protected IStructuredSelection selection;
  protected IWorkbench workbench;

  private NewXletWizardPage page;

  public NewXletWizard() {
    setNeedsProgressMonitor(true);
    setDefaultPageImageDescriptor(EmulatorPlugin
        .getIconImageDescriptor("icons/newxlet_medium.gif"));
    setDialogSettings(EmulatorPlugin.getDefault().getDialogSettings());
    setWindowTitle(Messages.NewXletWizard_new_xlet);
  }

  @Override
  public void addPages() {
    page = new NewXletWizardPage();
    page.init(selection);
    addPage(page);
  }

  public IJavaElement getCreatedElement() {
    return page.getCreatedType();
  }

  @Override
  public boolean performFinish() {

    try {
      // fork=false runs on the UI thread; the runnable logs its own errors and rethrows core
      // exceptions.
      getContainer().run(false, true, new IRunnableWithProgress() {
        // Type creation comes first, then the template write, then a deep refresh so the workspace
        // sees the file written by path.
        public void run(IProgressMonitor monitor) throws InvocationTargetException {
          try {
            page.createType(monitor);
            createTypeFromTemplate();
            page.getPackageFragment().getJavaProject().getProject()
            .refreshLocal(IResource.DEPTH_INFINITE, null);
          } catch (CoreException e) {
            EmulatorPlugin.log(e);
            // Wrapping the CoreException lets the outer catch show its status; an
            // InterruptedException is only logged and the finish goes on.
            throw new InvocationTargetException(e);
          } catch (InterruptedException e) {
            EmulatorPlugin.log(e);
          }
        }
      });
    } catch (InvocationTargetException e) {
      // A wrapped CoreException shows its status in a dialog and returns false, keeping the wizard
      // open; any other failure is logged, and the finish still opens the editor and returns true.
      if (e.getCause() instanceof CoreException) {
        ErrorDialog.openError(getShell(), getWindowTitle(), null,
            ((CoreException) e.getCause()).getStatus());
        return false;
      }
      EmulatorPlugin.log(e);
    } catch (Exception e) {
      EmulatorPlugin.log(e);
    }

    // Open the new xlet file in an editor
    IResource resource = page.getModifiedResource();
    openResourceInEditor(resource);
    return true;
  }


  /**
   * Does nothing for a null resource; otherwise it selects the resource in the active window and,
   * when there is an active page and a display, queues the editor opening on the UI thread so
   * performFinish can return first. The resource must be a file, since it is cast to IFile.
   */
  protected void openResourceInEditor(final IResource resource) {
    if (resource != null) {
      BasicNewResourceWizard.selectAndReveal(resource,
          workbench.getActiveWorkbenchWindow());
      IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();

      final IWorkbenchPage activePage = activeWindow == null ? null
          : activeWindow.getActivePage();
          if (activePage != null) {
            final Display display = getShell().getDisplay();
            if (display != null) {
              display.asyncExec(new Runnable() {
                public void run() {
                  try {
                    IDE.openEditor(activePage, (IFile) resource, true);
                  } catch (PartInitException e) {
                    EmulatorPlugin.log(e);
                  }
                }
              });
            }
          }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
   * org.eclipse.jface.viewers.IStructuredSelection)
   */
  public void init(IWorkbench workbench, IStructuredSelection selection) {
    // The selection is read later by addPages, so this must run first.
    this.selection = selection;
    this.workbench = workbench;
  }


  /*
   * display an error dialog
   * 
   * @param title the title of the dialog
   * 
   * @param message the message shown in the dialog
   * 
   * @param statusMessage message of the error status
   */
  protected void showError(String title, String message,
      String statusMessage) {
    // The status has ERROR severity, code -1 and no exception, so the dialog shows only the given
    // texts.
    ErrorDialog.openError(getContainer().getShell(), title, message,
        new Status(Status.ERROR, "com.norrerel.jamaica.eclipse.cdc", -1,
            statusMessage, null));
  }

  /**
   * load currently active part from workbench
   * 
   * @return IWorkbenchPart
   */
  protected IWorkbenchPart getActivePart() {
    // Returns null when there is no active window or no active page.
    IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
    if (activeWindow != null) {
      IWorkbenchPage activePage = activeWindow.getActivePage();
      if (activePage != null) {
        return activePage.getActivePart();
      }
    }
    return null;
  }

  /**
   * Checks if the jre, which will be set to the new project, is a jamaica
   * one, can be used.
   * 
   * @param javaProject -
   *          the new project
   * @return if jre can be applied
   */
  protected boolean checkJRE(IJavaProject javaProject) {

    boolean result = true;
    IVMInstall vm;
    try {
      // A project with no resolvable VM shows an error and fails, and so does a VM whose install
      // type id differs from the expected emulator type; a CoreException is only logged, so that
      // case fails without a dialog.
      vm = JavaRuntime.getVMInstall(javaProject);
      if (vm == null) {
        showError(Messages.XletProjectWizard_jamaicar_tools,
            Messages.XletProjectWizard_selected_jre_is_invalid,
            Messages.XletProjectWizard_selected_jre_not_found);
        return false;
      }
      String id = vm.getVMInstallType().getId();

      if (!id.equals("com.norrerel.jamaica.eclipse.microlauncher.vm.JamaicaXletEmuType")) {
        showError(Messages.XletProjectWizard_jamaicar_tools,
            Messages.XletProjectWizard_selected_jre_is_invalid,
            Messages.XletProjectWizard_selected_jre_has_wrong_type);
        return false;
      }
    } catch (CoreException e) {
      EmulatorPlugin.log(e);
      result = false;
    }
    return result;
  }

  /**
   * Creates a source file with a template inside the project
   */
  protected void createTypeFromTemplate() {
    String code = io.resourceToString("templates/src/xlet.template");
    code = code.replace("<className>", page.getTypeName());
    // With a null or empty package the package line and the blank line after it are removed; this
    // only matches a template whose line ends are \n.
    if (page.getPackageText() != null && !page.getPackageText().isEmpty()) {
      code = code.replace("<packageName>", page.getPackageText());
    } else {
      code = code.replace("package <packageName>;\n\n", "");
    }

    URI uri = page.getJavaProject().getProject().getLocationURI();
    String packageName = page.getPackageFragment().getPath().toOSString();
    // strip the leading separator and the project name
    packageName = packageName.substring(1);
    packageName = packageName.substring(packageName.indexOf(File.separator));
    String classPath =
        uri.getPath() + packageName + File.separator + page.getTypeName()
        + ".java";

    io.stringToResource(code, classPath);

  }
}
