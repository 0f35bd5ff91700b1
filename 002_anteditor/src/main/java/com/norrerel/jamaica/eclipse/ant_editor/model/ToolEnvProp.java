package com.norrerel.jamaica.eclipse.ant_editor.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents the internal state of an element holding {@code propertyref} children (within the stage 1 {@code target}
 * element). Each tool option taken from the DOM.
 *
 */
class ToolEnvProp {

    private final ToolChunk toolChunk;

    public static final String ATTR_PREFIX = "prefix"; //$NON-NLS-1$
    public static final String TAG_PROPREF = "propertyref"; //$NON-NLS-1$
    
    /**
     * The XML DOM node for this tool option. Option nodes may be added to the 
     * XML DOM and removed from the XML DOM. All other operations work on the
     * added model state.
     */
    private Element optionElement;

    /**
     * Create a new tool option. This tool option must be added with {@link #addToTree()} in order to add it to the
     * underlying XML DOM.
     */
    public ToolEnvProp(ToolChunk toolChunk, Element optElement) {
        this.toolChunk = toolChunk;
        optionElement = optElement;
    }

    /**
     * Only direct propertyref children are read, in document order. A child without a prefix
     * attribute adds an empty string.
     */
    public List<String> getPrefixes() {
        List<String> retval = new ArrayList<>();
        NodeList childNodes = optionElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); ++i) {
            Node childNode = childNodes.item(i);
            if (childNode instanceof Element && childNode.getNodeName().equals(TAG_PROPREF)) {
                Element childElement = (Element) childNode;
                String propPrefix = childElement.getAttribute(ATTR_PREFIX);
                retval.add(propPrefix);
            }
        }
        return retval;
    }
    
    public void addPrefix(String prefix) {
        // A prefix that is already present is ignored, so no duplicate propertyref children are
        // created.
        if (!getPrefixes().contains(prefix)) {
            Element newPrefixElement =toolChunk.getManager().getProjectFile().getDocument().createElement(TAG_PROPREF);
            newPrefixElement.setAttribute(ATTR_PREFIX, prefix);
            DOMUtils.appendNode(optionElement, newPrefixElement);
        }
    }
    
    public void removePrefix(String prefix) {
        if (getPrefixes().contains(prefix)) {
            // getElementsByTagName also returns deeper descendants, which is why each match is
            // checked for a direct parent below.
            NodeList proprefs = optionElement.getElementsByTagName(TAG_PROPREF);
            for (int i = proprefs.getLength() - 1; i >= 0; --i) {
                Node n = proprefs.item(i);
                if (n.getParentNode().equals(optionElement)) { // direct children only
                    Element e = (Element) n;
                    if (e.getAttribute(ATTR_PREFIX).equals(prefix)) {
                        DOMUtils.removeNode(e);
                    }
                }
            }
            
        }
    }

    public boolean isChildOfTree() {
        Node parent = optionElement.getParentNode();
        return toolChunk.getToolNode().isSameNode(parent);
    }
    
    /**
     * Adds this element to the tool chunk element in the XML DOM
     * if it is not contained yet. If the option has an owner document that is not the owner document of the stage 1 
     * tool chunk then this method will try to adopt the options element. In this case
     * the permission to do this could be refused.
     * @return true if the element was added, false otherwise.
     */
    public boolean addToTree() {
        boolean res = false;
        Node parent = optionElement.getParentNode();
        // Only a detached element is inserted. One that already has a parent returns false.
        if (parent == null) {
            // not added yet
            if (!optionElement.getOwnerDocument().equals(toolChunk.getToolNode().getOwnerDocument())) {
                // different document - move node
                optionElement = (Element)toolChunk.getToolNode().getOwnerDocument().adoptNode(optionElement);
            }
            
            // containsValue uses equals, which compares DOM elements, so the element is appended
            // only if this same element is not already registered.
            if (! toolChunk.envprops.containsValue(this)) {
                res = DOMUtils.appendNode(toolChunk.getToolNode(), optionElement);
            }
        }
        return res;
    }

    public boolean removeFromTree() {
        return DOMUtils.removeNode(optionElement);
    }
    

    public Element getElement() {
        return optionElement;
    }
    
    @Override
    public String toString() {
        return new StringBuilder("EnvProp: ").append("prefixes").append("=").append(getPrefixes()).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result;
        result = prime * result + ((getElement() == null) ? 0 : getElement().hashCode());
        result = prime * result + ((getPrefixes() == null) ? 0 : getPrefixes().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof ToolEnvProp)) return false;
        ToolEnvProp other = (ToolEnvProp)obj;
        // Identity is the wrapped DOM element. Two wrappers around the same element are equal
        // whatever their prefixes.
        if (! this.optionElement.equals(other.optionElement)) return false;
        return true;
    }
}
