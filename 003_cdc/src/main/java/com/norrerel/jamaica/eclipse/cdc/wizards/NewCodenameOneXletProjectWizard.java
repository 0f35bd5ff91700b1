package com.norrerel.jamaica.eclipse.cdc.wizards;

import com.norrerel.jamaica.eclipse.cdc.EmulatorPlugin;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.wizards.NewJavaProjectWizardPageOne;
import org.eclipse.jdt.ui.wizards.NewJavaProjectWizardPageTwo;
import org.eclipse.ui.IWorkingSet;

/**
 * Base of the project wizards: the two Java project pages, a class page, and the steps that finish
 * the new project.
 */
public class NewCodenameOneXletProjectWizard extends NewXletWizard {

  protected NewJavaProjectWizardPageOne pageOne;
  protected NewJavaProjectWizardPageTwo pageTwo;
  protected NewCodenameOneXletWizardPage pageThree;

  /**
   * Adds the new project to the working sets chosen on page one.
   */
  protected void addToWorkingsets() {
    IWorkingSet[] workingSets = pageOne.getWorkingSets();
    if (workingSets.length > 0) {
      workbench.getWorkingSetManager().addToWorkingSets(pageTwo.getJavaProject().getProject(), workingSets);
    }
  }

  /**
   * Adds the workspace folder at path to the new project's class path as a class folder.
   */
  protected void addToProjectClasspath(IPath path, IProgressMonitor monitor) {
    IJavaProject javaProject = pageTwo.getJavaProject();
    try {
      IClasspathEntry[] entries = javaProject.getRawClasspath();
      IClasspathEntry[] newEntries = new IClasspathEntry[entries.length + 1];
      System.arraycopy(entries, 0, newEntries, 0, entries.length);
      newEntries[entries.length] = JavaCore.newLibraryEntry(path, null, null);
      javaProject.setRawClasspath(newEntries, monitor);
    } catch (JavaModelException e) {
      EmulatorPlugin.log(e);
    }
  }

  /**
   * Writes the project's Ant build file, build.xml, into the project directory.
   */
  protected void generateBuildFiles(String projectPath) {
    String code = io.resourceToString("templates/build.xml.template");
    code = code.replace("<projectName>", new File(projectPath).getName());
    io.stringToResource(code, projectPath + File.separator + "build.xml");
  }

  @Override
  public boolean performCancel() {
    // page two created the project when it was shown
    if (pageTwo != null) {
      pageTwo.performCancel();
    }
    // page three had page two finish the project: the wizard removes what it created
    if (pageThree != null && pageThree.getJavaProject() != null) {
      try {
        pageThree.getJavaProject().getProject().delete(true, true, null);
      } catch (CoreException e) {
        EmulatorPlugin.log(e);
      }
    }
    return super.performCancel();
  }
}
