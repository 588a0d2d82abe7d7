/*
 * Resamples the source data to the display size in two passes and writes the result into the image
 * raster. Each interp method first builds intermediateData one source row at a time, resampling
 * horizontally and mirroring if flipX. It then takes each column of intermediateData, resamples it
 * vertically, mirrors it if flipY, converts it with doubleToRGB and stores it in displayData,
 * which is then written to the raster in one call. The scratch arrays, FFT tables and the
 * initedx/initedy flags come from the superclass and are reused for every row and column.
 * Subclasses supply the row readers and the value-to-pixel conversion.
 */
package edu.ucla.bmap.multitracer;

/**
Interpolate a double[][] using the algorithm of choice, and provide an Image
*/
public abstract class OneChannelInterpolatedImage extends InterpolatedImage {

	/***********************************************************************
	 * pixels for storing the newly interpolated data
	 ***********************************************************************/
	private int[] displayData;

    /**
     * Only displayData is allocated here; it holds one int per display pixel and is fully
     * overwritten by each interp method before it is written to the raster.
     */
    OneChannelInterpolatedImage(int imageType, int actualWidth,
        int actualHeight,
        int displayWidth, int displayHeight,
        int interpolationMethod,
        boolean flipX, boolean flipY,
        double scale, int contrastOffset)
    {
        super(imageType, actualWidth, actualHeight, displayWidth, displayHeight, interpolationMethod, flipX, flipY, scale, contrastOffset);
        // Stored row-major: pixel (row, col) is at row*displayWidth + col.
        displayData = new int[displayWidth*displayHeight];
    }
    
	/** Get a row of data from the original, real data.
     *
     * @param row the row
     * @param cols the number of columns
     * @param row_data the array in which to return the row
	 */
    abstract void getActualData(int row, int cols, double[]row_data);
	/** Get the row as flipped
     *
     * @param row the row
     * @param cols the number of columns
     * @param row_data the array to return
	 */
    abstract void getActualDataFlipped(int row, int cols, double[]row_data);
	/** Get the row of complex data, stored in alternate places
     *
     * @param row the row
     * @param cols the number of columns
     * @param row_data the array to return
	 */
    abstract void getActualDataComplex(int row, int cols, double[]row_data);
	/**
	 * Convert a data value to a pixel value for the raster
	 */
    abstract int doubleToRGB(double val);

	/**
	 * Chooses a method per axis from the size ratio: equal sizes copy directly, an exact odd
	 * multiple uses real Fourier interpolation, an exact even multiple uses complex Fourier
	 * interpolation, and anything else uses chirp interpolation. For example, width 4 to 12
	 * (factor 3) takes the real path, while 4 to 8 takes the complex path and 4 to 10 takes the
	 * chirp path.
	 */
	void interpFFT() {
		for (int row = 0; row < actualHeight; ++row) {
			// With no resampling the flipped reader is used, so the copy loops below are skipped
			// for this row.
			if (actualWidth==displayWidth) {
				if (flipX) {
					getActualDataFlipped(row,displayWidth,intermediateData[row]);
				}
				else {
					getActualData(row,displayWidth,intermediateData[row]);
				}
			}
			else if (displayWidth%actualWidth==0) {
				// The odd-factor path reads unflipped real data and applies any mirroring in the
				// copy loops that follow.
				if ((displayWidth/actualWidth)%2==1) {
					getActualData(row,actualWidth,newx);
					rfourierterp(
						actualWidth, newx,
						displayWidth, ch,
						wa2x, wax, ifac2x, ifacx, initedx);
					// After the first transform the flag stays true, so every later row and every
					// later call passes true.
					initedx = true;
					// The real interpolation's output is rotated right by half the factor, rounded
					// down. Example: 4 to 12 gives shift 1, so newx[0..10] land in columns 1..11
					// and newx[11] wraps to column 0.
					int shift = (displayWidth/actualWidth)/2;
					// Applies the same rotation, then mirrors: with width 12 and shift 1, newx[0]
					// goes to column 10 and newx[11] to column 11.
					if (flipX) {
						for (int col = 0; col < displayWidth-shift; ++col) {
							intermediateData[row][displayWidth-col-shift-1] = newx[col];
						}
						for (int col = displayWidth-shift; col < displayWidth; ++col) {
							intermediateData[row][2*displayWidth-1-col-shift] = newx[col];
						}
					}
					else {
						for (int col = 0; col < displayWidth-shift; ++col) {
							intermediateData[row][col+shift] = newx[col];
						}
						for (int col = displayWidth-shift; col < displayWidth; ++col) {
							intermediateData[row][col-(displayWidth-shift)] = newx[col];
						}
					}
				}
				else {
					// The complex row is interleaved as real and imaginary values, so only the
					// real parts at even indices newx[2*col] are kept.
					getActualDataComplex(row,actualWidth,newx);
					cfourierterp(
						actualWidth, newx,
						displayWidth, ch,
						wa2x, wax, ifac2x, ifacx, ax, initedx);
					initedx = true;
					if (flipX) {
						for (int col = 0; col < displayWidth; ++col) {
							intermediateData[row][displayWidth-col-1] = newx[2*col];
						}
					}
					else {
						for (int col = 0; col < displayWidth; ++col) {
							intermediateData[row][col] = newx[2*col];
						}
					}
				}
			}
			else {
				// For a non-integer ratio such as 5 to 12, chirp interpolation reads from oldx and
				// writes interleaved complex output to newx.
				getActualDataComplex(row,actualWidth,oldx);
				AIR_chirpterp(actualWidth, oldx,
					displayWidth, newx, nfftx, work1x, work2, work3x,
					ch, wa2x, wax, ifac2x, ifacx, wx, ax,
					oversampx, initedx);
				initedx = true;
				if (flipX) {
					for (int col = 0; col < displayWidth; ++col) {
						intermediateData[row][displayWidth-col-1] = newx[2*col];
					}
				}
				else {
					for (int col = 0; col < displayWidth; ++col) {
						intermediateData[row][col] = newx[2*col];
					}
				}
			}
		}
		// Vertical pass: intermediateData has actualHeight rows, each already displayWidth wide,
		// so each display column is resampled from actualHeight values.
		for (int col = 0; col < displayWidth; ++col) {
			if (actualHeight==displayHeight) {
				if (flipY) {
					for (int row = 0; row < displayHeight; ++row) {
						displayData[(displayHeight-row-1)*displayWidth + col] =
							doubleToRGB(intermediateData[row][col]);
					}
				}
				else {
					for (int row = 0; row < displayHeight; ++row) {
						displayData[row*displayWidth + col] = doubleToRGB(intermediateData[row][col]);
					}
				}
			}
			else if (displayHeight%actualHeight==0) {
				if ((displayHeight/actualHeight)%2==1) {
					for (int row = 0; row < actualHeight; ++row) {
						// newy is both the input and the output of rfourierterp, so the column is
						// copied into it first.
						newy[row] = intermediateData[row][col];
					}
					rfourierterp(
						actualHeight, newy,
						displayHeight, ch,
						wa2y, way, ifac2y, ifacy, initedy);
					initedy = true;
					// Same rotation as the horizontal pass, applied to display rows: for example,
					// 3 to 9 rows gives shift 1.
					int shift = (displayHeight/actualHeight)/2;

					if (flipY) {
						for (int row = 0; row < displayHeight-shift; ++row) {
							displayData[(displayHeight-row-shift-1)*displayWidth + col] =
								doubleToRGB(newy[row]);
						}
						for (int row = displayHeight-shift; row < displayHeight; ++row) {
							displayData[(2*displayHeight-1-row-shift)*displayWidth + col] =
								doubleToRGB(newy[row]);
						}
					}
					else {
						for (int row = 0; row < displayHeight-shift; ++row) {
							displayData[(row+shift)*displayWidth + col] = doubleToRGB(newy[row]);
						}
						for (int row = displayHeight-shift; row < displayHeight; ++row) {
							displayData[(row-(displayHeight-shift))*displayWidth + col] = doubleToRGB(newy[row]);
						}
					}
				}
				else {
					// The column is loaded as complex values with a zero imaginary part, so only
					// the real parts survive the copy below.
					for (int row = 0; row < actualHeight; ++row) {
						newy[2*row] = intermediateData[row][col];
						newy[2*row+1] = 0.0;
					}
					cfourierterp(
						actualHeight, newy,
						displayHeight, ch,
						wa2y, way, ifac2y, ifacy, ay, initedy);
					initedy = true;
					if (flipY) {
						for (int row = 0; row < displayHeight; ++row) {
							displayData[(displayHeight-row-1)*displayWidth + col] =
								doubleToRGB(newy[2*row]);
						}
					}
					else {
						for (int row = 0; row < displayHeight; ++row) {
							displayData[row*displayWidth + col] = doubleToRGB(newy[2*row]);
						}
					}
				}
			}
			else {
				for (int row = 0; row < actualHeight; ++row) {
					oldy[2*row] = intermediateData[row][col];
					oldy[2*row+1] = 0.0;
				}
				AIR_chirpterp(actualHeight, oldy,
					displayHeight, newy, nffty, work1y, work2, work3y,
					ch, wa2y, way, ifac2y, ifacy, wy, ay,
					oversampy, initedy);
				initedy = true;
				if (flipY) {
					for (int row = 0; row < displayHeight; ++row) {
						displayData[(displayHeight-row-1)*displayWidth + col] =
							doubleToRGB(newy[2*row]);
					}
				}
				else {
					for (int row = 0; row < displayHeight; ++row) {
						displayData[row*displayWidth + col] = doubleToRGB(newy[2*row]);
					}
				}
			}
		}
        // Writes all displayWidth*displayHeight values from the origin in one call, replacing the
        // whole displayed region.
        getRaster().setPixels(0,0,displayWidth, displayHeight, displayData);
    }

	/**
	 * Uses the same two-pass scheme as interpFFT but has only two cases per axis, a direct copy
	 * for equal sizes and chirp interpolation for any other ratio, including exact multiples.
	 */
	void interpChirp() {
		for (int row = 0; row < actualHeight; ++row) {
			if (actualWidth==displayWidth) {
				if (flipX) {
					getActualDataFlipped(row, displayWidth, intermediateData[row]);
				}
				else {
					getActualData(row, displayWidth, intermediateData[row]);
				}
			}
			else {
				// Chirp interpolation works on interleaved complex data; mirroring is applied when
				// the real parts are copied out.
				getActualDataComplex(row, actualWidth, oldx);
				AIR_chirpterp(actualWidth, oldx,
					displayWidth, newx, nfftx, work1x, work2, work3x,
					ch, wa2x, wax, ifac2x, ifacx, wx, ax,
					oversampx, initedx);
				initedx = true;
				if (flipX) {
					for (int col = 0; col < displayWidth; ++col) {
						intermediateData[row][displayWidth-col-1] = newx[2*col];
					}
				}
				else {
					for (int col = 0; col < displayWidth; ++col) {
						intermediateData[row][col] = newx[2*col];
					}
				}
			}
		}
		for (int col = 0; col < displayWidth; ++col) {
			if (actualHeight==displayHeight) {
				if (flipY) {
					for (int row = 0; row < displayHeight; ++row) {
						displayData[(displayHeight-row-1)*displayWidth + col] =
							doubleToRGB(intermediateData[row][col]);
					}
				}
				else {
					for (int row = 0; row < displayHeight; ++row) {
						displayData[row*displayWidth + col] = doubleToRGB(intermediateData[row][col]);
					}
				}
			}
			else {
				// The column is packed as real values with zero imaginary parts to match the
				// complex input the chirp routine takes.
				for (int row = 0; row < actualHeight; ++row) {
					oldy[2*row] = intermediateData[row][col];
					oldy[2*row+1] = 0.0;
				}
				AIR_chirpterp(actualHeight, oldy,
					displayHeight, newy, nffty, work1y, work2, work3y,
					ch, wa2y, way, ifac2y, ifacy, wy, ay,
					oversampy, initedy);
				initedy = true;
				if (flipY) {
					for (int row = 0; row < displayHeight; ++row) {
						displayData[(displayHeight-row-1)*displayWidth + col] =
							doubleToRGB(newy[2*row]);
					}
				}
				else {
					for (int row = 0; row < displayHeight; ++row) {
						displayData[row*displayWidth + col] = doubleToRGB(newy[2*row]);
					}
				}
			}
		}
        getRaster().setPixels(0,0,displayWidth, displayHeight, displayData);
    }

	/**
	 * Nearest-neighbour version of the two-pass scheme; it uses nnterp only on an axis whose size
	 * differs and copies the values unchanged otherwise.
	 */
	void interpNearest() {
		for (int row = 0; row < actualHeight; ++row) {
			// The unflipped reader is always used here, so both branches below must apply the X
			// mirroring themselves.
			getActualData(row, actualWidth, oldx);
			if (actualWidth!=displayWidth) {
				nnterp( actualWidth, oldx, displayWidth, newx);
				if (flipX) {
					for (int col = 0; col < displayWidth; ++col) {
						intermediateData[row][displayWidth-col-1] = newx[col];
					}
				}
				else {
					for (int col = 0; col < displayWidth; ++col) {
						intermediateData[row][col] = newx[col];
					}
				}
			}
			else {
				if (flipX) {
					for (int col = 0; col < displayWidth; ++col) {
						intermediateData[row][displayWidth-col-1] = oldx[col];
					}
				}
				else {
					for (int col = 0; col < displayWidth; ++col) {
						intermediateData[row][col] = oldx[col];
					}
				}
			}
		}
		for (int col = 0; col < displayWidth; ++col) {
			// oldy is reused as the column buffer; only its first actualHeight entries are filled.
			for (int row = 0; row < actualHeight; ++row) {
				oldy[row] = intermediateData[row][col];
			}
			if (actualHeight!=displayHeight) {
				// nnterp resamples the column from actualHeight to displayHeight values in newy
				// before mirroring and conversion.
				nnterp(actualHeight, oldy, displayHeight, newy);
				if (flipY) {
					for (int row = 0; row < displayHeight; ++row) {
						displayData[(displayHeight-row-1)*displayWidth + col] =
							doubleToRGB(newy[row]);
					}
				}
				else {
					for (int row = 0; row < displayHeight; ++row) {
						displayData[row*displayWidth + col] = doubleToRGB(newy[row]);
					}
				}
			}
			else {
				if (flipY) {
					for (int row = 0; row < displayHeight; ++row) {
						displayData[(displayHeight-row-1)*displayWidth + col] =
							doubleToRGB(oldy[row]);
					}
				}
				else {
					for (int row = 0; row < displayHeight; ++row) {
						displayData[row*displayWidth + col] = doubleToRGB(oldy[row]);
					}
				}
			}
		}
        // The raster update happens only after every column has been filled.
        getRaster().setPixels(0,0,displayWidth, displayHeight, displayData);
    }

	/**
	 * Same structure as interpNearest, but trilinterp does the resampling; axes of equal size are
	 * copied directly with the optional mirroring.
	 */
	void interpTrilinear() {
		for (int row = 0; row < actualHeight; ++row) {
			getActualData(row, actualWidth, oldx);
			if (actualWidth!=displayWidth) {
				trilinterp( actualWidth, oldx, displayWidth, newx);
				if (flipX) {
					for (int col = 0; col < displayWidth; ++col) {
						intermediateData[row][displayWidth-col-1] = newx[col];
					}
				}
				else {
					for (int col = 0; col < displayWidth; ++col) {
						intermediateData[row][col] = newx[col];
					}
				}
			}
			else {
				if (flipX) {
					for (int col = 0; col < displayWidth; ++col) {
						intermediateData[row][displayWidth-col-1] = oldx[col];
					}
				}
				else {
					for (int col = 0; col < displayWidth; ++col) {
						intermediateData[row][col] = oldx[col];
					}
				}
			}
		}
		for (int col = 0; col < displayWidth; ++col) {
			for (int row = 0; row < actualHeight; ++row) {
				oldy[row] = intermediateData[row][col];
			}
			if (actualHeight!=displayHeight) {
				// trilinterp maps the actualHeight column values in oldy to displayHeight values
				// in newy.
				trilinterp(actualHeight, oldy, displayHeight, newy);
				if (flipY) {
					for (int row = 0; row < displayHeight; ++row) {
						displayData[(displayHeight-row-1)*displayWidth + col] =
							doubleToRGB(newy[row]);
					}
				}
				else {
					for (int row = 0; row < displayHeight; ++row) {
						displayData[row*displayWidth + col] = doubleToRGB(newy[row]);
					}
				}
			}
			else {
				if (flipY) {
					for (int row = 0; row < displayHeight; ++row) {
						displayData[(displayHeight-row-1)*displayWidth + col] =
							doubleToRGB(oldy[row]);
					}
				}
				else {
					for (int row = 0; row < displayHeight; ++row) {
						displayData[row*displayWidth + col] = doubleToRGB(oldy[row]);
					}
				}
			}
		}
        // As in the other methods, displayData is pushed to the raster once, after both passes.
        getRaster().setPixels(0,0,displayWidth, displayHeight, displayData);
    }
}
