/*
 * Keeps the tags of one kind, keyed by name in insertion order, and keeps the ProjectFile document
 * in step as tags are added or removed. It also acts as a relay: it listens to its interactive
 * chunks and to the project file, and re-fires every event it receives to its own listeners, using
 * the same last-hop rule as InteractiveTargetChunk.
 */
package com.norrerel.jamaica.eclipse.ant_editor.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModelPartManager<T extends Tag> implements IModelPartChangedListener {

	protected Map<String, T> tags;

	private Set<IModelPartChangedListener> listeners;

	private ProjectFile projectFile;

	public ModelPartManager(ProjectFile parent) {
		this.projectFile = parent;
		this.tags = new LinkedHashMap<String, T>();
		this.listeners = new LinkedHashSet<IModelPartChangedListener>();
		// Registering with the project file means project events reach this manager's listeners as
		// well.
		parent.addListener(this);
	}

	/**
	 * Returns an iterable list of names of the chunks that this manager manages.
	 *
	 * @return a list of all names of managed chunks.
	 */
	public List<String> getNames() {
		// Returns a copy, so callers may change the list without affecting the map.
		return new ArrayList<String>(tags.keySet());
	}

	/**
	 * Returns the buildfile this manager belongs to.
	 *
	 * @return the managed buildfile
	 */
	public ProjectFile getProjectFile() {
		return projectFile;
	}

	public boolean containsChunk(String name) {
		return name == null ? false : tags.containsKey(name);
	}

	public T getTag(String name) {
		return name == null ? null : tags.get(name);
	}

	void setTag(String name, T chunk) {
		setTag(name, chunk, false);
	}

	/**
	 * A null name is rejected before any state changes. Putting a name again replaces the earlier
	 * map entry. The tag is added to the document only if it is not already in the tree: at the
	 * end when forceAppend is set, otherwise at a position ProjectFile chooses for this manager.
	 */
	void setTag(String name, T chunk, boolean forceAppend) {
		if (name == null) {
			throw new NullPointerException(
				Messages.ModelPartManager_Unnamed_chunks_cannot_be_managed);
		}
		tags.put(name, chunk);
		if(chunk instanceof InteractiveTargetChunk) {
			((InteractiveTargetChunk) chunk).addListener(this);
		}

		if(!chunk.isChildOfTree()) {
			if(forceAppend) {
				projectFile.appendTag(chunk);
			} else {
				projectFile.insertTag(chunk, this);
			}
		}
	}

	/**
	 * Order of steps: detach this manager as a listener, drop the map entry, remove the node from
	 * the document, then dispose the chunk; an unknown or null name returns false.
	 */
	boolean removeChunk(String name) {
		if(name != null && tags.containsKey(name)) {
			T chunk = tags.get(name);
			if(chunk instanceof InteractiveTargetChunk)
				((InteractiveTargetChunk) chunk).removeListener(this);
			tags.remove(name);
			projectFile.removeTag(chunk);
			chunk.dispose();
			return true;
		}
		return false;
	}

	/**
	 * Disposes every tag and starts with a new, empty map; it does not touch the document or
	 * detach listeners.
	 */
	void doClear() {
		if(tags != null) {
			for(Tag t:tags.values()) t.dispose();
		}
		tags = new LinkedHashMap<String, T>(tags.size());
	}

	public void modelPartChanged(ModelPartChangedEvent event) {
		this.fireModelPartChanged(event);
	}

	public void addListener(IModelPartChangedListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IModelPartChangedListener listener) {
		listeners.remove(listener);
	}

	protected void fireModelPartChanged(ModelPartChangedEvent event) {

		// The array copy guards against listener changes during the loop, and lastHop is captured
		// first so the forwarder is skipped.
		IModelPartChangedListener[] listenerArray = listeners.toArray(new IModelPartChangedListener[0]);

		Object lastHop = event.getLastHop();

		for(IModelPartChangedListener listener:listenerArray) {
			event.setLastHop(this);
			if(!listener.equals(lastHop)) listener.modelPartChanged(event);
		}
	}
}
