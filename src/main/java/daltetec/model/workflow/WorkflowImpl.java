/*
 * A workflow: its main line of steps, of which the first is the start step, and, below each
 * branching step, the lines of its branches. Steps are looked up by UUID anywhere in it, and the
 * steps that a process may be moved to are the steps of the line that holds its step.
 */
package daltetec.model.workflow;

import com.imagetrust.workflow.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Workflow that processes follow.
 */
public class WorkflowImpl
    implements Workflow, Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<StepImpl> steps;


    public WorkflowImpl(StepImpl... steps) {
        this.steps = new ArrayList<>(Arrays.asList(steps));
    }


    /**
     * Returns the first step of the main line, or null when the workflow has no steps.
     */
    public StepImpl getStartStep() {
        return this.steps.isEmpty() ? null : this.steps.get(0);
    }

    /**
     * Returns the step of that UUID on the main line or in any branch, or null.
     */
    public StepImpl getStepByUuid(String uuid) {
        for (final List<StepImpl> line : this.getLines()) {
            for (final StepImpl step : line) {
                if (step.getUuid().equals(uuid))
                    return step;
            }
        }
        return null;
    }

    /**
     * Returns the steps of the line that holds the given step, the step itself included.
     */
    public Set<StepImpl> getCompatibleSteps(StepImpl step)
        throws MalformedWorkflowException
    {
        if (step == null)
            throw new MalformedWorkflowException("Workflow has no start step");
        for (final List<StepImpl> line : this.getLines()) {
            if (line.contains(step))
                return new LinkedHashSet<>(line);
        }
        throw new MalformedWorkflowException("Step " + step.getName() + " is not in the workflow");
    }

    /**
     * The main line followed by the lines of every branch, nested branches included.
     */
    private List<List<StepImpl>> getLines() {
        final List<List<StepImpl>> lines = new ArrayList<>();
        addLines(this.steps, lines);
        return lines;
    }

    private static void addLines(List<StepImpl> line, List<List<StepImpl>> lines) {
        lines.add(line);
        for (final StepImpl step : line) {
            if (step instanceof BranchingStepImpl) {
                for (final BranchingStepImpl.BranchImpl branch : ((BranchingStepImpl)step).getBranches())
                    addLines(branch.getSteps(), lines);
            }
        }
    }


    /**
     * Thrown when a step is not in the workflow, or the workflow has no start step.
     */
    public static class MalformedWorkflowException extends Exception {

        private static final long serialVersionUID = 1L;

        public MalformedWorkflowException(String message) {
            super(message);
        }
    }
}
