/*
 * The workflow API's view of one running instance of a workflow: the workflow it follows, its
 * node, the steps it has completed, its current step with that step's state, and the choice of a
 * branch at a branching step.
 */
package com.imagetrust.workflow;

import java.util.List;

public interface Process {

    /**
     * The states that the current step of a process passes through.
     */
    enum StepState {
        WAITING,
        RUNNING,
        DONE
    }

    Workflow getWorkflow();

    long getNodeId();

    List<Step> getCompletedSteps();

    Step getCurrentStep();

    StepState getStepState();

    void selectBranchingStepBranch(BranchingStep step, BranchingStep.Branch branch)
        throws WorkflowException;
}
