/*
 * Form page giving the editor's overview: a header with an about action and a body delegated to
 * OverviewPageBody. The project model and the page controls can arrive in either order:
 * setProjectFile stores the model and registers the page as a listener, while createFormContent
 * builds the controls and then shows a cached error or updates from the model if one is present.
 * Model change notifications and activation run updateUI, which does nothing until both model and
 * form exist; dispose unregisters the listener.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;
import com.norrerel.jamaica.eclipse.ant_editor.model.IModelPartChangedListener;
import com.norrerel.jamaica.eclipse.ant_editor.model.ModelPartChangedEvent;
import com.norrerel.jamaica.eclipse.ant_editor.model.ProjectFile;
import com.norrerel.jamaica.eclipse.ant_editor.ui.AboutEditorHandler;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class OverviewPage extends FormPage implements IModelPartChangedListener, IPropertyListener {

	public final static String OVERVIEW_PAGE_ID = 
		"com.norrerel.jamaica.eclipse.ant_editor.editors.OverviewPage"; //$NON-NLS-1$

	private JamaicaAntEditor editor;
	private ProjectFile model;
	private FormToolkit toolkit;
	private ScrolledForm overviewForm;
	/**
	 * Message received by displayError before the form existed; when set, createFormContent passes
	 * it on instead of updating from the model.
	 */
	private String cachedError;
	private OverviewPageBody overviewBody;

	public OverviewPage(JamaicaAntEditor editor) {
		super(editor, OVERVIEW_PAGE_ID, Messages.OverviewPage_page_title); 
		this.editor = editor;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.FormPage#createFormContent(org.eclipse.ui.forms.IManagedForm)
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		overviewForm = managedForm.getForm();
		toolkit = managedForm.getToolkit();
		Composite body = overviewForm.getBody();

		toolkit.decorateFormHeading(overviewForm.getForm());

		overviewForm.setText(Messages.OverviewPage_page_title);

		overviewForm.setImage(JamaicaAntEditor.getResourceManager().
				createImage(JamaicaAntEditor.PluginImage.IMG_OVERVIEW_PAGE_HEADER.getImgDesc()));
		
		ToolBarManager tbman = 
				(ToolBarManager)overviewForm.getToolBarManager();
		Action aboutAction = new Action("aboutJAE") { //$NON-NLS-1$
			/* (non-Javadoc)
			 * @see org.eclipse.jface.action.Action#run()
			 */
			@Override
			public void run() {
				try {
					// The about handler runs with a null execution event; a failure is only
					// logged.
					new AboutEditorHandler().execute(null);
				} catch (ExecutionException e) {
					AntEditorPlugin.log(e);
				}
			}
		};
		aboutAction.setToolTipText("Show version"); //$NON-NLS-1$
		aboutAction.setImageDescriptor(JamaicaAntEditor.PluginImage.IMG_JAMAICA_VM_LOGO.getImgDesc());
		tbman.add(aboutAction);
		tbman.update(true);
		   

		GridLayout bodyLayout = new GridLayout(1,true);
		bodyLayout.marginWidth = 0;
		bodyLayout.marginHeight = 0;
		bodyLayout.horizontalSpacing = 0;
		bodyLayout.verticalSpacing = 0;
		body.setLayout(bodyLayout);
 
		// The body is created with whatever model is set at this moment, which may still be null.
		overviewBody = 
				new OverviewPageBody(body, SWT.NONE, model, editor, toolkit);

		overviewForm.setMinSize(0, 0);

		if (cachedError != null) {
			displayError(cachedError);
		} else if (model != null) {
			updateUI();
		}
	}
 
	public void setProjectFile(ProjectFile projectFile) {
		model = projectFile;
		// projectFile must be non-null, as the listener is added to it directly; the refresh is
		// posted to the UI thread only when the form already exists, since createFormContent
		// updates it otherwise.
		projectFile.addListener(this);
		if(overviewForm != null) {
			getSite().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					updateUI();
				}
			});
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.FormPage#setActive(boolean)
	 */
	@Override
	public void setActive(boolean active) {
		// Refreshes before the base class activates the page, so the page shows current model data
		// when it appears.
		if(active) {
			updateUI();
		}
		super.setActive(active);
	}

	@Override
	public void modelPartChanged(ModelPartChangedEvent mpcEvent) {
		// The update is posted to the display thread with asyncExec and skipped if the form is
		// missing or disposed; updateUI checks disposal again when it runs.
		if(overviewForm != null && !overviewForm.isDisposed()) {
			getSite().getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					updateUI();
				}
			});
		}
	}

	@Override
	public void dispose() {
		if(model != null) {
			model.removeListener(this);
		}
		super.dispose();
	}
	
	private void updateUI() {
		if(model == null || overviewForm == null || overviewForm.isDisposed()) {
			return;
		} else {
			
			// Redraw stays off while the body updates and the form reflows and lays out, then is
			// turned back on.
			overviewForm.setRedraw(false);
			
			overviewBody.updateUI();
			overviewForm.reflow(true);
			overviewForm.setMinSize(0, 0);
			overviewForm.layout(true, true);
			
			overviewForm.setRedraw(true);
		}
	}
	
	void displayError(String message) {
		if (overviewForm == null) {
			cachedError = message;
			return;
		}
	}

	@Override
	public void propertyChanged(Object source, int propId) {
		// When the owning editor's input changes, the page takes over the editor's new input.
		if (source.equals(editor)) {
			switch (propId) {
			case IEditorPart.PROP_INPUT:					
					setInput(editor.getEditorInput());
                break;
			}
		}
	}
}
