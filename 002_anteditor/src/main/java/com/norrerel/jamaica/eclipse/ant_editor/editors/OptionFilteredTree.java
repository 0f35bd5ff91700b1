/*
 * Filter-as-you-type tree that refilters with no delay and keeps matching items expanded.
 * textChanged records whether the new filter text only extends the previous one, and the refresh
 * job it triggers reads that flag to decide whether expanded top-level items must be collapsed
 * first. The job then refreshes, expands everything, sizes the columns to fit and brings the first
 * item or the selection back into view.
 */
package com.norrerel.jamaica.eclipse.ant_editor.editors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.progress.WorkbenchJob;

public class OptionFilteredTree extends FilteredTree {

	public OptionFilteredTree(Composite parent, int treeStyle,
			PatternFilter filter, boolean useNewLook) {
		super(parent, treeStyle, filter, useNewLook);
	}

	/**
	 * Filter text seen at the last change; null until the first change.
	 */
	private String previousFilterText;
	private boolean narrowingDown;
	
	/**
	 * Zero delay makes the refresh job run as soon as the text changes instead of waiting for
	 * typing to pause.
	 */
	@Override
	protected long getRefreshJobDelay() {
		return 0L;
	}
	
	@Override
	protected void textChanged() {
		// Must be computed before previousFilterText is overwritten and before super.textChanged
		// schedules the job: typing "ab" after "a" gives true, going from "ab" back to "a" gives
		// false, and the first change or a change away from the initial hint text gives true.
		this.narrowingDown = previousFilterText == null ||
				previousFilterText.equals(initialText) ||
				getFilterString().startsWith(previousFilterText);
		this.previousFilterText = getFilterString();
		super.textChanged();
	}
	
	protected WorkbenchJob doCreateRefreshJob() {
		 return new WorkbenchJob("Refresh Filter") {//$NON-NLS-1$
	        public IStatus runInUIThread(IProgressMonitor monitor) {
	            if (treeViewer.getControl().isDisposed()) {
	                return Status.CANCEL_STATUS;
	            }

	            String text = getFilterString();
	            if (text == null) {
	            	return Status.OK_STATUS;
	            }

	            // The initial hint text counts as no filter, so the pattern is cleared and every
	            // item is shown.
	            boolean initial = initialText != null && initialText.equals(text);
	            if (initial) {
	                getPatternFilter().setPattern(null);
	            } else if (text != null) {
	                getPatternFilter().setPattern(text);
	            }

	            Control redrawFalseControl = treeComposite != null ? treeComposite : treeViewer.getControl();
	            try {
	                // don't want the user to see updates that will be made to
	                // the tree
	                redrawFalseControl.setRedraw(false);
	                // When the filter was widened, expanded top-level items are collapsed before
	                // the refresh; the expandAll below then re-expands everything that matches.
	                if(!narrowingDown) {
	                    // collapse the top-level items before refiltering
	                    TreeItem[] items = treeViewer.getTree().getItems();
	                    for (int i = 0; i < items.length; i++) {
	                        TreeItem item = items[i];
	                        if(item.getExpanded()) {
	                            treeViewer.setExpandedState(item.getData(), false);
	                        }
	                    }
	                }
	                treeViewer.refresh(true);
	                treeViewer.expandAll();
	                updateToolbar(true);

	            } finally {
	            	// Runs even if the refresh throws, so the columns are packed and redraw is
	            	// switched back on in every case.
	            	packTree();
					Tree tree = treeViewer.getTree();
					// With no selection the first item is scrolled into view; otherwise the
					// current selection is applied again.
					if (tree.getItemCount() > 0) {
	                	if(tree.getSelectionCount() <= 0) {
	                		tree.showItem(tree.getItem(0));
	                	} else {
	                		tree.setSelection(tree.getSelection());
	                	}
	                }
	                redrawFalseControl.setRedraw(true);
	            }

	            return Status.OK_STATUS;
	        }
	    };
	}

	public void packTree() {
		TreeColumn[] columns = treeViewer.getTree().getColumns();
		for (TreeColumn tcol : columns) {
			tcol.pack();
		}
	}

}
