/*
 * Thrown when a request does not fit the state of a process or its workflow.
 */
package com.imagetrust.workflow;

public class WorkflowException extends Exception {

    private static final long serialVersionUID = 1L;

    public WorkflowException(String message) {
        super(message);
    }
}
