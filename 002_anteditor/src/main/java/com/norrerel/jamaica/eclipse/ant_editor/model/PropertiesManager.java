package com.norrerel.jamaica.eclipse.ant_editor.model;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** This Class holds references to all Ant properties.
 * First check the property tags for property names. If none are found and
 * the property has form environment.<environment variable>, then look in
 * the environment variables for <environment variable>.
 *
 */
public class PropertiesManager extends ModelPartManager<PropertyTag> {

	/**
	 * Insertion order sets each environment property's rank: the first one added is rank 1 and is
	 * named <environment1>.
	 */
	protected ArrayList<PropertyTag> envProps = new ArrayList<>();

	/** Names of the properties whose values are currently being resolved. */
	private final Set<String> resolving = new HashSet<>();

	public PropertiesManager(ProjectFile parent) {
		super(parent);
	}

	@Override
	void doClear() {
		envProps.clear();
		super.doClear();
	}

	/**
	 * Get the <environment#> position in the order.
	 * i.e. if it's the first <environment> tag, return 1, etc.
	 *
	 * null -> the next number up in the list
	 * -1 -> not an environment property
	 * int -> the rank in the list
	 *
	 * @param envProp the environment property, or null
	 * @return the rank of the property
	 */
	public int getEnvironmentPropertyRank(PropertyTag envProp) {
		// Ranks are 1-based. An environment property not yet in the list gets the next free rank,
		// so with two registered it gets 3.
		int retval;
		if (envProp == null) {
			retval = envProps.size() + 1;
		} else if (!envProp.isEnvironmentProperty()) {
			retval = -1;
		} else if (envProps.contains(envProp)) {
			retval = envProps.indexOf(envProp) + 1;
		} else {
			retval = envProps.size() + 1;
		}

		return retval;
	}

	/**
	 * Only environment properties are recorded. There is no duplicate check, so adding the same
	 * tag twice lists it twice.
	 */
	public void setEnvironmentProperty(PropertyTag envProp) {
		if(envProp.isEnvironmentProperty()) {
			envProps.add(envProp);
		}
	}

	/**
	 * Get the property value for a property name. Only really deals with
	 * existing properties in the current property tag chunks. If you want
	 * resolution of macro strings within the returned value, then use
	 * {@link resolveStringWithProperties} explicitly.
	 *
	 * Also supports getting the JRE location from the project, and the
	 * special properties of form environment.<property> if it's not
	 * one of the others.
	 *
	 * @param propName the name of the property
	 * @return the value or null if none
	 */
	public String getPropertyValue(String propName) {
		String retVal = null;
		if("jamaica".equals(propName)) {			//NON-NLS-1
			retVal = getProjectFile().getProjectJRELocation();
		} else {
			boolean foundEnvProp = false;
			// The name is split on a literal dot. Only names with exactly one dot are tried as
			// environment lookups: with a property environment="env", "env.HOME" gives
			// System.getenv("HOME"), while "a.b.c" skips this step.
			String[] propNameTokens = propName.split("[.]"); //NON-NLS-1

			if(propNameTokens.length == 2 && !envProps.isEmpty()) {
				for(int i = 0; !foundEnvProp && envProps.size() > i; i++) {
					PropertyTag envProp = envProps.get(i);
					if(envProp.getValue().equals(propNameTokens[0])) {
						// Once a prefix matches, the lookup stops even if the variable is unset.
						// The result is then null and the plain tag lookup below is not tried.
						retVal = System.getenv(propNameTokens[1]);
						foundEnvProp = true;
					}
				}
			}

			if(!foundEnvProp && retVal == null) {
				retVal = containsChunk(propName) ? getTag(propName).getValue() : null;
			}
		}

		return retVal;
	}

	/**
	 * Gets the properties value as if doing a pass on the string, resolving
	 * macros in the code.
	 *
	 * @param name
	 *            Name of the property
	 * @return null if none, or the value if exists
	 * @throws ModelException
	 *             if the value is malformed in any way
	 */
	public String getPropertyValueResolved(String name) throws ModelException {
		return resolveStringWithProperties(getPropertyValue(name));
	}

	/**
	 * Set a property value on the class only. Accepts name as <environment##>
	 * to set the environment property but won't accept other <text>.
	 *
	 * A property named jamaica is not stored.
	 *
	 * @param name
	 *            Name of the property
	 * @param value
	 *            New value of the property
	 */
	public void setPropertyValue(String name, String value) {
		if (name != null && !name.equals("")) { //NON-NLS-1
			// accept null as empty
			if (value == null) {
				value = "";    //NON-NLS-1
			}

			if (name.matches("<.*>") && !name.matches("<environment\\d*>")) {
				// not handled for now
				return;
			}
			else if (name.matches("<environment>")) {  //NON-NLS-1
				// ensure it has the correct name
				name = "<environment" + getEnvironmentPropertyRank(null) + ">";   //NON-NLS-1
			}
			PropertyTag prop = getTag(name);
			if(prop == null) {
				// create new prop. Only supports name/value pairs at the moment
				Document doc = getProjectFile().getDocument();
				Element ele = doc.createElement("property"); //NON-NLS-1
				// Environment properties keep their value in the environment attribute and have no
				// name attribute. Their name comes from their rank.
				if (name.matches("<environment\\d*>")) {    //NON-NLS-1
					ele.setAttribute("environment", value); //NON-NLS-1
				} else {
					ele.setAttribute("name", name); //NON-NLS-1
					ele.setAttribute("value", value);   //NON-NLS-1
				}
				try {
					// Because the element has an environment attribute, the constructor registers
					// the tag in envProps. This happens before setTag, so its rank already exists.
					prop = new PropertyTag(ele, this);
					// A name of "jamaica" is dropped by setTag, but the ADDED event below still
					// fires.
					setTag(name, prop);
					fireModelPartChanged(new ModelPartChangedEvent(this,
							ModelPartChangedEvent.ActionType.ADDED,
							ModelPartChangedEvent.ModelPartType.ANT_PROPERTY,
							name));
				} catch (ModelException me) {
					AntEditorPlugin.log(me);
				}
			} else {
				// CHANGED fires only when the stored value really differs.
				boolean changed = !prop.getValue().equals(value);
				if (changed) {
					prop.setValue(value);

					fireModelPartChanged(new ModelPartChangedEvent(this,
							ModelPartChangedEvent.ActionType.CHANGED,
							ModelPartChangedEvent.ModelPartType.ANT_PROPERTY,
							name));
				}
			}
		}
	}

	@Override
	void setTag(String name, PropertyTag chunk) {
		// "jamaica" is always answered from the project JRE location in getPropertyValue, so it is
		// never kept as a tag.
		if(!name.equals("jamaica")) {
			super.setTag(name, chunk);
		}
	}

	/**
	 * Remove a property from the model, and reorder the environment properties
	 * if necessary
	 *
	 * @param name the name of the property
	 */
	public void removeProperty(String name) {
		PropertyTag prop = getTag(name);
		// The tag is fetched before removal because it is needed below to shift the environment
		// ranks.
		if (removeChunk(name)) {
			if(prop.isEnvironmentProperty()) {
				int delIndex = envProps.indexOf(prop);
				envProps.remove(prop);
				// Each later environment property moves down one rank. Its old key
				// <environment(i+2)> is replaced by getName(), which now yields rank i+1. Removing
				// <environment1> of three turns 2 into 1 and 3 into 2.
				for(int i = delIndex; i < envProps.size(); i++) {
					tags.remove("<environment" + (i + 2) + ">");       //NON-NLS-1
					tags.put(envProps.get(i).getName(), envProps.get(i));
				}
			}
			fireModelPartChanged(new ModelPartChangedEvent(this,
					ModelPartChangedEvent.ActionType.REMOVED,
					ModelPartChangedEvent.ModelPartType.ANT_PROPERTY, name));

		}
	}

	/**
	 * This method resolves property references in <code>value</code>.
	 * Properties have the form <code>${name}</code> in the input String
	 * and will be replaced by the values of the properties.
	 *
	 * Can throw a {@link ModelException} in case of malformed input
	 * (missing right brace)
	 *
	 * @param value, the input String to be resolved
	 * @return the value input String, in which property references have
	 *         been replaced by their values, if they have been defined.
	 * @throws ModelException
	 */
	public String resolveStringWithProperties(String value) throws ModelException {

		if (value == null) {
			return null;
		}

		StringBuffer resolved = new StringBuffer();
		int start = -1;
		int end = -1;
		start = value.indexOf("${", start+1); //NON-NLS-1
		while (start > -1) {
			// This copies the literal text between the previous '}' and this "${".
			resolved.append(value.substring(end+1,start));
			// value between start and end now in resolved
			end = value.indexOf("}", start); //NON-NLS-1
			if (end > -1) {
				// name without ${ and}
				String propName = value.substring(start+2,end);
				// Nested references are resolved recursively through getPropertyValueResolved.
				// A name already being resolved is kept verbatim.
				String propValue = null;
				if (resolving.add(propName)) {
					try {
						propValue = getPropertyValueResolved(propName);
					} finally {
						resolving.remove(propName);
					}
				}
				if (propValue != null) {
					// if property defined, replace
					resolved.append(propValue);
				} else {
					// else keep verbatim
					resolved.append("${"+propName+"}");	//NON-NLS-2 //NON-NLS-1
				}
				start = value.indexOf("${",end); //NON-NLS-1
			} else {
				// An unmatched "${" fails the whole string, and no partial result is returned.
				throw new ModelException(Messages.PropertiesManager_Malformed_input___missing_rbrace);
			}
		}

		// This appends the tail after the last '}'. With no references, end stays -1 and the whole
		// input is copied.
		resolved.append(value.substring(end+1));

		return resolved.toString();
	}

	/**
	 * Extract all property names between "${" and "}", without
	 * the macro characters.
	 */
	public static List<String> extractProperties(String value) {
		int idx = -1;
		String val = value;
		List<String> props = new ArrayList<>();
		// The search restarts one character after each "${". An unclosed "${" is skipped instead
		// of failing. "${a${b}}" yields "a${b" and "b".
		while( (idx = val.indexOf("${",idx+1)) > -1) { //NON-NLS-1
			int endIdx = val.indexOf('}', idx+2);
			if(endIdx > -1) {
				props.add(val.substring(idx+2, endIdx));
			}
		}

		return props;
	}

	/**
	 * Find all new properties within a string and create them if not yet
	 * existing.
	 *
	 * @param value string containing the set of properties
	 */
	public void findAndSetNewProperties(String value) {
		List<String> propList = PropertiesManager.extractProperties(value);
		if (propList.size() > 0) {
			for (String prop : propList) {
				// Only names that resolve to null are created, with an empty value.
				if (getPropertyValue(prop) == null) {
					setPropertyValue(prop, "");	  // create the property    //NON-NLS-1
				}
			}
		}
	}
}
