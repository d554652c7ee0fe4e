/*
 * The outcome of an image operation: the resulting image with its resolution, and the dpi scale
 * factor when the operation changed the resolution.
 */
package daltetec.graphics;

public class GraphicsOpResult {

  private final MatWrapper result;

  // null unless the operation set one
  private Double dpiScaleFactor;

  public GraphicsOpResult(MatWrapper result) {
    this.result = result;
  }

  public MatWrapper getResult() {
    return result;
  }

  public Double getDpiScaleFactor() {
    return dpiScaleFactor;
  }

  public void setDpiScaleFactor(double dpiScaleFactor) {
    this.dpiScaleFactor = dpiScaleFactor;
  }
}
