/*
 * Example: cleans one scanned page. Removes its punch holes, resizes it to a target dpi and
 * corrects its tones, then writes the result and prints the sizes and the dpi scale factor.
 *
 * Usage: CleanPage <input image> <input dpi> <target dpi> <output image>
 */
package example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

import daltetec.graphics.GraphicsOpResult;
import daltetec.graphics.MatWrapper;
import daltetec.model.imaging.ImageOperationPunchHoleRemoval;
import daltetec.model.imaging.ImageOperationResize;
import daltetec.model.imaging.ImageOperationSigmoid;

public class CleanPage {

  public static void main(String[] args) {
    if (args.length != 4) {
      System.err.println("Usage: CleanPage <input image> <input dpi> <target dpi> <output image>");
      System.exit(2);
    }
    nu.pattern.OpenCV.loadLocally();
    Mat page = new Mat();
    try {
      page = Imgcodecs.imdecode(new MatOfByte(Files.readAllBytes(Paths.get(args[0]))), Imgcodecs.IMREAD_UNCHANGED);
    } catch (IOException e) {
      // reported below, as for an image that does not decode
    }
    if (page.empty()) {
      System.err.println("Cannot read image " + args[0]);
      System.exit(1);
    }
    double dpi = Double.parseDouble(args[1]);
    MatWrapper input = MatWrapper.of(page, dpi, dpi, true);

    MatWrapper noHoles = new ImageOperationPunchHoleRemoval().apply(input).getResult();
    ImageOperationResize resize = new ImageOperationResize();
    resize.setDpiValue(Double.parseDouble(args[2]));
    resize.setDpiRel(ImageOperationResize.RelationType.RT_EQUAL_TO);
    GraphicsOpResult resized = resize.apply(noHoles);
    MatWrapper output = new ImageOperationSigmoid().apply(resized.getResult()).getResult();

    Imgcodecs.imwrite(args[3], output.mat());
    System.out.printf("%s: %dx%d at %.0f dpi -> %s: %dx%d at %.0f dpi, dpi scale factor %s%n",
        args[0], page.cols(), page.rows(), dpi, args[3], output.mat().cols(), output.mat().rows(),
        output.dpix, resized.getDpiScaleFactor());
  }
}
