package com.norrerel.jamaica.eclipse;

import com.norrerel.jamaica.eclipse.launching.BuilderLaunchUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jdt.internal.compiler.batch.Main;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.core.externaltools.internal.launchConfigurations.ProgramLaunchDelegate;

/**
 * Configures the Jamaica plugin from the installed Jamaica builder.
 * 
 * Changes to the configuration are done in three steps.
 * 1. The Jamaica builder is invoked as external tool in the background
 *    with specific command line options and generates a source file
 *    in a temporary directory.
 * 2. a new class file is compiled from it in the temporary directory
 * 3. the plugin jar file is updated by copying the class file from the
 *    temp dir to the jar
 */
public class PluginConfigurator extends ProgramLaunchDelegate implements
        IRunnableWithProgress {

    
    /**
     * When true, getPluginBundlePath and checkPreconditions print their paths to the console.
     */
    private boolean debug = false;
    
    private IPath jamaicaHome;
    
    private static final String BUILDER_GUI = "gui";
    
    private static final String BUILDER_HELP = "help";

    /**
     * This is relative both to the temp dir and to the jar root. It must match the package the
     * generated source declares, or the jar update will not find the class.
     */
    private static final String BUILDER_GUI_CLASS = 
        "com/norrerel/jamaica/eclipse/options/BuilderOptions.class";
    
    
    private static final String ATTR_OUTPUT_FILE = 
        "com.norrerel.jamaica.eclipse.OUTPUTFILE"; //$NON-NLS-1$
    
    /**
     * public constructor
     */
    public PluginConfigurator(Path jamaicaHome) {
        this.jamaicaHome = jamaicaHome;
    }
    
    
    /**
     * create help info for the info pop ups
     * @param monitor
     */
    private void createInfopopupFile(IProgressMonitor monitor) {
        
        monitor.subTask(Messages.getString("PluginConfigurator.4")); //$NON-NLS-1$
        ILaunchConfigurationWorkingCopy configuration = null;
        try {
            configuration = createBuilderLaunchConfiguration(
                    Messages.getString("PluginConfigurator.5"), BUILDER_HELP);//$NON-NLS-1$
        } catch (CoreException e) {
            e.printStackTrace();
        }
        monitor.worked(10);
        if (monitor.isCanceled()) {
            return;
        }
        runBuilder(configuration);     
        monitor.worked(20);
        
    }
    
    /**
     * create a class with build instructions for the Jamaica GUI
     * @param monitor an <code>IProgressMonitor</code>
     */
    private boolean createBuilderOptionsClass(IProgressMonitor monitor) {
        
        boolean rc=true;
        ILaunchConfigurationWorkingCopy configuration = null;
        try {
            configuration = createBuilderLaunchConfiguration(
                    Messages.getString("PluginConfigurator.6"), BUILDER_GUI);//$NON-NLS-1$
        } catch (CoreException e) {
            rc=false;
            e.printStackTrace();
            showErrorDialog(Messages.getString("PluginConfigurator.41")); //$NON-NLS-1$
        }
        
        // Cancelling here happens before anything has been written to the temp dir.
        if (monitor.isCanceled() || !rc) {
            return rc;
        }
        
        monitor.subTask(Messages.getString("PluginConfigurator.7")); //$NON-NLS-1$
        rc = runBuilder(configuration);
        monitor.worked(25);
                
        if (monitor.isCanceled() || !rc) {
            // Remove the partial output so the next run starts with an empty temp dir.
            deleteTempDir(new File(getTempDir().toOSString()));
            return rc;
        }
        
        monitor.subTask(Messages.getString("PluginConfigurator.8")); //$NON-NLS-1$
        rc = compileClass(configuration);
        monitor.worked(15);
        
        if (monitor.isCanceled() || !rc) {
            deleteTempDir(new File(getTempDir().toOSString()));
            return rc;
        }
        
        monitor.subTask(Messages.getString("PluginConfigurator.9")); //$NON-NLS-1$
        // This must run after compileClass, because it adds the class file that the compile
        // produced.
        rc = updatePluginJAR();
        monitor.worked(15);
        
        monitor.subTask(Messages.getString("PluginConfigurator.10")); //$NON-NLS-1$
        // The temp dir is removed even when the jar update failed, and rc still reports the
        // failure.
        deleteTempDir(new File(getTempDir().toOSString()));
        monitor.worked(5);

            
        return rc;
    }
    
    
    /**
     * add the class file to the jamaica plugin jar
     * @return <code>true</code> if successful, <code>false</code> otherwise
     */
    private boolean updatePluginJAR() {

        ILaunchManager manager = 
            DebugPlugin.getDefault().getLaunchManager(); 
        ILaunchConfigurationType type = manager
            .getLaunchConfigurationType(
                    IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);        
        ILaunchConfigurationWorkingCopy wc = null;
        
        // The jar tool edits a copy in the temp dir. The bundle itself is overwritten only after
        // the tool exits with 0, so a failed update leaves it unchanged.
        String pluginJAR = getPluginBundlePath().lastSegment();
        try {
            copyFile(getPluginBundlePath().toFile(), 
                    getTempDir().append(pluginJAR).toFile());
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
        
        IVMInstallType standardVM = JavaRuntime
            .getVMInstallType("org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType"); //$NON-NLS-1$
        IVMInstall jdkVM = standardVM.getVMInstalls()[0]; // takes the first installed standard VM
        
        try {
            
            wc = type.newInstance(null, Messages
                .getString("PluginConfigurator.12")); //$NON-NLS-1$
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_NAME,
                jdkVM.getName());
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE, 
                           jdkVM.getVMInstallType().getId());
            // The jar tool is the JRE's own: no class or module path (the current JDT would put
            // the JRE's jrt-fs.jar on the module path, which stops the VM).
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY,
                    (getTempDir().toOSString() )); 
            wc.setAttribute(IDebugUIConstants.ATTR_LAUNCH_IN_BACKGROUND, false);
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME,
                    "sun.tools.jar.Main"); //$NON-NLS-1$
            // Example arguments: "uf plugin.jar -C /tmp/jamaica_plugin
            // com/norrerel/jamaica/eclipse/options/BuilderOptions.class". "uf" updates the named jar,
            // which resolves against the working directory and so means the copy in the temp dir.
            // "-C" makes the entry path relative to the temp dir, so the class is stored under its
            // package path.
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS,
                new StringBuffer( "uf ") //$NON-NLS-1$
                .append(pluginJAR)
                .append(" -C ")    //$NON-NLS-1$ 
                .append(getTempDir().toOSString()) 
                .append(" ") // $NON-NLS-1$
                .append(BUILDER_GUI_CLASS ).toString());
           

            ILaunch launch = wc.launch("run", null); //$NON-NLS-1$
            // The launch returns while the process is still running, and the exit value can only
            // be read after termination, so poll every 500 ms.
            while (!launch.isTerminated()) {
                Thread.sleep(500);
            }
            // The first process of the launch is the jar tool.
            if (launch.getProcesses()[0].getExitValue() != 0) {
                showErrorDialog(Messages.getString("PluginConfigurator.17"));   //$NON-NLS-1$
                return false; 
            } else {
                try {
                copyFile(getTempDir().append(pluginJAR).toFile(), 
                        getPluginBundlePath().toFile());
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return false;
                }
                return true;
            }
        
        } catch (CoreException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    private boolean compileClass(ILaunchConfiguration configuration) {
        
        String javaFile="";
        boolean rc = true;
        try {
          javaFile = configuration.getAttribute(ATTR_OUTPUT_FILE, (String)null);
           
          // The classpath is the plugin bundle, so the generated source can use plugin classes.
          // "-d" writes the class under its package directories in the temp dir, which is where
          // BUILDER_GUI_CLASS expects it. A return of true means success.
          rc = (Main.compile(
                new StringBuffer("-nowarn -cp ") //$NON-NLS-1$
                .append(getPluginBundlePath().toOSString())
                .append(" -d ") //$NON-NLS-1$
                .append(getTempDir().toOSString())
                .append(" ") //$NON-NLS-1$
                .append(javaFile)
                .toString()));
          if (!rc) {
              showErrorDialog(
                      Messages.getString("PluginConfigurator.23")); //$NON-NLS-1$
              return false;
          }
      
    }
        catch (CoreException e) {
            e.printStackTrace();
            return false;
        }
        return rc;
    }
    /**
     * create a standard launch configuration
     * 
     * @param launchName
     * @param element
     * @return <code>ILaunchConfigurationWorkingCopy</code>
     * @throws CoreException
     */
    private ILaunchConfigurationWorkingCopy createBuilderLaunchConfiguration(String launchName, String element)
            throws CoreException {

        ILaunchManager manager = DebugPlugin.getDefault()
                .getLaunchManager();
        ILaunchConfigurationType type = manager
                .getLaunchConfigurationType(
                        "org.eclipse.ui.externaltools.ProgramLaunchConfigurationType"); //$NON-NLS-1$
        ILaunchConfigurationWorkingCopy wc = null;
        try {
            wc = type.newInstance(null, launchName);
        } catch (CoreException e) {
            e.printStackTrace();
            JamaicaPlugin.log(e);
            throw e;
        }
        
        
        //file the builder writes its output to
        String outfile = getOutputFileLocation(element);
        // The output path is kept on the configuration so that runBuilder and compileClass can
        // read it back later.
        wc.setAttribute(ATTR_OUTPUT_FILE, outfile); 
        
        //builder executable
        wc.setAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION", //$NON-NLS-1$
                BuilderLaunchUtils.findBuilderExecutable(jamaicaHome)); 
               

        // Example: "-Xprogramname=jamaica -XcreateEclipsePlugin=gui
        // -XeclipsePluginOutput=/tmp/jamaica_plugin/BuilderOptions.java".
        wc.setAttribute("org.eclipse.ui.externaltools.ATTR_TOOL_ARGUMENTS", //$NON-NLS-1$
                new StringBuffer( "-Xprogramname=jamaica -XcreateEclipsePlugin=") //$NON-NLS-1$
                .append(element)
                .append(" -XeclipsePluginOutput=")//$NON-NLS-1$ 
                .append(outfile)
                .toString() );
        
        wc.setAttribute("org.eclipse.ui.externaltools.ATTR_WORKING_DIRECTORY", //$NON-NLS-1$
                getTempDir().toOSString());
        wc.setAttribute(IDebugUIConstants.ATTR_LAUNCH_IN_BACKGROUND, false);
        wc.setAttribute("org.eclipse.ui.externaltools.ATTR_CAPTURE_OUTPUT", false); //$NON-NLS-1$
                
        BuilderLaunchUtils.addEnvironmentVariables(wc);
        
        return wc;
    }
    
    private String getOutputFileLocation(String element) {
        IPath outfile;
        // Only the gui element writes to the temp dir for compiling. Any other element writes
        // infopops.xml into the bundle's doc directory.
        if(element.equals(BUILDER_GUI)){
                outfile = getTempDir().append("BuilderOptions.java");
        }
        else {
            outfile = getPluginBundlePath().append("doc").append("infopops.xml");
        }
        
        return outfile.toOSString();
    }
    
    
    private IPath getTempDir() {
        
        // Example: "/tmp/jamaica_plugin". It is created on demand on every call, so each caller
        // sees an existing directory.
        IPath tmpDir =  new Path(System.getProperty("java.io.tmpdir")).append("jamaica_plugin"); //$NON-NLS-1$ //$NON-NLS-2$
        
        
        // fall back to the system temp dir if the subdirectory cannot be created
        File f = new File( tmpDir.toOSString());
        if (!f.exists()) {
            if (!f.mkdir()) {
                // mkdir creates only the last level, so this falls back when the system temp dir
                // is not writable.
                tmpDir = tmpDir.removeLastSegments(1);
            }
        }
        
        return tmpDir;
    }
    
    /**
     * @param dir directory to be deleted recursively
     */
    private void deleteTempDir(File dir) {
        // Children are deleted first because File.delete fails on a non-empty directory. Failed
        // deletes are not reported.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                deleteTempDir(new File(dir, children[i]));
            }
        }
        
        dir.delete();
        
    }
    
    /**
     * get the path of the plugin bundle (root dir or jar)
     * @return <code>IPath</code>
     */
     private IPath getPluginBundlePath() {
        URL installURL = JamaicaPlugin.getDefault().getBundle().getEntry("/"); //$NON-NLS-1$
        URL localURL = null;
        try {
            localURL = Platform.resolve(installURL);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Example for a jar bundle: the resolved URL "jar:file:/x/plugin.jar!/" gives the path
        // "file:/x/plugin.jar!/". Dropping the 5 characters of "file:" and everything from "!"
        // leaves "/x/plugin.jar". A directory bundle "file:/x/plugin/" already gives "/x/plugin/".
        String s = localURL.getPath();
        if (s.startsWith("file:")) { //$NON-NLS-1$
            s = s.substring(5);
        }
        // Only a "!" after the first character cuts the path.
        if (s.indexOf("!")>0) { //$NON-NLS-1$
            s=s.substring(0,s.indexOf("!")); //$NON-NLS-1$
        }

        if (debug) System.out.println("[PluginConfigurator.getPluginBundlePath]: plugin bundle path: " + s); //$NON-NLS-1$
        return new Path(s);       
   }
    
    /**
     * check if all requirements are met (e.g. file being rw)
     * @param monitor
     * @return <code>true</code> if preconditions are met, <code>false</code> otherwise
     */
    private boolean checkPreconditions(IProgressMonitor monitor) {
        String error = null;
        
        /******************************************
         * Check file system permissions
         ******************************************/
        monitor.subTask(Messages.getString("PluginConfigurator.32")); //$NON-NLS-1$
        /* Tmp dir must be write permitted */
        String path = getTempDir().toOSString();
        if (debug) System.out.println("[PluginConfigurator.checkPreconditions]: tmp dir: " + path); //$NON-NLS-1$
        if (!new File(path).canWrite()) {
            error = MessageFormat.format(Messages
                    .getString("PluginConfigurator.33"), new String[] { path //$NON-NLS-1$
            });
        }
        monitor.worked(3);
        
         /* plugin jar must be read and write permitted */
        if (debug) System.out.println("[PluginConfigurator.checkPreconditions]: path of plugin jar: " + getPluginBundlePath().toOSString()); //$NON-NLS-1$
        path=getPluginBundlePath().toOSString();
        if (!new File(path).canRead()) {
            error = MessageFormat.format(Messages
                    .getString("PluginConfigurator.35"), new String[] { path //$NON-NLS-1$
            });
        }
        // The bundle is overwritten in place, so write access is needed as well as read. For a
        // missing path, canWrite returns false.
        if (!new File(path).canWrite()) {
            error = MessageFormat.format(Messages
                    .getString("PluginConfigurator.36"), new String[] { path //$NON-NLS-1$
            });
        }
        monitor.worked(4);
           
        monitor.worked(3);
        
        if (error!=null) {
            showErrorDialog(error);
            return false;
        }
        return true;
    }
    
    /**
     * run the builder with a given configuration
     * @param configuration
     * @return <code>true</code> on success, <code>false</code> otherwise
     */
    private boolean runBuilder(ILaunchConfigurationWorkingCopy configuration) {
        try {            
            ILaunch launch = configuration.launch("run", null); //$NON-NLS-1$
            while (!launch.isTerminated()) {
                Thread.sleep(200);
            }
            if (launch.getProcesses()[0].getExitValue() != 0) {
                // A .java output means the options step and anything else means the help step. The
                // ".java" default makes a missing attribute pick the first message.
                String outfile = configuration.getAttribute(ATTR_OUTPUT_FILE,  ".java");  //$NON-NLS-1$
                if (outfile.endsWith(".java")) {
                    showErrorDialog(Messages.getString("PluginConfigurator.41"));   //$NON-NLS-1$
                } else {
                    showErrorDialog(Messages.getString("PluginConfigurator.42"));   //$NON-NLS-1$
                }
                return false;
            }
            return true;
        } catch (CoreException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        return false;
    }
   
    /**
     * copy a file
     * 
     * @param source
     *            <code>File</code>
     * @param dest
     *            <code>File</code>
     * @throws IOException
     */
    private void copyFile(File source, File dest) throws IOException {

        //check if target dir exists and create if not
        String df = dest.getAbsolutePath();
        // This derives the parent directory from the absolute destination path, and its missing
        // levels are created.
        String dp = df.substring(0, df.lastIndexOf(File.separator));
        File f = new File(dp);
        if (!f.isDirectory()) {
            f.mkdirs();
        }

        FileChannel in = null, out = null;
        try {
            in = new FileInputStream(source).getChannel();
            // FileOutputStream creates the destination or truncates an existing one before
            // copying.
            out = new FileOutputStream(dest).getChannel();

            in.transferTo(0, in.size(), out);
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();

        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
     */
    public void run(IProgressMonitor monitor)
        throws InvocationTargetException, InterruptedException {
       
        boolean rc = true;
        // The work units reported are 10 in checkPreconditions and 60 in
        // createBuilderOptionsClass.
        monitor.beginTask(Messages.getString("PluginConfigurator.43"), 100); //$NON-NLS-1$
        
        if (monitor.isCanceled()) {
            return;
        }      
        
        rc = checkPreconditions(monitor);
   
        if (monitor.isCanceled() || !rc) {
            return;
        }
        
        rc = createBuilderOptionsClass(monitor);
    
        if (monitor.isCanceled() || !rc) {
            return;
        }
       
       
        monitor.done();
        return;    
        
    }
    
    
           
    private void showErrorDialog(final String error) {

        // asyncExec runs the dialog on the UI thread and returns at once. The caller goes on
        // without waiting for the user.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                Shell shell = new Shell();
                try {
                    MessageDialog.openError(shell, Messages
                            .getString("PluginConfigurator.45") ,  //$NON-NLS-1$
                            error);
                } finally {
                    shell.dispose();
                }
            }
        });
    }
}
