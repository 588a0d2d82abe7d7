package edu.ucla.bmap.multitracer;

import java.awt.image.BufferedImage;

/** Contains implementation for short interpolated images.  Data is stored
    in a 16 bit signed raw form, but really presents a 16 bit unsigned value.
*/

public class ShortInterpolatedImage extends OneChannelInterpolatedImage
{

  /**
   * Indexed [y][x]. Signed shorts hold unsigned values, and the array is handed out directly by
   * getShortDataArray.
   */
  private short[][]  actualData;

  ShortInterpolatedImage(int x_dim, int y_dim, int p_x_dim, int p_y_dim,
		       int inter, boolean xf, boolean yf, double scl,
		       int contrast_offset)
  {
    super(BufferedImage.TYPE_USHORT_GRAY, x_dim, y_dim, p_x_dim, p_y_dim,
	  inter, xf, yf, scl, contrast_offset);
    actualData = new short[y_dim][x_dim];
  }

  /** Called on the interpolator's base image. */
  void getActualData(int scanline, int linelength, double[] sline){
    for(int i = 0; i < linelength; i++){
      int data = actualData[scanline][i];
      // A stored -1 reads as 65535.
      if(data < 0)
        data += 65536;
      sline[i] = data;
    }
  }

  /** Called to obtain a flipped line from this image. */
  void getActualDataFlipped(int scanline, int linelength, double[] sline){
    for(int i = 0; i < linelength; i++){
      int data = actualData[scanline][i];
      if(data < 0)
        data += 65536;
      sline[linelength - i - 1] = data;
    }
  }

  /** Called on base image of interpolator, and called with same line
  specified for real part of the complex. */
  void getActualDataComplex(int scanline, int n, double[] c){
      for(int i = 0; i < n; i++){
          int d = actualData[scanline][i];
          if(d < 0)
            d += 65536;
          // Real and imaginary parts are interleaved and the imaginary part is always zero, so c
          // needs at least 2n entries.
          c[2*i] = d;
          c[2*i+1] = 0;
      }
  }

  /** Gives direct access to the raw data array of this image. */
  short[][] getShortDataArray(){
    return actualData;
  }

  /** Zero maps to 0; values at or below the contrast offset map
      to 1 (black). */
  int doubleToRGB(double val){
    // An exact 0 stays 0, so it stays apart from the black value 1.
    if(val == 0)
      return 0;
    val -= contrastOffset;
    if(val < 0){
      return 1;
    }
    else{
      // For example, value 300 with offset 100 and scale 2 gives 400. A result that rounds to 0
      // becomes 1.
      int rgb = (int) (val * scale + .5);
      if(rgb == 0)
        return 1;
      if(rgb > 65535)
        return 65535;
      return rgb;
    }
  }
}
