/*
 * Defines the Eclipse VM install type for the Jamaica xlet emulator: it creates Emulator installs,
 * validates install folders and supplies default library locations. Validation and library lookup
 * both go through JamaicaDistribution.findOrSetupDistribution on the normalized path. A location
 * is valid only when the plugin instance exists and the distribution found reports a working
 * build. Library locations pair each base or additional jar of the host target with a javadoc URL
 * chosen by a substring of the jar path.
 */
package com.norrerel.jamaica.eclipse.microlauncher.vm;

import com.norrerel.jamaica.eclipse.core.AbstractJamaicaVMType;
import com.norrerel.jamaica.eclipse.microlauncher.JamaicaDistribution;
import com.norrerel.jamaica.eclipse.microlauncher.MicroLauncherPlugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.LibraryLocation;

/**
 * Jamaica JamaicaVMType
 */
public class EmulatorType extends AbstractJamaicaVMType {
	/**
	 * The unique identifier for the Jamaica VM type
	 */
	public static final String JAMAICAVM_TYPE_ID = "com.norrerel.jamaica.eclipse.microlauncher.vm.JamaicaXletEmuType"; //$NON-NLS-1$
	
	/**
	 * The unique identifier prefix for Jamaica VM install instances
	 */
	public static final String JAMAICAVM_INSTALL_ID_PREFIX= "com.norrerel.jamaica.eclipse.microlauncher.vm.JamaicaXletEmuInstall_"; //$NON-NLS-1$

	/**
	 * Each install created by this type is an Emulator bound to the given id.
	 */
	@Override
	protected IVMInstall doCreateVMInstall(String id) {
		return new Emulator(this, id);
	}

	/**
	 * Returning null means no install location is detected automatically.
	 */
	public File detectInstallLocation() {
		return null;
	}

	/**
	 * An invalid location yields an empty array.
	 */
	public LibraryLocation[] getDefaultLibraryLocations(File installLocation) {

				
		List<LibraryLocation> defaultLibLocations = new ArrayList<LibraryLocation>();
		String path = MicroLauncherPlugin.normalize(installLocation.getAbsolutePath());
		IPath source = Path.EMPTY;
		IPath packageRoot = Path.ROOT;
		
		
		if (isValidJamaicaDistribution(path)) {
			JamaicaDistribution jamDist = JamaicaDistribution.findOrSetupDistribution(path);
			List<String> baseJars = new ArrayList<String>(); 
			List<IPath> allJarPaths = new ArrayList<IPath>();
			
			//add the classes jar
			baseJars.add(jamDist.getClassesJar(jamDist.getHostTarget()));
			
			//always add lwuit
			baseJars.add(jamDist.getLwuitJar(jamDist.getHostTarget()));
			
			//always add codename one
			baseJars.add(jamDist.getCodename1Jar(jamDist.getHostTarget()));
		
			//process the baseJars and add them to the allJarPaths List. Check for potential nulls
			for (String baseJar : baseJars) {
				// Null base jars are skipped, so a distribution missing one of them still yields
				// entries for the others.
				if (baseJar != null) {
					allJarPaths.add(new Path(baseJar));
				}
			}
			
			//add additional jars
			String[] additionalLibs = jamDist.getAdditionalLibraryJARS(jamDist.getHostTarget());
			
			for( String addiLib : additionalLibs){
				allJarPaths.add(new Path(addiLib));
			}
			
			URL javadocURL = null;
			URL javadocjsr179URL = null;
			URL javadocCARSystemAPIURL = null;
			
			//searching for the javadocs
			try{
				// The main javadoc root is doc/javadoc/ams, falling back to doc/javadoc/JamaicaCAR
				// when ams is absent. Each URL is set only if its directory exists, otherwise null
				// goes into LibraryLocation.
				File javadocDir = new File(jamDist.getInstallDirectory() + File.separator + "doc" + File.separator + "javadoc" + File.separator + "ams");
				if (javadocDir == null || !javadocDir.exists()) {
					//fall back to the JamaicaCAR javadocs
					javadocDir = new File(jamDist.getInstallDirectory() + File.separator + "doc" + File.separator + "javadoc" + File.separator + "JamaicaCAR");
				}
				File javadocjsr179Dir = new File(jamDist.getInstallDirectory() + File.separator + "doc" + File.separator + "javadoc" + File.separator + "jsr179");
				File javadocCARSystemAPIDir = new File(jamDist.getInstallDirectory() + File.separator + "doc" + File.separator + "javadoc" + File.separator + "car-system-api");
				
				if (javadocDir.isDirectory()) {
					javadocURL = javadocDir.toURI().toURL();
				}
				
				if (javadocjsr179Dir.isDirectory()) {
					javadocjsr179URL = javadocjsr179Dir.toURI().toURL();
				}
				
				if (javadocCARSystemAPIDir.isDirectory()) {
					javadocCARSystemAPIURL = javadocCARSystemAPIDir.toURI().toURL();
				}
			}catch (MalformedURLException mue){
				MicroLauncherPlugin.log(mue);
			}
			
			//iterate over the allJarPaths list and add them to the
			//defaultLibLocations List
			for (IPath jarPath : allJarPaths) {
				
				// The test order decides ties: a path containing both "jsr179" and
				// "car-system-api" gets the jsr179 docs. A path such as ".../classes.jar" gets the
				// main javadoc.
				if (jarPath.toString().contains("jsr179")) {
					defaultLibLocations.add(new LibraryLocation(jarPath, source, packageRoot, javadocjsr179URL));
				} else if (jarPath.toString().contains("car-system-api")) {
					defaultLibLocations.add(new LibraryLocation(jarPath, source, packageRoot, javadocCARSystemAPIURL));
				} else {
					defaultLibLocations.add(new LibraryLocation(jarPath, source, packageRoot, javadocURL));
				}
			}
		}
		
		return defaultLibLocations.toArray(new LibraryLocation[0]);
	}

	public String getName() {
		return LaunchingMessages.common_JamaicaVM;
	}

	public boolean isValidJamaicaDistribution(String path) {
		return isValidJamaicaDistribution(path, null);
	}

	/**
	 * errDesc may be null; it is handed to findOrSetupDistribution, which may append an error
	 * text.
	 */
	public boolean isValidJamaicaDistribution(String path, StringBuilder errDesc) {
		boolean valid = false;
		JamaicaDistribution dist = null;
		// When the plugin's default instance is null, no lookup happens and the path is reported
		// as invalid.
		if (MicroLauncherPlugin.getDefault() != null)
		{
			dist = JamaicaDistribution.findOrSetupDistribution(path, errDesc);
			if (dist != null) {
				valid = dist.isWorkingBuild();
			}
		}
		return valid;
	}
	
	
	/**
	 * Checks whether the given install location holds a working Jamaica distribution.
	 */
	public IStatus validateInstallLocation(File installLocation) {
		IStatus status = null;
		String path = MicroLauncherPlugin.normalize(installLocation.getAbsolutePath());
		StringBuilder errorDesc = new StringBuilder();
		if (!isValidJamaicaDistribution(path, errorDesc)) {
			// If the lookup left no text, a generic message naming the path is used. The status
			// code is -1 on error and 0 on success.
			if(errorDesc.toString().isEmpty()){
				errorDesc.append(MessageFormat.format(LaunchingMessages.JamaicaVMType___1__is_not_a_valid_Jamaica_distribution,path));
			}
			status = new Status(IStatus.ERROR, "com.norrerel.jamaica.eclipse.microlauncher", -1, errorDesc.toString(), null);
		} else {
			status = new Status(IStatus.OK, "com.norrerel.jamaica.eclipse.microlauncher", 0, LaunchingMessages.JamaicaVMType_Ok, null);
		}
		return status;
	}

}
