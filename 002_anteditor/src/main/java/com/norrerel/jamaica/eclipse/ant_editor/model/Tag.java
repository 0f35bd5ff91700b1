package com.norrerel.jamaica.eclipse.ant_editor.model;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the model's wrappers around one node of the build file's DOM tree.
 */
public abstract class Tag {

	private final Node node;

	private final ModelPartManager<?> manager;

	/**
	 * @param node the wrapped DOM node
	 * @param parent the enclosing tag; every tag of the model sits directly under the project,
	 *            so callers pass null
	 * @param manager the manager that keeps this tag, or null for tags no manager keeps
	 * @throws ModelException if a subclass cannot read the node
	 */
	public Tag(Node node, Tag parent, ModelPartManager<?> manager) throws ModelException {
		this.node = node;
		this.manager = manager;
	}

	public Node getNode() {
		return node;
	}

	/**
	 * @return the tag's <b>name</b> attribute, the empty string if it has none
	 */
	public String getName() {
		return node instanceof Element ? ((Element) node).getAttribute("name") : ""; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public ModelPartManager<?> getManager() {
		return manager;
	}

	/**
	 * @return true if the node is attached to the DOM tree
	 */
	public boolean isChildOfTree() {
		return node.getParentNode() != null;
	}

	/**
	 * Releases what the tag holds when it leaves the model; nothing by default.
	 */
	public void dispose() {
	}

	/**
	 * Returns the string as it is written into the build file: with forward slashes as path
	 * separators, which Ant reads on every platform.
	 *
	 * @param string the string, may be null
	 * @return the string to write, null for null
	 */
	public static String getWritableString(String string) {
		return string == null ? null : string.replace('\\', '/');
	}
}
