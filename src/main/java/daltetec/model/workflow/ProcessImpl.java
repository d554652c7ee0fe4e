/*
 * Represents one running instance of a workflow: the workflow it follows, the node and batch it
 * works on, the current step and that step's state, the history of completed steps with user and
 * timing, assignment and lock data, error text, and its tasks. Most fields are plain properties.
 * The transient ones hold per-run data, such as the saved node, the selected branch and the file
 * transaction handles, and are not serialized. Branch selection first checks that the given step
 * is the current one before storing the branch. Compatible-step lookups fall back to the
 * workflow's start step when no step is current.
 */
package daltetec.model.workflow;

import com.imagetrust.workflow.BranchingStep;
import com.imagetrust.workflow.Process;
import com.imagetrust.workflow.Step;
import com.imagetrust.workflow.Workflow;
import com.imagetrust.workflow.WorkflowException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import scanclient.model.AbstractVersionedEntity;
import scanclient.model.WNode;
import scanclient.model.auth.User;
import scanclient.util.FileTransactions;

/**
 * Corresponds to an instance of the workflow.
 */
public class ProcessImpl
    extends AbstractVersionedEntity
    implements Process, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Both getWorkflow, which returns the interface type, and getWorkflowUsed, which returns the
     * concrete type, read this same field.
     */
    protected WorkflowImpl workflow;

    private long nodeId;

    private long batchId;

    /**
     * selectBranchingStepBranch compares this field by identity, so a caller must pass the very
     * StepImpl object stored here, not an equal copy.
     */
    protected StepImpl curStep;

    private StepState stepState;

    /**
     * List of completed steps.
     * (See enclosed {@link ProcessImpl.CompletedStepEntry} class.)
     */
    private List<CompletedStepEntry> compSteps;

    private long trxId = 0;

    private String assignedActor;

    private User assignedUser;

    private Date assignedAt;

    private String userSessionId;

    private String errorSummary;

    private String errorDetail;

    /** Expiration date of the process lock. */
    private Date lockedUntil;

    /**
     * This field is initialised at declaration, so the list exists even after the no-arg
     * constructor. getTaskCount, clearTasks and addTask therefore need no null check unless
     * setTasks is given null.
     */
    private List<TaskImpl> tasks = new ArrayList<TaskImpl>();

    /** Transient variable for holding the saved node */
    private transient WNode savedNode;

    /** Transient variable that is set if the batch directory did not exist yet. */
    private transient Boolean batchDirDidNotExist;

    /** Transient selected branch */
    private transient BranchingStepImpl.BranchImpl selBranch;

    /**
     * This field is transient and has no initial value. It is null until setFileTrxHandles runs,
     * and again after deserialization.
     */
    private transient List<FileTransactions.TrxHandle> fileTrxHandles;


    /**
     * Only this constructor creates the completed-step list. After the no-arg constructor,
     * compSteps stays null until setStepsCompleted assigns one, and both getCompletedSteps and
     * clone need it non-null.
     */
    public ProcessImpl(WorkflowImpl workflow)
    {
        this.workflow = workflow;
        this.compSteps = new ArrayList<>();
    }

    /**
     * Leaves workflow, compSteps and the other fields unset. Only tasks gets its list, from the
     * field initialiser.
     */
    ProcessImpl() {
        // no-arg constructor
    }


    @Override
    public Workflow getWorkflow() {
        return this.workflow;
    }

    public WorkflowImpl getWorkflowUsed() {
        return this.workflow;
    }

    public void setWorkflowUsed(WorkflowImpl workflow) {
        this.workflow = workflow;
    }

    @Override
    public long getNodeId() {
        return this.nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public long getBatchId() {
        return this.batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    /**
     * Builds a new list holding only the steps, in completion order, and drops each entry's user
     * and times. Changing the returned list does not touch this process's history.
     */
    @Override
    public List<Step> getCompletedSteps() {
        final List<Step> list = new ArrayList<>(this.compSteps.size());
        for (final CompletedStepEntry entry : this.compSteps) {
            list.add(entry.getStep());
        }
        return list;
    }

    /**
     * Returns the internal list itself, so adding or removing entries here changes this process's
     * completed-step history directly.
     */
    public List<CompletedStepEntry> getStepsCompleted() {
        return this.compSteps;
    }

    @SuppressWarnings("unused")
    private void setStepsCompleted(List<CompletedStepEntry> compSteps) {
        this.compSteps = compSteps;
    }

    @Override
    public Step getCurrentStep() {
        return this.curStep;
    }

    public StepImpl getStepCurrent() {
        return this.curStep;
    }

    public void setStepCurrent(StepImpl step) {
        this.curStep = step;
    }

    @Override
    public StepState getStepState() {
        return this.stepState;
    }

    /**
     * Converts stepState to its enum name, with null staying null. setStepStateStr reverses this
     * with valueOf, which throws IllegalArgumentException for any string that is not a constant
     * name of StepState.
     */
    @SuppressWarnings("unused")
    private String getStepStateStr() {
        return (this.stepState == null) ? null : this.stepState.name();
    }

    public void setStepState(StepState stepState) {
        this.stepState = stepState;
    }

    @SuppressWarnings("unused")
    private void setStepStateStr(String stepStateStr) {
        this.stepState = (stepStateStr == null) ? null : StepState.valueOf(stepStateStr);
    }

    public String getAssignedActor() {
        return this.assignedActor;
    }

    public void setAssignedActor(String assignedActor) {
        this.assignedActor = assignedActor;
    }

    @Override
    public void selectBranchingStepBranch(BranchingStep step, BranchingStep.Branch branch)
        throws WorkflowException
    {
        // This is an identity check: the step must be the exact object held as current. Once it
        // passes, curStep is the given BranchingStep, which the cast below expects to be a
        // BranchingStepImpl.
        if (this.curStep != step)
            throw new WorkflowException("Designated step is not current");

        // Looks the branch up by name on the current step and then requires that the very same
        // object comes back. A branch with a matching name that belongs to another step object is
        // therefore rejected.
        final BranchingStepImpl.BranchImpl candBranch = ((BranchingStepImpl)this.curStep).getBranchByName(
            branch.getName());
        if (candBranch == null || candBranch != branch)
            throw new WorkflowException("Invalid Branch object");

        // The branch is kept only in a transient field. It is lost on serialization and stays set
        // until clearSelectedBranch is called.
        this.selBranch = candBranch;
    }

    @SuppressWarnings("unused")
    public BranchingStepImpl.BranchImpl getSelectedBranch() {
        return this.selBranch;
    }

    public void clearSelectedBranch() {
        this.selBranch = null;
    }


    public long getTrxId() {
        return this.trxId;
    }

    public void setTrxId(long trxId) {
        this.trxId = trxId;
    }

    public User getAssignedUser() {
        return assignedUser;
    }

    public void setAssignedUser(User assignedUser) {
        this.assignedUser = assignedUser;
    }

    public Date getAssignedAt() {
        return this.assignedAt;
    }

    public void setAssignedAt(Date assignedAt) {
        this.assignedAt = assignedAt;
    }

    public String getUserSessionId() {
        return this.userSessionId;
    }

    public void setUserSessionId(String userSessionId) {
        this.userSessionId = userSessionId;
    }

    public String getErrorSummary() {
        return this.errorSummary;
    }

    public void setErrorSummary(String errorSummary) {
        this.errorSummary = errorSummary;
    }

    public String getErrorDetail() {
        return this.errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public Date getLockedUntil() {
        return this.lockedUntil;
    }

    public void setLockedUntil(Date lockedUntil) {
        this.lockedUntil = lockedUntil;
    }

    /**
     * The wildcard type blocks adding through the returned list at compile time, so new tasks go
     * in through addTask. The list is still the live one, so removals through it take effect.
     */
    public List<? extends TaskImpl> getTasks() {
        return this.tasks;
    }

    @SuppressWarnings("unused")
    private void setTasks(List<TaskImpl> tasks) {
        this.tasks = tasks;
    }

    public int getTaskCount() {
        return this.tasks.size();
    }

    public void clearTasks() {
        this.tasks.clear();
    }

    public void addTask(TaskImpl task) {
        this.tasks.add(task);
    }

    public WNode getSavedNode() {
        return this.savedNode;
    }

    public void setSavedNode(WNode savedNode) {
        this.savedNode = savedNode;
    }

    /**
     * Boxed, so it can be null as well as true or false. It is transient, so it is null after
     * deserialization, and unboxing it then would throw.
     */
    public Boolean batchDirDidNotExist() {
        return this.batchDirDidNotExist;
    }

    public void setBatchDirDidNotExist(Boolean batchDirDidNotExist) {
        this.batchDirDidNotExist = batchDirDidNotExist;
    }

    public List<FileTransactions.TrxHandle> getFileTrxHandles() {
        return this.fileTrxHandles;
    }

    public void setFileTrxHandles(List<FileTransactions.TrxHandle> fileTrxHandles) {
        this.fileTrxHandles = fileTrxHandles;
    }

    @Override
    public ProcessImpl clone() {
        // After the superclass copy, the clone gets its own completed-step list holding the same
        // entry objects. Appending to one history then leaves the other unchanged.
        final ProcessImpl newInstance = (ProcessImpl)super.clone();
        newInstance.compSteps = new ArrayList<>(this.compSteps);

        // The tasks are not copied; the clone starts with an empty task list.
        newInstance.tasks = new ArrayList<>();

        return newInstance;
    }


    /**
     * Asks the workflow for the steps compatible with the current step. When no step is current
     * yet, as on a fresh process, it asks about the start step instead. The workflow must be set.
     */
    @SuppressWarnings("unused")
    public Set<StepImpl> getCompatibleSteps()
        throws WorkflowImpl.MalformedWorkflowException
    {
        return this.workflow.getCompatibleSteps(
            (this.curStep != null) ? this.curStep : this.workflow.getStartStep());
    }

    /**
     * Returns the names of the steps compatible with the current step.
     */
    @SuppressWarnings("unused")
    public Set<String> getCompatibleStepNames()
        throws WorkflowImpl.MalformedWorkflowException
    {
        final Set<StepImpl> steps = this.getCompatibleSteps();
        // Capacity equal to the step count with load factor 1.0 lets every name fit without a
        // rehash. Steps that share a name collapse into one entry, so the result can be smaller
        // than steps.
        final Set<String> result = new HashSet<String>(steps.size(), 1.0f);
        for (final StepImpl step : steps)
            result.add(step.getName());
        return result;
    }


    /**
     * Entry for a completed step, with its user and timing.
     */
    public static class CompletedStepEntry implements Serializable {

        private static final long serialVersionUID = 1L;

        private StepImpl step;

        private User user;

        private Date startedAt;

        private Date endedAt;


        /**
         * Leaves the step, user and both dates null until their setters run.
         */
        CompletedStepEntry() {
            // no-arg constructor
        }

        /**
         * Keeps the given references as they are. The Date objects are not copied, so later
         * changes to them show up in this entry.
         */
        public CompletedStepEntry(StepImpl step, final User user,
            Date startedAt, Date endedAt)
        {
            this.step = step;
            this.user = user;
            this.startedAt = startedAt;
            this.endedAt = endedAt;
        }

        public StepImpl getStep() {
            return this.step;
        }

        @SuppressWarnings("unused")
        private void setStep(StepImpl step) {
            this.step = step;
        }

        public User getUser() {
            return this.user;
        }

        @SuppressWarnings("unused")
        private void setUser(User user) {
            this.user = user;
        }

        @SuppressWarnings("unused")
        public Date getStartedAt() {
            return this.startedAt;
        }

        @SuppressWarnings("unused")
        private void setStartedAt(Date startedAt) {
            this.startedAt = startedAt;
        }

        @SuppressWarnings("unused")
        public Date getEndedAt() {
            return this.endedAt;
        }

        @SuppressWarnings("unused")
        private void setEndedAt(Date endedAt) {
            this.endedAt = endedAt;
        }
    }
}
