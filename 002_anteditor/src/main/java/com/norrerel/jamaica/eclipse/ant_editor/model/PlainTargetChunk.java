/*
 * An Ant target without problem tracking or listeners, owned by a PlainTargetChunkManager.
 */
package com.norrerel.jamaica.eclipse.ant_editor.model;

import org.w3c.dom.Node;

/**
 * Represents a plain Ant target.
 */
class PlainTargetChunk extends TargetChunk {

	public PlainTargetChunk(Node node, PlainTargetChunkManager manager) throws ModelException {
		super(node, manager);
	}
}
