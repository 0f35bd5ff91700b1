/*
 * Adapts CheckboxList to JFace's AbstractListViewer. Each list* hook that the viewer base calls to
 * add, replace, remove or select labels maps onto the matching CheckboxList method, so viewer
 * indices equal CheckboxList positions. Selection events that CheckboxList raises on itself go to
 * the viewer's handleSelect, and disposal goes to handleDispose.
 */
package com.norrerel.jamaica.eclipse.ant_editor.ui;

import org.eclipse.jface.viewers.AbstractListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class CheckboxListViewer
        extends AbstractListViewer
{
        private CheckboxList boxList;

        public CheckboxListViewer(Composite cmp, int flags){
                // The flags go straight to CheckboxList, where SWT.V_SCROLL chooses wrapping rows
                // and its absence chooses wrapping columns.
                this(new CheckboxList(cmp, flags));
        }

        public CheckboxListViewer(Composite cmp){
                // The default style lays the boxes out in wrapping rows.
                this(cmp,  SWT.V_SCROLL);
        }

        public CheckboxListViewer(CheckboxList list){
                this.boxList = list;
                // The dispose and selection listeners are attached here, once, to the supplied
                // list.
                hookControl(list);
        }
        
        @Override
        protected void hookControl (Control control){
                control.addDisposeListener(new DisposeListener() {
                        public void widgetDisposed(DisposeEvent event) {
                                handleDispose(event);
                        }
                });
                control.addListener(SWT.Selection, new Listener() {
                        public void handleEvent(Event event) {
                                // The raw event is wrapped as a SelectionEvent, so the viewer's
                                // selection listeners are notified when any box is toggled.
                                handleSelect(new SelectionEvent(event));
                        }
                });
        }
        
        protected void listAdd (String string, int index){
                boxList.add(string, index);
        }

        protected void listSetItem (int index, String string) {
                boxList.setItem(index, string);
        }

        protected void listShowSelection () {
                // Nothing to do
        }

        protected int[] listGetSelectionIndices () {
                return boxList.getSelectionIndices();
        }

        protected int listGetItemCount () {
                return boxList.getItemCount();
        }

        protected void listSetItems (String[] labels) {
                boxList.setItems(labels);
        }

        protected void listRemoveAll () {
                boxList.removeAll();
        }

        protected void listRemove (int index) {
                boxList.remove(index);
        }

        /**
         * Deselecting first makes the checked set equal exactly the given indices. Out-of-range
         * indices are ignored by select.
         */
        protected void listSetSelection (int[] ixs) {
                boxList.deselectAll() ;
                for (int idx = 0; idx<ixs.length; idx++){
                        int x = ixs[idx];
                        boxList.select(x);
                }
        }

        protected void listDeselectAll () {
                boxList.deselectAll() ;
        }

        /**
         * Revealing an element has no effect. The list does not scroll to it.
         */
        public void reveal (Object element){
                // Nothing to do
        }
        
        public Control getControl () {
                return boxList;
        }
}
