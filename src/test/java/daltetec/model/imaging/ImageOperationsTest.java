/*
 * Tests of the image operations on small synthetic pages: punch-hole removal, resize by dpi,
 * pixels or factor, sigmoid tone correction, and the comparison of their settings.
 */
package daltetec.model.imaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import daltetec.graphics.GraphicsOpResult;
import daltetec.graphics.MatWrapper;
import daltetec.model.imaging.ImageOperationResize.DimType;
import daltetec.model.imaging.ImageOperationResize.RelationType;

class ImageOperationsTest {

  /**
   * Shapes are grey 20 on a 230 page, so after the operation a pixel reading 20 marks a shape left
   * alone and one near 230 a shape painted over.
   */
  private static final Scalar INK = new Scalar(20);

  /**
   * Loads the native OpenCV library, which every Mat call needs.
   */
  @BeforeAll
  static void loadOpenCV() {
    nu.pattern.OpenCV.loadLocally();
  }

  /**
   * Mat.get takes the row first, so y precedes x.
   */
  private static int at(Mat m, int x, int y) {
    return (int) m.get(y, x)[0];
  }

  // A 100 dpi grey page (about 3.9 px per mm, so the 25 mm margin is 98 px), with shapes of hole
  // size (25 px, about 6.4 mm) near the edges and in the middle.
  private static Mat page() {
    // The page is 800 px wide and 1000 tall; the right hole spans x 748 to 772, within 98 px of
    // the right edge, and the left one 28 to 52.
    Mat m = new Mat(1000, 800, CvType.CV_8UC1, new Scalar(230));
    Imgproc.circle(m, new Point(40, 200), 12, INK, -1);                       // hole, left
    Imgproc.circle(m, new Point(400, 40), 12, INK, -1);                       // hole, top
    Imgproc.circle(m, new Point(760, 200), 12, INK, -1);                      // hole, right
    Imgproc.circle(m, new Point(400, 500), 12, INK, -1);                      // mid-page
    // Its bounding box is a 25 px square, but its corners lie about 17 px from the centre against
    // a 12 px radius, so only contour circularity can reject it.
    Imgproc.rectangle(m, new Point(28, 388), new Point(52, 412), INK, -1);    // square, left
    // Outer outline of hole size but a light inside; the test expects it left in place.
    Imgproc.circle(m, new Point(40, 600), 12, INK, 3);                        // ring, left
    // Half-axes 12 and 7 give a bounding box near 25 by 15.
    Imgproc.ellipse(m, new Point(40, 800), new Size(12, 7), 0, 0, 360, INK, -1); // oblong, left
    // Diameter 61 px, near 15.5 mm, too big although it lies inside the bottom margin.
    Imgproc.circle(m, new Point(400, 940), 30, INK, -1);                      // too big, bottom
    return m;
  }

  @Test
  void punchHolesNearCheckedEdgesArePaintedOver() {
    ImageOperationPunchHoleRemoval op = new ImageOperationPunchHoleRemoval();
    op.setCheckRightEdge(false);
    Mat in = page();
    Mat out = op.apply(MatWrapper.of(in, 100, 100, true)).getResult().mat();

    assertEquals(230, at(out, 40, 200), 2);
    assertEquals(230, at(out, 400, 40), 2);
    // One pixel inside the hole's left edge at 28, so the fill must cover the rim and not only the
    // centre.
    assertEquals(230, at(out, 29, 200), 2);   // the hole's rim
    assertEquals(20, at(out, 760, 200));
    assertEquals(20, at(out, 400, 500));
    assertEquals(20, at(out, 40, 400));
    assertEquals(20, at(out, 40 + 11, 600));
    assertEquals(20, at(out, 40, 800));
    assertEquals(20, at(out, 400, 940));
    assertEquals(20, at(in, 40, 200));        // the input is left alone

    op.setCircularContourOnly(false);
    out = op.apply(MatWrapper.of(in, 100, 100, true)).getResult().mat();
    assertEquals(230, at(out, 40, 400), 2);   // the square now passes
    assertEquals(20, at(out, 40, 800));       // the oblong still fails the bounding rect

    // Neither grey nor colour: the test expects the same wrapper back, unprocessed.
    MatWrapper twoChannels = MatWrapper.of(new Mat(100, 100, CvType.CV_8UC2), 100, 100, true);
    assertSame(twoChannels, op.apply(twoChannels).getResult());
  }

  private static Mat image(int width, int height) {
    return new Mat(height, width, CvType.CV_8UC1, new Scalar(128));
  }

  // applies op to a 300x200 image of the given dpi; checks the resulting width and factor
  private static void assertResize(ImageOperationResize op, double dpi, int width, Double factor) {
    MatWrapper in = MatWrapper.of(image(300, 200), dpi, dpi, true);
    GraphicsOpResult result = op.apply(in);
    assertEquals(width, result.getResult().mat().width());
    // A null factor means no resize is expected: the same wrapper returns with no dpi scale
    // factor.
    if (factor == null) {
      assertSame(in, result.getResult());
      assertNull(result.getDpiScaleFactor());
    } else {
      // The dpi must scale with the factor, e.g. 200 dpi at 1.5 gives 300.
      assertEquals(factor, result.getDpiScaleFactor(), 0.001);
      assertEquals(dpi * factor, result.getResult().dpix, 0.01);
    }
  }

  @Test
  void resizeToTargetDpi() {
    ImageOperationResize op = new ImageOperationResize();
    op.setDpiValue(300);
    op.setDpiRel(RelationType.RT_AT_LEAST);
    // At least 300: 200 dpi needs 1.5, so 300 px becomes 450; 400 dpi already meets it.
    assertResize(op, 200, 450, 1.5);
    assertResize(op, 400, 300, null);
    // 5 dpi would need a factor of 60; no resize is expected.
    assertResize(op, 5, 300, null);
    op.setDpiRel(RelationType.RT_AT_MOST);
    assertResize(op, 400, 225, 0.75);
    assertResize(op, 200, 300, null);
    op.setDpiRel(RelationType.RT_EQUAL_TO);
    assertResize(op, 400, 225, 0.75);
    assertResize(op, 200, 450, 1.5);
    op.setRestrictLongest(400);
    // Factor 1.5 would make the longest side 450, so the 400 px limit lowers it to 4/3.
    assertResize(op, 200, 400, 4.0 / 3);
  }

  @Test
  void resizeToTargetPixels() {
    ImageOperationResize op = new ImageOperationResize();
    op.setPixelValue(150);
    op.setPixelType(DimType.DT_WIDTH);
    op.setPixelRel(RelationType.RT_EQUAL_TO);
    assertResize(op, 300, 150, 0.5);
    op.setPixelType(DimType.DT_HEIGHT);
    op.setPixelRel(RelationType.RT_AT_MOST);
    assertResize(op, 300, 225, 0.75);
    op.setPixelType(DimType.DT_LONGEST);
    op.setPixelRel(RelationType.RT_AT_LEAST);
    assertResize(op, 300, 300, null);
    op.setPixelValue(400);
    op.setPixelRel(RelationType.RT_AT_MOST);
    assertResize(op, 300, 300, null);
    op.setPixelRel(RelationType.RT_EQUAL_TO);
    op.setRestrictLongest(350);
    // Exactly 400 on the longest side 300 gives 4/3; the expected 400 px exceeds the 350 limit, so
    // the pixel target prevails over it.
    assertResize(op, 300, 400, 4.0 / 3);
  }

  @Test
  void resizeByFixedFactor() {
    ImageOperationResize op = new ImageOperationResize();
    op.setScaleFactor(2);
    assertResize(op, 300, 600, 2.0);
    op.setRestrictLongest(400);
    // Factor 2 would give 600, so the 400 limit lowers it to 4/3.
    assertResize(op, 300, 400, 4.0 / 3);
    op.setScaleFactor(1.0005);
    // Factors of 1.0005 and 0.05 are both expected to leave the image unchanged.
    assertResize(op, 300, 300, null);
    op.setScaleFactor(0.05);
    assertResize(op, 300, 300, null);
  }

  @Test
  void resizeEnumsShowTranslatorText() {
    assertEquals("RT_AT_LEAST", RelationType.RT_AT_LEAST.toString());
    try {
      // The translators are static, so the finally block clears them before other tests run.
      RelationType.translator = e -> "relation " + e.ordinal();
      DimType.translator = e -> "side " + e.ordinal();
      assertEquals("relation 2", RelationType.RT_AT_MOST.toString());
      assertEquals("side 1", DimType.DT_WIDTH.toString());
    } finally {
      RelationType.translator = null;
      DimType.translator = null;
    }
    assertEquals("DT_WIDTH", DimType.DT_WIDTH.toString());
  }

  @Test
  void sigmoidDarkensBelowAndLightensAboveThreshold() {
    // Pixel x holds x in all three channels, so the output row reads as the tone curve itself.
    Mat ramp = new Mat(1, 256, CvType.CV_8UC3);
    for (int x = 0; x < 256; x++) {
      ramp.put(0, x, x, x, x);
    }
    ImageOperationSigmoid op = new ImageOperationSigmoid();
    op.setThreshold(100);
    Mat soft = op.apply(MatWrapper.of(ramp, 300, 300, true)).getResult().mat();
    // The operation is reused: the soft result had the default gamma, the steep one 3.
    op.setGamma(3);
    Mat steep = op.apply(MatWrapper.of(ramp, 300, 300, true)).getResult().mat();

    for (int c = 0; c < 3; c++) {
      assertEquals(0, soft.get(0, 0)[c]);
      assertEquals(255, soft.get(0, 255)[c]);
      assertEquals(100, soft.get(0, 100)[c]);
      assertTrue(soft.get(0, 50)[c] < 50);
      assertTrue(soft.get(0, 180)[c] > 180);
      assertTrue(steep.get(0, 50)[c] < soft.get(0, 50)[c]);
      assertTrue(steep.get(0, 180)[c] > soft.get(0, 180)[c]);
    }
    // The curve must never fall, checked on channel 0.
    for (int x = 1; x < 256; x++) {
      assertTrue(soft.get(0, x)[0] >= soft.get(0, x - 1)[0]);
    }
  }

  @Test
  void settingsComparison() {
    ImageOperationPunchHoleRemoval holes = new ImageOperationPunchHoleRemoval();
    ImageOperationPunchHoleRemoval otherHoles = new ImageOperationPunchHoleRemoval();
    // A margin off by 0.00005 mm compares equal, one off by 0.001 does not.
    otherHoles.setMarginWidthMM(25.00005);
    assertTrue(holes.equalsWithImageOperation(otherHoles));
    otherHoles.setMarginWidthMM(25.001);
    assertFalse(holes.equalsWithImageOperation(otherHoles));
    // Back to 25 so that only the top-edge flag differs.
    otherHoles.setMarginWidthMM(25);
    otherHoles.setCheckTopEdge(false);
    assertFalse(holes.equalsWithImageOperation(otherHoles));

    ImageOperationResize resize = new ImageOperationResize();
    ImageOperationResize otherResize = new ImageOperationResize();
    resize.setDpiValue(300);
    otherResize.setDpiValue(300);
    assertTrue(resize.equalsWithImageOperation(otherResize));
    // For resize, a dpi off by 0.0001 already compares unequal.
    otherResize.setDpiValue(300.0001);
    assertFalse(resize.equalsWithImageOperation(otherResize));

    ImageOperationSigmoid sigmoid = new ImageOperationSigmoid();
    ImageOperationSigmoid otherSigmoid = new ImageOperationSigmoid();
    otherSigmoid.setGamma(1.00005);
    assertTrue(sigmoid.equalsWithImageOperation(otherSigmoid));
    otherSigmoid.setThreshold(128);
    assertFalse(sigmoid.equalsWithImageOperation(otherSigmoid));

    // Different operation classes never compare equal, as the base comparison checks the class
    // first.
    assertFalse(holes.equalsWithImageOperation(resize));
    assertFalse(resize.equalsWithImageOperation(sigmoid));
    assertFalse(sigmoid.equalsWithImageOperation(holes));
  }
}
