// Stand-in for the PDF renderer's pages: size in points and rendering by Apache PDFBox, scaled to
// fill the Bitmap.
package stubs.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import java.awt.image.BufferedImage;
import java.io.IOException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
  private PDDocument document;
  private int index;
  private PDRectangle box;

  @Implementation
  protected void __constructor__(PdfRenderer renderer, int index) {
    ShadowPdfRenderer shadow = Shadow.extract(renderer);
    this.document = shadow.document;
    this.index = index;
    this.box = document.getPage(index).getMediaBox();
  }

  @Implementation
  protected int getWidth() { return (int) box.getWidth(); }

  @Implementation
  protected int getHeight() { return (int) box.getHeight(); }

  @Implementation
  protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode)
      throws IOException {
    // Clip, transform and render mode are ignored: the page is scaled to the bitmap's width, where
    // the real renderer applies the given transform and clip.
    BufferedImage image = new PDFRenderer(document)
        .renderImage(index, destination.getWidth() / box.getWidth());
    int width = Math.min(image.getWidth(), destination.getWidth());
    int height = Math.min(image.getHeight(), destination.getHeight());
    int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
    destination.setPixels(pixels, 0, width, 0, 0, width, height);
  }

  @Implementation
  protected void close() {}
}
