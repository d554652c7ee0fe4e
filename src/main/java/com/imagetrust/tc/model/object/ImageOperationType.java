/*
 * The kinds of image operation that can be applied to a scanned page.
 */
package com.imagetrust.tc.model.object;

public enum ImageOperationType {
  PunchHoleRemoval,
  Resize,
  SigmoidCorrection
}
