/*
 * Base of the image operations: each names its type, applies itself to an image with its
 * resolution, and compares its settings with another operation's. The base comparison answers
 * true only for an operation of the same class, so a subclass may cast rhs after calling it.
 */
package daltetec.model.imaging;

import daltetec.graphics.GraphicsOpResult;
import daltetec.graphics.MatWrapper;

public abstract class ImageOperation {

  public abstract com.imagetrust.tc.model.object.ImageOperationType getType();

  public abstract GraphicsOpResult apply(MatWrapper inp);

  public boolean equalsWithImageOperation(ImageOperation rhs) {
    return rhs != null && rhs.getClass() == getClass();
  }
}
