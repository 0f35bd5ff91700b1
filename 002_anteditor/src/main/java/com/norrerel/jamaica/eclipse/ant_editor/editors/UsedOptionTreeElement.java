/*
 * Immutable node of the used-options tree that pairs a name with its kind (group, option or
 * property) and the ToolChunk it belongs to.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors;

import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;

import java.util.Arrays;

public class UsedOptionTreeElement {
	public enum ElementType {
		GROUP,
		OPTION,
		PROPERTY;
	}
	
	public final ElementType type_;
	public final String name_;
	public final ToolChunk tool_;
	
	/**
	 * Rejects each null argument with a NullPointerException that names it, so the public fields
	 * are never null.
	 */
	public UsedOptionTreeElement(ElementType type, String name, ToolChunk tool) {
		if (type == null) {
			throw new NullPointerException("Type arg must not be null.");
		} else if (name == null) {
			throw new NullPointerException("Name arg must not be null.");
		} else if (tool == null) {
			throw new NullPointerException("Tool arg must not be null.");
		}
		
		this.type_ = type;
		this.name_ = name;
		this.tool_ = tool;
	}
	
	@Override
	public String toString() {
		String retval = new StringBuilder(type_.name()).append(" / ").append(name_).toString();
		// Appends the chunk's value for this name when one exists, giving for example "OPTION /
		// name / value".
		if (tool_.getOptionValue(name_) != null) {
			retval = retval.concat(new StringBuilder(" / ").append(tool_.getOptionValue(name_)).toString());
		}
		return retval;
	}
	
	@Override
	public int hashCode() {
		// Type is left out of both hashCode and equals, so elements with the same name and tool
		// are equal whatever their kind; getParent relies on this to match the nodes it creates.
		return Arrays.hashCode(new Object[]{name_, tool_});
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		else if (this == o) return true;
		else if (o instanceof UsedOptionTreeElement) {
			UsedOptionTreeElement te = (UsedOptionTreeElement) o;
			if (this.name_.equals(te.name_) && this.tool_.equals(te.tool_)) {
				return true;
			} else {
				return false;
			}
		}
		
		else return false;
	}
	
}
