/*
 * Something that holds native memory and frees it on request. Guard collects Mats and releases
 * them all at once, typically in a finally block.
 */
package daltetec.graphics;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

public interface Freeable {

  void free();

  class Guard implements Freeable {

    private final List<Mat> mats = new ArrayList<>();

    public <T extends Mat> T add(T mat) {
      mats.add(mat);
      return mat;
    }

    @Override
    public void free() {
      for (Mat mat : mats) {
        mat.release();
      }
      mats.clear();
    }
  }
}
