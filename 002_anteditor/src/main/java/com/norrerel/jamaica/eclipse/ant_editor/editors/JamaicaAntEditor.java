/*
 * Runs a multi-page form editor for an Ant buildfile. Page 0 is an overview page, the next pages
 * are one options page per tool chunk name that the model's tool chunk manager reports, and the
 * source text editor always comes last. All pages share one ProjectFile model. Edits in the text
 * document mark the model stale, and it is reread when a form page is shown; dirty form data is
 * written back before the text page is shown or a save runs. Workspace resource events follow
 * renames, deletions, moved main classes and project closing, and the justSaved flag tells this
 * editor's own saves apart from outside content changes.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.ant_editor.ant_launching.AntLaunchListener;
import com.norrerel.jamaica.eclipse.ant_editor.model.IModelPartChangedListener;
import com.norrerel.jamaica.eclipse.ant_editor.model.ModelException;
import com.norrerel.jamaica.eclipse.ant_editor.model.ModelPartChangedEvent;
import com.norrerel.jamaica.eclipse.ant_editor.model.ProjectFile;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.core.PossiblyEscapedString;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IElementStateListener;

/**
 * One instance receives workspace, model, document, document-provider state and text editor
 * property events; the registrations are made in the constructor and addPages and removed again in
 * dispose.
 */
public class JamaicaAntEditor extends FormEditor implements IResourceChangeListener,
                                                            IModelPartChangedListener,
                                                            IGotoMarker,
                                                            IDocumentListener,
                                                            IElementStateListener,
                                                            IPropertyListener
{	
	public static final int SMALL_COLUMN_WIDTH = 250;
	public static final int BIG_COLUMN_WIDTH = 500;
	/**
	 * Both check box icons are resolved through this class's class loader when the class is
	 * initialized.
	 */
	public static final ImageDescriptor ICON_CHECKED_BOX = ImageDescriptor.createFromURL(JamaicaAntEditor.class.getClassLoader().getResource("icons/checked_box.png"));
	public static final ImageDescriptor ICON_UNCHECKED_BOX = ImageDescriptor.createFromURL(JamaicaAntEditor.class.getClassLoader().getResource("icons/unchecked_box.png"));

	/**
	 * Counts live editors: the constructor increments it and dispose decrements it, and the shared
	 * resource manager is disposed when it reaches zero.
	 */
	private static int instanceCounter = 0;
	/**
	 * Created lazily by getResourceManager and shared by every instance of the editor.
	 */
	private static LocalResourceManager resourceManager;
	/**
	 * Display.getCurrent() returns a display only on the UI thread, so this class has to be
	 * initialized there.
	 */
	public static FontDescriptor FONT_GROUP = FontDescriptor.createFrom(Display.getCurrent().getSystemFont());

	private OverviewPage overviewPage;
	/**
	 * Maps each tool chunk name to its options page; its size also gives the index of the text
	 * editor page.
	 */
	private Map <String, OptionsPage> atPages;
	private TextEditor textEditor;
	private ProjectFile model;
	/**
	 * Set after a failed read so that repeated failures do not open repeated dialogs; dispose also
	 * uses it to switch the file's default editor.
	 */
	private boolean errorState;
	/**
	 * Set when the document provider reports this input as clean and consumed by the next CONTENT
	 * delta, so a save made here is not taken as an outside change; it is accessed under the
	 * instance lock.
	 */
	private boolean justSaved = false;

	/**
	 * Each constant resolves its image once when the enum is initialized, either from a platform
	 * plugin URL given without an extension or from a resource of this plugin's class loader.
	 */
	public static enum PluginImage {
		IMG_OPTION_ENABLED ("platform:/plugin/org.eclipse.jdt.ui/icons/full/obj16/brkpi_obj"),
		IMG_OPTION_DISABLED ("platform:/plugin/org.eclipse.ui.ide/icons/full/obj16/excludeMode_filter"),
		IMG_OPTION_HELP ("platform:/plugin/org.eclipse.ui/icons/full/etool16/help_contents"),
		IMG_OPTION_APPEND ("platform:/plugin/org.eclipse.ui/icons/full/obj16/add_obj"),
		IMG_OPTION_RESET ("platform:/plugin/org.eclipse.ui.views.log/icons/elcl16/refresh"),
		IMG_OPTION_PROP_EDIT ("platform:/plugin/org.eclipse.ui/icons/full/eview16/bkmrk_nav"),
		IMG_OPTION_REMOVE ("platform:/plugin/org.eclipse.ui/icons/full/elcl16/trash"),
		IMG_OPTION_ESCAPE ("platform:/plugin/org.eclipse.ui/icons/full/etool16/export_wiz"),
		IMG_OPTION_INVALID ("platform:/plugin/org.eclipse.ui.cheatsheets/icons/obj16/warning"),
		IMG_OPTION_GROUP ("platform:/plugin/org.eclipse.ui/icons/full/obj16/toolbar"),
		IMG_OPTION_PAGE_HEADER (JamaicaAntEditor.class.getClassLoader().getResource("icons/gear.png")),
		IMG_OVERVIEW_PAGE_HEADER (JamaicaAntEditor.class.getClassLoader().getResource("icons/eye.png")),
		IMG_OVERVIEW_PAGE_BUILD_TARGET (JamaicaAntEditor.class.getClassLoader().getResource("icons/tools.png")),
		IMG_OVERVIEW_PAGE_LAUNCH_TARGET (JamaicaAntEditor.class.getClassLoader().getResource("icons/rocket.png")),
		IMG_NORREREL_LOGO (JamaicaAntEditor.class.getClassLoader().getResource("icons/norrerel.png")),
		IMG_JAMAICA_VM_LOGO (JamaicaAntEditor.class.getClassLoader().getResource("icons/jamaica-vm.gif"));

		private ImageDescriptor imgDesc = null;
		private URL imgURL = null;

		/**
		 * Tries ".png" and then ".gif". An IOException while resolving skips that extension. If
		 * both resolve, the ".gif" result overwrites the earlier one, and if neither resolves,
		 * both fields stay null.
		 */
		private PluginImage(String urlString) {
			String [] fileExt = {".png", ".gif"};
			for(int i = 0; i < fileExt.length; ++i) {
				try {
					URL url = new URL(urlString + fileExt[i]);
					url = FileLocator.resolve(url);
					this.imgURL = url;
					this.imgDesc = ImageDescriptor.createFromURL(url);
				} catch (MalformedURLException e) {
					AntEditorPlugin.log(e);
				} catch (IOException e) {
				}
			}
		}

		/**
		 * Resolves the class loader URL into a form the image descriptor can load; on an
		 * IOException both fields stay null.
		 */
		private PluginImage(URL url) {
			try {
				url = FileLocator.resolve(url);
				this.imgURL = url;
				this.imgDesc = ImageDescriptor.createFromURL(url);
			} catch (IOException e) { }
		}

		/**
		 * Returns null when resolving the image failed in the constructor.
		 */
		public ImageDescriptor getImgDesc() {
			return imgDesc;
		}

		public URL getURL() {
			return imgURL;
		}
	}

	/**
	 * Creation is not guarded by a lock, so this is meant to be called from the UI thread.
	 */
	public static LocalResourceManager getResourceManager(){
		if (resourceManager == null){
			resourceManager = new LocalResourceManager(JFaceResources.getResources());
		}

		return resourceManager;
	}

	/**
	 * Registered with the debug launch manager in addPages and removed in dispose.
	 */
	private AntLaunchListener launchListener;

	public IFile getFile() {
		// The cast holds because init rejects any input that is not an IFileEditorInput.
		return ((IFileEditorInput) getEditorInput()).getFile();
	}

	@Override
	protected void addPages() {
		try {
			/*
			 *  Set up the model for this file
			 */
			this.model = ProjectFile.getInstance(getFile());
			// The editor listens to the model so that modelPartChanged can rebuild pages and
			// refresh the dirty state.
			model.addListener(this);
			this.launchListener = new AntLaunchListener(this);
			DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this.launchListener);
			/* 
			 * Add the first page
			 * 
			 * This is an overview page, which gives an overview over the 
			 * Jamaica related properties of this buildfile
			 */
			overviewPage = new OverviewPage(this);
			// The overview page is added first, so it takes index 0, which getTextEditorPageNum
			// relies on.
			int overviewPageNum = addPage(overviewPage);
			this.setPageText(overviewPageNum, overviewPage.getTitle());
			overviewPage.setProjectFile(model);
			// Property events of this editor, such as PROP_DIRTY, are forwarded to the overview
			// page.
			this.addPropertyListener(overviewPage);

			/* 
			 * Add source editor
			 * 
			 * The next page contains the source code of the buildfile as such
			 * 
			 * NOTE: We try to access the class of an Ant editor. If it's available, we use
			 * it as the source code editor for buildfiles. If not (Ant editor plugin is not
			 * installed at all) we take a plain text editor
			 */
			String antEditorClassName = "org.eclipse.ant.internal.ui.editor.AntEditor";
			try {	// to load the Ant editor class
				// Loading the Ant editor reflectively avoids a hard dependency. Any exception,
				// including a missing class or a failed instantiation, falls back to a plain
				// TextEditor.
				Class<?> antEditorClazz = Class.forName(antEditorClassName);
				this.textEditor = (TextEditor) antEditorClazz.newInstance();
			} catch (Exception e) { // something went wrong, just get a plain text editor
				this.textEditor = new TextEditor();
			}
			// Lets propertyChanged follow input changes of the text editor, for example after a
			// rename or Save As.
			this.textEditor.addPropertyListener(this);
			// No options pages exist yet, so the text editor lands at index 1, matching
			// getTextEditorPageNum once atPages is created empty.
			int textEditorPageNum = addPage(this.textEditor, getEditorInput());
			this.setPageText(textEditorPageNum, getEditorInput().getName());

			/* 
			 * Add ant target options to the form editor
			 * 
			 * We need a OptionsPage for every build target of the ant buildfile.
			 * Therefore, we need a list of all those options pages.
			 */
			atPages = new HashMap<String, OptionsPage>();

			/*
			 *  Set up the document events from the text editor
			 */
			IDocumentProvider docProv = this.textEditor.getDocumentProvider();
			// Without a document provider the model gets no document and text edits are not
			// tracked, so the following wiring is skipped.
			if(docProv != null) {
				IFileEditorInput fileEditInput = (IFileEditorInput) getEditorInput();
				IDocument doc = docProv.getDocument(fileEditInput);
				// The model reads from and writes to the same document that the text editor shows.
				this.model.setDocumentProvider(docProv, fileEditInput);
				docProv.addElementStateListener(this);
				doc.addDocumentListener(this);
			}

			/*
			 * Do the first read and display the content in the editor
			 * Also create a list of ant targets to present as option pages
			 */
			this.model.getProblemManager().showMarkers();
			JavaRuntime.getDefaultVMInstall();	// just some necessary preparations

			// When the model does not need reading, the pages are built from its current content.
			if(this.model.shouldRead())
				readFile();
			else
				updateUI();

		} catch (PartInitException pie) {
			// The editor stays open with whatever pages were added before the failure.
			AntEditorPlugin.log(pie);
		}
	}

	@Override
	public void dispose() {
		// After a read error, the file's default editor is switched to a fallback so the file does
		// not reopen here. "Ant Editor" is preferred over "Text Editor", because the names are
		// tried in list order.
		if (errorState) {
			IContentType contentType = IDE.getContentType(getFile());
			IEditorRegistry editorRegistry = PlatformUI.getWorkbench().getEditorRegistry();
			IEditorDescriptor[] editors = editorRegistry.getEditors(getFile().getName(), contentType);
			List<String> searchedEditorNames;
			searchedEditorNames = Arrays.asList(new String [] {"Ant Editor", "Text Editor"});
			Map<String, String> foundFallbackEditors = new HashMap<String, String>();

			// Collects the label-to-id pairs of the registered editors whose label is one of the
			// fallback names.
			for (int i = 0; i < editors.length; i++) {
				if(searchedEditorNames.contains(editors[i].getLabel()))
					foundFallbackEditors.put(editors[i].getLabel(), editors[i].getId());
			}
			if(!foundFallbackEditors.isEmpty()) {
				for (String editorName : searchedEditorNames) {
					if(foundFallbackEditors.containsKey(editorName)) {
						IDE.setDefaultEditor(getFile(), foundFallbackEditors.get(editorName));
						break;
					}
				}
			}
		}
		// The model is null when addPages never ran, so detaching is skipped in that case.
		if(this.model != null) {
			this.model.getProblemManager().hideMarkers();
			this.model.removeListener(this);
			// Clears the model's document provider so the model no longer refers to this editor's
			// document.
			this.model.setDocumentProvider(null, null);
		}
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		if(this.launchListener != null)
			DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this.launchListener);
		if(this.textEditor != null && this.textEditor.getDocumentProvider() != null) {
			IDocumentProvider docProv = this.textEditor.getDocumentProvider();
			docProv.removeElementStateListener(this);
			IDocument doc = docProv.getDocument(getEditorInput());
			if(doc != null)
				doc.removeDocumentListener(this);
		}
		instanceCounter--;
		// Only the last open editor disposes the shared resource manager.
		if(instanceCounter == 0 && resourceManager != null)
			resourceManager.dispose();
		super.dispose();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Form edits are pushed into the document only when a form page is active and the model is
		// dirty. The current page saves its own state first, then the model is written.
		if(getActivePage() < getTextEditorPageNum() && model.isDirty()) {
			if(getSelectedPage() instanceof FormPage) {
				FormPage curPage = (FormPage) getSelectedPage();
				curPage.doSave(monitor);
			}
			this.writeContents();
		}
		// The text editor always performs the actual save to disk.
		this.getEditor(this.getTextEditorPageNum()).doSave(monitor);
	}

	@Override
	public void doSaveAs() {
		// Dirty form data is written into the document before the text editor saves it under a new
		// name.
		if(getActivePage() < getTextEditorPageNum() && model.isDirty())
			this.writeContents();
		IEditorPart editor = this.getEditor(getTextEditorPageNum());
		// The file locations before and after are compared to learn whether a new file was chosen;
		// if the dialog is cancelled they are equal and nothing else changes.
		File preSaveFile = ((IFileEditorInput) editor.getEditorInput()).getFile().getLocation().toFile();
		editor.doSaveAs();
		File postSaveFile = ((IFileEditorInput) editor.getEditorInput()).getFile().getLocation().toFile();
		if(!postSaveFile.equals(preSaveFile)) {
			setInput(editor.getEditorInput());
			setPageText(getTextEditorPageNum(), editor.getTitle());
			setPartName(editor.getTitle());
			firePropertyChange(IWorkbenchPartConstants.PROP_TITLE);
			// The model is pointed at the document provider and the new file input.
			model.setDocumentProvider(this.textEditor.getDocumentProvider(), (IFileEditorInput)getEditorInput());
		}
	}

	public void gotoMarker(IMarker marker) {
		// A LOCATION of the form "target/option" reveals that option. For example, "build/main"
		// opens the page for "build" and reveals "main". The empty default splits into one
		// element, and "a/b/c" into three, so both go to the text editor.
		String location = marker.getAttribute(IMarker.LOCATION, "");
		String [] path = location.split("/");
		if(path.length == 2) {
			String antTargetName = path[0];
			String optionName = path[1];
			OptionsPage op = atPages.get(antTargetName);
			// If no options page exists for the target, nothing happens.
			if( op != null ) {
				if(!op.isActive()) setActivePage(op.getIndex());
				op.revealOption(optionName);
			}
		} else {
			setActivePage(this.getTextEditorPageNum());
			IDE.gotoMarker(this.getEditor(this.getTextEditorPageNum()), marker);
		}
	}

	@Override
	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
		// Only file inputs are accepted, which makes the IFileEditorInput casts elsewhere valid.
		if(!(editorInput instanceof IFileEditorInput))
			throw new PartInitException(Messages.JamaicaAntEditor_Invalid_input___Must_be_IFileEditorInput);
		super.init(site, editorInput);
		setPartName(editorInput.getName());
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	protected void pageChange(int newPageIndex) {
		// Showing a form page after text edits rereads the model. Showing the text page while form
		// data is dirty writes it first, so the page about to be shown sees current content.
		if(newPageIndex < getTextEditorPageNum() && model.isStale()) {
			readFile();
		}
		else if(newPageIndex == getTextEditorPageNum() && model.isDirty()) {
			this.writeContents();
		}
		super.pageChange(newPageIndex);
	}

	/*
	 * Adds this FormEditor as a resource change listener.
	 */
	public JamaicaAntEditor() {
		super();
		// Registered before any pages exist; resourceChanged returns early until addPages has set
		// the model.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
		instanceCounter++;
	}

	/**
	 * Prints the delta tree, one line per delta with kind and flags in hex. Only the top-level
	 * call (depth 0) draws the frame lines around the output.
	 */
	private static void printDelta(IResourceDelta delta, int recDepth) {
		if (recDepth < 1)
			System.out.println("/-------------------------------------------------------------------------------------\\"); //$NON-NLS-1$
		System.out.printf("[ Kind: %2x | Flags: %6x | Path: %-50s ]\n", delta.getKind(), delta.getFlags(), delta.getFullPath()); //$NON-NLS-1$
		if (delta.getAffectedChildren().length > 0)
			for (int i = 0; i < delta.getAffectedChildren().length; i++)
				printDelta(delta.getAffectedChildren()[i], recDepth + 1);
		if (recDepth < 1)
			System.out.println("\\-------------------------------------------------------------------------------------/"); //$NON-NLS-1$
	}

	/*
	 * Called as the ResourceChangeListener on every change in the Eclipse Workspace
	 */
	public void resourceChanged(final IResourceChangeEvent event) {
		IResourceDelta eventDelta = null;
		// Events can arrive before addPages has created the model.
		if(this.model == null)
			return;
		switch (event.getType()) {
		/*
		 * To find out the resource delta of every resource change which is
		 * relevant for the currently opened Ant buildfile we need to check 3 conditions:
		 * 
		 * 	1. Is the resource itself changed?
		 * Then we should close the editor.
		 * 
		 * 	2. Is there a parent container of the resource which has changed?
		 * We should close the editor as well
		 * 
		 * 	3. Has one of our main classes changed located in another resource?
		 * In that case we need to change the path of the main class
		 *  
		 */
		case IResourceChangeEvent.POST_CHANGE:
			eventDelta = event.getDelta();
			// Main class moves are checked only when this file's project is part of the delta.
			if(eventDelta.findMember(this.getFile().getProject().getFullPath()) != null) {
				for (String toolChunkName : model.getToolChunkManager().getNames()) {
					ToolChunk tc = model.getToolChunkManager().getTag(toolChunkName);
					// Looks for a delta on the resource at each tool chunk's main class path.
					IResourceDelta toolchunkResDelta = eventDelta.findMember(tc.getPathOfMainClass());
					if (toolchunkResDelta != null) {
						int flags = toolchunkResDelta.getFlags();
						// For a move, the new class name is derived from the destination. For
						// example, /p/src/a/b/Main.java gives the package fragment path /p/src/a/b
						// and the file name Main.java, whose primary type a.b.Main becomes the new
						// "main" option with its escape state kept.
						if((flags & IResourceDelta.MOVED_TO) > 0) {
							IPath newPathOfMainClass = toolchunkResDelta.getMovedToPath();
							IJavaProject javaProject = ProjectFile.getInstance(this.getFile()).getProject();
							IPath packagePathOfNewMainClass = newPathOfMainClass.removeLastSegments(1);
							String newMainClassFileName = newPathOfMainClass.segment(newPathOfMainClass.segmentCount() - 1);
							try {
								IPackageFragment mainPackageFragment = javaProject.findPackageFragment(packagePathOfNewMainClass);
								// When the destination path is not a package fragment of the Java
								// project, the chunk keeps its old main class.
								if(mainPackageFragment == null)
									continue;
								ICompilationUnit mainCompilationUnit = mainPackageFragment.getCompilationUnit(newMainClassFileName);
								IType primaryType = mainCompilationUnit.findPrimaryType();
								if(primaryType != null) {
									String fullyQualifiedMainClassName = primaryType.getFullyQualifiedName();
									boolean escState = tc.getOptionEscape("main"); //$NON-NLS-1$
									PossiblyEscapedString pes = new PossiblyEscapedString(fullyQualifiedMainClassName, escState);
									tc.setOption("main", pes); //$NON-NLS-1$
								}
							} catch (JavaModelException e) {
								AntEditorPlugin.log(e);
							}
						}
					}
				}				
			}
			// Handles deltas on the buildfile itself.
			IResourceDelta xmlFileDelta = eventDelta.findMember(this.getFile().getFullPath());
			if(xmlFileDelta != null) {
				switch(xmlFileDelta.getKind()) {
				case IResourceDelta.ADDED:
					// A re-added file is reparsed on the next read.
					this.model.markStale(); // after add, force reparsing
					break;
				case IResourceDelta.CHANGED:
					int xmlDeltaFlags = xmlFileDelta.getFlags();
					// Collapses the flags to CONTENT whenever that bit is set, so CONTENT combined
					// with other bits still matches the CONTENT case. Combinations without CONTENT
					// match no case and are ignored.
					if((xmlDeltaFlags & IResourceDelta.CONTENT) != 0)
						xmlDeltaFlags = IResourceDelta.CONTENT;
					switch(xmlDeltaFlags) {
					case IResourceDelta.CONTENT:
						// Synchronized with elementDirtyStateChanged, which sets justSaved. The
						// first content change after a save made here only clears the flag; any
						// other content change marks the model stale.
						synchronized(this) {
							if(!this.justSaved) // set if WE changed
								this.model.markStale();
							else // react only to OTHERS
								this.justSaved = false;
						}
						break;
					case IResourceDelta.ENCODING: // something strange with charset (ignore)
						break;
					case IResourceDelta.TYPE: // maybe not so strange (problem content)
						break;
					}
					break;
				case IResourceDelta.REMOVED:
					xmlDeltaFlags = xmlFileDelta.getFlags();
					// A removal carrying MOVED_TO is a rename or move; any other removal closes
					// the editor without saving.
					if((xmlDeltaFlags & IResourceDelta.MOVED_TO) != 0)
						xmlDeltaFlags = IResourceDelta.MOVED_TO;
					switch(xmlDeltaFlags) {
					case IResourceDelta.MOVED_TO: // renamed the file
						IPath newFilePath = xmlFileDelta.getMovedToPath();
						final IFile newFile = ResourcesPlugin.getWorkspace().getRoot().getFile(newFilePath);
						final FileEditorInput newEditorInput = new FileEditorInput(newFile);
						// Editor widgets need the UI thread. After textEditor.setInput,
						// propertyChanged copies the new input into this editor on PROP_INPUT,
						// which the following getEditorInput calls depend on.
						Display.getDefault().syncExec(new Runnable(){
							public void run() {
								textEditor.setInput(newEditorInput);
								setPageText(getTextEditorPageNum(), getEditorInput().getName());
								setPartName(getEditorInput().getName());
								firePropertyChange(IWorkbenchPartConstants.PROP_TITLE);
								model.setDocumentProvider(textEditor.getDocumentProvider(), (IFileEditorInput)getEditorInput());
							}
						});
						break;
					default:
						this.close(false);
						break;
					}
					break;
				default:
					break;
				}
			}
			break;
		case IResourceChangeEvent.PRE_BUILD:
			break;
		case IResourceChangeEvent.POST_BUILD:
			break;
		case IResourceChangeEvent.PRE_CLOSE:
			// When this file's project is about to close, the editor for this input is closed in
			// every page of the window, with a prompt to save. This runs later on the UI thread.
			if(this.getFile().getProject().equals(event.getResource()))
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						IWorkbenchPage [] pages = getSite().getWorkbenchWindow().getPages();
						for (int i = 0; i < pages.length; i++) {
							IEditorPart editorPart = pages[i].findEditor(getEditorInput());
							pages[i].closeEditor(editorPart, true);
						}
					}});
			break;
		default: 	// nothing here
			break;
		}	// end switch
	}

	@Override
	public boolean isDirty() {
		// Dirty when either form data not yet written or unsaved text exists.
		if(model.isDirty() || textEditor.isDirty()) return true;

		return false;
	}


	/*
	 * Event handler for model part updates
	 */
	public void modelPartChanged(ModelPartChangedEvent mpcEvent) {
		boolean doUpdate = false;
		// Pages are rebuilt only after a complete read or when a tool chunk is added or removed;
		// other part changes only refresh the dirty state.
		if(mpcEvent.getAction() == ModelPartChangedEvent.ActionType.READ_COMPLETE)
			doUpdate |= true;
		else if(mpcEvent.getAction() == ModelPartChangedEvent.ActionType.ADDED ||
				mpcEvent.getAction() == ModelPartChangedEvent.ActionType.REMOVED)
			if(mpcEvent.getPart() == ModelPartChangedEvent.ModelPartType.TOOL_CHUNK)
				doUpdate |= true;
		final boolean doUpdateFinal = doUpdate;
		// The update is posted to the display with asyncExec and runs after the current event
		// handling, and PROP_DIRTY is fired in every case.
		getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if(doUpdateFinal)
					updateUI();
				firePropertyChange(IWorkbenchPartConstants.PROP_DIRTY);
			}});
	}

	/*
	 * Updates the options pages.
	 * 
	 * This method is called when the model has changed
	 * or this has not been initialized yet. It creates all options pages needed
	 * for the Ant file and adds them to the form editor.
	 */
	private void updateUI() {
		/*
		 *  If the model is not usable, delete all option pages
		 */
		if(!this.model.isUsable()) {
			for (FormPage optPage : this.atPages.values()) {
				removePage(optPage.getIndex());
			}
			this.atPages.clear();
			return;
		}

		/*
		 * Add an option page for every Ant build target
		 */
		for (String antTargetName : model.getToolChunkManager().getNames()) {
			OptionsPage optPage = atPages.get(antTargetName);
			if (optPage == null) {
				optPage = new OptionsPage(this, antTargetName);
				try {
					// New pages are inserted at the current text editor index, just before it. For
					// example, with two pages the text editor is at 3; the new page takes index 3,
					// and after the put the text editor is at 4.
					addPage(this.getTextEditorPageNum(), optPage);
					atPages.put(antTargetName, optPage);
					this.addPropertyListener(optPage);
				} catch (PartInitException pte) {
					AntEditorPlugin.log(pte);
				}
			}
			// Existing pages also receive the model again so they show the freshly read values.
			optPage.setProjectFile(model);
		}

		/*
		 * Remove all option pages related to previously existing targets, but
		 * now don't exist any more.
		 */
		List<String> targetsToRemove = new ArrayList<String>();
		for (String antTargetName : atPages.keySet()) {
			if(!model.getToolChunkManager().containsChunk(antTargetName)) {
				// The page is looked up by the id prefix followed by the target name.
				IFormPage pageToRemove = this.findPage("com.norrerel.jamaica.eclipse.ant_editor.editors.OptionsPage_" + antTargetName); //$NON-NLS-1$
				removePage(pageToRemove.getIndex());
				targetsToRemove.add(antTargetName);
			}
		}
		atPages.keySet().removeAll(targetsToRemove);
	}

	/*
	 * Rereads the build file if the model is stale.
	 */
	void becameActive() {
		if(this.model.isStale())
			readFile();
	}

	/*
	 * This method is used to read the contents of the build file into the model.
	 */
	private void readFile() {
		// On success the error flag is cleared and every page is handed the model again.
		try {
			model.read();
			errorState = false;
			for (Map.Entry<String, OptionsPage> entry : this.atPages.entrySet()) {
				entry.getValue().setProjectFile(model);
			}
			this.overviewPage.setProjectFile(model);
		} catch (ModelException me) {
			// Only the first failure in a row is reported; later failures return silently until a
			// read succeeds.
			if(errorState)
				return;
			else
				errorState = true;
			AntEditorPlugin.log(me);
			// The rebuild is posted to the display, and since the model is likely unusable it
			// removes the options pages.
			this.getSite().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					updateUI();
				}
			});
			// The overview page shows the formatted error, including the cause's message when
			// there is one.
			this.overviewPage.displayError(MessageFormat.format(Messages.JamaicaAntEditor_error_format,
																Messages.JamaicaAntEditor_An_uncorrectable_error_occured_while_reading_the_Ant_buildfile,
																me.getMessage(),
																me.getCause() == null ? "" : me.getCause().getMessage())); //$NON-NLS-1$
			ErrorDialog.openError(getEditorSite().getShell(), "JamaicaVM Tools", //$NON-NLS-1$
								Messages.JamaicaAntEditor_An_uncorrectable_error_occured_while_reading_the_Ant_buildfile,
								new Status(Status.ERROR, "com.norrerel.jamaica.eclipse.ant_editor", -1, me.getMessage(), //$NON-NLS-1$
											me.getCause() == null ? null : me.getCause()));
		}
	}

	/*
	 * This method is used to write the contents of the model into the build file.
	 */
	private void writeContents() {
		assert this.model != null;
		try {
			// Writes the model's content back; a failure is logged and shown in an error dialog.
			model.write();
		} catch (CoreException ce) {
			AntEditorPlugin.log(ce);
			ErrorDialog.openError(getEditorSite().getShell(), "JamaicaVM Tools", Messages.JamaicaAntEditor_An_error_occured_while_writing_the_Ant_buildfile,  //$NON-NLS-1$
					new Status(Status.ERROR, "com.norrerel.jamaica.eclipse.ant_editor", -1,  //$NON-NLS-1$
							Messages.JamaicaAntEditor_File_contents_could_not_be_set, ce));
		}
	}

	/*
	 * returns the page number of the TextEditor, which is the last one + 1 in the MultiPageEditor
	 */
	private int getTextEditorPageNum() {
		assert this.atPages != null;
		// With three options pages the text editor is at 1 + 3 = 4. This is only valid once
		// atPages has been created in addPages.
		return (1 + atPages.size());
	}

	public void documentAboutToBeChanged(DocumentEvent event) { }


	/**
	 * Any edit in the text document marks the model stale, so the next switch to a form page
	 * rereads it.
	 */
	public void documentChanged(DocumentEvent event) {
		if(!this.model.isStale())
			this.model.markStale();
	}


	/**
	 * Synchronized to pair with the CONTENT case in resourceChanged; a clean state for this input
	 * means it was just saved here.
	 */
	public synchronized void elementDirtyStateChanged(Object element, boolean isDirty) {
		IFileEditorInput editorInput = (IFileEditorInput)getEditorInput();
		if(element.equals(editorInput) && ! isDirty)
			this.justSaved = true;
	}


	/**
	 * The remaining state callbacks are unused; deletions and moves are handled through resource
	 * deltas instead.
	 */
	public void elementContentAboutToBeReplaced(Object element) { }


	public void elementContentReplaced(Object element) { }

	public void elementDeleted(Object element) { }

	public void elementMoved(Object originalElement, Object movedElement) { }

	/**
	 * Keeps this editor's input equal to the text editor's after a change there, for example after
	 * Save As or a rename; other property ids are ignored.
	 */
	public void propertyChanged(Object source, int propId) {
		if(source.equals(textEditor)) {
			switch(propId) {
			case IEditorPart.PROP_INPUT:
				this.setInput(textEditor.getEditorInput());
				break;
			default: // do nothing
				break;
			}
		}
	}
}
