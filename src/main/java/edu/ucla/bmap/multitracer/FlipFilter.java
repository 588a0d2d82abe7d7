/*
 * Image filter that mirrors an image horizontally, vertically or both. Each setPixels variant
 * converts incoming pixels to default RGB and writes them into a full-size buffer at their
 * mirrored position. Nothing reaches the consumer until imageComplete, which sends the whole
 * buffer in one block. setDimensions must run before any pixels arrive, because it allocates that
 * buffer.
 */
package edu.ucla.bmap.multitracer;

import java.awt.image.ColorModel;
import java.awt.image.ImageFilter;

class FlipFilter extends ImageFilter {

    final ColorModel defaultRGB = ColorModel.getRGBdefault();

    int width;
    int height;
    int[] intPixels;
    boolean flip_x;
    boolean flip_y;

    public FlipFilter(boolean x_flip, boolean y_flip) {
        flip_x = x_flip;
        flip_y = y_flip;
    }

    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
        // One int per pixel, stored in row-major order.
        intPixels = new int [width*height];
        consumer.setDimensions(width, height);
    }

    public void setColorModel(ColorModel model) {
        // The source model is not passed on, because every pixel is converted to default RGB
        // before delivery.
        consumer.setColorModel(defaultRGB);
    }

    public void setHints(int hintflags) {
        // The consumer receives the whole buffer in one top-down call, so it is promised complete
        // scanlines in top-down order, and the random-order flag is cleared.
        consumer.setHints((hintflags |
                                    TOPDOWNLEFTRIGHT |
                                    COMPLETESCANLINES) &
                                    ~RANDOMPIXELORDER);
    }

    public void setPixels(int x, int y, int w, int h,
                          ColorModel model,
                          int[] pixels, int off, int scansize) {
        for (int yi = 0; yi < h; yi++) {
            for (int xi = 0; xi < w; xi++) {
                int xx = x+xi;
                if (flip_x) {
                    // Mirrors the column: with width 100, column 0 becomes 99 and column 99
                    // becomes 0. The same rule applies to rows below.
                    xx = width - xx - 1;
                }
                int yy = y+yi;
                if (flip_y) {
                    yy = height - yy - 1;
                }
                // Destination index in the buffer; the source pixel is read at off + yi*scansize +
                // xi.
                int ii = yy*width+xx;
                intPixels[ii] = model.getRGB(pixels[off+yi*scansize+xi]);
            }
        }
    }

    public void setPixels(int x, int y, int w, int h,
                          ColorModel model,
                          byte[] pixels, int off, int scansize) {
        for (int yi = 0; yi < h; yi++) {
            for (int xi = 0; xi < w; xi++) {
                int xx = x+xi;
                if (flip_x) {
                    xx = width - xx - 1;
                }
                int yy = y+yi;
                if (flip_y) {
                    yy = height - yy - 1;
                }
                int ii = yy*width+xx;
                // Masking with 255 maps the signed byte to 0..255, so values above 127 do not turn
                // into negative color indexes.
                intPixels[ii] = model.getRGB(pixels[off+yi*scansize+xi] & 255);
            }
        }
    }

    public void imageComplete(int status) {
        // On error or abort, the partly filled buffer is not sent; only the status is passed on.
        if (status == IMAGEERROR || status == IMAGEABORTED) {
            consumer.imageComplete(status);

            return;
        }

        // Deliver the collected flipped pixels to the consumer in one call
        consumer.setPixels(0, 0, width, height,
                           defaultRGB, intPixels, 0, width);

        consumer.imageComplete(status);
    }
}
