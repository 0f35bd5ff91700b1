package com.norrerel.jamaica.eclipse.jamaicavm;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.launching.AbstractVMInstallType;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.LibraryLocation;

/**
 * The Jamaica virtual machine java descriptor
 * 
 * <p>This class provides a java descriptor of the Jamaica
 * virtual machine. This descriptor is used to describe
 * the VM and run an application using it
 */
public class JamaicaVMInstallType extends AbstractVMInstallType
{

  public static final String JamaicaVM_TYPE_ID = "com.norrerel.jamaica.eclipse.jamaicavm.JamaicaVMType";

	/**
	 * @param id a new ID of the Jamaica VM descriptor
	 * @return IVMInstall the new Jamaica VM descriptor
	 */
  public IVMInstall doCreateVMInstall(String id)
  {
    return new JamaicaVMInstall(this, id);
  }

  /**
   * Gets the Jamaica virtual machine's name
   * 
   * @return the name of the virtual machine
   */
  public String getName()
  {
    return JamaicaPlugin.getResourceString("JamaicaVMType.name");
  }
    
  /** 
   * Validates the Jamaica installation location
   * 
   * @param installLocation  File that gives the location of the Jamaica install
   * @return IStatus the exit status value
   */
  public IStatus validateInstallLocation(File installLocation)
  {
    String jamaicaExeName = "jamaicavm";
    
    // "jamaicavm.exe" is expected only when the "OS" preference is exactly "Windows". Otherwise
    // the name is "jamaicavm".
    if (JamaicaPlugin.getDefault().getPreferenceStore().getString("OS").equals("Windows"))
    {
      jamaicaExeName = "jamaicavm.exe";
    }
    
    // we make the assumption that when there is a Jamaica VM
    // installed it includes its executable 
    boolean isValid = new File(installLocation, "bin" + File.separator + 
                               jamaicaExeName).isFile();
		// Valid means bin/<executable> exists as a regular file. A directory of that name does not
		// count.
		if (!isValid) 
    {
       return new Status(IStatus.ERROR, JamaicaPlugin.getUniqueIdentifier(), 0, JamaicaPlugin.getResourceString("JamaicaVMType.error.notRoot"), null);
		}
		
		return new Status(IStatus.OK, JamaicaPlugin.getUniqueIdentifier(), 0, "ok", null); //$NON-NLS-1$
  }
    
  /** 
   * Detects the location of Jamaica installation 
   */  
  public File detectInstallLocation()
  {
    // When the running JVM does not report the same name as this type, no location is detected.
    if (!getName().equals(System.getProperty("java.vm.name")))
    {
      return null;
    }
		
    // try the JRE home directory
    File javaHome = new File(System.getProperty("java.home"));
    // Only java.home is probed. It is returned only if it passes validation.
    if(validateInstallLocation(javaHome).isOK())
    {
      return javaHome;
    }

    return null;
  }

  /** 
   * Gets the installation path to Jamaica's libraries (classes).  The paths
   * to the sources and javadocs are combined with the install path.
   * 
   * @param installLocation  File representing the location to the install
   * @return LibraryLocation[] which gives the library locations
   */
  public LibraryLocation[] getDefaultLibraryLocations(File installLocation)
  {
		List extensionLibs = getExtensionLibraries(installLocation);		
		// Slot 0 is always the runtime jar, followed by the extension libraries. For example, two
		// extension jars give an array of length 3.
		LibraryLocation[] libs= new org.eclipse.jdt.launching.LibraryLocation[1 + extensionLibs.size()];
		IPath jamaicaLib = new Path(installLocation.getPath());
    
		IPath runtimeJar = jamaicaLib.append("classes/jamaica-classes.jar");
		IPath source = jamaicaLib.append("source/source.zip");
		// The source root is empty. Neither the jar nor the source zip is checked for existence.
		IPath root = new Path("");
		libs[0]= new LibraryLocation(runtimeJar, source, root);
		for (int i= 0; i < extensionLibs.size(); i++) 
    {
			libs[i + 1] = (LibraryLocation) extensionLibs.get(i);				
		}
		return libs;
  }   
  
	/**
	 * Collects .zip and .jar files directly in lib/ext as libraries without source or root. A
	 * missing directory yields an empty list.
	 */
	protected List getExtensionLibraries(File vmInstallLocation) 
	{
		File libLocation = getDefaultExtensionDirectory(vmInstallLocation);
		List list = new ArrayList();
		if (libLocation != null) 
		{
			if (libLocation.exists() && libLocation.isDirectory()) 
			{
				// The order is as returned by File.list, which is unspecified.
				String[] fileNames = libLocation.list();
				for (int i = 0; i < fileNames.length; i++) 
				{
					String curr = fileNames[i];
					File file = new File(libLocation, curr);
					if (file.isFile()) 
					{
						int nameLength = curr.length();
						// Names of four characters or fewer are skipped, so a file named just
						// ".jar" is ignored while "a.jar" is taken.
						if (nameLength <= 4) continue;
							String ext = curr.substring(nameLength - 4);
							// The comparison ignores case, so "LIB.JAR" counts.
							if (ext.equalsIgnoreCase(".zip") || ext.equalsIgnoreCase(".jar")) 
							{
								try 
								{
									// A file whose canonical path cannot be resolved is skipped
									// silently.
									IPath jarPath = new Path(file.getCanonicalPath());
									list.add(new LibraryLocation(jarPath, Path.EMPTY, Path.EMPTY));
								} 
								catch (IOException ioe) 
								{
								}
							}
					}
				}
			}
		}
		return list;
	}
	
	protected File getDefaultExtensionDirectory(File vmInstallLocation) 
	{
		File lib = new File(vmInstallLocation, "lib"); 
		// This resolves to <install>/lib/ext.
		return new File(lib, "ext");
	}	

}
