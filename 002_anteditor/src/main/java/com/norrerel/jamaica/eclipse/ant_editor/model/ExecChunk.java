package com.norrerel.jamaica.eclipse.ant_editor.model;

import com.norrerel.jamaica.eclipse.core.ToolType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class models a JAMAICA target built froma Jamaica tool target.
 */
public class ExecChunk extends InteractiveTargetChunk implements IModelPartChangedListener {
    
    /*
     * If a toolChunkRef is available and bound the executable name is calculated
     * from that, otherwise the executable field is used. When reading the executable
     * from an existing exec target the executable is set initially and only later
     * possibly replaced with the name calculated from an associated tool target.
     */

    /** Our own special exec node */
    private Element execNode;

    /** The available node associated with the exec tag */
    private Element availableNode;

    /** The antcall node associated with the exec tag */
    private Element antcallNode;
    
    /** The path to the compiler executable */
    private String executable;
    
    /** The list of all args we are aware of */
    private List<Element> args = new ArrayList<Element>();
    
    /** The resolveexecutable attribute of the exec tag */
    private String resolveexecutable;
    
    /** a temporary hold place for the name of the tool chunk referenced by the antcall tag
     * until that tool chunk has been read from the ant script and therefore been 
     * registered at the tool chunk manager.
     */
    private String tempToolChunkName;
    
    /**
     * Reference to the tool chunk we belong to.
     * 
     * If we do not have a toolChunkRef we use the executable field to
     * calculate the executable name.
     */
    private ToolChunk toolChunkRef;

    /**
     * A bound tool chunk takes precedence over the executable read from the exec tag.
     */
    public String getExecutable() {

        if (toolChunkRef != null && toolChunkRef.isBound()) {
            return toolChunkRef.calcExecutableName();
        }else{  
            return this.executable; 
        }
    }

    /**
     * Flattens the arg elements in document order. For each one, value wins over line, and line
     * wins over file. Line is split on single spaces and empty pieces are dropped, so line="-a
     * -b" gives "-a", "-b". Quotes get no special treatment. A relative file is joined to the
     * project base directory.
     */
    public List<String> getArgs() {
        List<String> res = new ArrayList<String>();

        if (args != null) {
            for (int i = 0; i < args.size(); i++) {
                Element curArg = args.get(i);
                if (!curArg.getAttribute("value").isEmpty()) {
                    res.add(curArg.getAttribute("value"));
                } else if (!curArg.getAttribute("line").isEmpty()) {// <arg line="..."/>
                    String[] tokens = curArg.getAttribute("line").split(" ");
                    for (String token : tokens) {
                        if (token != null && !token.isEmpty()) {
                            res.add(token);
                        }
                    }
                } else if (!curArg.getAttribute("file").isEmpty()) {
                    String fileAttr = curArg.getAttribute("file");
                    String baseDirPath = getManager().getProjectFile().getBasedirPath();
                    Path filePath = new Path(fileAttr);
                    if (!filePath.isAbsolute()) {
                        filePath = new Path(baseDirPath + "/" + fileAttr);
                    }
                    res.add(filePath.toOSString());
                }
            }
            return res;
        } else {
            return res;
        }

    }

    public String getToolChunkName() {
        return toolChunkRef == null ? null : toolChunkRef.getName();
    }

    /**
     * This throws before touching toolChunkRef if the target is missing or not a Jamaica tool. The
     * event fires only when the name actually changes.
     */
    public void setToolChunkName(String newToolChunkName) throws ModelException {
        String oldToolChunkName = getToolChunkName();
        ToolChunkManager tcm = getManager().getProjectFile().getToolChunkManager();

        if (!tcm.containsChunk(newToolChunkName)) {
            throw new ModelException(MessageFormat.format(
                Messages.ExecChunk_Ant_target___1___does_not_exist, newToolChunkName));
        } else if (!ToolType.isJamaica(tcm.getTag(newToolChunkName).getToolType())) {
            throw new ModelException(MessageFormat.format(
                Messages.ExecChunk_Ant_target___1___is_not_a_Jamaica_tool_target, newToolChunkName));
        }
        toolChunkRef = tcm.getTag(newToolChunkName);
        if (antcallNode != null) {
            antcallNode.setAttribute("target", newToolChunkName);
        }
        setExecutable(getExecutable());

        if (oldToolChunkName == null || !oldToolChunkName.equals(newToolChunkName)) {
            fireModelPartChanged(new ModelPartChangedEvent(this,
                                                           ModelPartChangedEvent.ActionType.CHANGED,
                                                           ModelPartChangedEvent.ModelPartType.EXEC_CHUNK,
                                                           "tool_chunk"));
        }
    }

    /**
     * Null is stored as "". On change, the available check and the exec tag both get the same
     * name, so they stay in step.
     */
    public void setExecutable(String executable) {
    	if (executable == null) {
    		executable = "";
    	}
        boolean changed = !executable.equals(this.executable);
        if (changed) {
            this.executable = executable;
            if (availableNode != null) {
                availableNode.setAttribute("file", executable);
            }
            execNode.setAttribute("executable", executable);
            fireModelPartChanged(new ModelPartChangedEvent(this,
                                                           ModelPartChangedEvent.ActionType.CHANGED,
                                                           ModelPartChangedEvent.ModelPartType.EXEC_CHUNK,
                                                           "executable"));
        }
    }

    /**
     * Set a new list of (fixed) arguments. These replace all arg children of the exec node.<br>
     * The list of arguments is a list of Strings, each an element of the string will be
     * re-produced on the command line as a argument separated by a space.
     * 
     * @param newArgs
     *            the new list of arguments
     */
    public void setArgs(List<String> newArgs) {
        
        // New elements are built first and discarded if nothing changed.
        List<Element> newEleList = new ArrayList<Element>();
        
        for(int i = 0; i < newArgs.size(); i++){
            String curStrArg = newArgs.get(i);
            Element newEle = getManager().getProjectFile().getDocument().createElement("arg");
            newEle.setAttribute("value", getWritableString(curStrArg));
            newEleList.add(newEle);
        }
        
        // The comparison uses the flattened form, so a single line="-a -b" equals ["-a", "-b"] and
        // the document is left alone.
        boolean changed = args == null || !getArgs().equals(newArgs);
        if (changed) {
            
            // remove old nodes
            Node child = execNode.getFirstChild();
            while (child != null) {
                Node next = child.getNextSibling();
                if (child.getNodeType() == Node.ELEMENT_NODE && ((Element) child).getTagName().equals("arg")) {
                    DOMUtils.removeNode(child);
                }
                child = next;
            }
            // add new nodes
            for (Element e : newEleList) {
                execNode.appendChild(e);
            }
            
            // finally change the args list
            args = newEleList;
            fireModelPartChanged(new ModelPartChangedEvent(this,
                                                           ModelPartChangedEvent.ActionType.CHANGED,
                                                           ModelPartChangedEvent.ModelPartType.EXEC_CHUNK,
                                                           "args"));

        }
    }

    /**
     * Constructor of this class with node fields to differentiate from the super class
     * 
     * @param node
     *            is the intermediate node of a detour target
     * @param execNode
     *            is the real node containing a command to execute
     * @param manager
     *            is the ExecChunkManager that takes this tag
     * @throws ModelException
     *             is not thrown here
     */
    public ExecChunk(Node node, Element execNode, ExecChunkManager manager) throws ModelException {
        super(node, manager);
        
        this.execNode = execNode;
        toolChunkRef = null;
        
        executable = execNode.getAttribute("executable");
        if (executable == null) {
        	executable = "";
        }
        resolveexecutable = execNode.getAttribute("resolveexecutable");
        
        // Only the first available and the first antcall element are used.
        NodeList avails = ((Element) node).getElementsByTagName("available");
        availableNode = (Element) avails.item(0);
        
        NodeList antcalls = ((Element) node).getElementsByTagName("antcall");
        antcallNode = (Element) antcalls.item(0);
        if (antcallNode == null) {
            tempToolChunkName = null;
        } else {
            tempToolChunkName = antcallNode.getAttribute("target");
        }

        // If the referenced tool chunk is already registered, it is bound now. A non-Jamaica
        // target drops the name. An unregistered one keeps it in tempToolChunkName for
        // modelPartChanged to resolve on READ_COMPLETE.
        if (tempToolChunkName != null && tempToolChunkName.length() > 0) {
            ToolChunkManager tcm = getManager().getProjectFile().getToolChunkManager();
            if (tcm.containsChunk(tempToolChunkName)) {
                if (!ToolType.isJamaica(tcm.getTag(tempToolChunkName).getToolType())) {
                    tempToolChunkName = null;
                } else {
                    toolChunkRef = tcm.getTag(tempToolChunkName);
                }
            }
        }
        // This is removed again in dispose.
        getManager().addListener(this);
        
        NodeList execArgs = execNode.getChildNodes();
        for(int i = 0; i < execArgs.getLength(); i++){
            if(execArgs.item(i).getNodeType()==Node.ELEMENT_NODE){
                Element curArg = (Element) execArgs.item(i);
                // Only value, line and file args are kept. Path and pathref args produce a warning
                // and are dropped. Any other arg is skipped silently.
                if(curArg.getTagName().equals("arg")){
                	if (!curArg.getAttribute("value").isEmpty() 
                			|| !curArg.getAttribute("line").isEmpty() 
                			|| !curArg.getAttribute("file").isEmpty()) { 
                		args.add(curArg);
                	} else {
                		if (!curArg.getAttribute("path").isEmpty()
                				|| !curArg.getAttribute("pathref").isEmpty()) {
							getManager().getProjectFile().getProblemManager()
									.reportProblem(getName() + '/',
											Messages.ExecChunk___path___and___pathref___arguments_are_not_yet_supported,
											IMarker.SEVERITY_WARNING);
                		}
                	}
                }
            }
        }
        
        
        // READ_COMPLETE is held back while a referenced tool target is still unresolved.
        // modelPartChanged fires it once binding succeeds.
        if(tempToolChunkName==null || toolChunkRef != null){
            fireModelPartChanged(new ModelPartChangedEvent(this,
                                                       ModelPartChangedEvent.ActionType.READ_COMPLETE,
                                                       ModelPartChangedEvent.ModelPartType.EXEC_CHUNK,
                                                       getName()));
        }
        
    }

    @Override
    public void modelPartChanged(ModelPartChangedEvent event) {

        ToolChunkManager tcm = getManager().getProjectFile().getToolChunkManager();
        
        // Once the whole project is read, the exec and available attributes are rewritten from the
        // bound tool chunk.
        if (event.getPart().equals(ModelPartChangedEvent.ModelPartType.PROJECT)
            && event.getAction().equals(ModelPartChangedEvent.ActionType.READ_COMPLETE)) {
            // the project has been read completely, so refresh the executable
            setExecutable(getExecutable());
        }
        // Any READ_COMPLETE event retries binding a pending tool target.
        if (toolChunkRef == null && event.getAction() == ModelPartChangedEvent.ActionType.READ_COMPLETE) {
            // the toolChunkname, if any, will now be set!
            
            if(tcm.containsChunk(tempToolChunkName) 
            				&& ToolType.isJamaica(tcm.getTag(tempToolChunkName).getToolType())){
                toolChunkRef = tcm.getTag(tempToolChunkName);
                fireModelPartChanged(new ModelPartChangedEvent(this,
                                                               ModelPartChangedEvent.ActionType.READ_COMPLETE,
                                                               ModelPartChangedEvent.ModelPartType.EXEC_CHUNK,
                                                               getName()));
            } 

        } else if (event.getPart().equals(ModelPartChangedEvent.ModelPartType.TOOL_CHUNK_OPTION)
            && (event.getAction().equals(ModelPartChangedEvent.ActionType.ADDED)
                || event.getAction().equals(ModelPartChangedEvent.ActionType.CHANGED) 
                || event.getAction().equals(ModelPartChangedEvent.ActionType.REMOVED))
            && event.getSource().equals(toolChunkRef)) {
            // The executable is only recomputed when the main or destination option of the
            // referenced tool chunk changes.
            if (event.getElementName().equals("main") || event.getElementName().equals("destination")) {
                setExecutable(getExecutable());
            }
        } else if (event.getPart().equals(ModelPartChangedEvent.ModelPartType.TOOL_CHUNK)
            && event.getAction().equals(ModelPartChangedEvent.ActionType.REMOVED)
            && event.getElementName().equals(getToolChunkName())) {

            // Removing the referenced tool target removes this exec chunk as well.
            getManager().getProjectFile().getExecChunkManager().removeExecChunk(getName());
        } else if (event.getPart().equals(ModelPartChangedEvent.ModelPartType.TOOL_CHUNK)
            && event.getAction().equals(ModelPartChangedEvent.ActionType.CHANGED)
            && event.getElementName().equals(getToolChunkName())) {
            
            setExecutable(getExecutable());
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        getManager().removeListener(this);
    }
}
