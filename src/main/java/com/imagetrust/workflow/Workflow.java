/*
 * A workflow, the ordered steps that a process goes through, as the workflow API sees it.
 */
package com.imagetrust.workflow;

public interface Workflow {
}
