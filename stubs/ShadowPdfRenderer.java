/*
 * Stand-in for the host only: Robolectric has no working android.graphics.pdf.PdfRenderer on SDK 35
 * (its constructor throws NoSuchMethodError). This shadow of PdfRenderer and PdfRenderer.Page,
 * registered for every run in src/test/resources/robolectric.properties, hands the work to Apache
 * PDFBox: the page count, each page's size in points, and render drawing the page into the app's
 * Bitmap. On a phone the platform's own renderer does this.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // Read through a duplicate, so that the app's descriptor stays open for it to close.
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(input.dup())) {
            document = Loader.loadPDF(in.readAllBytes());
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        ShadowPage shadow = Shadow.extract(page);
        shadow.document = document;
        shadow.index = index;
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        /** Pages drawn so far; a test resets and reads it. */
        public static int renders;
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        private PDRectangle box() {
            return document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            return Math.round(box().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box().getHeight());
        }

        /** Draws the whole page scaled to the bitmap (the app passes no clip and no transform). */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode)
                throws IOException {
            renders++;
            float scale = destination.getWidth() / box().getWidth();
            BufferedImage image = new PDFRenderer(document).renderImage(index, scale, ImageType.ARGB);
            int w = Math.min(image.getWidth(), destination.getWidth());
            int h = Math.min(image.getHeight(), destination.getHeight());
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            destination.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
        }
    }
}
