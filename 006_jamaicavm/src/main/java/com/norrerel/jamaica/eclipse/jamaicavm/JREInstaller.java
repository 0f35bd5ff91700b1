package com.norrerel.jamaica.eclipse.jamaicavm;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMStandin;

/**
 * Registers the JamaicaVM installation with the JDT launching runtime.
 */
public class JREInstaller {

    /**
     * Points the first registered JamaicaVM at the given Jamaica home, or
     * registers a new one there if none exists, and saves the configuration.
     */
    static public void addJamaicaVM(final String jamaicaHome) {

        // The type id must match JamaicaVMType.JAMAICAVM_TYPE_ID, or the lookup finds no JamaicaVM
        // type.
        final IVMInstallType jamaicaVMInstallType = JavaRuntime.getVMInstallType("com.norrerel.jamaica.eclipse.jamaicavm.JamaicaVMType");
        final IVMInstall[] jres = jamaicaVMInstallType.getVMInstalls();

        // Only the first existing JamaicaVM is moved to the new home; any other installs keep
        // their old location.
        if (jres.length > 0) {
            jres[0].setInstallLocation(new File(jamaicaHome));
        } else {
            // create a standin for the new VM
            final VMStandin vm = new VMStandin(jamaicaVMInstallType, "com.norrerel.jamaica.eclipse.jamaicavm.JamaicaVMInstall");
            vm.setName(jamaicaVMInstallType.getName());
            vm.setInstallLocation(new File(jamaicaHome));
            try {
                // A malformed Javadoc URL is only logged; the VM is still registered without
                // Javadoc.
                vm.setJavadocLocation(new URL(Messages.getString("JREInstaller.0"))); //$NON-NLS-1$
            } catch (final MalformedURLException e) {
                e.printStackTrace();
            }

            // save the standin to the registry
            vm.convertToRealVM();
        }
        
        // Runs on both branches so either the moved location or the new VM persists.
        try {
            JavaRuntime.saveVMConfiguration();
            JavaRuntime.savePreferences();
        } catch (CoreException e1) {
            e1.printStackTrace();
        }
        
    }
}
