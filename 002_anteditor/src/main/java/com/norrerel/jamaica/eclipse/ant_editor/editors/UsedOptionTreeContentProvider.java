/*
 * Supplies a JFace tree viewer with the options a ToolChunk has configured, wrapped in
 * UsedOptionTreeElement objects. The first level holds GROUP elements sorted by name and the
 * second holds each group's OPTION elements. The XdefineProperty option gets a third level of
 * PROPERTY elements split from its value. inputChanged stores the chunk and builds the group map,
 * getElements rebuilds it on every call, and getChildren, getParent and hasChildren read the map
 * built last.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors;

import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.core.IToolOptions;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

class UsedOptionTreeContentProvider implements ITreeContentProvider {
	
	private Map<String, List<String>> visibleOptionMap;
	private ToolChunk toolChunk;
	
	private void updateOptions() {
		visibleOptionMap = new LinkedHashMap<>();
		IToolOptions toolOptions = toolChunk.getToolOptions();
		List<String> optionsToDisplay = new ArrayList<>();
		optionsToDisplay.addAll(toolChunk.getConfiguredOptions());
		for (String optionName : optionsToDisplay) {
			String groupName = toolOptions.getGroup(optionName);
			// Configured options that the tool definition does not know have no group, so they
			// collect under this placeholder instead of a null key.
			if (groupName == null) {
				groupName  = "<unknown options>";
			}
			if (!visibleOptionMap.containsKey(groupName)) {
				visibleOptionMap.put(groupName, new ArrayList<String>());
			}
			visibleOptionMap.get(groupName).add(optionName);
		}
		for (List<String> list : visibleOptionMap.values()) {
			Collections.sort(list);
		}
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		Object[] retval = new Object[] {};
		
		// Every element passed in must be a UsedOptionTreeElement, because this cast fails on
		// plain Strings.
		UsedOptionTreeElement parentTreeEle = (UsedOptionTreeElement) parentElement;
		List<UsedOptionTreeElement> childEleList = new ArrayList<>();
		if (visibleOptionMap.containsKey(parentTreeEle.name_)) {
			List<String> optList = visibleOptionMap.get(parentTreeEle.name_);
			for (String opt : optList) {
				UsedOptionTreeElement childTreeEle = 
						new UsedOptionTreeElement(UsedOptionTreeElement.ElementType.OPTION, 
								opt, toolChunk);
				childEleList.add(childTreeEle);
			}
			retval = childEleList.toArray();
		} 
		else if (parentTreeEle.type_.equals(UsedOptionTreeElement.ElementType.OPTION) &&
				 "XdefineProperty".equals(parentTreeEle.name_)) 
		{
			// Only XdefineProperty expands further. Its value is split on the tool's tuple
			// separators, and each non-empty piece, such as a key=value pair, becomes a PROPERTY
			// child. A missing value or an empty separator list gives no children.
			PossiblyEscapedString optValue = toolChunk.getOptionValue(parentTreeEle.name_);
			List<String> optSeps = toolChunk.getToolOptions().getTupleSeparators(parentTreeEle.name_);
			if (optValue != null && optSeps != null && !optSeps.isEmpty()) {
				List<PossiblyEscapedString> props = toolChunk.getToolOptions().split(optValue, optSeps);
				for (PossiblyEscapedString prop : props) {
					if (!prop.getString().isEmpty()) {
						childEleList.add(new UsedOptionTreeElement(
								UsedOptionTreeElement.ElementType.PROPERTY, prop.getString(), toolChunk));
					}
				}
			}
			retval = childEleList.toArray();
		}
		
		return retval;
	}

	@Override
	public Object getParent(Object element) {
		Object retval = null;
		String eleName = null;
		UsedOptionTreeElement.ElementType eleType = null;
		if (element instanceof UsedOptionTreeElement) {
			UsedOptionTreeElement te = (UsedOptionTreeElement) element;
			eleName = te.name_;
			eleType = te.type_;
		} else if (element instanceof String) {
			eleName = (String) element;
		}
		
		// An option name resolves to a new GROUP element, which equals the viewer's existing group
		// node because elements compare by name and tool only. A PROPERTY resolves to the
		// XdefineProperty option, and anything else to null.
		if(toolChunk.getToolOptions().getAvailableOptions().contains(eleName)) {
			String groupName = toolChunk.getToolOptions().getGroup(eleName);
			retval = new UsedOptionTreeElement(UsedOptionTreeElement.ElementType.GROUP, groupName, toolChunk);
		}
		else if (UsedOptionTreeElement.ElementType.PROPERTY.equals(eleType))
		{
			retval = new UsedOptionTreeElement(UsedOptionTreeElement.ElementType.OPTION, "XdefineProperty", toolChunk);
		}
		return retval;
	}

	@Override
	public boolean hasChildren(Object element) {
		boolean retval = false;
		if (element instanceof UsedOptionTreeElement) {
			UsedOptionTreeElement te = (UsedOptionTreeElement) element;
			if (visibleOptionMap.containsKey(te.name_)) {
				retval = true;
			} else {
				// An option found in a group has children only if it is XdefineProperty with a
				// non-empty value; PROPERTY elements match neither case and stay leaves.
				for (List<String> optList : visibleOptionMap.values()) {
				   if (optList.contains(te.name_)) {
					   if ("XdefineProperty".equals(te.name_)) {
						   PossiblyEscapedString optValue = toolChunk.getOptionValue(te.name_);
						   String optVal = optValue != null ? optValue.getString() : null;
						   retval = optVal != null && !optVal.isEmpty();
					   }
					   else {
						   retval = false;
					   }
				   }
			   }
			}
		}
		return retval;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		updateOptions();
		List<String> usedOptGroups = new ArrayList<>(visibleOptionMap.keySet());
		// Roots come out sorted by name, whatever the map's insertion order was.
		Collections.sort(usedOptGroups);
		List<UsedOptionTreeElement> elementList = new ArrayList<>();
		for (String groupName : usedOptGroups) {
			UsedOptionTreeElement te = new UsedOptionTreeElement(
					UsedOptionTreeElement.ElementType.GROUP, groupName, toolChunk);
			elementList.add(te);
		}
		
		
		return elementList.toArray();
	}
	
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if(newInput instanceof ToolChunk) {
			toolChunk = (ToolChunk)newInput;
			updateOptions();
		}
	}
	
	@Override
	public void dispose() {
		visibleOptionMap = null;
		toolChunk = null;
	}
}
