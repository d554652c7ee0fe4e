/*
 * Tests of the workflow model: a process following its workflow, branch selection, compatible
 * steps, the Scan step settings and the set of internal activities.
 */
package daltetec.model.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.imagetrust.workflow.Process.StepState;
import com.imagetrust.workflow.WorkflowException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import scanclient.model.Job;
import scanclient.model.ReviewAvailability;
import scanclient.model.WNode;

/**
 * Each test builds its own process or configuration from the fields below, and JUnit makes a new
 * instance per test method, so every test starts from fresh, unshared step objects.
 */
class WorkflowModelTest {

    // scan -> fork (branch "A": ocr, extract; branch "B": classify) -> release
    private final StepImpl scan = new StepImpl("Scan");
    private final StepImpl ocr = new StepImpl("OCR");
    private final StepImpl extract = new StepImpl("Extract");
    private final StepImpl classify = new StepImpl("Classify");
    private final BranchingStepImpl fork = new BranchingStepImpl("Fork",
        new BranchingStepImpl.BranchImpl("A", ocr, extract),
        new BranchingStepImpl.BranchImpl("B", classify));
    private final StepImpl release = new StepImpl("Export");
    /**
     * Only scan, fork and release form the workflow's top-level line; ocr, extract and classify
     * are reachable only through fork's branches, which is what the compatible-step and settings
     * tests rely on.
     */
    private final WorkflowImpl workflow = new WorkflowImpl(scan, fork, release);

    @Test
    void processFollowsItsWorkflow() throws Exception {
        final ProcessImpl process = new ProcessImpl(workflow);
        process.setStepCurrent(fork);
        process.setStepState(StepState.RUNNING);
        // Entries are added straight to the stored list; the three null arguments leave everything
        // but the step unset.
        process.getStepsCompleted().add(new ProcessImpl.CompletedStepEntry(scan, null, null, null));
        process.addTask(new TaskImpl());
        process.addTask(new TaskImpl());
        process.setSavedNode(new WNode());

        assertSame(fork, process.getCurrentStep());
        assertEquals(StepState.RUNNING, process.getStepState());
        assertEquals(List.of(scan), process.getCompletedSteps());
        // Clearing the list from getCompletedSteps leaves the stored entries at one, so that list
        // is built apart from the entries rather than being a view of them.
        process.getCompletedSteps().clear();
        assertEquals(1, process.getStepsCompleted().size());
        assertEquals(2, process.getTaskCount());

        // The clone gets its own completed list (adding to it leaves the original at one), starts
        // with no tasks and takes a new uuid.
        final ProcessImpl clone = process.clone();
        clone.getStepsCompleted().add(new ProcessImpl.CompletedStepEntry(fork, null, null, null));
        assertEquals(1, process.getStepsCompleted().size());
        assertEquals(0, clone.getTaskCount());
        assertNotEquals(process.getUuid(), clone.getUuid());

        // Round trip through Java serialization: the uuid and task count survive, the saved node
        // and batchDirDidNotExist come back null, and the current step is resolved to the object
        // with fork's uuid inside the copy's own workflow, not to the original fork.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(process);
        }
        final ProcessImpl copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (ProcessImpl)in.readObject();
        }
        assertEquals(process.getUuid(), copy.getUuid());
        assertSame(copy.getWorkflowUsed().getStepByUuid(fork.getUuid()), copy.getCurrentStep());
        assertEquals("Scan", copy.getStepsCompleted().get(0).getStep().getName());
        assertEquals(2, copy.getTaskCount());
        assertNull(copy.getSavedNode());
        assertNull(copy.batchDirDidNotExist());
    }

    @Test
    void branchSelectionOnlyOnCurrentStepWithItsOwnBranch() throws Exception {
        final ProcessImpl process = new ProcessImpl(workflow);
        process.setStepCurrent(fork);
        final BranchingStepImpl.BranchImpl branchB = fork.getBranchByName("B");

        // Selection succeeds only because fork is the current step and branchB is one of fork's
        // own branches.
        process.selectBranchingStepBranch(fork, branchB);
        assertSame(branchB, process.getSelectedBranch());
        process.clearSelectedBranch();
        assertNull(process.getSelectedBranch());

        // Other has a branch also named "B", but it is a different object, so matching is by
        // identity, not by name.
        final BranchingStepImpl other = new BranchingStepImpl("Other", new BranchingStepImpl.BranchImpl("B"));
        // Both calls must fail: the first passes a branch fork does not own, the second a step
        // that is not current; neither may leave a selection behind.
        assertThrows(WorkflowException.class, () -> process.selectBranchingStepBranch(fork, other.getBranchByName("B")));
        assertThrows(WorkflowException.class, () -> process.selectBranchingStepBranch(other, other.getBranchByName("B")));
        assertNull(process.getSelectedBranch());
    }

    @Test
    void compatibleStepsAreTheLineThatHoldsTheStep() throws Exception {
        final ProcessImpl process = new ProcessImpl(workflow);
        // A new process answers the workflow's top-level line as its compatible steps.
        assertEquals(Set.of(scan, fork, release), process.getCompatibleSteps());
        assertEquals(Set.of("Scan", "Fork", "Export"), process.getCompatibleStepNames());

        process.setStepCurrent(extract);
        // Extract sits in branch A, so only that branch's steps, ocr and extract, are answered;
        // classify and the top-level steps are not.
        assertEquals(Set.of(ocr, extract), process.getCompatibleSteps());

        process.setStepCurrent(new StepImpl("Elsewhere"));
        // A current step found nowhere in the workflow, and a workflow with no steps at all, both
        // raise MalformedWorkflowException rather than returning an empty set.
        assertThrows(WorkflowImpl.MalformedWorkflowException.class, process::getCompatibleSteps);
        assertThrows(WorkflowImpl.MalformedWorkflowException.class,
            () -> new ProcessImpl(new WorkflowImpl()).getCompatibleSteps());
    }

    @Test
    void scanSettingsFollowTheirTargetSteps() {
        final StepImpl foreign = new StepImpl("Foreign");
        final ScanStepConfiguration config = new ScanStepConfiguration();
        // the same step as ocr, held as another object, as in another copy of the workflow
        config.getRejectionReasonMap().put("Blurry", (StepImpl)ocr.backup());
        config.getRejectionReasonMap().put("Missing", foreign);

        // The backup keeps the uuid and swaps the copied step for the object in the workflow that
        // holds fork; "Missing" points to a step not in that workflow and is kept as it is.
        final ScanStepConfiguration backup = config.backupInStep(fork);
        assertEquals(config.getUuid(), backup.getUuid());
        assertSame(ocr, backup.getRejectionReasonMap().get("Blurry"));
        assertSame(foreign, backup.getRejectionReasonMap().get("Missing"));

        // Duplicating into a job on the same workflow gives a new uuid and drops "Missing", whose
        // step is not in that workflow, while the original map still holds both entries.
        final ScanStepConfiguration duplicate = (ScanStepConfiguration)config.duplicateInJob(new Job(workflow));
        assertNotEquals(config.getUuid(), duplicate.getUuid());
        assertEquals(Map.of("Blurry", ocr), duplicate.getRejectionReasonMap());
        assertEquals(2, config.getRejectionReasonMap().size());
    }

    @Test
    void scanSettingsComparisonAndEmptiness() {
        final ScanStepConfiguration a = new ScanStepConfiguration();
        final ScanStepConfiguration b = new ScanStepConfiguration();
        assertTrue(a.isEmptyConfiguration());
        assertTrue(a.equalsWithStepConfiguration(b));
        assertFalse(a.equalsWithStepConfiguration(null));

        // A script of only whitespace still counts as empty, yet it compares unequal to the
        // default; after resetting to "", the final check shows "" compares equal again.
        b.setScript("  \n");
        assertTrue(b.isEmptyConfiguration());
        assertFalse(a.equalsWithStepConfiguration(b));
        b.setScript("");

        // NONE is the value that compares equal to the default, as the final equality check shows
        // after this reset.
        b.setReviewAvailability(ReviewAvailability.ALL_USERS);
        assertFalse(b.isEmptyConfiguration());
        assertFalse(a.equalsWithStepConfiguration(b));
        b.setReviewAvailability(ReviewAvailability.NONE);

        b.setForceIndexingOnSameWorkstation(true);
        assertFalse(b.isEmptyConfiguration());
        assertFalse(a.equalsWithStepConfiguration(b));
        b.setForceIndexingOnSameWorkstation(false);

        // A rejection entry makes the settings non-empty, and two maps compare equal only when
        // each reason points to the same target step.
        a.getRejectionReasonMap().put("Blurry", scan);
        b.getRejectionReasonMap().put("Blurry", release);
        assertFalse(a.isEmptyConfiguration());
        assertFalse(a.equalsWithStepConfiguration(b));
        b.getRejectionReasonMap().put("Blurry", scan);
        assertTrue(a.equalsWithStepConfiguration(b));
    }

    @Test
    void ownActivitiesHoldEveryInternalActivityAndRefuseChanges() {
        // The batch-create activity has no constant here, so its literal id is checked alongside
        // the constants.
        assertTrue(InternalActivities.OWN_ACTIVITIES.containsAll(List.of("com.imagetrust.batch.create",
            InternalActivities.SCAN, InternalActivities.INDEX, InternalActivities.RELEASE,
            InternalActivities.RUNSCRIPT_SERVER, InternalActivities.FORK, InternalActivities.JOIN,
            InternalActivities.EXTRACT, InternalActivities.CLASSIFY, InternalActivities.OCR,
            InternalActivities.IMAGE_ENHANCE, InternalActivities.CLASSIFY_SKILJA)));
        assertThrows(UnsupportedOperationException.class, () -> InternalActivities.OWN_ACTIVITIES.add("x"));
    }
}
