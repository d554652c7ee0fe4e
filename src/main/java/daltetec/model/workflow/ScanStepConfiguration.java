/*
 * Holds the Scan step settings: whether indexing is tied to the scanning workstation, who may
 * review the scans, and a map from each rejection reason to the step a rejected batch goes back
 * to. Backup and duplication into another job both rebuild that map. They look up each mapped step
 * by its UUID in the target branching step or job workflow, so the copy points at the target's own
 * step objects. Comparison and the emptiness test cover all three settings plus the inherited
 * script.
 */
package daltetec.model.workflow;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import scanclient.model.Job;
import scanclient.model.ReviewAvailability;
import scanclient.model.index.IndexClass;

/**
 * Configuration for the Scan step.
 */
public class ScanStepConfiguration
    extends StepConfigurationImpl
{
    private boolean forceIndexingOnSameWorkstation;

    private ReviewAvailability reviewAvailability;

    /**
     *  Maps rejection reason strings to the steps that should be returned to
     *  when rejecting with the string reason.
     */
    private Map<String, StepImpl> rejectionReasonMap;


    /**
     * These defaults count as empty for isEmptyConfiguration, provided the inherited script is
     * also empty.
     */
    public ScanStepConfiguration() {
        this.forceIndexingOnSameWorkstation = false;
        this.reviewAvailability = ReviewAvailability.NONE;
        this.rejectionReasonMap = new HashMap<>();
    }


    /**
     * Defines whether indexing must be restricted to the same
     * workstation as used for scanning.
     */
    public boolean isForceIndexingOnSameWorkstation() {
        return this.forceIndexingOnSameWorkstation;
    }

    public void setForceIndexingOnSameWorkstation(boolean forceIndexingOnSameWorkstation) {
        this.forceIndexingOnSameWorkstation = forceIndexingOnSameWorkstation;
    }

    /**
     * Defines whether the scans of the batch can be reviewed.
     */
    public ReviewAvailability getReviewAvailability() {
        return this.reviewAvailability;
    }

    public void setReviewAvailability(ReviewAvailability reviewAvailability) {
        this.reviewAvailability = reviewAvailability;
    }

    public Map<String, StepImpl> getRejectionReasonMap() {
        return this.rejectionReasonMap;
    }

    public void setRejectionReasonMap(Map<String, StepImpl> rejectionReasonMap) {
        this.rejectionReasonMap = rejectionReasonMap;
    }



    @Override
    public ScanStepConfiguration backupInStep(final StepImpl step) {
        final ScanStepConfiguration backup = (ScanStepConfiguration)super.backup();

        // Starts from a copy of every entry. An entry is then replaced only when its step's UUID
        // is found among the branch steps of a BranchingStepImpl. For example, if "Blurry" maps to
        // a step with UUID u1 and the given step holds a branch step with u1, the backup maps
        // "Blurry" to that branch step. Otherwise, including when step is not a BranchingStepImpl,
        // the original step object stays.
        if (this.rejectionReasonMap != null) {
            backup.rejectionReasonMap = new HashMap<>(this.rejectionReasonMap);

            for (final String reason : this.rejectionReasonMap.keySet()) {
                final StepImpl impl = this.rejectionReasonMap.get(reason);
                final StepImpl copy = ((step instanceof BranchingStepImpl) &&
                    (impl != null)) ?
                    ((BranchingStepImpl)step).getBranchStepByUuid(impl.getUuid()) : null;

                if (copy != null)
                    backup.rejectionReasonMap.put(reason, copy);
            }
        }

        return backup;
    }

    @Override
    public StepConfigurationImpl duplicateInJob(final Job job) {
        final ScanStepConfiguration copy = (ScanStepConfiguration)super.clone();

        // Unlike backupInStep, this starts from an empty map and keeps only the reasons whose step
        // is found by UUID in the job's workflow. Reasons mapped to null, or to a step that is
        // missing there, are dropped from the copy.
        if (this.rejectionReasonMap != null) {
            copy.rejectionReasonMap = new HashMap<>();

            for (final String reason : this.rejectionReasonMap.keySet()) {
                final StepImpl impl = this.rejectionReasonMap.get(reason);
                final StepImpl copyStep = (impl != null) ?
                    job.getWorkflow().getStepByUuid(impl.getUuid()) : null;

                if (copyStep != null)
                    copy.rejectionReasonMap.put(reason, copyStep);
            }
        }

        return copy;
    }

    @Override
    public boolean equalsWithStepConfiguration(final StepConfigurationImpl obj) {
        if (!super.equalsWithStepConfiguration(obj)) return false;

        final ScanStepConfiguration other = (ScanStepConfiguration)obj;
        if (this.forceIndexingOnSameWorkstation != other.forceIndexingOnSameWorkstation)
            return false;
        if (this.reviewAvailability != other.reviewAvailability)
            return false;
        // The same map object, including both null, counts as equal. After the size check, each
        // key of this map is looked up in the other map, and a missing key gives null there, which
        // matches only a null value here.
        if (this.rejectionReasonMap == other.rejectionReasonMap) return true;
        if (this.rejectionReasonMap == null || other.rejectionReasonMap == null)
            return false;
        if (this.rejectionReasonMap.size() != other.rejectionReasonMap.size())
            return false;
        for (final String reasonName : this.rejectionReasonMap.keySet()) {
            final StepImpl stepA = this.rejectionReasonMap.get(reasonName);
            final StepImpl stepB = other.rejectionReasonMap.get(reasonName);
            if (!Objects.equals(stepA, stepB))
                return false;
        }
        return true;
    }

    @Override
    public boolean isEmptyConfiguration() {
        // Requires a non-null rejection map. Any non-blank script, the workstation flag, a review
        // setting other than NONE, or any rejection entry makes the configuration non-empty.
        if (!super.isScriptEmpty()) return false;

        return !(
            this.forceIndexingOnSameWorkstation ||
            this.reviewAvailability != ReviewAvailability.NONE ||
            !this.rejectionReasonMap.isEmpty()
        );
    }

    /**
     * Scan settings hold no index class, so this always answers false, and removeIndexClass has
     * nothing to remove.
     */
    @Override
    public boolean usesIndexClass(final IndexClass ic) {
        return false;
    }

    @Override
    public void removeIndexClass(final IndexClass ic) {
        // do nothing
    }
}
