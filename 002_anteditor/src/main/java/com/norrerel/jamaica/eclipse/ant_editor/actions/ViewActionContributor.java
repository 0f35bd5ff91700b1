package com.norrerel.jamaica.eclipse.ant_editor.actions;

import com.norrerel.jamaica.eclipse.ant_editor.contentdescriber.JamaicaBuildFileContentDescriber;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Adjusts the default editor of a selected XML file each time the selection changes. init and run
 * have nothing to do.
 */
public class ViewActionContributor implements IViewActionDelegate {

  public void init(IViewPart view) {
    // Do nothing.
  }

  public void run( IAction action ) {
    // Do nothing.
  }

  @SuppressWarnings("restriction")
  public void selectionChanged( IAction action, ISelection selection ) {
    
    boolean haveXML = false;
    boolean haveJAEcompatibleXML = false;
    boolean haveJavaProjectWithJamaicaRuntime = false;
    if (selection instanceof TreeSelection) {
      TreeSelection treeSelection = (TreeSelection)selection;
      Object o = treeSelection.getFirstElement();
      if (o instanceof IFile) {
        IFile file = (IFile)o;
        String ext = file.getFileExtension();
        haveXML = "xml".equalsIgnoreCase(ext);
        if (haveXML) {
          // let the content describer decide whether the JAE can handle this XML
          haveJAEcompatibleXML = JamaicaBuildFileContentDescriber.
            isJamaicaAntEditorXML(file.getLocation().toFile());
        }
        
        // does the selection belong to a java project with a Jamaica runtime?
        IContainer[] cons = ResourcesPlugin.getWorkspace().getRoot().
          findContainersForLocationURI(file.getLocationURI());
        // Only the first container found for the file's location is examined.
        if (cons.length > 0) {
          IProjectNature nat = null;
          try {
            // A CoreException leaves nat null, so the file is treated as outside a Java project.
            nat = cons[0].getProject().getNature("org.eclipse.jdt.core.javanature");
          } catch (CoreException e) {}
          if (nat != null) {
            IJavaProject javaProj = JavaCore.create(cons[0].getProject());
            IVMInstall vmInstall = null;
            try {
              // A CoreException leaves vmInstall null, so the project counts as having no Jamaica
              // runtime.
              vmInstall = JavaRuntime.getVMInstall(javaProj);
            } catch (CoreException e) {}
            
            // have a valid VM install?
            haveJavaProjectWithJamaicaRuntime = vmInstall != null &&
              vmInstall.getVMInstallType().getId().equals("com.norrerel.jamaica.eclipse.launcher.vm.JamaicaVMType");
          }
        }
        
        if (haveXML) {
          
          /**
           * Compatible XMLs in a project with a Jamaica runtime get the JAE
           * as default editor; otherwise, if the JAE is the default editor,
           * the predefined Ant editor is forced as default.
           */
          if (haveJAEcompatibleXML && haveJavaProjectWithJamaicaRuntime) { 
            // Editors are matched by a substring of their id. The default is only changed when the
            // JAE is not already the default.
            if (!IDE.getDefaultEditor(file).getId().contains("JamaicaAntEditor")) {
              // is not Jamaica Ant editor
              IEditorRegistry editReg = PlatformUI.getWorkbench().getEditorRegistry();
              IEditorDescriptor edits[] = editReg.getEditors(file.getName(), IDE.getContentType(file));
              for (int i = 0; i < edits.length; i++) {
                // is Jamaica Ant Editor
                if (edits[i].getId().contains("JamaicaAntEditor")) {
                  IDE.setDefaultEditor(file, edits[i].getId());
                  // The first editor whose id matches becomes the default, and the remaining
                  // editors are not examined.
                  return;
                }
              }
            }
          } else { // no Jamaica Ant editor compatible XML; force Ant AntEditor
            if (IDE.getDefaultEditor(file).getId().contains("JamaicaAntEditor")) {
              // Only a JAE default is replaced, so any other default chosen by the user stays.
              IDE.setDefaultEditor(file, "org.eclipse.ant.ui.internal.editor.AntEditor");
            }
          }
        }
      }
    }
  }

}
