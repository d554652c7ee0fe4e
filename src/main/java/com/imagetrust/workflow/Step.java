/*
 * One step of a workflow, as the workflow API sees it.
 */
package com.imagetrust.workflow;

public interface Step {
}
