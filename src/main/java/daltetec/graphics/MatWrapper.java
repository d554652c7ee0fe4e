/*
 * An OpenCV Mat with its horizontal and vertical resolution. It releases the Mat on close only
 * when it owns it.
 */
package daltetec.graphics;

import org.opencv.core.Mat;

public class MatWrapper implements AutoCloseable {

  private final Mat mat;
  private final boolean freeMatOnClose;

  public double dpix;
  public double dpiy;

  private MatWrapper(Mat mat, double dpix, double dpiy, boolean freeMatOnClose) {
    this.mat = mat;
    this.dpix = dpix;
    this.dpiy = dpiy;
    this.freeMatOnClose = freeMatOnClose;
  }

  public static MatWrapper of(Mat mat, double dpix, double dpiy, boolean freeMatOnClose) {
    return new MatWrapper(mat, dpix, dpiy, freeMatOnClose);
  }

  public Mat mat() {
    return mat;
  }

  // the image's resolution as one figure, the mean of both axes
  public double dpi() {
    return (dpix + dpiy) / 2;
  }

  @Override
  public void close() {
    if (freeMatOnClose) {
      mat.release();
    }
  }
}
