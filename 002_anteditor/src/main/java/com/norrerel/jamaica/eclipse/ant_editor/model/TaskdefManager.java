/*
 * Keeps the taskdef wrappers of a project file, keyed by taskdef name, and answers which VM
 * distribution, tool type and tool options a named taskdef is bound to. Adding builds a new
 * taskdef element from the distribution's tool classpath, replaces any tag of the same name and
 * notifies listeners. Each constructed TaskdefTag validates its classpath and registers itself as
 * a listener on this manager. Clearing also resets the shared unbound-taskdef prompt state kept in
 * TaskdefTag.
 */
package com.norrerel.jamaica.eclipse.ant_editor.model;

import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.ToolType;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;

import java.util.List;

import org.w3c.dom.Element;

public class TaskdefManager extends ModelPartManager<TaskdefTag> {

	public TaskdefManager(ProjectFile parent) {
		super(parent);
	}

	public JamaicaVMDistribution getDistribution(String name) {
		return containsChunk(name) ? getTag(name).getDistribution() : null;
	}

	public ToolType getToolType(String name) {
		return containsChunk(name) ? getTag(name).getToolType() : null;
	}

	public IToolOptions getToolOptions(String name) {
		// Null when the name is unknown or unbound to a distribution; otherwise the distribution
		// is asked for options matching the taskdef's tool type.
		return getDistribution(name) != null ? getDistribution(name).getToolOptions(getToolType(name)) : null;
	}

	public boolean isBound(String name) {
		if(containsChunk(name)) {
			// True only when the tag has a distribution that offers options for its tool.
			if(getTag(name).isBound()) {
				return true;
			}
		}

		return false;
	}

	public void addTaskdef(String name, JamaicaVMDistribution distribution, ToolType type) throws ModelException {
		// remove old taskdef if present to prevent duplicates in the doc tree
		removeTaskdef(name);

		Element newTaskTag=getProjectFile().getDocument().createElement("taskdef");

		newTaskTag.setAttribute("name", name);
		newTaskTag.setAttribute("classname", type.classname());
		newTaskTag.setAttribute("classpath",distribution.getToolOptions(type).getToolClasspath());

		TaskdefTag tdef = new TaskdefTag(newTaskTag, this);
		setTag(name, tdef);

		// Binding is run again now that the tag is registered under its name.
		tdef.validateClasspath();

		fireModelPartChanged(new ModelPartChangedEvent(this,
				ModelPartChangedEvent.ActionType.ADDED,
				ModelPartChangedEvent.ModelPartType.TASKDEF,
				name));
	}

	/**
	 * Builds and validates a tag without storing it in this manager or firing an ADDED event.
	 */
	public TaskdefTag addTaskdefInternal(String name, JamaicaVMDistribution distribution, ToolType type) throws ModelException {

		Element newTaskTag=getProjectFile().getDocument().createElement("taskdef");

		newTaskTag.setAttribute("name", name);
		newTaskTag.setAttribute("classname", type.classname());
		newTaskTag.setAttribute("classpath",distribution.getToolOptions(type).getToolClasspath());

		TaskdefTag tdef = new TaskdefTag(newTaskTag, this);

		return tdef;
	}

	/**
	 * Validate all taskdefs.
	 */
	public void validateTaskdefs() {
		// Revalidates each stored taskdef, for example once properties its classpath refers to
		// have been set.
		List<String> knownTaskdefs = getNames();
		for(String curTask : knownTaskdefs) {
			getTag(curTask).validateClasspath();
		}
	}

	public void removeTaskdef(String name) {
		if(removeChunk(name)) {
			fireModelPartChanged(new ModelPartChangedEvent(this,
					ModelPartChangedEvent.ActionType.REMOVED,
					ModelPartChangedEvent.ModelPartType.TASKDEF,
					name));
		}
	}

	@Override
	public void doClear() {
		super.doClear();

		// re-initialise globals in TaskdefTag class
		TaskdefTag.askUserOnUnboundTaskdef = true;
		// A selection of -1 means no cached answer, so the next unbound taskdef prompts the user
		// again.
		TaskdefTag.unboundTaskdefDialogSelection = -1;
	}

}
