/*
 * Supplies a JFace tree viewer with the options a ToolChunk offers but has not configured yet,
 * grouped by option group. Tree elements are plain Strings: group names at the root and option
 * names beneath them. inputChanged stores the chunk and builds the map, getElements rebuilds it on
 * every call, and setVisibility rebuilds it when the normal or extended filter changes.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors;

import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.core.IToolOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

class UnusedOptionTreeContentProvider implements ITreeContentProvider {
	
	/**
	 * Maps each group name to its sorted option names; the map keeps insertion order, but
	 * getElements sorts the keys anyway.
	 */
	private Map<String, List<String>> options;
	private ToolChunk chunk;
	private boolean showNormal = true;
	private boolean showExtended = true;
	
	/**
	 * Rebuilds only when a flag actually changes. inputChanged must have set the chunk first, and
	 * refreshing the viewer is left to the caller.
	 */
	public void setVisibility(boolean showNormal, boolean showExtended) {
		boolean changed = this.showNormal != showNormal
				|| this.showExtended != showExtended;
		if (changed) {
			this.showNormal = showNormal;
			this.showExtended = showExtended;
			updateOptions();
		}
	}
	
	private void updateOptions() {
		options = new LinkedHashMap<>();
		IToolOptions toolOptions = chunk.getToolOptions();
		List<String> optionsToDisplay = new ArrayList<>();
		optionsToDisplay.addAll(toolOptions.getAvailableOptions());
		// Example: available options {a, b, c} with b configured leave a and c as candidates.
		optionsToDisplay.removeAll(chunk.getConfiguredOptions());
		List<String> hiddenOptions = new ArrayList<>();
		for (String optionName : optionsToDisplay) {
			String optionType = toolOptions.getType(optionName);
			// Normal and extended options are dropped when their flag is off, and internal ones
			// always are; any other type, null included, is shown.
			if ("normal".equals(optionType) && !showNormal ||
					"extended".equals(optionType) && !showExtended ||
					"internal".equals(optionType)) {
				hiddenOptions.add(optionName);
			} else {
				String groupName = toolOptions.getGroup(optionName);
				if (!options.containsKey(groupName)) {
					options.put(groupName, new ArrayList<String>());
				}
				options.get(groupName).add(optionName);
			}
		}
		for (List<String> list : options.values()) {
			Collections.sort(list);
		}
		optionsToDisplay.removeAll(hiddenOptions);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if(options.containsKey(parentElement)) {
			return options.get(parentElement).toArray();
		} else {
			return new Object[0];
		}
	}

	@Override
	public Object getParent(Object element) {
		// Only option names get a parent, so group names return null and act as roots.
		if(chunk.getToolOptions().getAvailableOptions().contains(element)) {
			return chunk.getToolOptions().getGroup((String)element);
		} else {
			return null;
		}
	}

	@Override
	public boolean hasChildren(Object element) {
		return options.containsKey(element);
	}

	@Override
	public Object[] getElements(Object inputElement) {
		updateOptions();
		List<String> usedOptGroups = new ArrayList<>(options.keySet());
		Collections.sort(usedOptGroups);
		return usedOptGroups.toArray();
	}

	@Override
	public void dispose() {
		options = null;
		chunk = null;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if(newInput instanceof ToolChunk) {
			chunk = (ToolChunk)newInput;
			updateOptions();
		}
	}
}
