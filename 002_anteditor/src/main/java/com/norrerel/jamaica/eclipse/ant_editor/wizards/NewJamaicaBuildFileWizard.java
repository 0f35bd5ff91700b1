/*
 * Creates a Jamaica build file in a chosen Java project, or overwrites one after asking, then
 * reveals it in the Package Explorer and opens it in an editor. init stores the workbench
 * selection, addPages builds the single settings page from it, and performFinish resolves the
 * target file from that page. performFinish then runs content generation and the write as a forked
 * operation in the wizard container. Any failure is logged and reported in an error dialog, and
 * finish returns false so the wizard stays open.
 */
package com.norrerel.jamaica.eclipse.ant_editor.wizards;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;

public class NewJamaicaBuildFileWizard extends Wizard implements INewWizard {

  /**
   * Set by init and handed to the page in addPages, so init has to run before addPages.
   */
  private IStructuredSelection selection;
  private GeneralSettingsWizardPage generalPage;
  /**
   * Resolved in performFinish and read by both the background runnable and the UI runnable it
   * posts.
   */
  private IFile targetFile;

  public NewJamaicaBuildFileWizard() {
    super();
    setWindowTitle(Messages.NewJamaicaBuildFileWizard_window_title);
    // Required because performFinish runs its operation through getContainer().run, which reports
    // to this monitor.
    setNeedsProgressMonitor(true);
  }

  @Override
  public void addPages() {
    generalPage = new GeneralSettingsWizardPage(selection);
    addPage(generalPage);
  }

  @Override
  public boolean performFinish() {
    try {
      // Any exception while resolving the project or file is swallowed, and finish returns false
      // without showing a message.
      targetFile = AntEditorPlugin.getJavaProjectByName(generalPage.getProject())
        .getProject().getFile(new Path(generalPage.getFileName()));
    } catch (Exception e1) {
      return false;
    }

    // Captured once as a final so the runnable can choose between setContents and create.
    final boolean targetFileExists = targetFile.exists();

    if (targetFileExists) {
      // The default button index 1 is No, so pressing Enter does not overwrite the file.
      MessageDialog md = new MessageDialog(getShell(),
                                           Messages.NewJamaicaBuildFileWizard_File_exists___overwrite__,
                                           null,
                                           MessageFormat.format(
                                                                Messages.NewJamaicaBuildFileWizard_The_file___1___already_exists___Do_you_want_to_overwrite_it__,
                                                                targetFile.getFullPath().toString()),
                                           MessageDialog.QUESTION,
                                           new String[] {
                                             IDialogConstants.YES_LABEL,
                                             IDialogConstants.NO_LABEL },
                                           1);
      md.setBlockOnOpen(true);
      // open returns the index of the pressed button, so anything other than 0 (Yes), including
      // closing the dialog, cancels finish.
      if (md.open() != 0) {
        return false;
      }
    }

    final AbstractJamaicaBuildFileBuilder builder;
    {
      // The builder reads all of its settings from the same page the target file came from.
      AbstractJamaicaBuildFileBuilder builderImpl = new SimpleJBFBuilder(generalPage);
      builder = builderImpl;
    }

    IRunnableWithProgress op = new IRunnableWithProgress() {
      @Override
      public void run(IProgressMonitor monitor) throws InvocationTargetException {
        // Two units of work: one for generating and writing the file, one for opening it.
        monitor.beginTask(Messages.NewJamaicaBuildFileWizard_Creating__ +
                          targetFile.getName(), 2);
        try {
          // A null result means success; any non-null string is an error message, and an empty one
          // is replaced by a generic text.
          String errMsg = builder.buildJamaicaBuildFileScript();
          if (errMsg != null) {
            if (errMsg.isEmpty()) {
              errMsg = Messages.NewJamaicaBuildFileWizard_Could_not_generate_Jamaica_Buildfile_contents;
            }
            throw new CoreException(new Status(IStatus.ERROR,
                                               "com.norrerel.jamaica.eclipse.ant_editor",
                                               -1,
                                               errMsg,
                                               null));
          }

          if (targetFileExists) {
            // force=true and keepHistory=true, so the old contents stay in local history.
            targetFile.setContents(builder.getResult(), true, true, monitor);
          } else {
            targetFile.create(builder.getResult(), true, monitor);
          }
        } catch (CoreException e) {
          // Closes the monitor before wrapping, so a failed write does not leave the task open;
          // performFinish unwraps the exception.
          monitor.done();
          throw new InvocationTargetException(e);
        }
        monitor.worked(1);
        monitor.setTaskName(Messages.NewJamaicaBuildFileWizard_Opening_file_for_editing______);
        // The operation is forked off the UI thread, so workbench calls are posted to the display
        // thread and may run after the container's run has returned.
        getShell().getDisplay().asyncExec(new Runnable() {
          @Override
          public void run() {
            IWorkbenchPage page = PlatformUI.getWorkbench()
              .getActiveWorkbenchWindow().getActivePage();
            IViewPart view = page.findView("org.eclipse.jdt.ui.PackageExplorer"); //$NON-NLS-1$
            // If the Package Explorer is not open, the file is neither revealed nor opened in an
            // editor.
            if (view != null) {
              ((ISetSelectionTarget) view).selectReveal(new StructuredSelection(targetFile));
              try {
                IDE.openEditor(page, targetFile, true);
              } catch (PartInitException e) {
                AntEditorPlugin.log(e);
              }
            }
          }
        });
        monitor.worked(1);
        monitor.done();
      }
    };

    try {
      // fork=true runs op in a background thread; cancelable=false disables the Cancel button.
      getContainer().run(true, false, op);
    } catch (InterruptedException e) {
      return false;
    } catch (InvocationTargetException e) {
      // Unwraps the CoreException or runtime exception thrown inside op so that the log shows the
      // real cause.
      Throwable realException= e.getTargetException();
      AntEditorPlugin.log(realException);
      MessageDialog.openError(getShell(),
                              Messages.NewJamaicaBuildFileWizard_Creating_new_Jamaica_Buildfile_failed,
                              Messages.NewJamaicaBuildFileWizard_Error_while_creating_new_Jamaica_Buildfile___see_log_for_details);
      return false;
    }

    return true;
  }

  public void init(IWorkbench workbench, IStructuredSelection selection) {
    this.selection = selection;
  }

  public GeneralSettingsWizardPage getGeneralPage() {
    return generalPage;
  }

}
