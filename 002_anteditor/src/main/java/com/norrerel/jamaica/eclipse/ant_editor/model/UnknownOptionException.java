package com.norrerel.jamaica.eclipse.ant_editor.model;

/**
 * A ModelException subtype, so callers can catch it apart from other model errors.
 */
public class UnknownOptionException extends ModelException {

    private static final long serialVersionUID = 3929857724298225458L;

    /**
     * Creates an exception:
     * 
     * @param message
     *            the message for the exception.
     */
    public UnknownOptionException(String message) {
        super(message);
    }
}
