package com.norrerel.jamaica.eclipse.ant_editor.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents the internal state of a tool option (element of a tool target). Each tool option taken from the DOM.
 * 
 * 
 */
class ToolOption {

    private final ToolChunk toolChunk;

    public static final String ATTR_ENABLED = "enabled"; //$NON-NLS-1$
    public static final String ATTR_ESCAPE = "escape"; //$NON-NLS-1$
    public static final String ATTR_APPEND = "append"; //$NON-NLS-1$
    public static final String ATTR_VALUE = "value"; //$NON-NLS-1$
    /**
     * XML attribute name of the {@code option} XML DOM element to store the name of the option.
     */
    public static final String ATTR_NAME = "name"; //$NON-NLS-1$

    /**
     * The XML DOM node for this tool option. Option nodes may be added to the XML DOM and removed from the XML DOM. All
     * other operations work on the added model state.
     */
    private Element optionElement;

    private List<ProblemManager.Problem> problems = new ArrayList<ProblemManager.Problem>();

    /**
     * Create a new tool option. This tool option must be added to the tool chunk with {@link #addToTree()} in order to
     * add it to the underlying XML DOM.
     */
    public ToolOption(ToolChunk toolChunk, Element optElement) {
        this.toolChunk = toolChunk;
        optionElement = optElement;
    }

    public String getValue() {
        return optionElement.getAttribute(ATTR_VALUE);
    }

    public void setValue(String value) {
        optionElement.setAttribute(ATTR_VALUE, value);
    }

    public boolean getState() {
        // A missing or empty enabled attribute counts as enabled. Any other value goes through
        // parseBoolean, so anything but "true" (case ignored) disables the option.
        boolean res = optionElement.getAttribute(ATTR_ENABLED).isEmpty() ? true : Boolean.parseBoolean(optionElement
                .getAttribute(ATTR_ENABLED));
        return res;
    }

    public void setState(boolean state) {
        optionElement.setAttribute(ATTR_ENABLED, Boolean.toString(state));
    }

    /**
     * An unbound chunk always gives false. Otherwise the distribution version decides: 8.5 and
     * later read the escape attribute, 8.3 and 8.4 give false, 3.0 through 8.2 give true, and
     * major versions below 3 give false.
     */
    public boolean getEscape() {
        boolean result = false;

        if (toolChunk.isBound()) {
            int verMaj = toolChunk.getDistribution().getVersionMajor();
            int verMin = toolChunk.getDistribution().getVersionMinor();
            if (verMaj > 8 || (verMaj == 8 && verMin >= 5)) {
                result = Boolean.parseBoolean(optionElement.getAttribute(ATTR_ESCAPE));
            }
            else if (verMaj == 8 && (verMin == 3 || verMin == 4)) result = false;
            else if (verMaj < 8 && verMaj >= 3 || (verMaj == 8 && verMin <= 2)) result = true;
        }

        return result;
    }

    /**
     * The attribute is written only for a bound chunk at version 8.5 or later. Other calls are
     * ignored, so getEscape keeps its version-derived value there.
     */
    public void setEscape(boolean escape) {
        if (toolChunk.isBound()) {
            int verMaj = toolChunk.getDistribution().getVersionMajor();
            int verMin = toolChunk.getDistribution().getVersionMinor();
            if (verMaj > 8 || (verMaj == 8 && verMin >= 5)) {
                optionElement.setAttribute(ATTR_ESCAPE, Boolean.toString(escape));
            }
        }
    }

    public boolean hasAppendSyntax() {
        // A missing append attribute reads as false.
        return Boolean.parseBoolean(optionElement.getAttribute(ATTR_APPEND));
    }

    public void setAppendSyntax(boolean appendSyntax) {
        optionElement.setAttribute(ATTR_APPEND, Boolean.toString(appendSyntax));
    }

    public boolean isValid() {
        // option is valid if and only if no problems are assigned to it.
        return problems.isEmpty();
    }

    public boolean isChildOfTree() {
        Node parent = optionElement.getParentNode();
        return toolChunk.getToolNode().isSameNode(parent);
    }

    /**
     * Adds this tool option to the tool chunk element in the XML DOM if not contained yet and it does not replace
     * another option. If the option has an owner document that is not the owner document of the stage 1 tool chunk then
     * this method will try to adopt the options element. In this case the permission to do this could be refused.
     * 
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
                optionElement = (Element) toolChunk.getToolNode().getOwnerDocument().adoptNode(optionElement);
            }

            // The name is read after adoption, from the element that will actually be inserted.
            String optName = getName();

            // If an option of this name already exists, the new element replaces the old one in
            // the DOM at the same position. The options map is not changed here.
            if (toolChunk.options.containsKey(optName)) {
                Node oldOpt = toolChunk.options.get(optName).getElement();
                oldOpt.getParentNode().replaceChild(optionElement, oldOpt);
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

    /**
     * Marks all problems of this option as solved and forgets them.
     */
    public void clearProblems() {
        ProblemManager probman = toolChunk.getManager().getProjectFile().getProblemManager();
        // Each problem is reported as solved to the project's ProblemManager before the local list
        // is emptied.
        for (ProblemManager.Problem p : problems) {
            probman.problemSolved(p);
        }
        problems.clear();
    }

    /**
     * @return the problems for this option or an empty list if there are no problems.
     */
    public List<ProblemManager.Problem> getProblems() {
        // A copy is returned, so callers cannot change this option's problem list.
        return new ArrayList<ProblemManager.Problem>(problems);
    }

    /**
     * Registers the problem with this option.
     * 
     * @param problem the problem affecting this option.
     */
    public void setProblem(ProblemManager.Problem problem) {
        // Duplicates are not checked, so the same problem can be registered twice.
        problems.add(problem);
    }

    public String getName() {
        String optionName = ""; //$NON-NLS-1$
        // An option element (case ignored) takes its name from the name attribute. Any other
        // element uses its tag, so the element heapSize gives the name "heapSize".
        if (getElement().getTagName().toLowerCase().equals("option")) { //$NON-NLS-1$
            optionName = getElement().getAttribute(ATTR_NAME);
        } else
            optionName = getElement().getTagName();
        return optionName;
    }

    public Element getElement() {
        return optionElement;
    }

    @Override
    public String toString() {
        return new StringBuilder("Option:").append(ATTR_NAME).append("=").append(getName()) //$NON-NLS-1$ //$NON-NLS-2$
                .append(":").append(ATTR_VALUE).append("=").append(getValue()) //$NON-NLS-1$ //$NON-NLS-2$
                .append(":").append("state").append("=").append(getState()) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .append(":").append(ATTR_APPEND).append("=").append(hasAppendSyntax()) //$NON-NLS-1$ //$NON-NLS-2$
                .append(":").append("valid").append("=").append(isValid()) //$NON-NLS-1$ //$NON-NLS-2$
                .append(":").append("problems").append("=").append(getProblems()).toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
        result = prime * result + ((getValue() == null) ? 0 : getValue().hashCode());
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (getState() ? 1231 : 1237);
        result = prime * result + (getEscape() ? 1231 : 1237);
        result = prime * result + (hasAppendSyntax() ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof ToolOption)) return false;
        ToolOption other = (ToolOption) obj;
        if (!getName().equals(other.getName())) return false;
        if (!this.optionElement.getTagName().equals(other.optionElement.getTagName())) return false;
        if (!getValue().equals(other.getValue())) return false;
        // Attribute presence is compared as well as the effective value. A missing enabled
        // attribute and enabled="true" both read as enabled but are not equal. Problems play no
        // part in equality.
        if (this.optionElement.hasAttribute(ATTR_ENABLED) != other.optionElement.hasAttribute(ATTR_ENABLED))
            return false;
        if (getState() != other.getState()) return false;
        if (this.optionElement.hasAttribute(ATTR_ESCAPE) != other.optionElement.hasAttribute(ATTR_ESCAPE))
            return false;
        if (getEscape() != other.getEscape()) return false;
        if (this.optionElement.hasAttribute(ATTR_APPEND) != other.optionElement.hasAttribute(ATTR_APPEND))
            return false;
        if (hasAppendSyntax() != other.hasAppendSyntax()) return false;
        return true;
    }
}
