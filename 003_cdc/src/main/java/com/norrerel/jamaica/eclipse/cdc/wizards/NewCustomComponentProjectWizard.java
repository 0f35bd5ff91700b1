/*
 * Builds a new project for a custom component in three wizard pages: the two standard JDT Java
 * project pages and a component page that takes the package and class name. On finish it checks
 * the project's JRE. It then runs one step on the UI thread that writes a component class and a
 * component.properties file from bundled templates, adds the project to working sets, reveals it
 * and puts its res folder on the classpath. Last, it refreshes the project so the workspace sees
 * the new files. Each page is built from the one before it, so the pages must be created in order.
 */
package com.norrerel.jamaica.eclipse.cdc.wizards;

import com.norrerel.jamaica.eclipse.cdc.EmulatorPlugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.wizards.NewJavaProjectWizardPageOne;
import org.eclipse.jdt.ui.wizards.NewJavaProjectWizardPageTwo;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class NewCustomComponentProjectWizard extends
NewCodenameOneXletProjectWizard {

  public NewCustomComponentProjectWizard() {
    setDefaultPageImageDescriptor(EmulatorPlugin
        .getIconImageDescriptor("icons/xlet_project_med.gif"));
    setDialogSettings(EmulatorPlugin.getDefault().getDialogSettings());
    setWindowTitle(Messages.NewCustomComponentProjectWizard_create_project);
  }

  @Override
  public void addPages() {

    // Page two is built from page one and the component page from page two, so this order of
    // construction cannot change; each later page reads what the earlier one holds.
    pageOne = new NewJavaProjectWizardPageOne();
    pageOne.setTitle(Messages.NewCustomComponentProjectWizard_create_project);
    pageOne.init(selection, getActivePart());
    pageTwo = new NewJavaProjectWizardPageTwo(pageOne);
    pageTwo
    .setTitle(Messages.NewCustomComponentProjectWizard_create_project);

    pageThree = new NewCustomComponentWizardPage(pageTwo);
    addPage(pageOne);
    addPage(pageTwo);
    addPage(pageThree);
  }

  @Override
  public boolean performFinish() {
    boolean result = false;
    // The project handle is taken before the runnable so the classpath step inside it can name the
    // res folder.
    final IProject project = pageTwo.getJavaProject().getProject();

    // When the JRE check fails no work runs and false is returned, which keeps the wizard open.
    if (checkJRE(pageTwo.getJavaProject())) {
      try {
        // Not forked, so the steps run on the UI thread, and cancelable; the template step must
        // come first because it creates the res folder that is later added to the classpath.
        getContainer().run(false, true, new IRunnableWithProgress() {
          @Override
          public void run(IProgressMonitor monitor) {
            URI projectLoactionURI = pageOne.getProjectLocationURI();
            createProjectfromTemplate(projectLoactionURI);
            addToWorkingsets();


            // select/reveal the new project
            BasicNewResourceWizard
            .selectAndReveal(pageTwo.getJavaProject().getProject(),
                workbench.getActiveWorkbenchWindow());

            addToProjectClasspath(project.getFolder("res").getFullPath(),
                monitor);



          }
        });

        // refresh
        result = true;
        // The files are written by file-system path, so a deep refresh is needed before the
        // workspace shows them.
        pageTwo.getJavaProject().getProject()
        .refreshLocal(IProject.DEPTH_INFINITE, null);
      } catch (InvocationTargetException e) {
        EmulatorPlugin.log(e);
      } catch (InterruptedException e) {
        EmulatorPlugin.log(e);
      } catch (CoreException e) {
        EmulatorPlugin.log(e);
      }
    }


    return result;
  }

  /**
   * Creates a component class and a component property-file inside the
   * new project
   * 
   * @param projectLoactionURI
   *          location of the new project
   */
  public void createProjectfromTemplate(URI projectLoactionURI) {
    /**
     * Holds the path for the component template
     */
    final String resourcePathComponentClass =
        "templates/customcomponents/Component.java.template";
    /**
     * Holds the path for the component.properties template
     */
    final String resourcePathComponentProperties =
        "templates/customcomponents/component.properties.template";
    // Uses the location from page one when it is set; otherwise builds it from the component
    // page's workspace location and the project's workspace path.
    String projectPath = null;
    if (projectLoactionURI != null) {
      projectPath = projectLoactionURI.getPath();
    } else {
      projectPath =
          pageThree.getWorkspaceLocation() + File.separator +
          pageTwo.getJavaProject().getPath().toOSString();
    }

    // Example: location /ws/demo, package com.acme.ui and class Gauge give
    // /ws/demo/src/com/acme/ui/Gauge.java where the separator is /.
    String componentPath =
        projectPath + File.separator + "src" + File.separator +
        pageThree.getPackageText().replace('.', File.separatorChar) +
        File.separator + pageThree.getTypeName() + ".java";
    String propertiesPath =
        projectPath + File.separator + "res" + File.separator +
        "component.properties";

    String componentCode = io.resourceToString(resourcePathComponentClass);
    String propertiesCode =
        io.resourceToString(resourcePathComponentProperties);

    // String.replace swaps every literal occurrence, so each placeholder in either template is
    // filled.
    componentCode =
        componentCode.replace("<packageName>", pageThree.getPackageText());
    componentCode =
        componentCode.replace("<className>", pageThree.getTypeName());
    propertiesCode =
        propertiesCode.replace("<packageName>", pageThree.getPackageText());
    propertiesCode =
        propertiesCode.replace("<className>", pageThree.getTypeName());

    // The res folder is made before the properties file is written into it.
    io.createFolder(pageTwo.getJavaProject().getProject(), "res");

    // create the chosen package and remove the default one if it differs
    try {
      // The package is created in the page's source root before the class file is written into its
      // directory; the page's default package is deleted only when the chosen name differs, and a
      // failure here is logged without stopping the file writes.
      pageThree.getPackageFragmentRoot().createPackageFragment(
          pageThree.getPackageText(), true, null);
      if (!pageThree.getPackageText().equals(
          pageThree.getDefaultPackagename()))
        pageThree
        .getPackageFragmentRoot()
        .getPackageFragment(pageThree.getDefaultPackagename())
        .delete(true, null);
    } catch (JavaModelException e) {
      EmulatorPlugin.log(e);
    }
    io.stringToResource(componentCode, componentPath);

    io.stringToResource(propertiesCode, propertiesPath);
    // Build files are generated for the same project directory used for the paths above.
    generateBuildFiles(projectPath);

  }

}
