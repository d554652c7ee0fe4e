/*
 * A workflow step that splits the flow into named branches, each an ordered list of steps. A
 * branch is looked up by its name, and a step of any of its branches by the step's UUID.
 */
package daltetec.model.workflow;

import com.imagetrust.workflow.BranchingStep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Step that splits the workflow into branches.
 */
public class BranchingStepImpl
    extends StepImpl
    implements BranchingStep
{
    private static final long serialVersionUID = 1L;

    private final List<BranchImpl> branches;


    public BranchingStepImpl(String name, BranchImpl... branches) {
        super(name);
        this.branches = new ArrayList<>(Arrays.asList(branches));
    }


    public List<BranchImpl> getBranches() {
        return this.branches;
    }

    /**
     * Returns the branch of that name, or null.
     */
    public BranchImpl getBranchByName(String name) {
        for (final BranchImpl branch : this.branches) {
            if (branch.getName().equals(name))
                return branch;
        }
        return null;
    }

    /**
     * Returns the step of that UUID among the steps of the branches, or null.
     */
    public StepImpl getBranchStepByUuid(String uuid) {
        for (final BranchImpl branch : this.branches) {
            for (final StepImpl step : branch.getSteps()) {
                if (step.getUuid().equals(uuid))
                    return step;
            }
        }
        return null;
    }


    /**
     * A named branch and its steps in order.
     */
    public static class BranchImpl implements BranchingStep.Branch, Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;

        private final List<StepImpl> steps;


        public BranchImpl(String name, StepImpl... steps) {
            this.name = name;
            this.steps = new ArrayList<>(Arrays.asList(steps));
        }


        @Override
        public String getName() {
            return this.name;
        }

        public List<StepImpl> getSteps() {
            return this.steps;
        }
    }
}
