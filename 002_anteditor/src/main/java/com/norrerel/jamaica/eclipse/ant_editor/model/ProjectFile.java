package com.norrerel.jamaica.eclipse.ant_editor.model;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.core.ToolType;
import com.norrerel.jamaica.eclipse.launcher.LauncherPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ElementChangedEvent;
import org.eclipse.jdt.core.IElementChangedListener;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The model of an Ant build file.
 * <p>
 * The <code>ProjectFile</code> manages (holds instances of) a {@link PropertiesManager},
 * {@link TaskdefManager}, a {@link ToolChunkManager}, an {@link ExecChunkManager}, a
 * {@link PlainTargetChunkManager}, and a {@link ProblemManager}.  All of them are
 * created upon construction.
 * </p>
 * <p>
 * A <code>ProjectFile</code> will listen to {@link ModelPartChangedEvent}s from the
 * managers it controls, and pass these events on to its own listeners, with the
 * event's <b>lastHop</b> set to the <code>ProjectFile</code> itself.
 * </p>
 */
public class ProjectFile implements IModelPartChangedListener, IResourceChangeListener {
	// Cache for ProjectFile instances
	private static Map<IFile, ProjectFile> cache;
	
	// The state of this ProjectFile
	private boolean dirty;
	/**
	 * Set when the backing file changes on disk or a document provider is attached, swapped or
	 * dropped. Cleared only by a successful read or a write.
	 */
	private boolean stale;
	/**
	 * False from the start of each read until that read succeeds, so a failed read leaves the
	 * getters returning empty strings.
	 */
	private boolean usable;
	
	// The file backing this ProjectFile
	private IFile file;
	
	// The IDocumentProvider that might be backing this ProjectFile
	private IDocumentProvider docProvider;
	/**
	 * Non-null exactly when docProvider is non-null; the two are always set and cleared together.
	 */
	private IFileEditorInput editorInput;
	
	// A DOM-based representation of this Ant file
	private Document document;
	
	// The opening tag of this Ant file
	private ProjectOpeningTag projectOpeningTag = null;
	
	// The comment containing meta-information regarding the file type
	private VersionTag projectVersionTag = null;
	
	// Containers/managers for child-model elements
	private PropertiesManager propertiesManager;
	private TaskdefManager taskdefManager;
	private ToolChunkManager toolChunkManager;
	private ExecChunkManager execChunkManager;
	private PlainTargetChunkManager plainTargetChunkManager;
	private ProblemManager problemManager;
	
	/**
	 * Insertion-ordered, so listeners are notified in registration order; adding the same listener
	 * twice has no effect.
	 */
	private Set<IModelPartChangedListener> listeners;

	/**
	 * While false, fireModelPartChanged drops every event. read turns it off so the clears and
	 * setTag calls made during parsing do not reach listeners.
	 */
	private boolean active = true;
	
	// An object to serve as a monitor for synchronising write access to active
	private Object activeLock = new Object();

	//*********************************************************************************
	// CONSTRUCTORS AND INITIALISATION
	//*********************************************************************************
	
	/**
	 * Creates a <code>ProjectFile</code> wrapping an Ant file
	 * {@link org.eclipse.core.resources.IFile}.
	 *
	 * @param file The Ant file that this <code>ProjectFile</code> wraps.
	 */
	private ProjectFile(IFile file) {
		// Set associated file to the one provided
		this.file = file;
		
		// Create a Collection for interested model-part listeners
		listeners = new LinkedHashSet<IModelPartChangedListener>();
		
		// Create the child-model containers
		propertiesManager = new PropertiesManager(this);
		taskdefManager = new TaskdefManager(this);
		toolChunkManager = new ToolChunkManager(this);
		execChunkManager = new ExecChunkManager(this);
		plainTargetChunkManager = new PlainTargetChunkManager(this);
		problemManager = new ProblemManager(this);
		
		// Make this ProjectFile an interested listener of the child-model containers
		propertiesManager.addListener(this);
		taskdefManager.addListener(this);
		toolChunkManager.addListener(this);
		execChunkManager.addListener(this);
		plainTargetChunkManager.addListener(this);
		
		// Register this model to listen for IResourceChangeEvents
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this,
			IResourceChangeEvent.POST_CHANGE);
		
		// Instance initializers run before the constructor body, so elementChangedListener is
		// already non-null here.
		JavaCore.addElementChangedListener(elementChangedListener);
	}
	
	/**
	 * Get an instance of <code>ProjectFile</code> for the given Ant file.  If the file
	 * already has an instance, it will be returned.  If not, one will be created,
	 * cached, and returned.
	 * 
	 * @param file The file for which we require an instance.
	 * @return Returns the cached instance of this <code>ProjectFile</code>.
	 */
	public static ProjectFile getInstance(IFile file) {
		// First, check the cache
		if (cache.containsKey(file))
			return cache.get(file);
		// If we couldn't find it, then create a new one
		ProjectFile pf = new ProjectFile(file);
		// Requires initCache to have run, since a null cache makes this throw
		// NullPointerException. There is one instance per file: later calls with an equal IFile
		// get this same object.
		cache.put(file, pf);
		return pf;
	}
	
	/**
	 * Initialise the <code>ProjectFile</code>.  This must be called before the
	 * <code>ProjectFile</code> can be used!
	 */
	public static void initCache() {
		// Repeated calls keep the existing instances.
		if (cache == null)
			cache = new HashMap<IFile, ProjectFile>();
	}
	
	/**
	 * Clean up after the <code>ProjectFile</code>.  After this is called,
	 * <code>ProjectFile</code> may not be used, otherwise behaviour is undefined!
	 */
	public static void shutdownCache() {
		// Calling this again after shutdown does nothing.
		if (cache != null) {
			for (ProjectFile pf : cache.values().toArray(new ProjectFile[0]))
				pf.dispose();
			cache.clear();
			// From here on getInstance fails until initCache is called again.
			cache = null;
		} else {
			// already shut down
		}
	}
	
	/**
	 * Dispose of the <code>ProjectFile</code>.  Performs necessary clean-up such as
	 * de-registering listeners that may be interested in its IFile.
	 */
	private void dispose() {
		// Only the editor association is dropped. The file and DOM stay, but the instance leaves
		// the cache and stops receiving workspace and Java model events.
		if (docProvider != null) {
			docProvider = null;
			editorInput = null;
		}
		
		if (cache.containsKey(getFile()))
			cache.remove(getFile());
		
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		
		JavaCore.removeElementChangedListener(elementChangedListener);
	}
	
	//*********************************************************************************
	// LISTENER MGMT
	//*********************************************************************************
	
	/**
	 * Add an {@link IModelPartChangedListener} to the listener collection.
	 * 
	 * @param listener The listener to be added.
	 */
	public void addListener(IModelPartChangedListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Remove an {@link IModelPartChangedListener} from the listener collection.
	 * 
	 * @param listener The listener to be removed.
	 */
	public void removeListener(IModelPartChangedListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Pass {@link ModelPartChangedEvent}s along to the listener collection.  Unless the
	 * event signals a completed read or a problem, this sets the dirty flag to
	 * <b>true</b>.  The event is fired with its <b>lastHop</b> property set to itself,
	 * and is not sent back to the listener it came from.
	 * 
	 * @param event The event to be fired
	 */
	private void fireModelPartChanged(ModelPartChangedEvent event) {
		synchronized (activeLock) {
			// read toggles the flag under this same lock. An event raised while read is parsing is
			// dropped; otherwise it is fired normally.
			if (!active)
				return;
		}
		// A finished read and problem reports (element names starting with "PROBLEM") describe the
		// file as it is, so they do not mark the model as needing a write.
		if (event.getAction() != ModelPartChangedEvent.ActionType.READ_COMPLETE &&
			!event.getElementName().startsWith("PROBLEM")) { //$NON-NLS-1$
			setDirty(true);
		}
		// Iterating over a copy lets a listener add or remove listeners during notification
		// without breaking the loop.
		IModelPartChangedListener[] listenerArray =
			(IModelPartChangedListener[]) listeners.toArray(new IModelPartChangedListener[0]);
		// The sender is remembered before lastHop is overwritten, so the event is never echoed
		// back to it.
		Object lastHop = event.getLastHop();
		for (IModelPartChangedListener listener : listenerArray) {
			// This is reset for every listener in case an earlier one changed it; each listener
			// sees this ProjectFile as the last hop.
			event.setLastHop(this);
			if (!listener.equals(lastHop))
				listener.modelPartChanged(event);
		}
	}

	//*********************************************************************************
	// GETTERS/SETTERS
	//*********************************************************************************
	
	/**
	 * Associate this model with an Eclipse IDocumentProvider.
	 * If both this ProjectFile and the passed-in parameters have no provider associated,
	 * then this method performs no action.
	 * If this ProjectFile does not have a provider associated and the passed-in
	 * parameter is not <b>null</b>, then we store the passed-in instance and, if a
	 * document has already been read, mark the model as stale.
	 * If this ProjectFile has a provider associated and we are provided with one, then
	 * we overwrite our store with the passed-in parameters, re-register this model in
	 * the cache under the input's file and mark the model as stale.
	 * If this ProjectFile has a provider associated and the passed-in parameter is
	 * <b>null</b>, then we unset our stored parameters, mark the model as stale and
	 * dispose of this ProjectFile.
	 *  
	 * @param provider The provider to associate this model with.
	 * @param input The IEditorInput containing the file for which the provider is
	 * providing a document.
	 */
	public void setDocumentProvider(IDocumentProvider provider, IFileEditorInput input) {
		if (provider == null && docProvider == null) {
			// both null, ignore
		} else if (provider == null && docProvider != null) {
			docProvider = null;
			editorInput = null;
			setStale(true);
			// After this the instance is out of the cache and unregistered, so getInstance for the
			// same file creates a fresh model.
			dispose();
		} else if (provider != null && docProvider == null) {
			// A first provider must supply a document for this very file.
			if (provider.getDocument(input) == null ||
				!input.getFile().equals(file))
				throw new IllegalArgumentException(Messages.ProjectFile_Document_provider_does_not_contain_the_IDocument_for_this_ProjectFile__s_IFile);
			
			docProvider = provider;
			editorInput = input;
			// With no document read yet, the model is not marked stale; shouldRead still returns
			// true because usable is false.
			if (getDocument() != null)
				setStale(true);
		} else {
			// Replacing a provider may switch to another file, so there is no file check here; the
			// cache entry is moved to the new file below.
			if (provider.getDocument(input) == null)
				throw new IllegalArgumentException(Messages.ProjectFile_Document_provider_does_not_contain_the_IDocument_for_this_ProjectFile__s_IFile);
			
			docProvider = provider;
			editorInput = input;
			// The cache is rekeyed so getInstance for the new file returns this instance and the
			// old file no longer maps to it.
			cache.remove(file);
			file = input.getFile();
			cache.put(file, this);
			setStale(true);
		}
	}
	
	/**
	 * Get the {@link org.eclipse.core.resources.IFile} associated with this
	 * ProjectFile.
	 * 
	 * @return Returns this model's IFile.
	 */
	public IFile getFile() {
		return file;
	}
	
	/**
	 * Get this file &mdash; and thereby this <code>ProjectFile</code>'s name.
	 * 
	 * @return Returns the name of the file.
	 */
	public String getFileName() {
		return file.getName();
	}
	
	/**
	 * Get the underlying DOM Document.
	 * 
	 * @return Returns the DOM Document.
	 */
	Document getDocument() {
		return document;
	}
	
	/**
	 * Get the Eclipse IJavaProject associated with the Ant file.
	 *
	 * @return Returns a reference to the corresponding IJavaProject, or <b>null</b> if
	 * no such nature exists.
	 */
	public IJavaProject getProject() {
		IJavaProject jp = null;
		try {
			// Only projects carrying the JDT Java nature yield an IJavaProject; other projects get
			// null.
			IProjectNature pn = file.getProject().getNature("org.eclipse.jdt.core.javanature");
			if (pn != null) {
				jp = JavaCore.create(file.getProject());
				if (jp == null) {
					AntEditorPlugin
							.log("Got no java project for ANT build file!");
				}
			}
		} catch (CoreException ce) {
			AntEditorPlugin.log(ce);
		}
		return jp;
	}
	
	/**
	 * Get the JRE associated with the Ant file (or more precisely, its enclosing
	 * project.  The project is found dynamically and no assumption is made as to what
	 * the Ant file is being built; for instance, we do not fall back on inspecting a
	 * &lt;property&gt; whose <b>name</b> attribute equals &quot;java.home&quot;.
	 *
	 * @return The associated IVMInstall, or <b>null</b> if one could not be retrieved.
	 */
	public IVMInstall getProjectJRE() {
		IVMInstall retval = null;
		try {
			retval = JavaRuntime.getVMInstall(getProject());
		} catch (CoreException e) {
			AntEditorPlugin.log(e);
		}
		return retval;
	}
	

	/**
	 * Determine whether the containing project is using a Jamaica JRE.  Uses the same
	 * method for determining a JRE as {@link #getProjectJRE()}.
	 * 
	 * @return Returns <b>true</b> if the containing project has a Jamaica JRE, and
	 * <b>false</b> otherwise.
	 */
	public boolean hasJamaicaJRE() {
		// A Jamaica JRE is recognised by the runtime class name of the VM install, not by its name
		// or location.
		if (getProjectJRE() != null && getProjectJRE().getClass().toString().contains("JamaicaVM")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Get the JRE installation path for the Ant file's associated JRE.
	 * 
	 * @return The associated JRE installation path, or <b>null</b> if one could not be
	 * retrieved.
	 */
	public String getProjectJRELocation() {
		String retval = null;
		if (getProjectJRE() != null) {
			retval = LauncherPlugin.normalize(getProjectJRE().getInstallLocation().getAbsolutePath());
		}
		return retval;
	}
	
	
	/**
	 * Determine whether the model has been modified since the last time
	 * it was serialised to disk.
	 * 
	 * @return <b>true</b> if this object has been modified since the last
	 * serialisation to disk.
	 */
	public boolean isDirty() {
		return dirty;
	}
	
	/**
	 * Modify the <i>dirty</i> state of this model.
	 * 
	 * @param dirty <b>true</b> if this object has been modified since the last
	 * serialisation to disk, <b>false</b> otherwise.
	 */
	private void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	
	/**
	 * Determine whether the model is stale (whether the underlying file has been
	 * modified from disk without regard to the model, or whether the model has been
	 * modified with respect to the file). N.B. changes to the file are ignored if a
	 * document provided with setDocumentProvider(IDocumentProvider, IFileEditorInput)
	 * is currently associated with the ProjectFile instance.
	 * 
	 * @return <b>true</b> if this object has been modified with respect to the
	 * underlying file, or if the underlying file has been modified with respect to the
	 * model. Ignored if a document provided with
	 * setDocumentProvider(IDocumentProvider, IFileEditorInput)
	 */
	public boolean isStale() {
		return stale;
	}

	/**
	 * Modify the <i>stale</i> state of this model.
	 * 
	 * @param stale <b>true</b> if this object has been modified with respect to
	 * the underlying file, or if the underlying file has been modified with respect to
	 * the model.
	 */
	private void setStale(boolean stale) {
		this.stale = stale;
	}

	/**
	 * Place the ProjectFile in the stale state (whether the underlying file has been
	 * modified from disk without regard to the model, or whether the model has been
	 * modified with respect to the file).
	 */
	public void markStale() {
		setStale(true);
	}
	
	/**
	 * The ProjectFile is usable only if it has been read from disk and the model is in a
	 * complete state.
	 * 
	 * @return <b>True</b> if the ProjectFile is in a complete state and usable, and
	 * <b>false</b> otherwise.
	 */
	public boolean isUsable() {
		return usable;
	}
	
	/**
	 * Set the ProjectFile usable flag.
	 * 
	 * @param usable <b>True</b> if the ProjectFile is in a complete state and usable, and
	 * <b>false</b> otherwise.
	 */
	private void setUsable(boolean usable) {
		this.usable = usable;
	}
	
	/**
	 * Determine whether we should read from the file.  If the model is usable and not
	 * stale, we need not read.
	 * 
	 * @return <b>false</b> if the model is usable and not stale, <b>true</b> otherwise.
	 */
	public boolean shouldRead() {
		// A read is needed after a failed or missing read, or after the file or provider changed.
		if (usable && !stale)
			return false;
		else
			return true;
	}
	
	/**
	 * Get the manager responsible for <code>&lt;property&gt;</code>s.
	 *
	 * @return The manager for properties.
	 */
	public PropertiesManager getPropertiesManager() {
		return propertiesManager;
	}
	
	/**
	 * Get the manager responsible for <code>&lt;taskdef&gt;</code>s.
	 * 
	 * @return The manager for taskdefs.
	 */
	public TaskdefManager getTaskdefManager() {
		return taskdefManager;
	}
	
	/**
	 * Get the manager responsible for <code>&lt;toolChunk&gt;</code>s.
	 * 
	 * @return The manager for tool chunks.
	 */
	public ToolChunkManager getToolChunkManager() {
		return toolChunkManager;
	}
	
	/**
	 * Get the manager responsible for <code>&lt;execChunk&gt;</code>s.
	 * 
	 * @return The manager for exec chunks.
	 */
	public ExecChunkManager getExecChunkManager() {
		return execChunkManager;
	}
	
	/**
	 * Get the manager responsible for <code>&lt;plainTargetChunk&gt;</code>s.
	 * 
	 * @return The manager for plain target chunks.
	 */
	public PlainTargetChunkManager getPlainTargetChunkManager() {
		return plainTargetChunkManager;
	}
	
	/**
	 * Get the manager responsible for Ant Editor <code>Problem</code>s.
	 * 
	 * @return The manager for Ant Editor problems.
	 */
	public ProblemManager getProblemManager() {
		return problemManager;
	}
	
	/**
	 * Get the <b>name</b> attribute from the
	 * <code>&lt;project&gt;...&lt;/project&gt;</code> tags.
	 * 
	 * @return The name of this file.
	 */
	public String getName() {
		// projectOpeningTag is only set by a read, so the usable check keeps it from being
		// dereferenced before one. The same applies to basedir and default.
		if (isUsable())
			return projectOpeningTag.getName();
		else
			return ""; //$NON-NLS-1$
	}
	
	/**
	 * Get the <b>basedir</b> attribute from the
	 * <code>&lt;project&gt;...&lt;/project&gt;</code> tags. If not loaded or not usable,
	 * returns an empty string.
	 * 
	 * @return The value of the <b>basedir</b> attribute, if loaded and usable;
	 *         empty string if not yet loaded or not usable.
	 */
	public String getBasedir() {
		if (isUsable())
			return projectOpeningTag.getBasedir();
		else
			return ""; //$NON-NLS-1$
	}

	/**
	 * Get the absolute path referenced by the <b>basedir</b> attribute of the
	 * <code>&lt;project&gt;...&lt;/project&gt;</code> tag.
	 *
	 * @return The absolute path of the <b>basedir</b> attribute.
	 */
	public String getBasedirPath() {
		// Relative values are taken against the project. For example, basedir "build" in project
		// "demo" becomes "/demo/build" before resolving, and an empty basedir yields the project
		// path itself.
		IPath baseDirPath = new Path(getBasedir());
		if (!baseDirPath.isAbsolute()) {
			baseDirPath = getFile().getProject().getFullPath().append(baseDirPath);
		}
		return AntEditorPlugin.resolve(baseDirPath);
	}
	
	/**
	 * Set the <b>basedir</b> attribute of the
	 * <code>&lt;project&gt;...&lt;/project&gt;</code> tag.  If the value has changed, a
	 * {@link ModelPartChangedEvent} is fired.
	 * 
	 * @param basedir Base directory value, as a String.
	 */
	public void setBasedir(String basedir) {
		// Requires a completed read, since projectOpeningTag is null before one. DOM returns ""
		// for a missing attribute, so oldBasedir is never null.
		String oldBasedir = projectOpeningTag.getBasedir();
		projectOpeningTag.setBasedir(basedir);
		// Only a real change fires an event, and so marks the model dirty.
		if (!oldBasedir.equals(basedir)) {
			fireModelPartChanged(new ModelPartChangedEvent(this,
				ModelPartChangedEvent.ActionType.CHANGED,
				ModelPartChangedEvent.ModelPartType.PROJECT,
				"basedir")); //$NON-NLS-1$
		}
	}

	/**
	 * Get the <b>default</b> attribute from the
	 * <code>&lt;project&gt;...&lt;/project&gt;</code> tags.  If not loaded or
	 * not usable, returns an empty string.
	 * 
	 * @return The value of the <b>default</b> attribute, if loaded and usable;
	 * empty string if not loaded or not usable.
	 */
	public String getDefaultTarget() {
		if (isUsable())
			return projectOpeningTag.getDefaultTarget();
		else
			return ""; //$NON-NLS-1$
	}
	
	/**
	 * Set the <b>default</b> attribute of the
	 * <code>&lt;project&gt;...&lt;/project&gt;</code> tag.  If the value has
	 * changed, a {@link ModelPartChangedEvent} is fired.
	 * 
	 * @param defaultTarget
	 * <code>&lt;target&gt;</code> name, as a String.
	 */
	public void setDefaultTarget(String defaultTarget) {
		// Same preconditions as setBasedir.
		String oldDefaultTarget = projectOpeningTag.getDefaultTarget();
		projectOpeningTag.setDefaultTarget(defaultTarget);
		if (!oldDefaultTarget.equals(defaultTarget)) {
			fireModelPartChanged(new ModelPartChangedEvent(this,
				ModelPartChangedEvent.ActionType.CHANGED,
				ModelPartChangedEvent.ModelPartType.PROJECT,
				"default")); //$NON-NLS-1$
		}
	}
	
	//*********************************************************************************
	// DOM TREE MODIFICATION METHODS
	//*********************************************************************************
	
	/**
	 * Append a new tag to the end of the document.
	 * 
	 * @param newTag
	 * The new tag to be appended.
	 */
	void appendTag(Tag newTag) {
		// Requires a document from a read; a document without a root element leaves the tag
		// unattached.
		Element docRoot = getDocument().getDocumentElement();
		if (docRoot != null) {
			docRoot.appendChild(newTag.getNode());			
		}
	}
	
	/**
	 * Inserts a new tag into the root element of the current DOM tree.  Properties are
	 * inserted after the leading comments, taskdefs after the leading properties, and
	 * all other tags after the last element.
	 * 
	 * @param newTag
	 * The new tag to be inserted
	 * @param manager
	 * The manager the new tag belongs to
	 */
	void insertTag(Tag newTag, ModelPartManager<?> manager) {
		// Every inserted tag is preceded by a whitespace text node so the serialised file stays
		// indented; removeTag takes that node away again.
		String newLine = "\n"; //$NON-NLS-1$
		Element docRoot = getDocument().getDocumentElement();

		if (manager instanceof PropertiesManager || manager instanceof TaskdefManager) {
			if (docRoot != null) {
				// find the last comment node before the first element
				Node curNode = docRoot.getFirstChild();
				Node lastElement = curNode;
				Node afterLastElement = null; // null means append at the end

				// Skip the leading comments and whitespace. lastElement ends on the last leading
				// comment, if there is one.
				while (curNode != null &&
						((curNode.getNodeType() == Node.COMMENT_NODE) || 
							(curNode.getNodeType() == Node.TEXT_NODE))) {
					if (curNode.getNodeType() != Node.TEXT_NODE) {
						lastElement = curNode;
					}
					curNode = curNode.getNextSibling();
				}
				// A null reference makes insertBefore append at the end, as DOM specifies.
				afterLastElement = lastElement != null ? lastElement.getNextSibling() : null;
				
				if (manager instanceof PropertiesManager) {
					// insert just before the first non-comment node
					docRoot.insertBefore(
							getDocument().createTextNode(newLine + "  "), afterLastElement); //$NON-NLS-1$
					// The whitespace and the tag are both inserted before the same reference node,
					// so they end up in that order.
					docRoot.insertBefore(newTag.getNode(), afterLastElement);
				} else if (manager instanceof TaskdefManager) {
					// skip past properties
					while (curNode != null
							&& ((curNode.getNodeType() == Node.ELEMENT_NODE
									&& "property".equals(curNode.getNodeName())) //$NON-NLS-1$
									|| (curNode.getNodeType() == Node.TEXT_NODE) || (curNode.getNodeType() == Node.COMMENT_NODE))) {
						if (curNode.getNodeType() != Node.TEXT_NODE) {
							lastElement = curNode;
						}
						curNode = curNode.getNextSibling();
					}
					// Taskdefs go after the last property or comment of the leading run, so they
					// follow the properties.
					afterLastElement = lastElement != null ? lastElement
							.getNextSibling() : null;
							
					docRoot.insertBefore(
							getDocument().createTextNode(newLine + "  "), afterLastElement); //$NON-NLS-1$
					docRoot.insertBefore(newTag.getNode(), afterLastElement);
				}
			}
		} else {
			if (docRoot != null) {
				// Walk back past trailing whitespace and comments so the new tag lands right after
				// the last element, ahead of any closing comments.
				Node last = docRoot.getLastChild();
				while (last != null &&
						((last.getNodeType() == Node.TEXT_NODE) || 
								(last.getNodeType() == Node.COMMENT_NODE))) {
					last = last.getPreviousSibling();
				}
				last = last != null ? last.getNextSibling() : null;
				// Two line breaks leave a blank line before each tag added here.
				docRoot.insertBefore(getDocument().createTextNode(newLine + newLine + "  "), last); //$NON-NLS-1$
				docRoot.insertBefore(newTag.getNode(), last);			
			}
		}
	}
	
	/**
	 * Remove the tag's node from the DOM tree, together with a preceding text node.
	 * 
	 * @param t The tag to remove.
	 */
	void removeTag(Tag t) {
		Node tagParent = t.getNode().getParentNode();
		
		// A tag not attached to a parent is left as is.
		if (tagParent != null) {
			Node prevSib = t.getNode().getPreviousSibling();
			// Only the single text node directly before the tag is removed, matching the one
			// insertTag adds.
			if (prevSib != null && prevSib.getNodeType() == Node.TEXT_NODE) {
				tagParent.removeChild(prevSib);
			}
					
			tagParent.removeChild(t.getNode());
		}
	}

	
	//*********************************************************************************
	// SERIALISATION METHODS
	//*********************************************************************************
	
	/**
	 * Try to read the underlying file, throwing an exception if we couldn't read it for
	 * any of the following reasons:
	 * 
	 * <ul>
	 *   <li>The file could not be accessed or read.</li>
	 *   <li>The file isn't Ant XML.</li>
	 *   <li>The file lacks the Jamaica Ant Editor version tag comment.</li>
	 * </ul>
	 * 
	 * @throws ModelException If we couldn't read the file for any of the above reasons.
	 */
	public synchronized void read() throws ModelException {
		// Set usable to false initially, and then true if everything works fine
		setUsable(false);
		
		// usable was cleared just above, so any exception from here on leaves the model unusable.
		String input = null;
		
		// First check whether we have a document provider (i.e. whether we're in an Eclipse
		// editor.  If we are, use the document provider itself, rather than reading from
		// disk
		
		if (docProvider == null) {
			BufferedReader contents = null;
			try {
				contents = new BufferedReader(new InputStreamReader(file
										.getContents()));
				StringBuilder inputBuilder = new StringBuilder();
				String line = null;
				while ((line = contents.readLine()) != null) {
					inputBuilder.append(line).append('\n');
				}
				input = inputBuilder.toString();
			} catch (IOException ioe) {
				throw new ModelException(Messages.ProjectFile_Could_not_read_the_contents_of_the_underlying_file, ioe);
			} catch (CoreException ce) {
				throw new ModelException(Messages.ProjectFile_Could_not_access_the_contents_of_the_underlying_file, ce);
			} finally {
				if (contents != null) {
					try {
						contents.close();
					} catch (IOException closeEx) {
						// nothing more can be done here
					}
				}
			}
		} else {
			// With an editor open, its unsaved buffer is parsed instead of the file on disk.
			input = docProvider.getDocument(editorInput).get();
		}
		
    	// Events are suppressed while the managers are cleared and refilled; listeners get one
    	// READ_COMPLETE instead.
    	synchronized(activeLock) {
			active = false;
		}
    	
		try {
			doRead(input);
		} catch (StringIndexOutOfBoundsException sioobe) {
			throw new ModelException(Messages.ProjectFile_The_Ant_buildfile_structure_is_invalid, sioobe);
		} finally {
			synchronized (activeLock) {
				active = true;
			}
		}
		// The flags change only after doRead has returned, so a partial parse never counts as
		// usable.
		setUsable(true);
		setDirty(false);
		setStale(false);
		
		synchronized (activeLock) {
			active = true;
		}
		
		// This is fired after events are re-enabled, since otherwise it would be dropped.
		// READ_COMPLETE does not mark the model dirty.
		fireModelPartChanged(new ModelPartChangedEvent(this,
				ModelPartChangedEvent.ActionType.READ_COMPLETE,
				ModelPartChangedEvent.ModelPartType.PROJECT, getName()));
	}
	
	/**
	 * The private implementation of the read method.
	 * 
	 * @param input The String from which this model should be generated.
	 * @throws ModelException
	 */
	private void doRead(String input) throws ModelException {
		// Clear all tags -- everything from disk
		propertiesManager.doClear();
		taskdefManager.doClear();
		toolChunkManager.doClear();
		execChunkManager.doClear();
		plainTargetChunkManager.doClear();
		problemManager.doClear();
		
		
		try {
			// Any parser failure becomes a ModelException and leaves the managers empty.
			document = DOMUtils.getDocument(input);
		} catch (Exception e) {
			throw new ModelException(e);
		}
		Element docRoot = document.getDocumentElement();
		
		projectVersionTag = null;
		List<Node> comments = DOMUtils.findNodes(document, Node.COMMENT_NODE);
		for (Node comment : comments) {
			// The first comment anywhere in the document that matches the version pattern counts;
			// files without one are rejected.
			if (VersionTag.VERSION_TAG_PATTERN.matcher(comment.getNodeValue()).find()) {
				projectVersionTag = new VersionTag(comment);
				break;
			}
		}
		
		if (projectVersionTag == null)
			throw new ModelException("XML file was not created with the Jamaica Ant Editor."); //$NON-NLS-1$
		
		TagMaker tagMaker = new TagMaker() {
			public void createTaskdefTag(Node node) throws ModelException {
				// Create the tag
				TaskdefTag taskTag = new TaskdefTag(node, taskdefManager);
				
				// Only want to add this taskdef if it declares one of the tools supported
				// by the JAE
				String taskClass = taskTag.getClassname();
				// Taskdefs whose class is not one of the known tool types are left out of the
				// model.
				if (ToolType.valueOfClassname(taskClass) != null)
					taskdefManager.setTag(taskTag.getName(), taskTag);
			}
			public void createPropertyTag(Node node) throws ModelException {
				PropertyTag propTag = new PropertyTag(node, propertiesManager);
				propertiesManager.setTag(propTag.getName(), propTag);				
			}
			public void createTargetTag(Node node) throws ModelException {
				// Tool tasks are recognised by the names of taskdefs registered so far, so a
				// taskdef must come before the targets that use it.
				List<String> taskNames = taskdefManager.getNames();
				boolean foundTool = false, foundExec = false;
				
				// The first tool or exec element found decides the kind of chunk
				List<Node> targetElements = DOMUtils.findNodes(node, Node.ELEMENT_NODE);
				// Scanning stops at the first tool or exec element; that element decides the chunk
				// kind, and later elements are not inspected.
				for (int j = 0; (j < targetElements.size()) && !foundTool && !foundExec; j++) {
					Element subEle = (Element) targetElements.get(j);
					
					if (taskNames.contains(subEle.getTagName()) &&
						taskdefManager.getToolType(subEle.getTagName()) != null) {
						
						foundTool = true;
						ToolChunk newToolChunk = new ToolChunk(node, subEle, toolChunkManager);
						toolChunkManager.setTag(newToolChunk.getName(), newToolChunk);
						
					} else if (subEle.getTagName().equals("exec")) { //$NON-NLS-1$
						foundExec = true;
						ExecChunk newExecChunk = new ExecChunk(node, subEle, execChunkManager);
						execChunkManager.setTag(newExecChunk.getName(), newExecChunk);
						
					} else if (subEle.getTagName().equals("taskdef")) { //$NON-NLS-1$
						// A taskdef met before that point is registered as if it were top-level.
						createTaskdefTag(subEle);
					}
				}
				
				// A target with neither becomes a plain target chunk.
				if (!foundTool && !foundExec) {
					PlainTargetChunk ptc = new PlainTargetChunk(node, plainTargetChunkManager);
					plainTargetChunkManager.setTag(ptc.getName(), ptc);
				}
			}
			public void createConditionTag(Node node) throws ModelException {
				// Conditions are kept by the properties manager, alongside properties.
				ConditionTag condTag = new ConditionTag(node, propertiesManager);
				propertiesManager.setTag(condTag.getName(), condTag);
			}
		};
		
		// Only the root and its direct children are visited; elements nested deeper are handled by
		// the tag makers.
		Node curNode = docRoot;
		boolean doneParsing = false;
		boolean foundNextElement = false;
		Set<String> parsableTags = new LinkedHashSet<String>();
		parsableTags.add("project"); //$NON-NLS-1$
		parsableTags.add("property"); //$NON-NLS-1$
		parsableTags.add("taskdef"); //$NON-NLS-1$
		parsableTags.add("target"); //$NON-NLS-1$
		parsableTags.add("condition"); //$NON-NLS-1$
		
		while (!doneParsing) {
			// Test to see if the node is one for which we want to create a tag
			if (curNode.getNodeType() == Node.ELEMENT_NODE &&
				parsableTags.contains(curNode.getNodeName())) {
				String tagName = curNode.getNodeName();
				
				// The root element must be the <project> tag
				if (curNode.equals(docRoot)) {
					if (!"project".equals(tagName)) { //$NON-NLS-1$
						// No <project> tag found
						throw new ModelException(Messages.ProjectFile_No____project___tag_found);
					} else {
						projectOpeningTag = new ProjectOpeningTag(docRoot);
					}
				} else if ("property".equals(tagName)) { //$NON-NLS-1$
					tagMaker.createPropertyTag(curNode);				
				} else if ("condition".equals(tagName)) { //$NON-NLS-1$
					tagMaker.createConditionTag(curNode);
				} else if ("taskdef".equals(tagName)) { //$NON-NLS-1$
					tagMaker.createTaskdefTag(curNode);
				} else if ("target".equals(tagName)) { //$NON-NLS-1$
					tagMaker.createTargetTag(curNode);
				}
			}
			
			// Begin traversal of the DOM tree
			foundNextElement = false;
			// Advance to the next element sibling, skipping text and comments.
			do {
				if (curNode.equals(docRoot)) {
					// First, try down
					if (curNode.hasChildNodes()) {
						// Descent happens only from the root.
						curNode = curNode.getFirstChild();
						if (curNode.getNodeType() == Node.ELEMENT_NODE) {
							foundNextElement = true;
						}
					} else {
						// An empty root ends parsing at once.
						doneParsing = true;
					}
				} else {
					// Second, try over
					if (curNode.getNextSibling() != null) {
						curNode = curNode.getNextSibling();
						if (curNode.getNodeType() == Node.ELEMENT_NODE) {
							foundNextElement = true;
						}
					} else if (curNode.getParentNode() != null) {
						// Third, try up
						curNode = curNode.getParentNode();
						// Climbing back to the root means all its children have been seen.
						if (curNode.equals(docRoot)) {
							doneParsing = true;
						}
					} else {
						// Fourth, we're done
						doneParsing = true;
					}
				}
			} while (!foundNextElement && !doneParsing);
		}
	}

	/**
	 * Writes the DOM back, into the editor document when a provider is attached and otherwise
	 * straight to the file. Requires a document from an earlier read.
	 */
	public synchronized void write() throws CoreException {
		if (docProvider != null) {
			// We have a provider, so it goes into the doc
			docProvider.getDocument(editorInput).set(doWrite(0));
		} else {
			// No provider, so write direct to file
			ByteArrayInputStream bais = new ByteArrayInputStream(doWrite(0).getBytes());
			// FORCE overwrites the file even when it is out of sync with the local file system.
			// getBytes uses the platform default charset.
			file.setContents(bais, IResource.FORCE,	new NullProgressMonitor());
		}
		
		// The written text matches the model, so neither flag remains set.
		setDirty(false);
		setStale(false);
	}
	
	private String doWrite(int indent) throws CoreException {
		try {
			return DOMUtils.serializeDocument(document);
		} catch (Exception e) {
			// Serialisation failures are wrapped with this plug-in's id, so callers handle a
			// single exception type.
			IStatus stat = new Status(IStatus.ERROR,
										"com.norrerel.jamaica.eclipse.ant_editor", //$NON-NLS-1$
										"Could not serialize the DOM tree.", e); //$NON-NLS-1$
			throw new CoreException(stat);
		}
	}

	//*********************************************************************************
	// EVENT-HANDLING METHODS
	//*********************************************************************************
	
	/**
	 * Listen for a {@link ModelPartChangedEvent} indicating that a chunk has been
	 * deleted.  We must unset the <i>defaultTarget</i> if this is the case.
	 * 
	 * @param mpcEvent The event that will trigger our action.
	 */
	public void modelPartChanged(ModelPartChangedEvent mpcEvent) {
		// Only removals of chunks matter here; other events are just forwarded.
		if (mpcEvent.getAction().equals(ModelPartChangedEvent.ActionType.REMOVED) && (
				mpcEvent.getPart().equals(ModelPartChangedEvent.ModelPartType.EXEC_CHUNK) ||
				mpcEvent.getPart().equals(ModelPartChangedEvent.ModelPartType.TOOL_CHUNK) ||
				mpcEvent.getPart().equals(ModelPartChangedEvent.ModelPartType.TARGET_CHUNK))) {
			String eleName = mpcEvent.getElementName();
			// Requires a completed read, since projectOpeningTag is null before one.
			String projectDefaultTarget = projectOpeningTag.getDefaultTarget();
			// The default is changed on the tag directly, without an event of its own; the
			// forwarded removal event still marks the model dirty.
			if (eleName.equals(projectDefaultTarget)) {
				// If the target for which a tag has been deleted is the default
				// target of the project, then we set the default to the empty string
				projectOpeningTag.setDefaultTarget(""); //$NON-NLS-1$
			}
		}
		
		// Pass on our own notification signal
		fireModelPartChanged(mpcEvent);
	}
	
	/**
	 * Returns <b>true</b> if the IFile associated with this model is affected by the
	 * delta or any of its changed children.
	 * 
	 * @param delta 
	 * The IResourceDelta to be inspected.
	 * @return 
	 * <code>true</code> if and only if the IResource associated with this 
	 * model is affected.
	 */
	private boolean fileAffected(IResourceDelta delta) {
		assert delta != null;
		
		// BASE CASE
		if (delta.getResource().equals(file))
			return true;
		
		// RECURSIVE CASE
		boolean myResult = false;
		// Only CHANGED children are followed; added or removed resources below do not count.
		for (IResourceDelta childDelta : delta.getAffectedChildren(IResourceDelta.CHANGED)) {
			myResult |= fileAffected(childDelta);
			// Stop at the first match.
			if (myResult)
				break;
		}
		return myResult;
	}
	
	/**
	 * If the resource corresponding to this model is changed with respect to the model,
	 * mark the model as stale.  Ignore resource changes if a document
	 * provided with setDocumentProvider(IDocumentProvider, IFileEditorInput) is
	 * currently associated with the ProjectFile instance.
	 * 
	 * @param event An IResourceChangeEvent giving information about the resource that
	 * changed.
	 */
	public void resourceChanged(IResourceChangeEvent event) {
		// A document provider is associated; its document is the source
		if (docProvider != null) {
			// With an editor attached, its buffer is authoritative, so disk changes do not mark
			// the model stale.
			return;
		}
		// This only marks the model stale; rereading is left to callers via shouldRead.
		if (event.getDelta() != null && event.getDelta().getKind() == IResourceDelta.CHANGED) {
			if (fileAffected(event.getDelta()))
				setStale(true);
		} else {
			// Ignore -- the delta is not a change
		}
	}
	

	/** Default constructor to create an empty ProjectFile instance that is neither
	 * backed by a file nor registered as a listener. */
	ProjectFile() {
		// Create a Collection for interested model-part listeners
		listeners = new LinkedHashSet<IModelPartChangedListener>();
		
		// Create the child-model containers
		propertiesManager = new PropertiesManager(this);
		taskdefManager = new TaskdefManager(this);
		toolChunkManager = new ToolChunkManager(this);
		execChunkManager = new ExecChunkManager(this);
		plainTargetChunkManager = new PlainTargetChunkManager(this);
		problemManager = new ProblemManager(this);
		
		// Make this ProjectFile an interested listener of the child-model containers
		propertiesManager.addListener(this);
		taskdefManager.addListener(this);
		toolChunkManager.addListener(this);
		execChunkManager.addListener(this);
		plainTargetChunkManager.addListener(this);
	}

	/**
	 * Callbacks that doRead uses to turn a DOM node into a model tag and register it with its
	 * manager.
	 */
	interface TagMaker {
		void createPropertyTag(Node node) throws ModelException;
		void createTaskdefTag(Node node) throws ModelException;
		void createTargetTag(Node node) throws ModelException;
		void createConditionTag(Node node) throws ModelException;
	}

	IElementChangedListener elementChangedListener = new IElementChangedListener() {
		public void elementChanged(ElementChangedEvent event) {
			// Reacts to post-change Java model events whose source text mentions a raw classpath
			// change, and reports them as a project change.
			if (event.getType() == ElementChangedEvent.POST_CHANGE && 
					event.getSource().toString().contains("RAW CLASSPATH CHANGED")) {
				// Here this is the anonymous listener, so it becomes the event's source, not the
				// ProjectFile. getName gives "" before a successful read.
				fireModelPartChanged(new ModelPartChangedEvent(this,
						ModelPartChangedEvent.ActionType.CHANGED,
						ModelPartChangedEvent.ModelPartType.PROJECT, getName()));
			}
		}
	};
}
