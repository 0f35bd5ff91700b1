/*
 * Keeps an ordered list of labels in itemList and one check button per label in itemMap, keyed by
 * label text, all inside a single content composite that this scrolled composite displays. Most
 * edits change itemList and then call rebuildList, which disposes every button and recreates them
 * in list order, carrying each label's checked state across. A resize listener recomputes the
 * minimum content size, so wrapping follows the visible width or height. Clicks on any button are
 * re-sent as an SWT.Selection event on the list itself.
 */
package com.norrerel.jamaica.eclipse.ant_editor.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/* A List widget with Checkboxes.
 * 
 * This widget shows a list of checkboxes. The user can
 * select or deselect each of the boxes individually.
 * 
 * It understands SWT.V_SCROLL, which lays the boxes out in
 * wrapping rows (HORIZONTAL), and SWT.H_SCROLL, which lays
 * them out in wrapping columns (VERTICAL).
 */

public class CheckboxList extends ScrolledComposite {
        
        /**
         * The order of this list defines the indices that every public method takes and returns.
         */
        private List<String> itemList = new ArrayList<>() ;
        /**
         * Keyed by label text. When two entries share a label, the map keeps only the button
         * created last, so both indices read and change that one button.
         */
        private Map<String,Button> itemMap = new HashMap<>() ;
        private Composite content ;
        
        /**
         * Its type, HORIZONTAL or VERTICAL, also decides which dimension the resize listener holds
         * fixed.
         */
        private RowLayout rowLayout;

        public CheckboxList (Composite parent,int style){
                super (parent, style);
                // Style is tested bit by bit, so other flags can be combined with SWT.V_SCROLL or
                // SWT.H_SCROLL; without SWT.V_SCROLL the boxes are laid out in columns.
                if((style & SWT.V_SCROLL) != 0) {
                    rowLayout = new RowLayout(SWT.HORIZONTAL);                    
                } else {
                    rowLayout = new RowLayout(SWT.VERTICAL);
                }
                // pack false gives every button the size of the largest, fill true makes buttons
                // line up in equal height or width, and wrap true lets a row or column continue on
                // the next line. Buttons are spaced 10 pixels apart.
                rowLayout.pack = false ;
                rowLayout.fill = true ;
                rowLayout.center = true ;
                rowLayout.justify = false ;
                rowLayout.wrap = true ;
                rowLayout.spacing = 10 ;
                
                // The buttons are children of this composite. This lets rebuildList dispose all of
                // them at once through getChildren.
                content = new Composite( this, SWT.NONE ) ;
                content.setLayout( rowLayout ) ;

                // With expansion on in both directions, the content fills the client area, and
                // scrollbars appear only when the area is smaller than the minimum size set in the
                // resize listener.
                this.setExpandVertical(true);
                this.setExpandHorizontal(true);
                // A button that gains focus is scrolled into view.
                this.setShowFocusedControl(true);
                this.setContent(content) ;
                
                this.addControlListener( new ControlAdapter() {
                    @Override
                    public void controlResized( ControlEvent e ) {
                        // Rows: the width is fixed to the client width and the wrapped height is
                        // computed (-1 means default), so content only needs vertical scrolling.
                        // For example, a client width of 300 gives computeSize(300, -1). Columns
                        // fix the height instead.
                        if(rowLayout.type == SWT.HORIZONTAL) {
                            int width = CheckboxList.this.getClientArea().width ;
                            Point p = content.computeSize( width, -1 );
                            CheckboxList.this.setMinSize( p );
                        } else {
                            int height = CheckboxList.this.getClientArea().height ;
                            Point p = content.computeSize( -1, height );
                            CheckboxList.this.setMinSize( p );
                        }
                    }
                });
        }

        public void add (String string, int index){
                checkWidget();
                // An index equal to the size appends. Any other out-of-range index is silently
                // ignored.
                if(index < 0 || index > itemList.size()) {
                    return ;
                }
                itemList.add( index, string ) ;
                rebuildList() ;
        }
        
        /**
         * Every listed label is expected to have a button in the map. Programmatic setSelection
         * fires no selection event.
         */
        public void deselectAll () {
          checkWidget();
          for(String item: itemList) {
              itemMap.get( item ).setSelection( false ) ;              
          }
        }
        
        public void setItems (String[] items){
                checkWidget();
                this.itemList.clear();
                // Null strings are dropped, so indices seen by the viewer can differ
                // from the array passed in if it held such entries.
                for (String item: items)
                        if (item != null)
                                itemList.add(item);
                rebuildList();
                content.pack();
        }

        /**
         * Indices come back in ascending list order.
         */
        public int [] getSelectionIndices (){
                checkWidget();
                List<Integer> selected = new ArrayList<Integer>();
                for( int i=0; i<itemList.size(); i++) {
                    if( itemMap.get( itemList.get( i ) ).getSelection() ) {
                        selected.add( i ) ;
                    }
                }
                int [] retval = new int[selected.size()];
                for (int i = 0; i<retval.length; i++){
                        retval[i] = selected.get(i);
                }
                return retval;
        }
        
        /**
         * Only the buttons change. The composite's own enabled state is left as it was, since
         * super is not called, and buttons created by a later rebuild start enabled.
         */
        @Override
        public void setEnabled( boolean enabled ) {
            for(String item: itemList) {
                Button b = itemMap.get( item ) ;
                if( b != null ) {
                  b.setEnabled( enabled ) ;
                }
            }
        }

        public int getItemCount(){
                checkWidget();
                return this.itemList.size();
        }

        /**
         * Rebuilding with an empty list disposes every button and clears the map.
         */
        public void removeAll (){
                checkWidget();
                this.itemList.clear() ;
                rebuildList() ;
        }
        
        private void rebuildList() {
            // We need to recreate all items from scratch, as the
            // ordering inside the CheckboxList might have changed.
            // To keep the UI consistent, we save the selection state of
            // the items before rebuilding the list.
            boolean [] selectionState = new boolean[itemList.size()] ;
            // The state is looked up by label, so it follows the label rather than the position.
            // Example: with [a, b] and b checked, add("c", 0) gives [c, a, b]; index 2 finds b's
            // old checked button, while c has no button yet and gets false.
            for(int i=0; i<itemList.size(); i++) {
                Button b = itemMap.get( itemList.get( i ) ) ;
                
                if( b != null ) {
                    selectionState[i] = b.getSelection() ;
                } else {
                    selectionState[i] = false ;
                }
            }

            // All old buttons are disposed before the map is cleared and refilled, so no stale
            // button remains reachable.
            for(Control kid: content.getChildren()) {
                kid.dispose() ;
            }
            itemMap.clear() ;
            
            for(int i=0; i<itemList.size(); i++) {
                Button b = new Button(content, SWT.CHECK) ;
                b.setText(itemList.get( i)) ;
                b.setSelection( selectionState[i] ) ;
                b.addSelectionListener( new SelectionAdapter() {

                    @Override
                    public void widgetSelected( SelectionEvent selectEvent ) {
                        // The event is re-sent with the clicked button as its item. Listeners on
                        // the list, such as CheckboxListViewer's, receive it.
                        Event event = new Event();
                        event.type = SWT.Selection  ;
                        event.item = selectEvent.widget ;
                        event.display = selectEvent.display ;
                        CheckboxList.this.notifyListeners( SWT.Selection, event ) ;    
                    }
                });
                b.addKeyListener( new KeyAdapter() {

                    @Override
                    public void keyPressed( KeyEvent e ) {
                        int keycode = e.keyCode ;
                        
                        // The arrow keys scroll the view by 64 pixels in the matching direction.
                        Point origin = CheckboxList.this.getOrigin() ;
                        switch( keycode ) {
                        case SWT.ARROW_UP:
                            CheckboxList.this.setOrigin( origin.x, origin.y - 64) ;
                            break;
                        case SWT.ARROW_DOWN:
                            CheckboxList.this.setOrigin( origin.x, origin.y + 64) ;
                            break;
                        case SWT.ARROW_LEFT:
                            CheckboxList.this.setOrigin( origin.x - 64, origin.y ) ;
                            break;
                        case SWT.ARROW_RIGHT:
                            CheckboxList.this.setOrigin( origin.x + 64, origin.y ) ;
                            break;

                        default:
                            break;
                        }                        
                    }                
                });
                // For duplicate labels each later put replaces the earlier button in the map.
                itemMap.put( itemList.get( i ), b ) ;
            }
            // Packing sizes the content to its preferred size right away, because the minimum size
            // is only recomputed when the list is resized.
            content.pack() ;
        }

        public void remove (int index){
                checkWidget();
                if(index < 0 || index >= itemList.size()) {
                    return ;
                }
                // Unless the label is still listed, only the one button is disposed; the remaining
                // buttons are not rebuilt, so they keep their state.
                String removed = itemList.remove( index ) ;
                // A duplicate label shares one map entry, so removing only its button would leave
                // the remaining entry without one. A full rebuild is used instead.
                if( itemList.contains( removed ) ) {
                    rebuildList() ;
                    return ;
                }
                Button b = itemMap.get( removed ) ;
                b.dispose() ;
                itemMap.remove( removed ) ;
        }

        /**
         * The existing button is relabelled rather than recreated, so its checked state is kept.
         * If the old label is still listed elsewhere, its map entry stays and points at this same
         * button.
         */
        public void setItem (int index, String string){
                checkWidget();
                if(index < 0 || index >= itemList.size()) {
                    return ;
                }
                String old = itemList.set( index, string ) ;
                Button b = itemMap.get( old ) ;
                b.setText( string ) ;
                if( !itemList.contains( old ) ) {
                    itemMap.remove( old ) ;
                }
                itemMap.put( string, b ) ;
        }

        /**
         * Only the check mark is set. No selection event is fired.
         */
        public void select (int index){
                checkWidget();
                if(index < 0 || index >= itemList.size()) {
                    return ;
                }
                itemMap.get( itemList.get( index ))
                    .setSelection( true ) ;
        }
}
