package scanclient.model;

import daltetec.model.workflow.WorkflowImpl;

/**
 * A capture job and the workflow that its batches follow.
 */
public class Job {

	private final WorkflowImpl workflow;

	public Job(final WorkflowImpl workflow) {
		this.workflow = workflow;
	}

	public WorkflowImpl getWorkflow() {
		return workflow;
	}
}
