/*
 * Holds the fixed identifiers of the internally handled workflow activities, the display names of
 * their steps, two function names, and a read-only set of those activity identifiers. The class
 * holds no state and cannot be instantiated, so callers only read its static fields.
 */
package daltetec.model.workflow;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Identifiers and step names of the activities that are handled internally.
 */
public final class InternalActivities {
    /**
     * Each identifier here is also added to OWN_ACTIVITIES below. A new identifier must be added
     * there as well, or the set will not contain it.
     */
    public static final String SCAN = "com.imagetrust.scan";
    public static final String INDEX = "com.imagetrust.index";
    public static final String RELEASE = "com.imagetrust.release";
    public static final String RUNSCRIPT_SERVER = "com.imagetrust.runscript.server";
    public static final String FORK = "com.imagetrust.fork";
    public static final String JOIN = "com.imagetrust.join";
    public static final String EXTRACT = "com.imagetrust.extract";
    public static final String CLASSIFY = "com.imagetrust.classify";
    public static final String OCR = "com.imagetrust.ocr";
    public static final String IMAGE_ENHANCE = "com.imagetrust.imageenhance";
    public static final String CLASSIFY_SKILJA = "com.imagetrust.classify.skilja";

    /**
     * Step names form a separate list from the identifiers: the release step is named "Export",
     * the server script step is named "ServerScript", and the last name has no identifier constant
     * of its own.
     */
    public static final String STEP_NAME_SCAN = "Scan";
    public static final String STEP_NAME_INDEX = "Index";
    public static final String STEP_NAME_RELEASE = "Export";
    public static final String STEP_NAME_FORK = "Fork";
    public static final String STEP_NAME_JOIN = "Join";
    public static final String STEP_NAME_SERVER_SCRIPT = "ServerScript";
    public static final String STEP_NAME_EXTRACT = "Extract";
    public static final String STEP_NAME_CLASSIFY = "Classify";
    public static final String STEP_NAME_OCR = "OCR";
    public static final String STEP_NAME_IMAGE_ENHANCE = "ImageEnhancement";
    public static final String STEP_NAME_CLASSIFY_SKILJA = "SkiljaClassification";
    public static final String STEP_NAME_CLASSIFY_AND_EXTRACT_SMARTBOX = "SmartBoxClassificationAndExtraction";

    public static final String RUNSCRIPT_SERVER_FUNCTION = "executeOnServer";
    public static final String GET_BRANCH_NAME_FUNCTION = "getBranchName";

    /**
     * Every internally handled activity identifier, including the batch-creation one that has no
     * constant here. It is filled once in the static block and then wrapped read-only, so add or
     * remove calls on it throw UnsupportedOperationException.
     */
    public static final Set<String> OWN_ACTIVITIES;
    static {
        Set<String> temp = new HashSet<String>();
        temp.add("com.imagetrust.batch.create");
        temp.add(SCAN);
        temp.add(INDEX);
        temp.add(RELEASE);
        temp.add(RUNSCRIPT_SERVER);
        temp.add(FORK);
        temp.add(JOIN);
        temp.add(EXTRACT);
        temp.add(CLASSIFY);
        temp.add(OCR);
        temp.add(IMAGE_ENHANCE);
        temp.add(CLASSIFY_SKILJA);
        // The field is assigned only after the set is complete, so it is never seen half-filled.
        // The temp set never leaves this block, so nothing can change it through another
        // reference.
        OWN_ACTIVITIES = Collections.unmodifiableSet(temp);
    }

    /**
     * The private constructor keeps this a pure holder of constants.
     */
    private InternalActivities() {
        // not constructable
    }
}
