/*
 * Base for the internal step configurations. It carries the script text they all share and
 * declares what each subclass must supply: duplication into a job, an emptiness test, and
 * index-class handling. backupInStep defaults to a plain backup, and subclasses that hold step
 * references override it to remap them.
 */
package daltetec.model.workflow;

import com.imagetrust.workflow.StepConfiguration;

import scanclient.model.AbstractUuidEntity;
import scanclient.model.Job;
import scanclient.model.index.IndexClass;

/**
 * Abstract configuration set for internal steps.
 */
public abstract class StepConfigurationImpl
    extends AbstractUuidEntity
    implements StepConfiguration
{
    private String script;


    public StepConfigurationImpl() {
        this.script = "";
    }


    /**
     * Returns the script content.
     */
    public String getScript() {
        return this.script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    /**
     * Null counts as empty, and so does a script made only of whitespace, such as "  \n".
     */
    public boolean isScriptEmpty() {
        return (this.script == null || this.script.trim().isEmpty());
    }

    @Override
    public StepConfigurationImpl clone() {
        return (StepConfigurationImpl)super.clone();
    }

    @Override
    public StepConfigurationImpl backup() {
        return (StepConfigurationImpl)super.backup();
    }


    public abstract StepConfigurationImpl duplicateInJob(Job job);

    public StepConfigurationImpl backupInStep(StepImpl step) {
        return this.backup();
    }

    public abstract boolean isEmptyConfiguration();

    public abstract boolean usesIndexClass(IndexClass ic);

    public abstract void removeIndexClass(IndexClass ic);

    /**
     * Requires exactly the same runtime class, so subclasses calling this first can cast obj to
     * their own type without a ClassCastException. Scripts are compared exactly, so two scripts
     * that isScriptEmpty treats as empty still differ if their whitespace differs.
     */
    public boolean equalsWithStepConfiguration(final StepConfigurationImpl obj) {
        if (obj == null) return false;
        if (!this.getClass().equals(obj.getClass())) return false;
        if (this.script == null) {
            if (obj.script != null) return false;
        } else if (!this.script.equals(obj.script)) return false;
        return true;
    }
}
