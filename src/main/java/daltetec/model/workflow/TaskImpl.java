/*
 * A task of a process. The process only adds, counts and clears its tasks.
 */
package daltetec.model.workflow;

import java.io.Serializable;

/**
 * Task of a process.
 */
public class TaskImpl implements Serializable {

    private static final long serialVersionUID = 1L;
}
