/*
 * Defines the JamaicaVM install type that the JDT launching registry uses to create, validate and
 * configure installs. Each install it creates is a JamaicaVM. A location is accepted only when its
 * bin directory holds the platform's default executable. No location is detected automatically.
 * The single default library is the Jamaica classes jar, or the classes directory when the jar is
 * missing.
 */
package com.norrerel.jamaica.eclipse.jamaicavm;

import java.io.File;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.launching.AbstractVMInstallType;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.LibraryLocation;

public class JamaicaVMType extends AbstractVMInstallType {

	/**
	 * JREInstaller looks up this same id as a literal string, so the two must change together.
	 */
	public static final String JAMAICAVM_TYPE_ID = "com.norrerel.jamaica.eclipse.jamaicavm.JamaicaVMType";
	public static final String JAMAICAVM_INSTALL_ID = "com.norrerel.jamaica.eclipse.jamaicavm.JamaicaVMInstall";
	
	public JamaicaVMType() {
		super();
	}

	public IVMInstall doCreateVMInstall(String id) {
		return new JamaicaVM(this, id);
	}

	public String getName() {
		return Messages.getString("JamaicaVMType.0"); //$NON-NLS-1$
	}

	public IStatus validateInstallLocation(File installLocation) {
		File javaExe = new File(installLocation, "bin" + File.separator + JamaicaVM.getDefaultVM()); //$NON-NLS-1$
		
    	if (javaExe.isFile()) {
			return new Status(IStatus.OK, "com.norrerel.jamaica.eclipse.jamaicavm", 0, "ok", null); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// The message is filled with the expected executable path, so the user sees where the
			// file was looked for.
			return new Status(IStatus.ERROR, "com.norrerel.jamaica.eclipse.jamaicavm", 0, MessageFormat.format(Messages.getString("JamaicaVMType.1"), new String[] {javaExe.getPath()}), null); //$NON-NLS-1$
		}
	}

	public File detectInstallLocation() {
		return null;
	}

	public LibraryLocation[] getDefaultLibraryLocations(File installLocation) {
        LibraryLocation[] libs = new LibraryLocation[1];
        IPath source = Path.EMPTY;
        IPath path = new Path(""); //$NON-NLS-1$ 
        // For install /opt/jamaica, the library is /opt/jamaica/classes/jamaica-classes.jar when
        // that file exists, and otherwise the /opt/jamaica/classes directory itself.
        IPath libHome = new Path(installLocation + "/classes"); //$NON-NLS-1$ 
        IPath lib = libHome.append("/jamaica-classes.jar"); //$NON-NLS-1$ 
        if(lib.toFile().exists())
            libs[0] = new LibraryLocation(lib, source, path);
        else
            libs[0] = new LibraryLocation(libHome, source, path);
        
        return libs;
	}
}
