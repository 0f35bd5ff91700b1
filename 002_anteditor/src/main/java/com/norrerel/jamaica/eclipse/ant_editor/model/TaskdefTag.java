package com.norrerel.jamaica.eclipse.ant_editor.model;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.ToolType;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;
import com.norrerel.jamaica.eclipse.launcher.LauncherPlugin;
import com.norrerel.jamaica.eclipse.launcher.NullOptions;

import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A wrapper for &lt;taskdef&gt; tags in Ant.
 * If the taskdef is for a known tool, the appropriate IToolOptions instance
 * is returned when requested.
 */
public class TaskdefTag extends Tag implements IModelPartChangedListener {

	/**
	 * Which tool does this taskdef provide?
	 * null - unknown
	 * builder, runner, etc
	 */
	private ToolType tool;

	/**
	 * If there is a distribution found matching this classpath,
	 * this holds a reference to it
	 */
	private JamaicaVMDistribution distribution;

	private Set<ProblemManager.Problem> problemList = new LinkedHashSet<>();

	/**
	 * This is shared by all taskdefs. -1 means no answer yet; otherwise it holds the dialog's
	 * return code.
	 */
	protected static int unboundTaskdefDialogSelection = -1;

	/**
	 * Once the user ticks "apply to all", this becomes false and the stored selection is reused
	 * without asking.
	 */
	protected static boolean askUserOnUnboundTaskdef = true;

	/**
	 * @param node
	 *            given by Tag constructor
	 * @param manager
	 *            the manager of this tag
	 * @throws ModelException
	 *             if no name attribute (mandatory)
	 *
	 * This also sets up this object as a listener to modelpart events in
	 * order to revalidate the classpath after the main <project> element
	 * has been read.
	 */
	public TaskdefTag(Node node, TaskdefManager manager)
			throws ModelException {
		super(node, null, manager);
		Element ele = (Element) node;
		String name = ele.getAttribute("name");  //NON-NLS-1
		if (name == null || (name.isEmpty() && !ele.getAttribute("classname").isEmpty())) {
			throw new ModelException(
					Messages.TaskdefTag_The___taskdef___tag_must_have_a___name___attribute);
		}
		// For now, assume unbound, not found.
		distribution = null;

		String classname = ele.getAttribute("classname");      //NON-NLS-1
		String classpath = ele.getAttribute("classpath");      //NON-NLS-1
		if (classname == null || classpath == null) {
			throw new ModelException(
					Messages.TaskdefTag_Taskdef_tag_does_not_specify_the___classname___and___classpath___attributes);
		}

		// The classname must be set first, because validateClasspath relies on the tool derived
		// from it.
		setClassname(classname);
		validateClasspath();

		// The listener is registered last. Later PROJECT events then revalidate once properties
		// are known.
		getManager().addListener(this);
	}

	/**
	 * Recalculates the current classpath, since the properties may not
	 * have been set on the first call.
	 */
	public void validateClasspath() {
		setClasspath(getClasspath());
	}

	@Override
	public String getName() {
		return ((Element) getNode()).getAttribute("name");   //NON-NLS-1
	}

	public String getClassname() {
		return ((Element) getNode()).getAttribute("classname");    //NON-NLS-1
	}

	public void setClassname(String classname) {
		((Element) getNode()).setAttribute("classname", classname);    //NON-NLS-1
		// The tool is re-derived on every change and is null for an unknown classname.
		tool = ToolType.valueOfClassname(classname);
	}

	public String getClasspath() {
		return ((Element) getNode()).getAttribute("classpath");    //NON-NLS-1
	}

	public boolean isBound() {
		if (distribution != null) {
			if (distribution.getToolOptions(tool) != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Sets the classpath and binds this taskdef to a matching VM
	 * distribution if one can be found.
	 *
	 * @param classpath the new classpath, null is treated as empty
	 */
	public void setClasspath(String classpath) {
		if(classpath == null) {
			classpath = "";
		}
		String taskdefDistroPath = null;
		JamaicaVMDistribution taskdefDistro = null;
		ProjectFile project = getManager().getProjectFile();
		ProblemManager probMan = project.getProblemManager();

		// Problems from the previous run are withdrawn so each validation reports afresh, without
		// duplicates.
		if (!problemList.isEmpty()) {
			for (ProblemManager.Problem curProb : problemList) {
				probMan.problemSolved(curProb);
			}
			problemList.clear();
		}

		PropertiesManager propMan = project.getPropertiesManager();
		Set<String> knownDistributions = JamaicaVMDistribution.distributions.keySet();

		/*
		 * If the classpath does NOT start with "${jamaica}", then we search up
		 * for a directory matching a known VM distribution.
		 *
		 * If path starts with "${jamaica}", do the procedure below.
		 */
		if (! classpath.startsWith("${jamaica}")) { //NON-NLS-1

			taskdefDistro = null;

			// resolution fails on malformed input, then use the raw classpath
			String resolvedClasspath;
			try {
				// Properties are resolved first, so "${x}/lib/a.jar" becomes a real path before it
				// is matched against distributions.
				resolvedClasspath = propMan.resolveStringWithProperties(classpath);
			} catch (ModelException e) {
				resolvedClasspath = classpath;
			}

			// See if up to four levels up is the path of a distribution
			for (int i = 1; i < 5 && taskdefDistro == null; i++) {
				IPath path = new Path(resolvedClasspath)
						.removeLastSegments(i);
				taskdefDistroPath = LauncherPlugin.normalize(path.toString());
				if (knownDistributions.contains(taskdefDistroPath)) {
					taskdefDistro = JamaicaVMDistribution
							.findOrSetup(taskdefDistroPath);
				}
			}

			if (taskdefDistro == null) {

				// if we haven't asked before, ask the user. Otherwise check
				// the cached value from before
				if (askUserOnUnboundTaskdef) {
					// need to do this in the UI thread
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							MessageDialogWithToggle unboundTaskdefDialog = MessageDialogWithToggle.openYesNoQuestion(AntEditorPlugin.getShell(),
									Messages.TaskdefTag_jamaica_warning_conflict_found,
									MessageFormat.format(Messages.TaskdefTag_classpath_does_not_seem_to_match_existing_distribution, getName()),
									Messages.TaskdefTag_apply_to_all_unbound,
									false,
									null,
									null);
							int userSelection = unboundTaskdefDialog.getReturnCode();
							boolean toggleState = unboundTaskdefDialog.getToggleState();
							unboundTaskdefDialogSelection = userSelection;
							askUserOnUnboundTaskdef = !toggleState;
						}
					});
				}

				// 2 is Yes.
				if (unboundTaskdefDialogSelection == 2) {
					// A bare "${jamaica}" sends the taskdef into the rebinding branch below. Any
					// original path suffix is discarded there.
					classpath = "${jamaica}";	//NON-NLS-1
				} else {
					// Any other answer, including a cached one, leaves the classpath unchanged and
					// records a problem.
					problemList.add(probMan.reportProblem(
							Messages.TaskdefTag_Configured_Jamaica_tasks,
							MessageFormat.format(Messages.TaskdefTag_Cannot_find_matching_VM, getName()),
							2,
							null));
				}
			}
		}

		/*
		 * Reached if the classpath starts with "${jamaica}", either
		 * originally or after the user agreed to bind it.
		 *
		 * This is where the taskdef is made suitable for the current ProjectJRE
		 * by replacing the VM distribution with "${jamaica}"
		 */
		if (classpath.startsWith("${jamaica}")) {	//NON-NLS-1

			// Rebinding is possible only when the project JRE is a Jamaica VM.
			if (project.hasJamaicaJRE()) {
				taskdefDistroPath = project.getProjectJRELocation();
				taskdefDistro = JamaicaVMDistribution
						.findOrSetup(taskdefDistroPath);

				if (taskdefDistro == null) {
					problemList.add(probMan.reportProblem(
							Messages.TaskdefTag_Configured_Jamaica_tasks,
							MessageFormat.format(Messages.TaskdefTag_No_vm_distro_for_ProjectJRE, getName()),
							2,
							null));
				} else {
					IToolOptions toolOpts = taskdefDistro.getToolOptions(tool);
					if (toolOpts == null) {
						problemList
								.add(probMan
										.reportProblem(
												Messages.TaskdefTag_Configured_Jamaica_tasks,
												MessageFormat
												.format(Messages.TaskdefTag_No_tool_options, getName(),
														tool != null ? tool.toolname() : getClassname()),
														2,
														null));
					} else {
						String toolcp = toolOpts
								.getToolClasspath();
						// The distribution path is swapped for the property. With JRE "/opt/vm",
						// "/opt/vm/lib/x.jar" becomes "${jamaica}/lib/x.jar".
						classpath = toolcp.replace(taskdefDistroPath,
								"${jamaica}");	//NON-NLS-1
					}
				}
			} else {
				problemList
						.add(probMan
								.reportProblem(
										Messages.TaskdefTag_Configured_Jamaica_tasks,
										MessageFormat
										.format(Messages.TaskdefTag_ProjectJRE_is_no_Jamaica_VM, getName()),
										2,
										null));
			}
		}

		// Moving from no distribution to one does not count as a change on its own. Only a switch
		// away from a bound distribution, or different classpath text, does.
		boolean changed = ((distribution != null && distribution != taskdefDistro) || ! getClasspath().equals(classpath));
		// This is assigned even when null, which unbinds the taskdef.
		distribution = taskdefDistro;

		// Every call fires exactly one event: CHANGED when the attribute is rewritten, otherwise
		// READ_COMPLETE.
		if (changed) {
			((Element) getNode()).setAttribute("classpath", classpath);    //NON-NLS-1
			getManager()
					.fireModelPartChanged(
							new ModelPartChangedEvent(
									this,
									ModelPartChangedEvent.ActionType.CHANGED,
									ModelPartChangedEvent.ModelPartType.TASKDEF,
									getName()));
		} else {
			// notify listeners that this has been successfully read
			getManager().fireModelPartChanged(
					new ModelPartChangedEvent(
							this,
							ModelPartChangedEvent.ActionType.READ_COMPLETE,
							ModelPartChangedEvent.ModelPartType.TASKDEF,
							getName()));
		}
	}

	public IToolOptions getToolOptions() {
		if(isBound()) {
			return distribution.getToolOptions(tool);
		}

		// An unbound taskdef returns a shared NullOptions rather than null.
		return nullToolOptions;
	}

	public ToolType getToolType() {
		return tool;
	}

	public JamaicaVMDistribution getDistribution() {
		return distribution;
	}

	@Override
	public void dispose() {
		// Problems are withdrawn and listening stops, so a discarded tag is no longer revalidated.
		if(!problemList.isEmpty()) {
			for (ProblemManager.Problem curProb: problemList) {
				getManager().getProjectFile().getProblemManager().problemSolved(
						curProb);
			}
			problemList.clear();
		}

		getManager().removeListener(this);
	}

	private static final IToolOptions nullToolOptions = new NullOptions();
	public void modelPartChanged(ModelPartChangedEvent event) {
		// Only PROJECT events trigger revalidation. TASKDEF events, including those fired by
		// setClasspath, are ignored, which keeps validation from re-entering itself.
		if (event.getPart() == ModelPartChangedEvent.ModelPartType.PROJECT) {
			if (event.getAction() == ModelPartChangedEvent.ActionType.READ_COMPLETE ||
					event.getAction() == ModelPartChangedEvent.ActionType.CHANGED) {
				// rerun classpath validation because the properties may now be set
				validateClasspath();
			}
		}
	}
}
