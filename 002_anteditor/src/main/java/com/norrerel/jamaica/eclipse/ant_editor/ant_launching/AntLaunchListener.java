package com.norrerel.jamaica.eclipse.ant_editor.ant_launching;

import com.norrerel.jamaica.eclipse.ant_editor.editors.JamaicaAntEditor;
import com.norrerel.jamaica.eclipse.ant_editor.model.ExecChunk;
import com.norrerel.jamaica.eclipse.ant_editor.model.ExecChunkManager;
import com.norrerel.jamaica.eclipse.ant_editor.model.InteractiveTargetChunk;
import com.norrerel.jamaica.eclipse.ant_editor.model.ProblemManager;
import com.norrerel.jamaica.eclipse.ant_editor.model.ProjectFile;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunkManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.IStreamsProxy;

/**
 * This class is responsible for listening on Ant launches of the linked
 * <code>JamaicaAntEditor</code>, i.e. for availability of
 * Ant build launches and for issues reported during the builds.
 * 
 * When an Ant build is launched or ends, its <code>ILaunch</code> can be compared
 * to the <code>ILaunch</code>es which are currently known by this class via
 * the variable <code>activeLaunches</code>. As long as a corresponding <code>ILaunch</code>
 * exists, the build therefore seems to be still running.
 * 
 * The output of the approved <code>ILaunch</code>es is collected and,
 * when they terminate, Jamaica Builder errors and warnings found in it
 * are reported as problems of the launched target.
 */
public class AntLaunchListener implements ILaunchesListener2 {

  /**
   * Matches builder lines such as "** warning jamaicabuilder: Foo", which gives group 1 "warning"
   * and group 2 "Foo". The lazy part stops at the first colon, and the message runs only to the
   * end of the line. Mixed case such as "Error" does not match.
   */
  private static final String BUILDER_ISSUE_REGEX = "\\*\\* (error|ERROR|warning|WARNING) jamaica.*?:[ ]?(.+)";

  /**
   * Process types are compared by simple class name, so no compile-time reference to the Ant
   * process classes is needed.
   */
  private static final String ANT_PROC_NAME_REMOTE = "RemoteAntRuntimeProcess";

  private static final String ANT_PROC_NAME_LOCAL = "AntProcess";

  private JamaicaAntEditor jamAntEditor_ = null;

  // launches of the linked editor mapped to the listener on their Ant process

  private Map<ILaunch, AntProcessListener> activeLaunches = new HashMap<ILaunch, AntProcessListener>();

  /**
   * activeLaunches maps each launch of this editor to the listener on its Ant process. A null
   * value means the launch has been seen but its process is not hooked yet.
   */
  public AntLaunchListener(JamaicaAntEditor jae) {
    jamAntEditor_ = jae;
  }

  
  /**
   * Indicates, whether the current <code>ILaunch</code> has been
   * launched by the associated <code>JamaicaAntEditor</code>.
   * This is only true, if this <code>ILaunch</code>
   * is marked as a JAE launch and its location is our Ant build file.
   * 
   * @return <code>true</code> if the <code>ILaunch</code> was launched
   *         via the linked <code>JamaicaAntEditor</code> and is also an
   *         Ant build, otherwise <code>false</code>.
   */
  private boolean isLaunchOfLinkedJAE(ILaunch launch) {
    // Both the JAE marker and a matching build file location are required. A launch of another JAE
    // editor on a different file is therefore ignored.
    String locLaunch = null;
    IPath pathLaunch = Path.EMPTY;
    IPath pathJAE = Path.EMPTY;
    boolean isJAELaunch = false;
    boolean isSameJAE = false;
    AntLaunchConfigurator confer = AntLaunchConfigurator.getInstance();

    try {
      isJAELaunch = confer.isAntEditorLaunch(launch.getLaunchConfiguration());
      // If either read throws, locLaunch stays null and the launch is rejected.
      locLaunch = confer.getLocation(launch.getLaunchConfiguration());
    } catch (CoreException e) {
      // Treat the launch as not belonging to the JAE.
    }

    if (locLaunch == null) {
      return false;
    }

    pathLaunch = new Path(locLaunch);
    pathJAE = jamAntEditor_.getFile().getLocation();
    // The configured location is compared as a path with the editor file's location.
    isSameJAE = pathJAE.equals(pathLaunch);

    if (isJAELaunch && isSameJAE) {
      return true;
    }

    return false;
  }

  /**
   * Returns a <code>List</code> of <code>String</code>s which represent the
   * names of <code>Target</code>s the given <code>launch</code> should execute.
   * If the targets can't be read from the given <code>launch</code>, an empty
   * list is returned.
   * 
   * @return a list of <code>Target</code>s which should be executed within
   *         the given <code>launch</code> as launch naming strings.
   */
  private List<String> getAntTargets(ILaunch launch) {
      // If reading the targets fails, an empty list is returned, which getClickedAntTargetName
      // treats as the default target.
      List<String> executedAntTargets =
          Arrays.asList(new String[0]);

    try {
      executedAntTargets =
              AntLaunchConfigurator.getInstance().getAntTargets(launch.getLaunchConfiguration());
    } catch (CoreException e) {
      executedAntTargets = Arrays.asList(new String[0]);
    }

    return executedAntTargets;
  }


  /**
   * Returns the name of the Ant target with the given <code>targetList</code>
   * which is supposed to be the target that has been clicked.
   * The clicked Ant target is the first of the launched Ant targets.
   * If <code>targetList</code> is empty, the default target has been launched.
   * 
   * @return the name of the Ant target given via the <code>ILaunch</code>.
   */
  private String getClickedAntTargetName(List<String> targetList) {
      String retval = "";
      
    // An empty target list means Ant ran the project's default target.
    if (targetList.isEmpty()) {
      // default has been launched
      retval = ProjectFile.getInstance(jamAntEditor_.getFile()).
                  getDefaultTarget();
    } else {
        retval = targetList.get(0);
    }
    
    return retval;
  }

  /**
   * Handler for removed <code>ILaunch</code>es. For launches of the linked
   * <code>JamaicaAntEditor</code>, the stream listeners on the Ant process
   * are unhooked.
   */
  public void launchesRemoved(ILaunch[] launches) {
    for (ILaunch curLaunch : launches) {
      if (isLaunchOfLinkedJAE(curLaunch) == false) {
        // don't mind
        continue;
      }

      // Yields null if the launch was never hooked or launchesTerminated already removed it.
      AntProcessListener apl = activeLaunches.remove(curLaunch);
      if (apl == null)
        continue; // don't mind either

      // stop collecting the process output
      apl.unhookStreamListeners();
    }
  }

  /**
   * Starts listening on the Ant processes of new launches of the linked
   * editor and clears the problems of the launched target.
   * 
   * @param launches the added launches
   */
  public void launchesAdded(ILaunch[] launches) {
    ProjectFile project = ProjectFile.getInstance(jamAntEditor_.getFile());
    List<String> executedAntTargets = null;

    for (int i = 0; i < launches.length; i++) {
      ILaunch curLaunch = launches[i];

      if (isLaunchOfLinkedJAE(curLaunch) == true) {
        executedAntTargets = getAntTargets(curLaunch);

        // will clear these later.
        String clickedTargetName = getClickedAntTargetName(executedAntTargets);

        // Records the launch first, so launchesChanged can hook its process later if the launch
        // has no processes yet.
        activeLaunches.put(curLaunch, null);

        // If we have launch children,
        // we can add our process listener
        if (curLaunch.hasChildren()) {
          if (activeLaunches.get(curLaunch) == null) {
            // Only the first process of the launch is inspected.
            String antProcName =
                    curLaunch.getProcesses()[0].getClass().getSimpleName();
            // For any other process type the entry stays null, and launchesTerminated then skips
            // the launch.
            if (antProcName.equals(ANT_PROC_NAME_LOCAL) == true ||
                    antProcName.equals(ANT_PROC_NAME_REMOTE) == true) {
              activeLaunches.put(curLaunch,
                      new AntProcessListener(curLaunch.getProcesses()[0]));
            }
          }
        }

        // The following implies that the build is launched through
        // the JAE. So unlaunched build will not clear the markers.
        ToolChunk buildTarget =
                project.getToolChunkManager().getTag(clickedTargetName);
        if (buildTarget == null) {
          ExecChunk launchTarget =
            project.getExecChunkManager().getTag(clickedTargetName);
          if (launchTarget != null) {
            launchTarget.clearProblems();
          }
        } else {
          buildTarget.clearProblems();
        }
      }
    }
  }

  public void launchesChanged(ILaunch[] launches) {
    for (int i = 0; i < launches.length; i++) {
      ILaunch curLaunch = launches[i];

      if (isLaunchOfLinkedJAE(curLaunch) == false)
        // don't mind
        continue;

      // A launch first seen through a change event is recorded here too.
      if (activeLaunches.containsKey(curLaunch) == false) {
        activeLaunches.put(curLaunch, null);
      }

      if (curLaunch.hasChildren()) {
        if (activeLaunches.get(curLaunch) == null) {
          String antProcName =
                  curLaunch.getProcesses()[0].getClass().getSimpleName();
          if (antProcName.equals(ANT_PROC_NAME_LOCAL) == true ||
                  antProcName.equals(ANT_PROC_NAME_REMOTE) == true) {
            activeLaunches.put(curLaunch,
                    new AntProcessListener(curLaunch.getProcesses()[0]));
          }
        }
      }

    }
  }

  public void launchesTerminated(ILaunch[] launches) {
    final Pattern issuePattern = Pattern
            .compile(BUILDER_ISSUE_REGEX);
    
      ProjectFile project = ProjectFile.getInstance(jamAntEditor_.getFile());
      List<String> executedAntTargets = null;
    
    for (int i = 0; i < launches.length; i++) {
      ILaunch curLaunch = launches[i];

      if (isLaunchOfLinkedJAE(curLaunch) == false)
        continue;

      // Kind of impossible. But you never know...
      if (activeLaunches.get(curLaunch) == null)
        continue;

      executedAntTargets = getAntTargets(curLaunch);
      String clickedTargetName = getClickedAntTargetName(executedAntTargets);

      InteractiveTargetChunk clickedAntTarget;

      activeLaunches.get(curLaunch).getErrString();
      activeLaunches.get(curLaunch).getOutString();
      // Builder issues are searched only in the collected warning stream.
      String warnMsg = activeLaunches.get(curLaunch).getWarnString();
      
      // We have to unhook the logistics.
      activeLaunches.remove(curLaunch).unhookStreamListeners();

      ArrayList<ProblemManager.Problem> probList = new ArrayList<ProblemManager.Problem>();
      ProblemManager probMan = project.getProblemManager();
      ToolChunkManager toolTargetMan = project.getToolChunkManager();
      ExecChunkManager execTargetMan = project.getExecChunkManager();

      // Warning or Error?
      Matcher issueMatcher;
      String issueKind;
      String issueMessage;

      { // Jamaica Build Tool-Chunks
        // If no warning monitor could be attached, warnMsg is empty and no problems are found. The
        // target still receives the empty list.
        issueMatcher = issuePattern.matcher(warnMsg);
        while (issueMatcher.find()) {
          issueKind = issueMatcher.group(1);
          issueMessage = issueMatcher.group(2);

          // "error" in either case becomes SEVERITY_ERROR, and every other match becomes
          // SEVERITY_WARNING.
          probList.add(probMan.reportProblem("Jamaica Builder / " +
                  "Ant target '" + clickedTargetName + "'", issueMessage, 
                  (issueKind.equalsIgnoreCase("error")) ? IMarker.SEVERITY_ERROR
                          : IMarker.SEVERITY_WARNING));
        }

        clickedAntTarget = toolTargetMan.getTag(clickedTargetName);
        if (clickedAntTarget == null) {
          clickedAntTarget = execTargetMan.getTag(clickedTargetName);
        }
      }

      // Here we have to set the problems
      if (clickedAntTarget != null) {
        // If neither manager knows the clicked target, the problems are still passed through
        // reportProblem but attached to no target.
        clickedAntTarget.addProblems(probList);
      }
    } // END for (launches)
  }

  /**
   * This class collects the output, error and warning streams of an
   * <code>AntProcess</code>.
   */
  static class AntProcessListener {
    private StringBuilder errString_ = new StringBuilder();
    private StringBuilder outString_ = new StringBuilder();
    private StringBuilder warnString_ = new StringBuilder();

    private IStreamMonitor errMonitor;
    private IStreamMonitor outMonitor;
    private IStreamMonitor warnMonitor;
    private IStreamListener errListener;
    private IStreamListener outListener;
    private IStreamListener warnListener;

    class AntProcessStreamListener implements IStreamListener {
      private StringBuilder stringBuilder_;

      public AntProcessStreamListener(StringBuilder sb) {
        stringBuilder_ = sb;
      }

      /**
       * Callback-method for processing any text that will be appended
       * to the collected stream content.
       * 
       * @param text
       *            the new text to be appended
       *            
       * @param monitor the stream that notifies the listener of changes
       */
      public void streamAppended(String text, IStreamMonitor monitor) {
        synchronized (stringBuilder_) {
          stringBuilder_.append(text);
        }
      }

    }

    /**
     * Constructor for our listener class that takes an already
     * launched <code>AntProcess</code>'s <code>IProcess</code>.
     * The constructor installs listeners to the Ant
     * process's warning, error and output streams.
     * 
     * @param p
     *            the <code>IProcess</code> to look on
     *            
     * @throws IllegalArgumentException
     *            if the passed process <code>IProcess</code>
     *            does not belong to an Ant process
     */
    public AntProcessListener(IProcess p) {

      // The same simple-name check as in the callers. Any other process type is rejected with an
      // exception.
      if (p.getClass().getSimpleName().equals(ANT_PROC_NAME_LOCAL) == false &&
          p.getClass().getSimpleName().equals(ANT_PROC_NAME_REMOTE) == false) {
        throw new IllegalArgumentException("Passed process must be of type " + "'"
                + ANT_PROC_NAME_LOCAL + "'" + " or " + "'" + ANT_PROC_NAME_REMOTE + "'" + ".");
      }

      IStreamsProxy streamProxy = p.getStreamsProxy();

      // Required because the warning monitor is looked up by name on this proxy class.
      if (streamProxy.getClass().getSimpleName().equals("AntStreamsProxy") == false) {
        throw new IllegalArgumentException("Streams proxy of AntProcess must be AntStreamsProxy.");
      }

      this.warnListener = new AntProcessStreamListener(warnString_);
      try {
        // getWarningStreamMonitor is not part of IStreamsProxy, so it is called reflectively. On
        // failure warnMonitor stays null and the warning text stays empty.
        Method getter = streamProxy.getClass().getMethod("getWarningStreamMonitor");
        Object wsm = getter.invoke(streamProxy);
        this.warnMonitor = (IStreamMonitor)wsm;
        warnMonitor.addListener(warnListener);
      } catch (Exception e) {
        // Do nothing; no warning stream monitor available.
      }

      this.errListener = new AntProcessStreamListener(errString_);
      this.errMonitor = streamProxy.getErrorStreamMonitor();
      errMonitor.addListener(errListener);

      this.outListener = new AntProcessStreamListener(outString_);
      this.outMonitor = streamProxy.getOutputStreamMonitor();
      outMonitor.addListener(outListener);

    }

    public String getErrString() {
      synchronized (errString_) {
        return errString_.toString();
      }
    }

    public String getOutString() {
      synchronized (outString_) {
        return outString_.toString();
      }
    }

    public String getWarnString() {
      synchronized (warnString_) {
        return warnString_.toString();
      }
    }

    public void unhookStreamListeners() {
      outMonitor.removeListener(outListener);
      errMonitor.removeListener(errListener);
      // warnMonitor is null when the reflective lookup in the constructor failed.
      if (warnMonitor != null) {
        warnMonitor.removeListener(warnListener);
      }
    }

  }

}
