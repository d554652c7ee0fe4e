/*
 * Rescales an image by one uniform factor chosen from its settings. deriveScaleFactor uses a
 * target dpi if one is set, otherwise a target pixel size, otherwise a fixed scale factor. apply
 * then either returns the input untouched or resizes both axes by that factor with
 * CVUtils.resizeScale. The two enums describe how a target is compared with the image and which
 * side is measured; their static translator, once assigned, supplies the display text.
 */
package daltetec.model.imaging;

import daltetec.graphics.CVUtils;
import daltetec.graphics.GraphicsOpResult;
import daltetec.graphics.MatWrapper;

// used to resize the image
public class ImageOperationResize extends ImageOperation {

  @Override
  public com.imagetrust.tc.model.object.ImageOperationType getType() {
    return com.imagetrust.tc.model.object.ImageOperationType.Resize;
  }

  public enum RelationType {
    RT_AT_LEAST,
    RT_EQUAL_TO,
    RT_AT_MOST;

    /**
     * Shared by all constants and null until assigned; while it is null, toString falls back to
     * the constant name, such as RT_AT_LEAST. DimType below works the same way.
     */
    public static scanclient.util.translate.Translator translator = null;

    @Override
    public String toString() {
      if(ImageOperationResize.RelationType.translator == null)
        return super.toString();
      return ImageOperationResize.RelationType.translator.enumToString(this);
    }
  }

  public enum DimType {
    DT_LONGEST,
    DT_WIDTH,
    DT_HEIGHT;

    public static scanclient.util.translate.Translator translator = null;

    @Override
    public String toString() {
      if(ImageOperationResize.DimType.translator == null)
        return super.toString();
      return ImageOperationResize.DimType.translator.enumToString(this);
    }
  }

  // target dpi, compared with the image dpi according to dpiRel
  private double dpiValue=0;
  /**
   * Must be set whenever dpiValue exceeds 10, because the switch in deriveScaleFactor dereferences
   * it; it is not read otherwise.
   */
  private ImageOperationResize.RelationType dpiRel;                   // relation type for dpiValue

  public double getDpiValue() {
    return dpiValue;
  }

  public void setDpiValue(double value) {
    dpiValue = value;
  }

  public ImageOperationResize.RelationType getDpiRel() {
    return dpiRel;
  }

  public void setDpiRel(ImageOperationResize.RelationType value) {
    dpiRel = value;
  }

  // target pixel count of the dimension chosen by pixelType, compared according to pixelRel
  private int pixelValue=0;
  private ImageOperationResize.RelationType pixelRel;
  private ImageOperationResize.DimType pixelType;

  public int getPixelValue() {
    return pixelValue;
  }

  public void setPixelValue(int value) {
    pixelValue = value;
  }

  public ImageOperationResize.RelationType getPixelRel() {
    return pixelRel;
  }

  public void setPixelRel(ImageOperationResize.RelationType value) {
    pixelRel = value;
  }

  public ImageOperationResize.DimType getPixelType() {
    return pixelType;
  }

  public void setPixelType(ImageOperationResize.DimType value) {
    pixelType = value;
  }

  /**
   * Used only when both dpiValue and pixelValue are at most 10; values below 0.1 mean no scaling.
   */
  private double scaleFactor = 1;

  public double getScaleFactor() {
    return scaleFactor;
  }

  public void setScaleFactor(double value) {
    scaleFactor = value;
  }

  // upper bound for the longest side after scaling, 0 disables it
  private int restrictLongest = 0;

  public int getRestrictLongest() {
    return restrictLongest;
  }

  public void setRestrictLongest(int value) {
    restrictLongest = value;
  }

  // uses the computed scaling factor if any, or the regular scaling factor if neither dpiValue or pixelvalue are enabled
  private double deriveScaleFactor(MatWrapper inp) {
    // priority:
    //   dpiValue test
    //   pixelValue test
    //   fixed scaleFactor

    if (dpiValue > 10.0) {
      // An image dpi below 10 is taken as unusable, so the size is left unchanged rather than
      // being divided by that dpi.
      final double dpi = inp.dpi();
      if (dpi < 10.0) {
        return 1.0;
      }

      double ret = 1.0;

      // Example: dpiValue 300 with RT_AT_LEAST on a 200 dpi image gives 1.5, and on a 400 dpi
      // image it stays 1.0. RT_AT_MOST would give 0.75 for the 400 dpi image, and RT_EQUAL_TO
      // scales in either direction.
      switch (dpiRel) {
        case RT_AT_LEAST:
          if (dpi < dpiValue) {
            ret = dpiValue / dpi;
          }
          break;
        case RT_EQUAL_TO:
          ret = dpiValue / dpi;
          break;
        case RT_AT_MOST:
          if (dpi > dpiValue) {
            ret = dpiValue / dpi;
          }
          break;
        default:
          return 1.0;
      }

      // The cap is checked on the rounded result. With ret 1.5 and a longest side of 3000, 4500
      // exceeds a restrictLongest of 4000, so ret becomes 4000/3000, about 1.333, and the longest
      // side lands exactly on the cap.
      if (restrictLongest > 0) {
        final int longest = Math.max(inp.mat().width(), inp.mat().height());

        if ((int) Math.round(longest * ret) > restrictLongest) {
          ret = ((double) restrictLongest) / longest;
        }
      }
      return ret;
    } else if ((pixelValue > 10)) {
      int currVal=0;

      // Measures the side chosen by pixelType, which must be non-null here; this branch applies no
      // restrictLongest cap.
      switch (pixelType) {
        case DT_WIDTH:
          currVal = inp.mat().width();
          break;
        case DT_HEIGHT:
          currVal = inp.mat().height();
          break;
        case DT_LONGEST:
          currVal = Math.max(inp.mat().width(), inp.mat().height());
          break;
        default:
          return 1.0;
      }

      // Only RT_AT_MOST and RT_EQUAL_TO change the size here. For example, pixelValue 2000 against
      // a 3000 px side gives 0.667 for either; against a 1500 px side, RT_AT_MOST returns 1.0 and
      // RT_EQUAL_TO returns 1.333.
      switch (pixelRel) {
        case RT_AT_LEAST:
          return 1.0;
        case RT_AT_MOST:
          if (currVal > pixelValue)
            return (double) pixelValue / currVal;
          else
            return 1.0;
        case RT_EQUAL_TO:
          return (double) pixelValue / currVal;
      }
      return 1.0;
    } else {
      if ((scaleFactor >= 0.1)) {
        double ret = scaleFactor;

        // Same cap as in the dpi branch, so a fixed factor of 2 on a 3000 px side with
        // restrictLongest 4000 becomes 1.333.
        if (restrictLongest > 0) {
          final int longest = Math.max(inp.mat().width(), inp.mat().height());

          if ((int) Math.round(longest * ret) > restrictLongest) {
            ret = ((double) restrictLongest) / longest;
          }
        }
        return ret;
      } else
        return 1.0;
    }
  }

  @Override
  public GraphicsOpResult apply(MatWrapper inp) {
    final double derivedScaleFactor = deriveScaleFactor(inp);
    // Factors within 0.001 of 1 skip the resize, so no new Mat is made and the result carries no
    // dpi scale factor.
    if (Math.abs(derivedScaleFactor - 1.0) < 0.001) {
      return new GraphicsOpResult(inp);
    } else {
      final MatWrapper scaledMat = CVUtils.resizeScale(inp, derivedScaleFactor, derivedScaleFactor);
      GraphicsOpResult ret = new GraphicsOpResult(scaledMat);
      // Records the applied factor on the result, for example 1.5 for a 200 dpi image brought to
      // 300 dpi.
      ret.setDpiScaleFactor(derivedScaleFactor);
      return ret;
    }
  }

  @Override
  public boolean equalsWithImageOperation(ImageOperation rhs) {
    // The doubles are compared with == rather than a tolerance, so dpiValue 300 and 300.0001 count
    // as different settings.
    return  super.equalsWithImageOperation(rhs) &&
        dpiRel ==  ((ImageOperationResize)rhs).dpiRel &&
        dpiValue ==  ((ImageOperationResize)rhs).dpiValue &&
        pixelType ==  ((ImageOperationResize)rhs).pixelType &&
        pixelRel ==  ((ImageOperationResize)rhs).pixelRel &&
        pixelValue ==  ((ImageOperationResize)rhs).pixelValue &&
        scaleFactor ==  ((ImageOperationResize)rhs).scaleFactor &&
        restrictLongest == ((ImageOperationResize)rhs).restrictLongest;
  }
}
