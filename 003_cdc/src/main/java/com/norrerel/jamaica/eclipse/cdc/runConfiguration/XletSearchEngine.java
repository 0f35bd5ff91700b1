package com.norrerel.jamaica.eclipse.cdc.runConfiguration;

import com.norrerel.jamaica.eclipse.cdc.EmulatorPlugin;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;

/**
 * Finds the classes in a search scope that implement the Xlet interface.
 */
public class XletSearchEngine {

	public static final String XLET_INTERFACE = "javax.tv.xlet.Xlet"; //$NON-NLS-1$

	/**
	 * Concrete classes of the scope's projects that implement the Xlet interface: all of them with
	 * includeSubtypes, else only those that name it directly.
	 */
	public IType[] searchXlet(IProgressMonitor monitor, IJavaSearchScope scope, boolean includeSubtypes) {
		Set<IType> result = new LinkedHashSet<IType>();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		for (IPath path : scope.enclosingProjectsAndJars()) {
			if (path.segmentCount() != 1)
				continue;
			IJavaProject project = JavaCore.create(root.getProject(path.segment(0)));
			try {
				IType xlet = project.exists() ? project.findType(XLET_INTERFACE) : null;
				if (xlet == null)
					continue;
				ITypeHierarchy hierarchy = xlet.newTypeHierarchy(project, monitor);
				IType[] types = includeSubtypes ? hierarchy.getAllSubtypes(xlet) : hierarchy.getSubtypes(xlet);
				for (IType type : types) {
					if (scope.encloses(type) && type.isClass() && !Flags.isAbstract(type.getFlags()))
						result.add(type);
				}
			} catch (JavaModelException e) {
				EmulatorPlugin.log(e);
			}
		}
		return result.toArray(new IType[0]);
	}
}
