/*
 * Describes one change in the buildfile model: the kind of action, the kind of model part and an
 * element name, such as "depends" or "PROBLEM-ADDED". The mutable lastHop records the last object
 * that forwarded the event, so each fireModelPartChanged can avoid sending it back to that object.
 */
package com.norrerel.jamaica.eclipse.ant_editor.model;

import java.util.EventObject;

public class ModelPartChangedEvent extends EventObject {

	public enum ActionType {
		ADDED, REMOVED, CHANGED, READ_COMPLETE, OTHER;
	}

	public enum ModelPartType {
		ANT_PROPERTY,
		TASKDEF,
		PROJECT,
		TOOL_CHUNK_OPTION_DIRTY,
		TOOL_CHUNK_OPTION,
		TOOL_CHUNK_ARGFILE,
		TOOL_CHUNK_ENV,
		TOOL_CHUNK_ENVPROP,
		TOOL_CHUNK,
		EXEC_CHUNK,
		TARGET_CHUNK,
		OTHER
	}

	private static final long serialVersionUID = -5582901307778546339L;
	private ActionType action;
	private ModelPartType part;
	private String elementName;
	/**
	 * Starts as a new, unshared Object that equals no listener, so the first sender notifies every
	 * listener.
	 */
	private Object lastHop = new Object();

	public ModelPartChangedEvent(Object source, ActionType action, ModelPartType part,
		String elementName) {
		super(source);
		this.action = action;
		this.part = part;
		this.elementName = elementName;
	}

	/**
	 * Defaults to OTHER for both action and part, with a null element name.
	 */
	public ModelPartChangedEvent(Object source) {
		this(source, ActionType.OTHER, ModelPartType.OTHER, null);
	}

	public Object getLastHop() {
		return lastHop;
	}

	public void setLastHop(Object o) {
		this.lastHop = o;
	}

	public ActionType getAction() {
		return action;
	}

	public ModelPartType getPart() {
		return part;
	}

	public String getElementName() {
		return elementName;
	}

	/**
	 * A null element name is printed as "null".
	 */
	public String toString() {
		// not externalizing
		return new StringBuilder("ModelPartChangeEvent [").append(action) //$NON-NLS-1$
			.append(' ').append(part).append(' ')
			.append(elementName).append(']').toString();
	}
}
