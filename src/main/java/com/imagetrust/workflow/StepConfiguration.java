/*
 * The settings of a workflow step, as the workflow API sees them.
 */
package com.imagetrust.workflow;

public interface StepConfiguration {
}
