package com.norrerel.jamaica.eclipse.launcher.vm;

import com.norrerel.jamaica.eclipse.core.AbstractJamaicaVMType;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;
import com.norrerel.jamaica.eclipse.launcher.LauncherPlugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.LibraryLocation;

/**
 * <p>
 * A {@link JamaicaVM} implementation and {@link IVMInstall} factory
 * ({@link JamaicaVMType#doCreateVMInstall(String)}).
 * </p>
 * 
 */
public class JamaicaVMType extends AbstractJamaicaVMType {

    /** The id of this VM install type */
    public static final String JAMAICAVM_TYPE_ID = "com.norrerel.jamaica.eclipse.launcher.vm.JamaicaVMType"; //$NON-NLS-1$

    /** The prefix used to construct the ID of new running instances of JamaicaVMInstance. */
    public static final String JAMAICAVM_INSTALL_ID_PREFIX = "com.norrerel.jamaica.eclipse.launcher.vm.JamaicaVMInstall_"; //$NON-NLS-1$

    /**
     * The supported Jamaica versions.
     */
    protected static final List<Integer> SUPPORTED_MAJOR_VERSIONS = Arrays.asList(3, 6, 8, 17);

    /**
     * Factory method for the {@link JamaicaVM} implementation.
     */
    @Override
    protected IVMInstall doCreateVMInstall(String id) {
        // Each created install is bound to this type and the given id.
        return new JamaicaVM(this, id);
    }

    /**
     * Auto-detection not supported. Returns always <code>null</code>.
     */
    public File detectInstallLocation() {
        return null;
    }

    /**
     * Returns the default {@link LibraryLocation}s of the specified installation home <code>installLocation</code>.
     */
    public LibraryLocation[] getDefaultLibraryLocations(File installLocation) {
        ArrayList<LibraryLocation> defaultLibLocations = new ArrayList<LibraryLocation>();
        // The path is normalized before lookup so that different spellings of one location resolve
        // to the same distribution.
        String path = LauncherPlugin.normalize(installLocation.getAbsolutePath());

        // An invalid location yields an empty array, never null.
        if (isValidJamaicaDistribution(path)) {
            IPath source = Path.EMPTY;
            IPath packageRoot = Path.ROOT;
            IPath rtJAR = Path.EMPTY;
            JamaicaVMDistribution dist = JamaicaVMDistribution.findOrSetup(path);

            URL javadocURL = null;
            try {
                // Javadoc is attached only if doc/jamaica_api exists under the install directory;
                // otherwise the URL stays null.
                File javadocDir = new File(dist.getInstallDirectory() + File.separator + "doc" + File.separator
                        + "jamaica_api");
                if (javadocDir.exists()) {
                    javadocURL = javadocDir.toURI().toURL();
                }
            }
            catch (MalformedURLException mue) {
                LauncherPlugin.log(mue);
            }

            String foundRtJarPath = dist.getClassesJar(dist.getHostTarget());
            if (foundRtJarPath != null) {
                rtJAR = new Path(foundRtJarPath);
                // Order matters for the boot path: the classes jar first, then additional jars,
                // then extension jars. Extension jars get no javadoc.
                defaultLibLocations.add(new LibraryLocation(rtJAR, source, packageRoot, javadocURL));
            }

            String[] foundAdditionals = dist.getAdditionalLibraryJARS(dist.getHostTarget());

            for (String additionalLib : foundAdditionals) {
                IPath addipath = new Path(additionalLib);
                defaultLibLocations.add(new LibraryLocation(addipath, source, packageRoot, javadocURL));
            }

            String[] foundExtensions = dist.getExtensionLibraryJARS(dist.getHostTarget());

            for (String extensionLib : foundExtensions) {
                IPath extpath = new Path(extensionLib);
                defaultLibLocations.add(new LibraryLocation(extpath, source, packageRoot, null));
            }
        }

        return defaultLibLocations.toArray(new LibraryLocation[0]);
    }

    /**
     * Returns the name of this VM type.
     */
    public String getName() {
        return LaunchingMessages.common_JamaicaVM;
    }

    /**
     * Returns ERROR for an invalid distribution. A valid one with a collected note, such as an
     * unknown major version, gives INFO. Anything else gives OK.
     */
    public IStatus validateInstallLocation(File installLocation) {
        IStatus status = null;
        String path = LauncherPlugin.normalize(installLocation.getAbsolutePath());
        StringBuilder errorDesc = new StringBuilder();
        if (!isValidJamaicaDistribution(path, errorDesc)) {
            // The generic message is used only when the lookup left no description of its own.
            if (errorDesc.toString().isEmpty()) {
                errorDesc.append(MessageFormat.format(
                        LaunchingMessages.JamaicaVMType___1__is_not_a_valid_Jamaica_distribution, new Object[] { path }));
            }
            status = new Status(IStatus.ERROR, "com.norrerel.jamaica.eclipse.launcher", -1, errorDesc.toString(), null);
        }
        else if (errorDesc.toString().isEmpty()) {
            status = new Status(IStatus.OK, "com.norrerel.jamaica.eclipse.launcher", 0, LaunchingMessages.JamaicaVMType_Ok, null);
        }
        else {
            status = new Status(IStatus.INFO, "com.norrerel.jamaica.eclipse.launcher", 0, errorDesc.toString(), null);
        }
        return status;
    }

    /**
     * Validates the specified Jamaica installation home path <code>path</code>.
     * 
     * @param path
     *            the installation home path to check
     * @return <code>true</code> if it is valid, <code>false</code> else
     */
    public boolean isValidJamaicaDistribution(String path) {
        return isValidJamaicaDistribution(path, null);
    }

    /**
     * Validates the specified Jamaica installation home path <code>path</code>.
     * 
     * @param path
     *            the installation home path to check
     * @return <code>true</code> if it is valid, <code>false</code> else
     */
    public boolean isValidJamaicaDistribution(String path, StringBuilder errorDesc) {
        boolean valid = false;
        JamaicaVMDistribution dist = null;
        // Without a running plugin instance, the result is always false.
        if (LauncherPlugin.getDefault() != null) {
            dist = JamaicaVMDistribution.findOrSetup(path, errorDesc);
            if (dist != null) {
                valid = dist.isWorkingBuild();
                // The version check runs only for a working build when the caller passes a builder
                // that is still empty. It never changes validity, so an unlisted version still counts
                // as valid and only surfaces as INFO.
                if (valid && errorDesc != null && errorDesc.toString().isEmpty()) {
                    int majorVersion = dist.getVersionMajor();
                    if (!SUPPORTED_MAJOR_VERSIONS.contains(majorVersion)) {
                        String errMsg = "Unknown VM major version '" + majorVersion + "'.";
                        // Compares against the last list entry, so the list must stay in ascending
                        // order. For example, 21 > 17 adds the update hint, while 5 only reports
                        // the unknown version.
                        if (majorVersion > SUPPORTED_MAJOR_VERSIONS.get(SUPPORTED_MAJOR_VERSIONS.size() - 1)) {
                            errMsg = errMsg.concat(" Check for plugin update.");
                        }
                        errorDesc.append(errMsg);
                    }
                }
            }
        }
        return valid;
    }

}
