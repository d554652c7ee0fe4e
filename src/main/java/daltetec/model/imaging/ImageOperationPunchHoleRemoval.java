/*
 * Removes punch holes from a scanned page image as one configurable step. apply copies every
 * tuning field into a string-keyed map, clones the input Mat, and hands both, with the horizontal
 * dpi, to CVUtils.fillPunchHoles, which works on the clone. The same fields are exposed through
 * plain accessors and compared in equalsWithImageOperation, so a new setting needs a map entry, a
 * comparison and accessors before it has any effect. An Exception thrown during processing is
 * caught and the unmodified input is returned, so it does not propagate to the caller.
 */
package daltetec.model.imaging;

import java.util.HashMap;
import java.util.Map;

import org.opencv.core.Mat;

import daltetec.graphics.CVUtils;
import daltetec.graphics.Freeable;
import daltetec.graphics.GraphicsOpResult;
import daltetec.graphics.MatWrapper;

public class ImageOperationPunchHoleRemoval extends ImageOperation {

  private static final org.apache.logging.log4j.Logger
      logger =
      org.apache.logging.log4j.LogManager.getLogger(ImageOperationPunchHoleRemoval.class);

  @Override
  public com.imagetrust.tc.model.object.ImageOperationType getType() {
    return com.imagetrust.tc.model.object.ImageOperationType.PunchHoleRemoval;
  }

  /**
   * The only float setting, so it is boxed as a Float in the params map while the other numeric
   * settings go in as Double.
   */
  private float maxWhitePerc = .10f;

  /**
   * The size limits and the margin are in millimetres while the image is in pixels; dpix is passed
   * alongside them (at 300 dpi, 5 mm is about 59 px).
   */
  private double minHoleDiameterMM = 5.0d;
  private double maxHoleDiameterMM = 10.0d;

  // How wide at the edges of the image to search for holes
  private double marginWidthMM = 25d;
  /**
   * Each edge is sent as its own flag, so any combination of edges can be searched; all four are
   * on by default.
   */
  private boolean checkLeftEdge = true;
  private boolean checkRightEdge = true;
  private boolean checkTopEdge = true;
  private boolean checkBottomEdge = true;

  // boolean to check if the bounding rect around the area is roughly square (if true, only square regions are treated as holes)
  private boolean circularBoundingRectOnly = true;

  // difference in w/h of the bounding rect beyond which the region is not treated as a hole
  private double circularBoundingRectMaxDiff = .10d;

  // additional exclusions from a punch hole
  private boolean circularContourOnly = true;

  // percentage of circular contour error in which we still classify it as a punch hole
  private double circularContourMaxDiffFromRadius = .15d;

  /**
   * The tolerance used when equalsWithImageOperation compares the numeric settings.
   */
  private static final double EPSILON = .0001d;

  @Override
  public GraphicsOpResult apply(MatWrapper matw) {

    // A fresh map is built on every call, keyed by field name; these key strings are the only link
    // between the fields and fillPunchHoles, so renaming a key changes what the callee receives.
    Map<String, Object> params = new HashMap<>();
    params.put("maxWhitePerc", maxWhitePerc);
    params.put("minHoleDiameterMM", minHoleDiameterMM);
    params.put("maxHoleDiameterMM", maxHoleDiameterMM);
    params.put("marginWidthMM", marginWidthMM);
    params.put("circularBoundingRectMaxDiff", circularBoundingRectMaxDiff);
    params.put("circularContourMaxDiffFromRadius", circularContourMaxDiffFromRadius);
    params.put("checkLeftEdge", checkLeftEdge);
    params.put("checkRightEdge", checkRightEdge);
    params.put("checkTopEdge", checkTopEdge);
    params.put("checkBottomEdge", checkBottomEdge);
    params.put("circularBoundingRectOnly", circularBoundingRectOnly);
    params.put("circularContourOnly", circularContourOnly);

    // Collects Mats to release in finally. On success it stays empty, because ownership of dst
    // passes to the returned MatWrapper (freeMatOnClose true), so the clone is not freed twice.
    Freeable.Guard g = new Freeable.Guard();
    Mat dst = null;
    try {
      // Working on a clone leaves the caller's Mat untouched, which is what lets the catch block
      // return matw as the fallback.
      dst = matw.mat().clone();

      // Only the horizontal dpi is passed; dpiy is simply carried over into the result.
      CVUtils.fillPunchHoles(dst, (float)matw.dpix, params);

      return new GraphicsOpResult( MatWrapper.of(dst, matw.dpix, matw.dpiy, /*freeMatOnClose = */ true) );
    } catch(Exception e) {
      logger.warn("ImageOperationPunchHoleRemoval.apply: exception {}", e);
      if(dst != null) {
        // The partly processed clone is not returned on this path, so it is handed to the guard
        // and released in finally.
        g.add(dst);
      }

      // if there was an exception we return the original
      return new GraphicsOpResult(matw);
    } finally {
      g.free();
    }
  }

  @Override
  public boolean equalsWithImageOperation(ImageOperation rhs) {
    // Equal when the base class agrees, every flag matches exactly, and every numeric setting is
    // within EPSILON; for example, marginWidthMM 25.0 and 25.00005 compare equal, but 25.0 and
    // 25.001 do not.
    return  super.equalsWithImageOperation(rhs) &&
        Math.abs(maxWhitePerc - ( (ImageOperationPunchHoleRemoval)rhs).maxWhitePerc) <= EPSILON &&
        Math.abs(minHoleDiameterMM - ( (ImageOperationPunchHoleRemoval)rhs).minHoleDiameterMM) <= EPSILON &&
        Math.abs(maxHoleDiameterMM - ( (ImageOperationPunchHoleRemoval)rhs).maxHoleDiameterMM) <= EPSILON &&
        Math.abs(marginWidthMM - ( (ImageOperationPunchHoleRemoval)rhs).marginWidthMM) <= EPSILON &&
        checkLeftEdge == ((ImageOperationPunchHoleRemoval)rhs).checkLeftEdge &&
        checkRightEdge == ((ImageOperationPunchHoleRemoval)rhs).checkRightEdge &&
        checkTopEdge == ((ImageOperationPunchHoleRemoval)rhs).checkTopEdge &&
        checkBottomEdge == ((ImageOperationPunchHoleRemoval)rhs).checkBottomEdge &&
        circularBoundingRectOnly == ((ImageOperationPunchHoleRemoval)rhs).circularBoundingRectOnly &&
        circularContourOnly == ((ImageOperationPunchHoleRemoval)rhs).circularContourOnly &&
        Math.abs(circularBoundingRectMaxDiff - ((ImageOperationPunchHoleRemoval)rhs).circularBoundingRectMaxDiff) <= EPSILON &&
        Math.abs(circularContourMaxDiffFromRadius - ((ImageOperationPunchHoleRemoval)rhs).circularContourMaxDiffFromRadius) <= EPSILON;
  }

  public float getMaxWhitePerc() {
    return maxWhitePerc;
  }

  public void setMaxWhitePerc(float val) {
    maxWhitePerc = val;
  }

  public double getMinHoleDiameterMM() {
    return minHoleDiameterMM;
  }

  public void setMinHoleDiameterMM(double val) {
    minHoleDiameterMM = val;
  }

  public double getMaxHoleDiameterMM() {
    return maxHoleDiameterMM;
  }

  public void setMaxHoleDiameterMM(double val) {
    maxHoleDiameterMM = val;
  }

  public double getMarginWidthMM() {
    return marginWidthMM;
  }

  public void setMarginWidthMM(double val) {
    marginWidthMM = val;
  }

  public boolean isCheckLeftEdge() {
    return checkLeftEdge;
  }

  public void setCheckLeftEdge(boolean val) {
    checkLeftEdge = val;
  }

  public boolean isCheckRightEdge() {
    return checkRightEdge;
  }

  public void setCheckRightEdge(boolean val) {
    checkRightEdge = val;
  }

  public boolean isCheckTopEdge() {
    return checkTopEdge;
  }

  public void setCheckTopEdge(boolean val) {
    checkTopEdge = val;
  }

  public boolean isCheckBottomEdge() {
    return checkBottomEdge;
  }

  public void setCheckBottomEdge(boolean val) {
    checkBottomEdge = val;
  }

  public boolean isCircularBoundingRectOnly() {
    return circularBoundingRectOnly;
  }

  public void setCircularBoundingRectOnly(boolean val) {
    circularBoundingRectOnly = val;
  }

  public double getCircularBoundingRectMaxDiff() {
    return circularBoundingRectMaxDiff;
  }

  public void setCircularBoundingRectMaxDiff(double val) {
    circularBoundingRectMaxDiff = val;
  }

  public boolean isCircularContourOnly() {
    return circularContourOnly;
  }

  public void setCircularContourOnly(boolean val) {
    circularContourOnly = val;
  }

  public double getCircularContourMaxDiffFromRadius() {
    return circularContourMaxDiffFromRadius;
  }

  public void setCircularContourMaxDiffFromRadius(double val) {
    circularContourMaxDiffFromRadius = val;
  }
}
