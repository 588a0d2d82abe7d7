/*
 * Tests the one-dimensional resamplers of InterpolatedImage and the display output of
 * ShortInterpolatedImage. The Fourier and chirp resamplers must reproduce a smooth cosine at each
 * output position, and the nearest and linear ones a ramp. For every method, an image flipped both
 * ways must equal the plain one read backwards, and a last check fixes how scale and contrast
 * offset map short values. The work arrays passed to the static resamplers come from a
 * ShortInterpolatedImage built for the same sizes.
 */
package edu.ucla.bmap.multitracer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.Raster;

import org.junit.jupiter.api.Test;

class InterpolatedImageTest {

	/** {n, m}: odd ratio, even ratio, no integer ratio both ways, equal. */
	private static final int[][] SIZES = { {6, 18}, {5, 15}, {6, 12}, {5, 20}, {7, 12}, {12, 7}, {7, 7}, {6, 6} };

	private static double cosine(int n, double x) {
		// periodic over n samples and below Nyquist
		return 3 + Math.cos(2*Math.PI*((n-1)/2)*x/n + 0.4);
	}

	private static double position(int n, int m, int j) {
		// Aligns pixel centres: output sample j sits at (j+0.5)·n/m − 0.5 in input coordinates,
		// e.g. n=6, m=18, j=0 gives −1/3.
		return (j+0.5)*n/m - 0.5;
	}

	private static ShortInterpolatedImage image(int n, int m, int method) {
		return new ShortInterpolatedImage(n, n, m, m, method, false, false, 1, 0);
	}

	@Test
	void fourierResamplersReproduceCosine() {
		for (int[] s : SIZES) {
			int n = s[0], m = s[1];
			// rfourierterp is tested only for odd integer ratios, in place on an array of length
			// m. Output j is expected at j·n/m rather than at the centre-aligned position.
			if (m%n==0 && (m/n)%2==1) {
				ShortInterpolatedImage im = image(n, m, InterpolatedImage.FOURIER);
				double[] data = new double[m];
				for (int i = 0; i < n; ++i) {
					data[i] = cosine(n, i);
				}
				InterpolatedImage.rfourierterp(n, data, m, im.ch, im.wa2x, im.wax, im.ifac2x, im.ifacx, false);
				for (int j = 0; j < m; ++j) {
					assertEquals(cosine(n, (double) j*n/m), data[j], 1e-9, "rfourierterp " + n + " to " + m);
				}
			}
			// cfourierterp takes interleaved real and imaginary parts, so a real input must come
			// back with zero imaginary parts.
			if (m%n==0 && (m/n)%2==0 || m==n) {
				ShortInterpolatedImage im = image(n, m, InterpolatedImage.FOURIER);
				for (int i = 0; i < n; ++i) {
					im.newx[2*i] = cosine(n, i);
					im.newx[2*i+1] = 0;
				}
				InterpolatedImage.cfourierterp(n, im.newx, m, im.ch, im.wa2x, im.wax, im.ifac2x, im.ifacx, im.ax, false);
				for (int j = 0; j < m; ++j) {
					assertEquals(cosine(n, position(n, m, j)), im.newx[2*j], 1e-9, "cfourierterp " + n + " to " + m);
					assertEquals(0, im.newx[2*j+1], 1e-9);
				}
			}
			// The chirp resampler runs for every size pair, including ratios that are not
			// integers.
			ShortInterpolatedImage im = image(n, m, InterpolatedImage.CHIRP);
			for (int i = 0; i < n; ++i) {
				im.oldx[2*i] = cosine(n, i);
				im.oldx[2*i+1] = 0;
			}
			// The second call reuses the tables filled by the first.
			for (boolean inited : new boolean[] {false, true}) {
				InterpolatedImage.AIR_chirpterp(n, im.oldx, m, im.newx, im.nfftx, im.work1x, im.work2, im.work3x,
					im.ch, im.wa2x, im.wax, im.ifac2x, im.ifacx, im.wx, im.ax, im.oversampx, inited);
				for (int j = 0; j < m; ++j) {
					assertEquals(cosine(n, position(n, m, j)), im.newx[2*j], 1e-9, "AIR_chirpterp " + n + " to " + m);
					assertEquals(0, im.newx[2*j+1], 1e-9);
				}
			}
		}
	}

	@Test
	void nearestAndTrilinearResamplers() {
		for (int[] s : SIZES) {
			int n = s[0], m = s[1];
			double[] ramp = new double[n];
			for (int i = 0; i < n; ++i) {
				// With 3i + 1, each value inverts to its index as (out − 1)/3.
				ramp[i] = 3*i + 1;
			}
			double[] out = new double[m];
			InterpolatedImage.nnterp(n, ramp, m, out);
			for (int j = 0; j < m; ++j) {
				double i = (out[j] - 1)/3;
				// Nearest neighbour may be off by at most half a sample.
				assertEquals(position(n, m, j), i, 0.5, "nnterp " + n + " to " + m);
			}
			InterpolatedImage.trilinterp(n, ramp, m, out);
			for (int j = 0; j < m; ++j) {
				// Positions outside [0, n−1] take the edge sample, e.g. −1/3 for n=6, m=18 expects
				// the value 1.
				double p = Math.max(0, Math.min(n-1, position(n, m, j)));
				assertEquals(3*p + 1, out[j], 1e-9, "trilinterp " + n + " to " + m);
			}
		}
	}

	@Test
	void flippedImageIsMirrored() {
		int[][] sizes = { {5, 4, 15, 8}, {7, 5, 12, 5}, {6, 6, 6, 6}, {12, 9, 7, 4} };
		for (int method = InterpolatedImage.NEAREST; method <= InterpolatedImage.CHIRP; ++method) {
			for (int[] s : sizes) {
				ShortInterpolatedImage plain = new ShortInterpolatedImage(s[0], s[1], s[2], s[3], method, false, false, 10, 0);
				// With both flags true, every output pixel (x, y) must equal the plain image at
				// (width−1−x, height−1−y).
				ShortInterpolatedImage flipped = new ShortInterpolatedImage(s[0], s[1], s[2], s[3], method, true, true, 10, 0);
				for (int y = 0; y < s[1]; ++y) {
					for (int x = 0; x < s[0]; ++x) {
						// A non-constant pattern, so any mirroring error shows up.
						short v = (short) (1000 + 97*((x*7 + y*13)%11));
						plain.getShortDataArray()[y][x] = v;
						flipped.getShortDataArray()[y][x] = v;
					}
				}
				plain.generateDisplayImage();
				flipped.generateDisplayImage();
				Raster a = plain.getRaster(), b = flipped.getRaster();
				for (int y = 0; y < s[3]; ++y) {
					for (int x = 0; x < s[2]; ++x) {
						assertEquals(a.getSample(s[2]-1-x, s[3]-1-y, 0), b.getSample(x, y, 0),
							"method " + method + " at " + x + "," + y);
					}
				}
			}
		}
	}

	@Test
	void shortPixelValues() {
		ShortInterpolatedImage im = new ShortInterpolatedImage(3, 1, 3, 1, InterpolatedImage.NEAREST, false, false, 1, 0);
		im.setScale(2);
		im.setContrastOffset(100);
		short[] row = im.getShortDataArray()[0];
		row[0] = 0;
		row[1] = 50;
		row[2] = 300;
		im.generateDisplayImage();
		Raster r = im.getRaster();
		assertEquals(0, r.getSample(0, 0, 0));
		assertEquals(1, r.getSample(1, 0, 0));
		// The expected samples are: 0 stays 0, 50 lies below the offset 100 yet gives 1, and 300
		// gives (300 − 100) × 2 = 400.
		assertEquals(400, r.getSample(2, 0, 0));
	}
}
