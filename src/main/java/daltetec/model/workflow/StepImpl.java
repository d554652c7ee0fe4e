/*
 * A named step of a workflow. It is an entity, so it keeps its UUID when a workflow is copied,
 * and lookups by UUID find the copy's own step.
 */
package daltetec.model.workflow;

import com.imagetrust.workflow.Step;

import scanclient.model.AbstractUuidEntity;

/**
 * Step of a workflow.
 */
public class StepImpl
    extends AbstractUuidEntity
    implements Step
{
    private static final long serialVersionUID = 1L;

    private final String name;


    public StepImpl(String name) {
        this.name = name;
    }


    public String getName() {
        return this.name;
    }
}
