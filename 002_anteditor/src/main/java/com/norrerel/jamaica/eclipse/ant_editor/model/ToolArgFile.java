/*
 * Wraps one argument-file element of a ToolChunk, identified by its file attribute. It can attach
 * the element under the chunk's tool node, check whether it is there, and detach it.
 */
package com.norrerel.jamaica.eclipse.ant_editor.model;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ToolArgFile {
	private final ToolChunk toolChunk;
	private Element optionElement;

	/**
	 * XML attribute holding the argument file name.
	 */

	public static final String ATTR_FILE = "file"; //$NON-NLS-1$

	/**
	 * Create a tool argument file. The provided element is not checked.
	 *
	 * @param toolChunk
	 *            the tool chunk this <code>ToolArgFile</code> belongs to.
	 * @param optElement
	 * 			  Element belonging to this <code>ToolArgFile</code>
	 */
	public ToolArgFile(ToolChunk toolChunk, Element optElement) {
		this.toolChunk = toolChunk;
		this.optionElement = optElement;
	}

	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
		return true;

	    if (obj == null)
		return false;

	    if (!(obj instanceof ToolArgFile))
		return false;

	    ToolArgFile other = (ToolArgFile) obj;

	    if (!getFile().equals(other.getFile()))
		return false;

	    if (!optionElement.getTagName().equals(other.optionElement.getTagName()))
		return false;

	    return true;
	}

	public boolean addToTree() {
		boolean res = false;

		Node parent = optionElement.getParentNode();
		// Only a detached element is added; one that already has a parent makes the method return
		// false.
		if (parent == null) {

		    // adjust the ownership
		    if (!optionElement.getOwnerDocument().equals(
		    		toolChunk.getToolNode().getOwnerDocument()))
			optionElement = (Element) toolChunk.getToolNode()
						.getOwnerDocument().adoptNode(optionElement);

		    String fileName = getFile();
		    // A file name already listed in the chunk's argfiles is not appended again, so the
		    // result stays false.
		    if (!toolChunk.argfiles.containsKey(fileName)) {
			res = DOMUtils.appendNode(toolChunk.getToolNode(), optionElement);
		    }
		}

		return res;
	}

	public boolean isChildOfTree() {

		Node parent = optionElement.getParentNode();
		// False when the element is detached, since its parent is then null.
		return toolChunk.getToolNode().isSameNode(parent);

	}

	public boolean removeFromTree() {
		return DOMUtils.removeNode(optionElement);
	}

	public Element getElement() {
		return optionElement;
	}

	public String getFile() {
		return optionElement.getAttribute(ATTR_FILE);
	}

	@Override
	public String toString() {
		return new StringBuilder("ArgumentFile:") //$NON-NLS-1$
				.append("file=") //$NON-NLS-1$
				.append(getFile()).toString();
	}

	@Override
	public int hashCode() {
	    // Only the file name feeds the hash, so two objects equal by file and tag name always
	    // share a hash value.
	    final int prime = 31;
	    int result = 1;
	    result = prime * result
		    + ((getFile() == null) ? 0 : getFile().hashCode());
	    return result;
	}
}
