package com.norrerel.jamaica.eclipse.extpoint;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;

/**
 * This is a helper class which allows an application to get some information
 * about the JamaicaBuilder launch configurations.  
 */
public abstract class ALaunchData 
{

  /**
   * This method gets the JamaicaBuilder launch configuration of the project
   * 
   * @param projectName  String representing the name of the project
   * @return ILaunchConfiguration: the launch configuration or null
   *                               if there isn't a configuration
   */
  public ILaunchConfiguration getLaunchConfigurationForProject
                                                      (String projectName)
  {
    ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
    ILaunchConfigurationType launchConfigurationType = 
                              launchManager.getLaunchConfigurationType("com.norrerel.jamaica.eclipse.launching.jamaicaBuilder");

    ILaunchConfiguration [] launchConfigurations = null; 
    try
    {
      launchConfigurations = launchManager.getLaunchConfigurations(
                                                         launchConfigurationType);
    }
    catch ( CoreException e)
    {
      e.printStackTrace();
      return null;
    }

    // Verify if there is a launch configuration for the project
    String thisProjectName = "";        
    
    // Returns the first configuration whose "@projectName" attribute equals the given name exactly
    // (case sensitive). A later configuration with the same project name is never returned.
    for (int i = 0; i < launchConfigurations.length; i++)
    {
      try
      {
        thisProjectName = launchConfigurations[i].getAttribute(
                                    "@projectName", "");
      }
      catch (CoreException e)
      {
        e.printStackTrace();
      }
      // A configuration without the attribute reads as "", so an empty project name matches it.
      if (thisProjectName.equals(projectName))
      {
        return launchConfigurations[i];
      }                
    }
    
    return null;    
  }

  /**
   * Returns the path of the built application
   * 
   * @param launchConfiguration  the launch configuration. Take note that the 
   *                             user has to ensure that the launch 
   *                             configuration used here is the same one when 
   *                             actually building the program together with 
   *                             the destination attribute. 
   * @return String with the path, or an empty string if the launch
   *         configuration is null
   */
  public String getPathBuiltApplication(ILaunchConfiguration launchConfiguration)
  {
    String buildPath = "";
    String destination = "";
    String output = "";
    String destinationState = "";
    String outputState = "";
    String programName = "";
    
    // Precedence: the global destination wins only when it is non-empty, its state is "on" and the
    // per-target output state is not "on". Otherwise the per-target output is used if it is
    // non-empty and "on". Otherwise the result is user.dir plus the program name. Example:
    // destination "/out" with state "on" and target state "off" gives "/out".
    if (launchConfiguration != null)
    {  
      try
      {         
      destination      = launchConfiguration.getAttribute("destination", "");
      String target    = launchConfiguration.getAttribute("target", "");
      // The per-target key is "destination." followed by the target value. For example, target
      // "t1" reads "destination.t1".
      output           = launchConfiguration.getAttribute("destination." + target, "");
      destinationState = launchConfiguration.getAttribute("destination_state", "off");
      outputState      = launchConfiguration.getAttribute("destination." + target + "_state", "off");
      programName      = launchConfiguration.getAttribute("@programName", "");
      }
      catch (CoreException e)
      {
        // Attributes read before the failure keep their values and the rest keep their initial
        // values, so the path is still chosen below.
        System.err.println("Jamaica Plugin: Error getting attribute target");
      }
      
      // The destination global was set 
      if ( (destination.length() > 0) && (destinationState.equals("on")) &&
            
           (!outputState.equals("on")))
      {
        buildPath = destination;         
      }
      else                                      
      // The destination global was not set                                   
      {
        if ((output.length() > 0) && (outputState.equals("on")))
        {
          buildPath = output;
        }
        else
        {
          // This is the working directory of the running JVM, not of the project. An empty program
          // name leaves a trailing separator.
          buildPath = System.getProperty("user.dir") + File.separator + programName;
        }
      } 
    }
    
    return buildPath;
  }    
}
