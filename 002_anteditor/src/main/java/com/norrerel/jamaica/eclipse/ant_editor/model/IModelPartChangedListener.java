package com.norrerel.jamaica.eclipse.ant_editor.model;

/**
 * Listener interface to obtain notifications of changed model elements.
 * Via this interface UI elements can be notified of changing data model
 * elements.
 */
public interface IModelPartChangedListener {
    /**
     * called whenever a change occurs in the model but not necessarily during the 
     * loading, reading phase
     * 
     * @param event
     *            ModelPartChangedEvent containing to information on which element changed and how
     */
    void modelPartChanged(ModelPartChangedEvent event);
}
