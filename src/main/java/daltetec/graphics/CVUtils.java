/*
 * Image operations on OpenCV Mats: resizing with the resolution carried along, a sigmoid tone
 * correction through a lookup table, and the search for punch holes near the page edges, which
 * are painted over with the page colour around them.
 */
package daltetec.graphics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public final class CVUtils {

  private CVUtils() {
  }

  /**
   * Returns a new MatWrapper that owns a copy resized by fx and fy, with dpix and dpiy scaled by
   * the same factors.
   */
  public static MatWrapper resizeScale(MatWrapper inp, double fx, double fy) {
    Mat dst = new Mat();
    int interpolation = (fx < 1.0 && fy < 1.0) ? Imgproc.INTER_AREA : Imgproc.INTER_LINEAR;
    Imgproc.resize(inp.mat(), dst, new Size(), fx, fy, interpolation);
    return MatWrapper.of(dst, inp.dpix * fx, inp.dpiy * fy, true);
  }

  /**
   * Returns a new MatWrapper that owns a tone-corrected copy of an 8-bit image. Every channel goes
   * through an S-shaped curve centred on threshold: below it values come out darker, above it
   * lighter, and 0, threshold and 255 stay where they are. The curve's slope at the threshold is
   * 1 + gamma, so it grows steeper as gamma grows.
   */
  public static MatWrapper sigmoidCorrect(MatWrapper inp, int threshold, double gamma) {
    double power = 1.0 + gamma;
    Mat lut = new Mat(1, 256, CvType.CV_8U);
    byte[] table = new byte[256];
    for (int x = 0; x < 256; x++) {
      double y;
      if (x < threshold) {
        y = threshold * Math.pow((double) x / threshold, power);
      } else if (x > threshold) {
        y = 255 - (255 - threshold) * Math.pow((255.0 - x) / (255 - threshold), power);
      } else {
        y = x;
      }
      table[x] = (byte) Math.round(y);
    }
    lut.put(0, 0, table);
    Mat dst = new Mat();
    try {
      Core.LUT(inp.mat(), lut, dst);
    } finally {
      lut.release();
    }
    return MatWrapper.of(dst, inp.dpix, inp.dpiy, true);
  }

  /**
   * Paints over, in place, the punch holes of an 8-bit grey or colour page. A hole is a dark,
   * filled region within the margin of an edge that is checked, of hole size and, as the params
   * ask, round; it is painted with the page colour around it. The params are those that
   * ImageOperationPunchHoleRemoval puts, lengths in millimetres.
   */
  public static void fillPunchHoles(Mat img, float dpi, Map<String, Object> params) {
    double pxPerMM = dpi / 25.4;
    double minPx = number(params, "minHoleDiameterMM") * pxPerMM;
    double maxPx = number(params, "maxHoleDiameterMM") * pxPerMM;
    double margin = number(params, "marginWidthMM") * pxPerMM;
    int pad = (int) Math.max(1, Math.round(pxPerMM / 2));
    Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(2 * pad + 1, 2 * pad + 1));

    Freeable.Guard g = new Freeable.Guard();
    g.add(kernel);
    try {
      Mat grey = img;
      if (img.channels() > 1) {
        grey = g.add(new Mat());
        Imgproc.cvtColor(img, grey, img.channels() == 4 ? Imgproc.COLOR_BGRA2GRAY : Imgproc.COLOR_BGR2GRAY);
      }
      // dark pixels are 255 in this mask
      Mat dark = g.add(new Mat());
      Imgproc.threshold(grey, dark, 0, 255, Imgproc.THRESH_BINARY_INV | Imgproc.THRESH_OTSU);

      List<MatOfPoint> contours = new ArrayList<>();
      Imgproc.findContours(dark, contours, g.add(new Mat()), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
      for (MatOfPoint contour : contours) {
        g.add(contour);
        Rect r = Imgproc.boundingRect(contour);
        if (!nearCheckedEdge(r, img, margin, params)
            || r.width < minPx || r.height < minPx || r.width > maxPx || r.height > maxPx) {
          continue;
        }
        if (flag(params, "circularBoundingRectOnly")
            && Math.abs(r.width - r.height) > number(params, "circularBoundingRectMaxDiff") * Math.max(r.width, r.height)) {
          continue;
        }
        if (flag(params, "circularContourOnly")
            && !isCircular(contour, r, number(params, "circularContourMaxDiffFromRadius"))) {
          continue;
        }

        // the hole and the ring around it, in a window about the bounding box
        Rect w = new Rect(new Point(Math.max(0, r.x - 2 * pad), Math.max(0, r.y - 2 * pad)),
            new Point(Math.min(img.cols(), r.x + r.width + 2 * pad), Math.min(img.rows(), r.y + r.height + 2 * pad)));
        Mat inside = g.add(Mat.zeros(w.size(), CvType.CV_8U));
        Imgproc.drawContours(inside, List.of(contour), 0, new Scalar(255), Imgproc.FILLED, Imgproc.LINE_8,
            g.add(new Mat()), 0, new Point(-w.x, -w.y));
        Mat darkWin = g.add(dark.submat(w));
        Mat darkInside = g.add(new Mat());
        Core.bitwise_and(darkWin, inside, darkInside);
        int area = Core.countNonZero(inside);
        if (area - Core.countNonZero(darkInside) > number(params, "maxWhitePerc") * area) {
          continue;
        }

        Mat fill = g.add(new Mat());
        Imgproc.dilate(inside, fill, kernel);
        Mat ring = g.add(new Mat());
        Imgproc.dilate(fill, ring, kernel);
        Core.subtract(ring, fill, ring);
        Core.subtract(ring, darkWin, ring);
        Mat imgWin = g.add(img.submat(w));
        Scalar page = Core.countNonZero(ring) > 0 ? Core.mean(imgWin, ring) : Scalar.all(255);
        imgWin.setTo(page, fill);
      }
    } finally {
      g.free();
    }
  }

  private static boolean nearCheckedEdge(Rect r, Mat img, double margin, Map<String, Object> params) {
    return (flag(params, "checkLeftEdge") && r.x + r.width <= margin)
        || (flag(params, "checkRightEdge") && r.x >= img.cols() - margin)
        || (flag(params, "checkTopEdge") && r.y + r.height <= margin)
        || (flag(params, "checkBottomEdge") && r.y >= img.rows() - margin);
  }

  // every contour point within maxDiff (a fraction of the radius) of the circle that r describes
  private static boolean isCircular(MatOfPoint contour, Rect r, double maxDiff) {
    double cx = r.x + (r.width - 1) / 2.0;
    double cy = r.y + (r.height - 1) / 2.0;
    double radius = (r.width + r.height - 2) / 4.0;
    for (Point p : contour.toArray()) {
      if (Math.abs(Math.hypot(p.x - cx, p.y - cy) - radius) > maxDiff * radius) {
        return false;
      }
    }
    return true;
  }

  private static double number(Map<String, Object> params, String key) {
    return ((Number) params.get(key)).doubleValue();
  }

  private static boolean flag(Map<String, Object> params, String key) {
    return (Boolean) params.get(key);
  }
}
