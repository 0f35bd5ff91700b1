package com.norrerel.jamaica.eclipse.ant_editor.model;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents the internal state of an {@code env} tag (within the stage 1 {@code target}
 * element). Each tool option taken from the DOM.
 *
 */
class ToolEnv {

    private final ToolChunk toolChunk;

    public static final String ATTR_KEY = "key"; //$NON-NLS-1$
    public static final String ATTR_VALUE = "value"; //$NON-NLS-1$
    
    /**
     * The XML DOM node for this tool option. Option nodes may be added to the 
     * XML DOM and removed from the XML DOM. All other operations work on the
     * added model state.
     */
    private Element optionElement;

    /**
     * Create a new tool option. This tool option must be added to the tool chunk
     * with {@link #addToTree()} in order to add it to the underlying XML DOM.
     */
    public ToolEnv(ToolChunk toolChunk, Element optElement) {
        this.toolChunk = toolChunk;
        optionElement = optElement;
    }

    public String getValue() {
        return optionElement.getAttribute(ATTR_VALUE);
    }

    public void setValue(String value) {
        optionElement.setAttribute(ATTR_VALUE, value);
    }
    
    /**
     * True only when the element sits directly under this chunk's tool node. A detached element
     * has a null parent and gives false.
     */
    public boolean isChildOfTree() {
        Node parent = optionElement.getParentNode();
        return toolChunk.getToolNode().isSameNode(parent);
    }
    
    /**
     * Adds this environment variable to the tool chunk element in the XML DOM
     * if it is not contained yet and it does not replace another. If the option has an owner document that is not the owner document of the stage 1 
     * tool chunk then this method will try to adopt the options element. In this case
     * the permission to do this could be refused.
     * @return true if the element was added, false otherwise.
     */
    public boolean addToTree() {
        boolean res = false;
        Node parent = optionElement.getParentNode();
        // Only a detached element is inserted. An element that already has a parent anywhere
        // leaves the tree unchanged and returns false.
        if (parent == null) {
            // not added yet
            if (!optionElement.getOwnerDocument().equals(toolChunk.getToolNode().getOwnerDocument())) {
                // different document - move node
                optionElement = (Element)toolChunk.getToolNode().getOwnerDocument().adoptNode(optionElement);
            }
            
            String envName = getKey();

            // If an env with the same key is already registered, the new element takes the old
            // one's place in the DOM and keeps its position. The envs map itself is not updated
            // here.
            if (toolChunk.envs.containsKey(envName)) {
                Node oldEnv = toolChunk.envs.get(envName).getElement();
                oldEnv.getParentNode().replaceChild(optionElement, oldEnv);
                res = true;
            } else {
                res = DOMUtils.appendNode(toolChunk.getToolNode(), optionElement);
            }
        }
        return res;
    }

    public boolean removeFromTree() {
        return DOMUtils.removeNode(optionElement);
    }
    
    //method to get keys of ToolChunk environment
    public String getKey() {
        String optionName = ""; //$NON-NLS-1$
        // The tag match ignores case. Elements not named env get the empty key, so all such
        // elements share one key.
        if (getElement().getTagName().toLowerCase().equals("env")) { //$NON-NLS-1$
        optionName = getElement().getAttribute("key"); //$NON-NLS-1$
        }
        return optionName;
    }   

    public Element getElement() {
        return optionElement;
    }
    
    @Override
    public String toString() {
        return new StringBuilder("Env:").append(ATTR_KEY).append("=").append(getKey()) //$NON-NLS-1$ //$NON-NLS-2$
                .append(":").append(ATTR_VALUE).append("=").append(getValue()).toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // DOM getAttribute returns an empty string for a missing attribute, so these values are
        // not null in practice.
        result = prime * result + ((getKey() == null) ? 0 : getKey().hashCode());
        result = prime * result + ((getValue() == null) ? 0 : getValue().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof ToolEnv)) return false;
        ToolEnv other = (ToolEnv)obj;
        // Equality depends on key, tag name and value, not on element identity. Two separate
        // elements with the same content are equal.
        if (!getKey().equals(other.getKey())) return false;
        if (! this.optionElement.getTagName().equals(other.optionElement.getTagName())) return false;
        if (!getValue().equals(other.getValue())) return false;
        return true;
    }
}
