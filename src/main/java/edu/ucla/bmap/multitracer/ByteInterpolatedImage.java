/*
 * Grey-scale image with one byte per pixel, backed by a height-by-width array that
 * ByteGrayDataVolumes fills through getByteDataArray. Row readers turn signed bytes into 0–255
 * doubles, in order, reversed, or as real/imaginary pairs.
 */
package edu.ucla.bmap.multitracer;

import java.awt.image.BufferedImage;

public class ByteInterpolatedImage extends OneChannelInterpolatedImage {


    private byte[][] actualData;

    ByteInterpolatedImage(int reqimwidth, int reqimheight,
	    int reqdisplaywidth, int reqdisplayheight,
	    int reqinterp, boolean reqdrawedgex, boolean reqdrawedgey,
	    double reqscale, int reqcontrast_offset) {

	super(BufferedImage.TYPE_BYTE_GRAY, reqimwidth, reqimheight,
		reqdisplaywidth, reqdisplayheight,
		reqinterp, reqdrawedgex, reqdrawedgey,
		reqscale, reqcontrast_offset);

	// Indexed [row][column], so the first index is y.
	actualData = new byte[reqimheight][reqimwidth];

    }


    @Override
    void getActualData(int im, int x, double[] dest) {

    	for (int i=0 ; i<x ; i++) {
	    int d = actualData[im][i];
	    if (d<0) d+=256;
	    dest[i] = d;

    	}
    }

    @Override
    void getActualDataFlipped(int im, int x, double[] dest) {

	int i;
	for (i=0 ; i<x ; i++) {
	    int d = actualData[im][i];
	    if (d<0) d+=256;

	    // Reversed order: with x = 4, element 0 lands in dest[3].
	    dest[x - i - 1] = d;
	}
    }


    @Override
    void getActualDataComplex(int im, int x, double[] dest) {

	for (int i=0 ; i<x ; i++) {
	    int d = actualData[im][i];
	    if (d<0) d+=256;

	    // Interleaved complex layout with a zero imaginary part, so dest must hold 2*x values.
	    dest[2*i] = d;
	    dest[2*i+1] = 0;
	}
    }




    /**
     * Returns the backing array itself, not a copy.
     */
    byte[][] getByteDataArray() {
	return actualData;
    }



    @Override
    int doubleToRGB(double datapoint) {

	// Only a true zero maps to black. Nonzero values that fall below the offset or round to 0
	// become 1; e.g. offset 10 and datapoint 5 give 1.
	if (datapoint == 0) 
	    return 0;

	datapoint -= contrastOffset;
	if (datapoint < 0)
	    return 1;

	int result = (int) (datapoint*scale + .5);

	if (result == 0)
	    return 1;

	if (result > 255) 
	    return 255;

	return result;
    }



}
