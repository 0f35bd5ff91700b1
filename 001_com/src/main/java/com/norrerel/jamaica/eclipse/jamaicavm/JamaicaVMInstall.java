package com.norrerel.jamaica.eclipse.jamaicavm;

import com.norrerel.jamaica.eclipse.JamaicaPlugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.AbstractVMInstall;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMStandin;

/**
 * 
 * The Jamaica virtual machine Java descriptor installation
 * 
 *
 */

public class JamaicaVMInstall extends AbstractVMInstall
{
  private static final String JAMAICAVM_INSTALL_ID = "com.norrerel.jamaica.eclipse.jamaicavm.JamaicaVMInstall";
  
	/**
	 * Constructor
	 * 
	 * @param type IVMInstallType the new Jamaica virtual machine descriptor
	 * @param id a new ID
	 * 
	 */
  JamaicaVMInstall(IVMInstallType type, String id) 
	{
		super(type, id);
	}
    
  /**
   * Gets a VM runner.
   * 
   * @param mode string representing the launch mode
   * @return the VM runner for the mode, or null if the mode is not supported
   */
	public IVMRunner getVMRunner(String mode) 
  {
    // Run mode gets the plain runner and debug mode the debug runner. Any other mode yields null.
    if (ILaunchManager.RUN_MODE.equals(mode))
    {      
		  return new JamaicaVMRunner(this);
    }
    else 
    {
    	if (ILaunchManager.DEBUG_MODE.equals(mode)) 
      {
        return new JamaicaDebugVMRunner(this);
    	}
    }
			
		return null;
	}
    
  /** 
   * Adds the Jamaica VM retrieving an installation path from preferences.
   */
  public static void addJamaicaVM()
  {
    addJamaicaVM(JamaicaPlugin.getDefault().getPluginPreferences().getString("JamaicaHome"));
  }
  
	/**
	 * Adds the Jamaica virtual machine java descriptor.
	 *
	 * @param jamaicaInstallLocation Jamaica's installation location
	 */
  public static void addJamaicaVM(String jamaicaInstallLocation)
  {
    IVMInstallType vmInstallType = JavaRuntime.getVMInstallType(JamaicaVMInstallType.JamaicaVM_TYPE_ID);
    IVMInstall[] vmInstalls = vmInstallType.getVMInstalls();
		// At most one install is maintained. An existing first install only has its location
		// changed. Name and javadoc location are set only when a new install is created under the
		// fixed ID.
		if (vmInstalls.length > 0) 
    {  
      // There is only one type of install
      // for Jamaica VM
      vmInstalls[0].setInstallLocation(new File(jamaicaInstallLocation));
    }
		else 
    {
  		VMStandin vmStandin = new VMStandin(vmInstallType, JAMAICAVM_INSTALL_ID);
  				
  		vmStandin.setName(vmInstallType.getName());
  		vmStandin.setInstallLocation(new File(jamaicaInstallLocation));	
  		try 
      {
  			// make default the runtime api docs
  			vmStandin.setJavadocLocation(new URL("http://www.vendor.example/jamaica/doc/rtsj_api/"));
  		} 
      catch (MalformedURLException e) 
      {
  			e.printStackTrace();
  		}
  		// The standin becomes a registered install only through this conversion.
  		vmStandin.convertToRealVM();
		}
    
		try 
    {
			// Saved in both branches, so a location change is persisted as well.
			JavaRuntime.saveVMConfiguration();
		} catch (CoreException e) 
    { 
			e.printStackTrace();
		}
  }
  
}
