/*
 * Abstract Eclipse JDT VM install type for Jamaica: subclasses supply its name, create VM
 * installs, detect and validate an install location, list default libraries, and decide whether a
 * path holds a Jamaica distribution.
 */
package com.norrerel.jamaica.eclipse.core;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.launching.AbstractVMInstallType;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.LibraryLocation;

@SuppressWarnings({ "nls", "restriction" })
public abstract class AbstractJamaicaVMType extends AbstractVMInstallType {
	public abstract String getName();
	
	protected abstract IVMInstall doCreateVMInstall(String id);
	
	public abstract File detectInstallLocation();
	
	public abstract IStatus validateInstallLocation(File installLocation);
	
	public abstract LibraryLocation[] getDefaultLibraryLocations(File installLocation);
	
	public abstract boolean isValidJamaicaDistribution(String path);

	
}
