/*
 * A workflow step that splits the flow into named branches, of which a process takes one.
 */
package com.imagetrust.workflow;

public interface BranchingStep extends Step {

    /**
     * One named branch of a branching step.
     */
    interface Branch {
        String getName();
    }
}
