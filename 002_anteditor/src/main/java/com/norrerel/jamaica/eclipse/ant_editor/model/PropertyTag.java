package com.norrerel.jamaica.eclipse.ant_editor.model;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A wrapper for property tags.
 *
 *
 */
class PropertyTag extends Tag {
	private boolean isEnvProp = false;

	public PropertyTag(Node node, PropertiesManager manager) throws ModelException {
		super(node, null, manager);
		Element ele = (Element)node;

		// Condition elements skip the environment and name checks entirely.
		if(ele.getTagName().equals("condition")) {
			return;
		}

		ele.getAttribute("environment");   //NON-NLS-1
		String nameAttr = ele.getAttribute("name");	//NON-NLS-1
		// The environment attribute takes precedence over name. Registering here gives the tag a
		// rank before getName is first called.
		if (ele.hasAttribute("environment")) {              //NON-NLS-1
			isEnvProp = true;
			getManager().setEnvironmentProperty(this);
		} else if (nameAttr.isEmpty()) {
			// unnamed properties are not yet supported
			throw new ModelException(Messages.PropertyTag_Unnamed_properties____are_not_yet_supported);
		}
	}

	public String getValue() {
		String retVal = null;
		if(isEnvProp) {
			retVal = ((Element)getNode()).getAttribute("environment");					//NON-NLS-1
		} else {
			retVal = ((Element)getNode()).getAttribute("value");						//NON-NLS-1
		}

		return retVal;
	}

	public void setValue(String value) {
		if(isEnvProp) {
			((Element)getNode()).setAttribute("environment", value);					//NON-NLS-1
		} else {
			((Element)getNode()).setAttribute("value", value);							//NON-NLS-1
		}
	}

	@Override
	public String getName() {
		String retVal = null;
		if(isEnvProp) {
			// The name follows the tag's position in the manager's list, so it changes when an
			// earlier environment property is removed.
			String envSuffix = "" + getManager().getEnvironmentPropertyRank(this);	//NON-NLS-1
			retVal = "<environment" + envSuffix + '>';									//NON-NLS-1
		} else {
			retVal = ((Element)getNode()).getAttribute("name");						//NON-NLS-1
		}

		return retVal;
	}

	/**
	 * Environment properties have no name attribute, so renaming them is ignored.
	 */
	public void setName(String name) {
		if(!isEnvProp) {
			((Element)getNode()).setAttribute("name", name);						//NON-NLS-1
		}
	}

	/**
	 * override of getManager done because Tag.getManager returns
	 * ModelPartManager&lt;?&gt;, which needs a cast for each
	 * time used. This method does the cast at the class level
	 * so it doesn't need to be done for each member access.
	 *
	 * @return the properties manager that controls this property
	 */
	@Override
	public PropertiesManager getManager() {
		return (PropertiesManager)super.getManager();
	}

	public boolean isEnvironmentProperty() {
		return isEnvProp;
	}
}
