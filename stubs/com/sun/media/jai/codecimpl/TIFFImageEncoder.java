/*
 * Stand-in for the JAI TIFF codec, which no registry here serves: it hands the writing on to the
 * JDK's own TIFF writer (javax.imageio, format "tiff").
 */
package com.sun.media.jai.codecimpl;

import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

public class TIFFImageEncoder {
	private final OutputStream output;

	public TIFFImageEncoder(OutputStream output, TIFFEncodeParam param) {
		this.output = output;
	}

	public void encode(RenderedImage im) throws IOException {
		if (!ImageIO.write(im, "tiff", output)) throw new IOException("No TIFF writer for this image");
	}
}
