package com.norrerel.jamaica.eclipse.ant_editor.model;

/**
 * Thrown when a build file cannot be read into the model or a change to the model is refused.
 */
public class ModelException extends Exception {

    private static final long serialVersionUID = -2093419587366254133L;

    public ModelException(String message) {
        super(message);
    }

    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }

    public ModelException(Throwable cause) {
        super(cause);
    }
}
