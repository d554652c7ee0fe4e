/*
 * Applies a sigmoid tone correction through CVUtils.sigmoidCorrect, using the threshold (default
 * 127) and gamma (default 1.0) settings, and treats two instances as equal when those settings
 * match.
 */
package daltetec.model.imaging;

import daltetec.graphics.CVUtils;
import daltetec.graphics.GraphicsOpResult;
import daltetec.graphics.MatWrapper;

public class ImageOperationSigmoid extends ImageOperation {

  private double gamma = 1.0;

  public double getGamma() {
    return gamma;
  }

  public void setGamma(double value) {
    gamma = value;
  }

  private int threshold = 127;

  public int getThreshold() {
    return threshold;
  }

  public void setThreshold(int value) {
    threshold = value;
  }

  @Override
  public com.imagetrust.tc.model.object.ImageOperationType getType() {
    return com.imagetrust.tc.model.object.ImageOperationType.SigmoidCorrection;
  }

  @Override
  public GraphicsOpResult apply(MatWrapper inp) {
    return new GraphicsOpResult (CVUtils.sigmoidCorrect(inp, threshold, gamma));
  }

  @Override
  public boolean equalsWithImageOperation(ImageOperation rhs) {
    // threshold must match exactly, while gamma may differ by less than 0.0001, so gamma values of
    // 1.0 and 1.00005 compare equal.
    return  super.equalsWithImageOperation(rhs) &&
            threshold == ((ImageOperationSigmoid)rhs).threshold &&
            Math.abs(gamma - ((ImageOperationSigmoid)rhs).gamma) < 0.0001;
  }
}
