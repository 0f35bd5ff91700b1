/*
 * Base for one labelled property line in a Forms editor. The constructor creates a single
 * FormText. Subclasses implement updateUI and pass the current value to updateFormText, which
 * renders it as a bold name followed by the value, plus a "change" hyperlink when the property is
 * changeable. Activating that link calls changeClicked, which does nothing unless a subclass
 * overrides it.
 */
package com.norrerel.jamaica.eclipse.ant_editor.ui;

import java.text.MessageFormat;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class ModelPropertyEditor
{
    /**
     * Placeholders: {0} is the name, {1} the value text, and {2} the link or an empty string. The
     * value is inserted as is and then parsed as tags, so characters such as < or & in it are read
     * as markup.
     */
    protected static final String DISPLAY_MARKUP = "<form> <p> <b> {0}: </b> {1} {2} </p> </form>";
    
    private FormText formText;
    protected String name;
    protected boolean changeable;

    public ModelPropertyEditor(String name, Composite parent, FormToolkit toolkit, boolean changeable, Object layoutData) {
        this.name = name;
        
        this.formText = toolkit.createFormText( parent, false );
        if( layoutData != null ) {
            this.formText.setLayoutData( layoutData );
        }
        
        this.changeable = changeable;
        // The hyperlink listener is attached only when the property is changeable at construction.
        if( changeable ) {
            this.formText.addHyperlinkListener( new HyperlinkAdapter() {
                @Override
                public void linkActivated( HyperlinkEvent e ) {
                    changeClicked() ;
                }
            });
        }
    }
    
    public void changeClicked() {
        
    }
    
    public abstract void updateUI() ;
    
    protected void updateFormText(String text) {
        // The text is parsed as tags, without URL expansion. Example: name "Target", text "all"
        // and changeable give <form> <p> <b> Target: </b> all (<a href="#change"> label </a>) </p>
        // </form>, where label is the localized change text.
        formText.setText(
                MessageFormat.format(
                        DISPLAY_MARKUP,
                        name,
                        text,
                        changeable ? "(<a href=\"#change\"> " + Messages.ModelPropertyEditor_change + " </a>)" : ""
                        ),
                        true, false);
    }

}
