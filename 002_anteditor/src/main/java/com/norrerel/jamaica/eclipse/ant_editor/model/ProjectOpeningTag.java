package com.norrerel.jamaica.eclipse.ant_editor.model;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A wrapper for the Ant <code>&lt;project&gt;</code> tag.
 */
class ProjectOpeningTag extends Tag {
	
	/**
	 * Our basic constructor wraps a DOM element, for which we need the base-class
	 * constructor only.
	 * 
	 * @param node The <code>&lt;project&gt;</code> node.
	 * @throws ModelException If the base-class constructor fails.
	 */
	public ProjectOpeningTag(Node node) throws ModelException {
		super(node, null, null);
	}
	
	/**
	 * Get the <b>default</b> attribute of the tag. If the tag has no <b>default</b>
	 * attribute, then this method returns the empty string.
	 *
	 * @return The value of the <b>default</b> attribute.
	 */
	public String getDefaultTarget() {
		// DOM returns "" for an absent attribute, never null, so callers can call equals on the
		// result.
		return ((Element) getNode()).getAttribute("default"); //$NON-NLS-1$
	}
	
	/**
	 * Get the <b>basedir</b> attribute of the tag.
	 * If the tag has no <b>basedir</b> attribute, returns the empty string.
	 *
	 * @return The value of the <b>basedir</b> attribute.
	 */
	public String getBasedir() {
		// The same applies here; getBasedirPath relies on it when the attribute is missing.
		return ((Element) getNode()).getAttribute("basedir"); //$NON-NLS-1$
	}
	
	/**
	 * Set the <b>default</b> attribute of the tag.
	 *
	 * @param defaultTarget The value to which we wish to set the <b>default</b> attribute.
	 */
	public void setDefaultTarget(String defaultTarget) {
		((Element) getNode()).setAttribute("default", defaultTarget); //$NON-NLS-1$
	}
	
	/**
	 * Set the <b>basedir</b> attribute of the tag.
	 *
	 * @param basedir The value to which we wish to set the <b>basedir</b> attribute.
	 */
	public void setBasedir(String basedir) {
		((Element) getNode()).setAttribute("basedir", basedir); //$NON-NLS-1$
	}
}
