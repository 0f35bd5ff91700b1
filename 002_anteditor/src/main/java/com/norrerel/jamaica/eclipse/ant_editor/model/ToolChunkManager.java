package com.norrerel.jamaica.eclipse.ant_editor.model;

import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Keeps the tool targets of the project file keyed by target name and fires a
 * ModelPartChangedEvent for each add, change or removal.
 */
public class ToolChunkManager extends ModelPartManager<ToolChunk> {


	public ToolChunkManager(ProjectFile projectFile) {
    	super(projectFile);
    }
    
	@Override
	public ToolChunk getTag(String name) {
		return super.getTag(name);
	}
    
    /**
     * This will add a new tool target to the model.
     * If on the other hand the tool target already exists then this will change the existing target.
     * @param name name of the target.
     * @param depends the targets that this target depends on.
     * @param taskdefName the taskdef of the tool option.
     * @param options the options of this tool target. This will replace all existing options.
     * @throws ModelException if the model cannot be changed. 
     */
    public void addToolChunk(String name, String depends, String taskdefName, Map<String, PossiblyEscapedString> options) throws ModelException  {
        ToolChunk tc = getTag(name);
        if (tc == null) {
            // create model data
            Element newToolTarget = getProjectFile().getDocument().createElement("target"); //$NON-NLS-1$
            newToolTarget.setAttribute("name", name); //$NON-NLS-1$
            newToolTarget.setAttribute("depends", depends); //$NON-NLS-1$
            // The tool element is named after the taskdef, so the taskdef name becomes the XML tag
            // inside the target.
            Element newToolTag = getProjectFile().getDocument().createElement(taskdefName);
            newToolTag.setAttribute("jamaica", "${jamaica}"); //$NON-NLS-1$ //$NON-NLS-2$
            newToolTarget.appendChild(newToolTag);
            ToolChunk newChunk = new ToolChunk(newToolTarget, newToolTag, this);
            newChunk.setTaskdefName(taskdefName);
            
            for (Map.Entry<String, PossiblyEscapedString> setting : options.entrySet()) {
                newChunk.setOption(setting.getKey(), setting.getValue());
            }
            // This runs after the options loop so calcExecutablePath and buildsForHost see the
            // options just set.
            String echoStr = newChunk.createEchoMessage(newChunk.calcExecutablePath(), newChunk.buildsForHost()); 
            newChunk.setEchoMessage(echoStr);
            
            // add to model
            setTag(name, newChunk);
            ModelPartChangedEvent e = new ModelPartChangedEvent(this, ModelPartChangedEvent.ActionType.ADDED, ModelPartChangedEvent.ModelPartType.TOOL_CHUNK, name);
            fireModelPartChanged(e);
        } else {
            tc.setDepends(depends);
            tc.setTaskdefName(taskdefName);
            // Every existing option is removed first, so an option missing from the map is dropped
            // rather than kept.
            for (String optName : tc.getConfiguredOptions()) {
                tc.removeOption(optName);
            }
            for (Map.Entry<String, PossiblyEscapedString> opt : options.entrySet()) {
                tc.setOption(opt.getKey(), opt.getValue());
            }
            
            ModelPartChangedEvent e = new ModelPartChangedEvent(this, ModelPartChangedEvent.ActionType.CHANGED, ModelPartChangedEvent.ModelPartType.TOOL_CHUNK, name);
            fireModelPartChanged(e);
        }
    }

    /**
     * This will create a new target as a shallow copy of the specified target. 
     * @param sourceName the name of the target as clone source.
     * @param newName the name of the clone.
     * @throws ModelException if the source cannot be found or the new target cannot be created.
     */
	public void cloneToolChunk(String sourceName, String newName) throws ModelException {
		ToolChunk oldChunk = getTag(sourceName);
		if (oldChunk == null) {
			throw new ModelException(MessageFormat.format(Messages.ToolChunkManager_Source_Jamaica_tool_target___1___is_unknown, sourceName));
		}
		
		// The target is created with no options first. Options are then copied one by one, because
		// the map form cannot carry each option's state and append flag.
		addToolChunk(newName, oldChunk.getDepends(), oldChunk.getTaskdefName(), Collections.<String, PossiblyEscapedString>emptyMap());
        ToolChunk clonedChunk = getTag(newName);
        for (String optionName : oldChunk.getConfiguredOptions()) {
            clonedChunk.setOption(optionName, oldChunk.getOptionValue(optionName), oldChunk.getOptionState(optionName), oldChunk.hasAppendSyntax(optionName));
        }
        clonedChunk.setEchoMessage(clonedChunk.createEchoMessage(clonedChunk.calcExecutablePath(), clonedChunk.buildsForHost()));

        // link existing exec target to new tool target - only one at a time
        ExecChunk ec = findExecChunk(sourceName);
        if (ec != null) {
            // For example, "build_foo" gives "launch_foo". replaceFirst removes the first "build_"
            // wherever it occurs, not only as a prefix.
            String clonedName = new StringBuilder("launch_").append(newName.replaceFirst("build_", "")).toString();
            ExecChunkManager ecm = getProjectFile().getExecChunkManager();
            // If the name is taken, a suffix from 2 upward is added, giving "launch_foo_2", then
            // "launch_foo_3", and so on.
            if (ecm.containsChunk(clonedName)) {
                int idx = 2;
                while (ecm.containsChunk(clonedName + '_' + idx)) idx++;
                clonedName += "_" + idx;
            }
            getProjectFile().getExecChunkManager().addExecChunkForToolTarget(clonedName,
                    ec.getDepends(), ec.getArgs(), newName);
        }
	}
	
    /**
     * Returns the first exec target, in getNames order, whose tool chunk name equals the argument,
     * or null if there is none.
     */
    private ExecChunk findExecChunk(String toolChunkName) {
        ExecChunkManager ecm = getProjectFile().getExecChunkManager();
        for (String name : ecm.getNames()) {
            ExecChunk ec = ecm.getTag(name);
            if (toolChunkName.equals(ec.getToolChunkName())) {
                return ec;
            }
        }
        return null;
    }

	public void removeToolChunk(String name) {
	    // The event fires only when a target was actually removed, so unknown names stay silent.
	    if (removeChunk(name)) {
	        ModelPartChangedEvent e = new ModelPartChangedEvent(this, ModelPartChangedEvent.ActionType.REMOVED, ModelPartChangedEvent.ModelPartType.TOOL_CHUNK, name);
	        fireModelPartChanged(e);
	    }
	}
	
	/**
	 * Revalidate the {@link ToolOption}s of the existing {@link ToolChunk}s. This does not affect
	 * other {@link ModelPart}s.
	 */
	public void validateToolChunks() {
	    List<String> knownToolChunks = getNames();
        for (String curTool : knownToolChunks) {
            getTag(curTool).revalidate();
        }
    }
}
