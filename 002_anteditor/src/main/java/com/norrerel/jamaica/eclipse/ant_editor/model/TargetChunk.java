package com.norrerel.jamaica.eclipse.ant_editor.model;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class holds references to the target tag in Ant.
 *
 */
class TargetChunk extends Tag {

	/**
	 * This is the same node as the tag's, kept typed as an Element for attribute access.
	 */
	private Element targetElement;

	public TargetChunk(Node node, ModelPartManager<?> manager) throws ModelException {
		super(node, null, manager);
		targetElement = (Element) node;
		// A target that reports an empty name is rejected, so every constructed TargetChunk has a
		// non-empty name.
		if (getName().isEmpty()) {
			throw new ModelException(
					Messages.TargetChunk_Ant_targets_must_have_a___name___attribute);
		}
	}

    /**
     * Gets the depends attribute of this target.
     *
     * @return the depends attribute, "" if it is absent
     */
    public String getDepends() {
    	return targetElement.getAttribute("depends"); //NON-NLS-1
    }

    /**
     * Sets the depends attribute.
     *
     * @param depends, the name of a target to depend upon, or an empty string
     */
    public void setDepends (String depends) {
    	// Passing "" sets the attribute to an empty value rather than removing it. The same holds
    	// for the if and unless setters.
    	targetElement.setAttribute("depends", depends);  //NON-NLS-1
    }

    /**
     * Returns the name of an existing "if" option. In Ant terms,
     * it is the name of a property that guards the execution of
     * the targets.
     *
     * @return the if attribute, "" if it is absent
     */
    public String getIfAttribute() {
    	return targetElement.getAttribute("if"); //NON-NLS-1
    }

    /**
     * Sets the "if" attribute to the name of an existing property
     * which will guard the execution of the contents of the target.
     *
     * @param ifAttribute an existent property, or an empty string
     */
    public void setIfAttribute (String ifAttribute) {
    	targetElement.setAttribute("if",ifAttribute); //NON-NLS-1
    }

    /**
     * Returns the name of an existing property which, if set, will
     * inhibit execution of the content of the target. In Ant terms,
     * this returns the value of the "unless" attribute.
     *
     * @return the name of an existing unless option, "" if it is absent
     */
    public String getUnless() {
    	return targetElement.getAttribute("unless"); //NON-NLS-1
    }

    /**
     * Sets the “unless” attribute to the name of an existing property
     * which will inhibit execution of the content of the target.
     *
     * @param unless an existing property, or an empty string
     */
    public void setUnless (String unless) {
    	targetElement.setAttribute("unless", unless); //NON-NLS-1
    }
}
