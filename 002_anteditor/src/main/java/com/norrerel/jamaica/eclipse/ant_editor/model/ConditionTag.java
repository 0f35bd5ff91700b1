package com.norrerel.jamaica.eclipse.ant_editor.model;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * this class models the condition ant task
 */
class ConditionTag extends PropertyTag {

    /** the name of the property in the if value for the "isset" type */
    private String issetPropAttr = null;

    /** the condition knower */
    private IConditions conditionKeeper = new IConditions() {
        // A property counts as set whenever the manager returns non-null for it, an empty value
        // included.
        @Override
        public boolean cond_isset(String propName) {
            if (getManager().getPropertyValue(propName) != null) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Constructor of this class from a DOM root node and manager
     * 
     * @param node
     *            is the root node
     * @param manager
     *            is the manger that takes this target
     * @throws ModelException
     *             if the property attribute of the condition or of an isset child is missing
     */
    public ConditionTag(Node node, PropertiesManager manager) throws ModelException {
        super(node, manager);
        Element cond = (Element) node;
        // DOM getAttribute returns "" for an absent attribute, so isEmpty tests for absence.
        String propAttr = cond.getAttribute("property");
        String valueAttr = cond.getAttribute("value");
        if (propAttr.isEmpty()) {
            throw new ModelException("Condition Ant Task needs property attribute.");
        }
        // A missing value is written into the document as "true", so reading a file can change it.
        if (valueAttr.isEmpty()) {
            cond.setAttribute("value", "true");
        }

        // go through the children of the node and check what kind of condition type it is
        // we only support the isset type
        NodeList condChildren = cond.getChildNodes();
        for (int i = 0; i < condChildren.getLength(); i++) {
            Node child = condChildren.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element childEle = (Element) child;
                // Only isset children are looked at. With several, the last one wins. Without any,
                // issetPropAttr stays null and the tag has no value.
                if (childEle.getTagName().equals("isset")) {
                    issetPropAttr = childEle.getAttribute("property");
                    if (issetPropAttr.isEmpty()) {
                        throw new ModelException("condition type 'isset' needs property attribute.");
                    }
                }
            }
        }
    }

    @Override
    public String getName() {
        return ((Element) getNode()).getAttribute("property");
    }

    @Override
    public void setName(String name) {
        ((Element) getNode()).setAttribute("property", name);
    }

    /**
     * This does nothing without an isset child. Otherwise it writes "value" when the checked
     * property is set, and "else" when it is not.
     */
    @Override
    public void setValue(String value) {
        // write the value attribute if the isset condition holds, the else attribute otherwise
        if (issetPropAttr != null) {
            if (!issetPropAttr.isEmpty() && conditionKeeper.cond_isset(issetPropAttr)) {
                ((Element) getNode()).setAttribute("value", value);
            } else {
                ((Element) getNode()).setAttribute("else", value);
            }
        }

    }

    /**
     * This returns null without an isset child, or when the checked property is unset and no else
     * attribute exists.
     */
    @Override
    public String getValue() {
        String retval = null;
        if (issetPropAttr != null) {
            if (!issetPropAttr.isEmpty() && conditionKeeper.cond_isset(issetPropAttr)) {

                retval = ((Element) getNode()).getAttribute("value");
            } else {
                if (((Element) getNode()).getAttribute("else").isEmpty()) { // return null if the if
                                                                            // part is not fulfilled
                                                                            // and there is no
                                                                            // else part
                    retval = null;
                } else {
                    retval = ((Element) getNode()).getAttribute("else");
                }
            }

        } else {
            retval = null;
        }

        return retval;
    }

    /**
     * helper interface to separate the condition checking depending on the type of condition from
     * the getValue method of this class
     */
    interface IConditions {
        /**
         * check if the attributes of the property exist or not
         * 
         * @param propName
         *            is the property that is being checked
         * @return true if the property exists and false if not
         */
        public boolean cond_isset(String propName);
    }

}
