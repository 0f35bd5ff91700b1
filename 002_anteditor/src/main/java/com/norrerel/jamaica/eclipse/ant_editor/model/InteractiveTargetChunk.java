/*
 * Keeps a target chunk's set of reported problems and tells registered listeners when that set, or
 * the depends, if or unless attribute, changes. Every change goes through fireModelPartChanged.
 * That method does nothing while notification is switched off by setListenerNotificationState, and
 * it skips the listener the event just came from, found by comparing with the event's last hop.
 * ModelPartManager.setTag registers the manager as a listener, so chunk events travel on to the
 * manager's own listeners.
 */
package com.norrerel.jamaica.eclipse.ant_editor.model;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

import com.norrerel.jamaica.eclipse.ant_editor.model.ModelPartChangedEvent.ActionType;
import com.norrerel.jamaica.eclipse.ant_editor.model.ModelPartChangedEvent.ModelPartType;
import com.norrerel.jamaica.eclipse.ant_editor.model.ProblemManager.Problem;

public abstract class InteractiveTargetChunk extends TargetChunk {

	/**
	 * Read and written only under activeLock; while false, fireModelPartChanged returns without
	 * notifying anyone.
	 */
	private boolean active = true;
	private Object activeLock = new Object();

	/**
	 * Set once in the constructor from the runtime class, and used as the part type of problem
	 * events.
	 */
	protected ModelPartType partType = null;

	/**
	 * A LinkedHashSet keeps insertion order and ignores duplicates, so re-adding a known problem
	 * returns false and fires no event.
	 */
	private Set < Problem > problems;
	private Set < IModelPartChangedListener > listeners;

	public InteractiveTargetChunk(Node node, ModelPartManager <? > parent)
	throws ModelException {
		super(node, parent);
		problems = new LinkedHashSet < Problem > ();
		listeners = new LinkedHashSet < IModelPartChangedListener > ();

		// The instanceof tests run on the real subclass being constructed; any subclass other than
		// ToolChunk or ExecChunk is classified as TARGET_CHUNK.
		if (this instanceof ToolChunk) {
			partType = ModelPartType.TOOL_CHUNK;
		} else if (this instanceof ExecChunk) {
			partType = ModelPartType.EXEC_CHUNK;
		} else {
			partType = ModelPartType.TARGET_CHUNK;
		}
	}

	/**
	 * Fires one PROBLEM-ADDED event for the whole list, and only if at least one problem was new.
	 */
	public boolean addProblems(List < Problem > probList) {
		boolean changed = problems.addAll(probList);
		if (changed) {
			fireModelPartChanged(new ModelPartChangedEvent(this, ActionType.CHANGED, partType, "PROBLEM-ADDED")); //$NON-NLS-1$
		}
		return changed;
	}

	public boolean addProblem(Problem prob) {
		boolean added = problems.add(prob);
		if (added) {
			fireModelPartChanged(new ModelPartChangedEvent(this, ActionType.CHANGED, partType, "PROBLEM-ADDED")); //$NON-NLS-1$
		}
		return added;
	}

	public boolean removeProblem(Problem prob) {
		boolean removed = problems.remove(prob);
		if (removed) {
			fireModelPartChanged(new ModelPartChangedEvent(this, ActionType.CHANGED, partType, "PROBLEM-REMOVED")); //$NON-NLS-1$
		}
		return removed;
	}

	/**
	 * Each problem is reported as solved to the project's ProblemManager before the set is
	 * emptied, then a single PROBLEM-CLEARED event follows; an empty set fires nothing.
	 */
	public void clearProblems() {
		if (!problems.isEmpty()) {
			for (Problem p: problems) {
				getManager().getProjectFile().getProblemManager().problemSolved(p);
			}
			problems.clear();
			fireModelPartChanged(new ModelPartChangedEvent(this, ActionType.CHANGED, partType, "PROBLEM-CLEARED")); //$NON-NLS-1$
		}
	}

	public void addListener(IModelPartChangedListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IModelPartChangedListener listener) {
		listeners.remove(listener);
	}

	protected void fireModelPartChanged(ModelPartChangedEvent event) {
		synchronized(activeLock) {
			if (!active) {
				return;
			}
		}

		// Iterating over an array copy lets a listener add or remove listeners during notification
		// without disturbing the loop.
		IModelPartChangedListener[] listenerArray = listeners.toArray(new IModelPartChangedListener[0]);

		Object lastHop = event.getLastHop();

		for(IModelPartChangedListener listener:listenerArray) {
			// Reset on every pass because a listener that forwards the event overwrites lastHop;
			// the skip test uses the hop captured before the loop, so the event is not echoed back
			// to whoever forwarded it here.
			event.setLastHop(this);
			if(!listener.equals(lastHop)) listener.modelPartChanged(event);
		}
	}

	protected void setListenerNotificationState(boolean enabled) {
		synchronized(activeLock) {
			this.active = enabled;
		}
	}

	@ Override
	public void setDepends(String depends) {
		// The event is fired only when the new value differs, and it is tagged TARGET_CHUNK rather
		// than partType.
		String oldDepends = getDepends();
		if (!oldDepends.equals(depends)) {
			super.setDepends(depends);
			fireModelPartChanged(new ModelPartChangedEvent(this, ActionType.CHANGED, ModelPartType.TARGET_CHUNK, "depends")); //$NON-NLS-1$
		}
	}

	@ Override
	public void setIfAttribute(String ifAttribute) {
		String oldIf = getIfAttribute();
		super.setIfAttribute(ifAttribute);
		// A null old value always fires; the new value is stored before listeners are notified, so
		// they see it.
		if (oldIf == null || !oldIf.equals(ifAttribute))
			fireModelPartChanged(new ModelPartChangedEvent(this, ActionType.CHANGED, ModelPartType.TARGET_CHUNK, "if")); //$NON-NLS-1$
	}

	@ Override
	public void setUnless(String unless) {
		String oldUnless = getUnless();
		super.setUnless(unless);
		if (oldUnless == null || !oldUnless.equals(unless))
			fireModelPartChanged(new ModelPartChangedEvent(this, ActionType.CHANGED, ModelPartType.TARGET_CHUNK, "unless")); //$NON-NLS-1$
	}
}
