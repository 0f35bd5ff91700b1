package com.norrerel.jamaica.eclipse.ant_editor.ant_launching;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.launcher.LauncherPlugin;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.RefreshTab;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.osgi.framework.Version;

/**
 * Access to Ant launch configuration attributes. getInstance picks the subclass that fits the
 * running Eclipse version, and the abstract accessors are implemented there.
 */
public abstract class AntLaunchConfigurator {

  /**
   * Launch configuration property to specify if an <strong>Ant launch</strong>
   * has been launched through the JAE. This is necessary to decide in the
   * listener if an incoming launch belongs to the JAE, or not.
   */
  public static final String ATTR_ANT_EDITOR_LAUNCH =
    "com.norrerel.jamaica.eclipse.ant_editor.ant_launching.antEditorLaunch";
  
  /**
   * Created on the first call to getInstance and reused afterwards, so the version check runs only
   * once.
   */
  private static AntLaunchConfigurator instance;
  protected String idAntLaunchConfigurationType;
  protected String attrLocation;
  protected String attrWorkingDirectory;
  protected String attrDefaultVMInstall;
  protected String attrAntTargets;
  protected String attrAntProperties;
  protected String attrBuildScope;
  protected String attrMainType;
  protected String attrJreContainer;
  protected String attrProcessFactoryId;

  /**
   * Reads a public static String constant by reflection, so the class holding it needs no
   * compile-time reference. Any failure (missing class or field, a non-static field, a value that
   * is not a String) is logged and yields null.
   */
  protected String getFieldValue(String className, String fieldName) {
    try {
      Class<?> clazz = Class.forName(className);
      Field field = clazz.getField(fieldName);
      return (String)field.get(null);
    } catch (Exception e) {
      AntEditorPlugin.log(e);
      return null;
    }
  }
  
  
  public static AntLaunchConfigurator getInstance() {

    if (instance == null) {
      Version v = LauncherPlugin.getEclipseVersion();
      if (v != null) {
        // Versions after 3.4 get the Galileo variant, and 3.4 or older get the Europa variant. For
        // example, 3.5 and 4.0 map to Galileo, while 3.4 and 3.3 map to Europa.
        if (v.getMajor() >= 3 && (v.getMajor() != 3 || v.getMinor() > 4)) {
          instance = new GalileoAntLaunchConfigurator();
        } else {
          instance = new EuropaAntLaunchConfigurator();
        }
      } else {
        // assume galileo, if we can't detect the version
        AntEditorPlugin.log("Could not detect the Eclipse version.");
        // If the version is unknown, the Galileo variant is used.
        instance = new GalileoAntLaunchConfigurator();
      }
    }
    return instance;
  }

  public abstract ILaunchConfigurationWorkingCopy newAntLaunchConfiguration(String name) throws CoreException;

  public abstract ILaunchConfiguration[] getAntLaunchConfigurations() throws CoreException;

  public abstract String getLocation(ILaunchConfiguration launch) throws CoreException;
  public abstract void setLocation(ILaunchConfigurationWorkingCopy launch, String location);
  
  /**
   * Returns the working directory for the given <code>launch</code> Ant
   * configuration. A return value of <code>null</code> indicates that the
   * working directory is undefined.
   * 
   * @param launch the file to examine
   * @return the working directory of the configuration, or <code>null</code> if
   *         unspecified
   * @throws CoreException if retrieving the attribute fails
   */
  public abstract String getWorkingDirectory(ILaunchConfiguration launch) throws CoreException;
  /**
   * Sets the working directory for the given <code>launch</code> Ant configuration.
   * The working directory can be set to <code>null</code>.
   * 
   * @param launch the file to set to work with
   * @param workingDirectory a working directory or <code>null</code>
   */
  public abstract void setWorkingDirectory(ILaunchConfigurationWorkingCopy launch, String workingDirectory);
  
  /**
   * Returns whether the default VM is used for the given <code>launch</code>
   * Ant configuration.
   * 
   * @param launch the file to examine
   * @return whether the default VM is used for the given <code>launch</code>
   *         Ant configuration.
   * @throws CoreException if retrieving the attribute fails
   */
  public abstract boolean getDefaultVMInstall(ILaunchConfiguration launch) throws CoreException;
  /**
   * Sets whether the default VM is used for the given <code>launch</code> Ant
   * configuration.
   * 
   * @param launch the file to set to work with
   * @param defaultVMInstall whether the default VM being used
   */
  public abstract void setDefaultVMInstall(ILaunchConfigurationWorkingCopy launch, boolean defaultVMInstall);
  
  /**
   * Returns a map of the user-properties for the given <code>launch</code> Ant configuration.
   * 
   * @param launch the file to examine
   * @throws CoreException if retrieving the attribute fails
   */
  public abstract Map<String,String> getAntProperties(ILaunchConfiguration launch) throws CoreException;
  /**
   * Sets the user-properties for the given <code>launch</code> Ant configuration.
   * 
   * @param launch the file to set to work with
   * @param props a set of user-properties to set (no substitution)
   */
  public abstract void setAntProperties(ILaunchConfigurationWorkingCopy launch, Map<String,String> props);
  
  /**
   * Returns the Ant targets that will be invoked for the given <code>launch</code> Ant configuration.
   * 
   * @param launch the file to examine
   * @throws CoreException if retrieving the attribute fails
   */
  public abstract List<String> getAntTargets(ILaunchConfiguration launch) throws CoreException;
  /**
   * Sets the Ant targets that will be invoked for the given <code>launch</code> Ant configuration.
   * 
   * @param launch the file to set to work with
   * @param targets the targets to set (no substitution)
   */
  public abstract void setAntTargets(ILaunchConfigurationWorkingCopy launch, List<String> targets);
  
  /**
   * Returns the project build scope mode to use for the given
   * <code>launch</code> Ant configuration.
   * 
   * @param launch the file to examine
   * @throws CoreException if retrieving the attribute fails
   */
  public abstract String getBuildScope(ILaunchConfiguration launch) throws CoreException;
  /**
   * Sets the project build scope mode to use for the given <code>launch</code> Ant configuration.
   * 
   * @param launch the file to set to work with
   * @param buildScope the type of build scope to be used when the referenced build file
   * is being executed
   */
  public abstract void setBuildScope(ILaunchConfigurationWorkingCopy launch, String buildScope);
  
  /**
   * Returns whether to execute the given <code>launch</code> Ant configuration in the background. Returns <code>true</code> if running in
   * the background.
   * 
   * @param launch the file to examine
   * @return whether to execute the given Ant configuration in the background
   * @throws CoreException if retrieving the attribute fails
   */
  public boolean getLaunchInBackground(ILaunchConfiguration launch) throws CoreException {
    // An unset attribute reads as false, meaning the launch runs in the foreground.
    return launch.getAttribute("org.eclipse.debug.ui.ATTR_LAUNCH_IN_BACKGROUND", false);
  }
  /**
   * Sets whether to execute the given <code>launch</code> Ant configuration in the background. 
   * 
   * @param launch the file to set to work with
   * @param launchInBackground whether or not to execute the file in the background
   */
  public void setLaunchInBackground(ILaunchConfigurationWorkingCopy launch, boolean launchInBackground) {
    launch.setAttribute("org.eclipse.debug.ui.ATTR_LAUNCH_IN_BACKGROUND", launchInBackground);
  }
  
  /**
   * Returns whether the given <code>launch</code> Ant configuration is private, which
   * means the run configuration will not appear in the run configuration
   * history.
   * 
   * @param launch the file to examine
   * @return whether the file is private
   * @throws CoreException if retrieving the attribute fails
   */
  public boolean isPrivate(ILaunchConfiguration launch) throws CoreException {
    // An unset attribute reads as false, so the configuration stays visible in the history.
    return launch.getAttribute("org.eclipse.debug.ui.private", false);
  }
  /**
   * Sets whether the given <code>launch</code> Ant configuration is private, which
   * means the run configuration will not appear in the run configuration
   * history.
   * 
   * @param launch the file to set to work with
   * @param isPrivate whether or not the file is private and hidden from the history
   */
  public void setPrivate(ILaunchConfigurationWorkingCopy launch, boolean isPrivate) {
    launch.setAttribute("org.eclipse.debug.ui.private", isPrivate);
  }
  
  /**
   * Determines if the given <code>launchConfig</code> configuration is launched via the Jamaica Ant editor.
   * 
   * @param launchConfig the configuration to examine, may be <code>null</code>
   * @return <code>true</code> if the given <code>launchConfig</code> configuration is launched via the Jamaica Ant editor
   * @throws CoreException if retrieving the attribute fails
   */
  public boolean isAntEditorLaunch(ILaunchConfiguration launchConfig)
  throws CoreException {
    // A null configuration yields false instead of an exception.
    boolean retval = false;
    
    if (launchConfig != null) {
      // Configurations created outside the JAE lack this attribute and therefore default to false.
      retval = launchConfig.getAttribute(AntLaunchConfigurator.ATTR_ANT_EDITOR_LAUNCH, false);
    }
    
    return retval;
  }
  /**
   * Sets the fact, that the given <code>launch</code> is launched via the Jamaica Ant editor.
   * @param launch The file to set to work with.
   * @param isAntEditorLaunch if <code>true</code>, the <code>launch</code> is treated as a Jamaica Ant editor launch, otherwise not.
   */
  public void setAntEditorProperty(ILaunchConfigurationWorkingCopy launch, boolean isAntEditorLaunch) {
    launch.setAttribute(AntLaunchConfigurator.ATTR_ANT_EDITOR_LAUNCH, isAntEditorLaunch);
  }
  
  /**
   * Sets the Ant classpath provider for the given <code>launch</code> configuration.
   * 
   * @param launch the launch configuration to set to work with.
   */
  public void setAntClasspathProvider(ILaunchConfigurationWorkingCopy launch) {
    // Sets the classpath provider to the Ant UI provider id.
    launch.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH_PROVIDER, "org.eclipse.ant.ui.AntClasspathProvider");
  }
  
  /**
   * Returns the scope of a resource refresh for the given <code>launch</code> Ant configuration.
   * Returns <code>null</code> if no refresh is to occur.
   * 
   * @param launch the file to examine
   * @throws CoreException if retrieving the attribute fails
   */
  public String getRefreshScope(ILaunchConfiguration launch) throws CoreException {
    // The cast to String selects the String overload of getAttribute, so an unset scope returns
    // null.
    return launch.getAttribute(RefreshTab.ATTR_REFRESH_SCOPE, (String)null);
  }
  /**
   * Sets the scope of a resource refresh for the given <code>launch</code> Ant configuration.
   * 
   * @param launch the file to set to work with
   * @param scope a refresh scope string or <code>null</code> if no
   *  refresh is to occur.
   */
  public void setRefreshScope(ILaunchConfigurationWorkingCopy launch, String scope) {
    launch.setAttribute(RefreshTab.ATTR_REFRESH_SCOPE, scope);
  }

  /**
   * Sets the JRE_CONTAINER to be used for the given <code>launch</code> Ant configuration
   * to be separate JRE. 
   * 
   * @param launch the file to set to work with
   */
  public abstract void setSeparateJRE(ILaunchConfigurationWorkingCopy launch);

}
