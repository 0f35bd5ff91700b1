/*
 * Gives name-based access to the depends attribute of plain targets, and fires the change event
 * itself, because PlainTargetChunk sends no events of its own.
 */
package com.norrerel.jamaica.eclipse.ant_editor.model;

import com.norrerel.jamaica.eclipse.ant_editor.model.ModelPartChangedEvent.ActionType;
import com.norrerel.jamaica.eclipse.ant_editor.model.ModelPartChangedEvent.ModelPartType;

public class PlainTargetChunkManager extends ModelPartManager<PlainTargetChunk> {

	public PlainTargetChunkManager(ProjectFile parent) {
		super(parent);
	}

	/**
	 * An unknown or null name yields null.
	 */
	public String getDepends(String name) {
		if(this.containsChunk(name)) {
			return this.getTag(name).getDepends();
		}
		return null;
	}

	public void setDepends(String name, String depends) {
		if(this.containsChunk(name)) {
			// The old value is read before setting it; a null old value always fires an event, and
			// unknown names are ignored without an event.
			String oldDepends = this.getTag(name).getDepends();
			this.getTag(name).setDepends(depends);
			if (oldDepends == null || !oldDepends.equals(depends))
				fireModelPartChanged(new ModelPartChangedEvent(this,
					ActionType.CHANGED, ModelPartType.TARGET_CHUNK, "depends"));
		}
	}
}
