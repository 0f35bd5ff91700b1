package com.norrerel.jamaica.eclipse.ant_editor.model;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Manager of all exec tags (JAMAICA compile targets) in a project file.
 * Or more technical: This is an easy-to-use API for modifying the DOM tree
 * built from an ant script. 
 */
public class ExecChunkManager extends ModelPartManager<ExecChunk> {

    /**
     * Generate the property name for the availability check of an executable.
     * 
     * @param toolTargetName Name of the tool target the property is related to.
     * @return name property name to be used for an availability check
     */
    public static String getExeAvailPropString(String toolTargetName) {
        // For tool target "build" this gives "jamaica.executable_of_build_available".
        return "jamaica.executable_of_" + toolTargetName + "_available";
    }
    
    /**
     * Constructor of the tag manager for project files.
     * @param projectFile
     *            is the Project file base object
     */
    public ExecChunkManager(ProjectFile projectFile) {
        super(projectFile);
    }

    @Override
    public ExecChunk getTag(String name) {
        return super.getTag(name);
    }

    /**
     * Add a Jamaica executable target to the list of targets we maintain.<br>
     * The argument vector can be empty, in which case the given executable
     * will be just called without any arguments specified.<br>
     * The dependency string may also be empty.<br>
     * Note that the executable is actually executed only if the target was
     * called explicitly, either by the user or by another target. 
     * 
     * @param name
     *          The name of the new target.
     * @param depends
     *          The dependency string, maybe empty but not null.
     * @param executableName
     *          The name of the executable to be run.
     * @param args
     *          The list of arguments to be passed to the executable.
     */
    public void addExecChunk(String name, String depends, String executableName,
        List<String> args) throws ModelException {
        // An existing chunk of the same name is removed first, with its REMOVED event, so adding
        // replaces it.
        removeExecChunk(name);
        Element newExecTarget = getProjectFile().getDocument().createElement("target");
        newExecTarget.setAttribute("name", name);
        newExecTarget.setAttribute("depends", depends);
        
        Element newExecTag = getProjectFile().getDocument().createElement("exec");
        newExecTag.setAttribute("executable", executableName);
        // resolveexecutable is always set to "true" for targets created here.
        newExecTag.setAttribute("resolveexecutable", "true");
        newExecTarget.appendChild(newExecTag);
        
        ExecChunk newChunk = new ExecChunk(newExecTarget, newExecTag, this);
        // setArgs runs after the exec tag is attached, so the arg children land under it.
        newChunk.setArgs(args);
        
        setTag(name, newChunk);

        fireModelPartChanged(new ModelPartChangedEvent(this,
                                                       ModelPartChangedEvent.ActionType.ADDED,
                                                       ModelPartChangedEvent.ModelPartType.EXEC_CHUNK,
                                                       name));
    }

    /**
     * Add a Jamaica executable target to the list of targets we maintain.<br>
     * In contrast to {@link #addExecChunk(String, String, String, List)} this method
     * allows the user to specify a tool target from which the executable will be
     * obtained. In contrast to just adding the name of an executable the tool target
     * is only called if the executable is not available.
     * 
     * @param name
     *          The name of the new target.
     * @param depends
     *          The dependency string, maybe empty but not null.
     * @param args
     *          The list of arguments to be passed to the executable.
     * @param toolTargetName
     *          The name of the tool target introducing the executable.
     */
    public void addExecChunkForToolTarget(String name, String depends, List<String> args, 
        String toolTargetName) throws ModelException {
        removeExecChunk(name);
        Element newExecTarget = getProjectFile().getDocument().createElement("target");
        newExecTarget.setAttribute("name", name);
        newExecTarget.setAttribute("depends", depends);
        
        // The available tag comes before the antcall, so its property is already decided when the
        // tool target is called.
        Element newAvailTag = getProjectFile().getDocument().createElement("available");
        newAvailTag.setAttribute("property", getExeAvailPropString(toolTargetName));
        // The executable name is read from the tool chunk named toolTargetName, so that chunk must
        // exist. The available check and the exec tag get the same name.
        newAvailTag.setAttribute("file", getProjectFile().getToolChunkManager().
                getTag(toolTargetName).calcExecutableName());
        newExecTarget.appendChild(newAvailTag);
        
        Element newAntcallTag = getProjectFile().getDocument().createElement("antcall");
        newAntcallTag.setAttribute("target", toolTargetName);
        newExecTarget.appendChild(newAntcallTag);
        
        Element newExecTag = getProjectFile().getDocument().createElement("exec");
        newExecTag.setAttribute("executable", getProjectFile().getToolChunkManager().
                getTag(toolTargetName).calcExecutableName());
        newExecTag.setAttribute("resolveexecutable", "true");
        newExecTarget.appendChild(newExecTag);
        
        ExecChunk newChunk = new ExecChunk(newExecTarget, newExecTag, this);
        newChunk.setArgs(args);
        
        setTag(name, newChunk);
        
        // With the unless property set, Ant skips the tool target when the executable already
        // exists, so it is only built when missing.
        getProjectFile().getToolChunkManager().getTag(toolTargetName).
                setUnless(getExeAvailPropString(toolTargetName));
        
        fireModelPartChanged(new ModelPartChangedEvent(this,
                                                       ModelPartChangedEvent.ActionType.ADDED,
                                                       ModelPartChangedEvent.ModelPartType.EXEC_CHUNK,
                                                       name));
    }
    
    /**
     * Remove the exec chunk with given name, if that chunk exists.<br>
     * This function does not raise an exception when not existing chunk
     * with the given name is found.
     * 
     * @param name
     *          The name of the chunk that should be removed.
     */
    public void removeExecChunk(String name) {
        // removeChunk reports whether a chunk was removed, so REMOVED fires only for a real
        // removal.
        if (removeChunk(name)) {
            fireModelPartChanged(new ModelPartChangedEvent(this,
                                                           ModelPartChangedEvent.ActionType.REMOVED,
                                                           ModelPartChangedEvent.ModelPartType.EXEC_CHUNK,
                                                           name));
        }
    }
}
