package edu.ucla.bmap.multitracer;

import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * A display-sized image resampled from actualWidth x actualHeight data. Resamplers take input
 * samples at positions 0..n-1; output pixel j of m is centred at (j+0.5)*n/m - 0.5.
 * Complex buffers hold real and imaginary parts in alternate slots.
 */
public abstract class InterpolatedImage extends BufferedImage {

	static final int NEAREST = 0;
	static final int TRILINEAR = 1;
	static final int FOURIER = 2;
	static final int CHIRP = 3;

	/** Length of a factor table: n, the number of factors, then the factors. */
	static final int IFAC_LENGTH = 34;

	int actualWidth, actualHeight;
	int displayWidth, displayHeight;
	int interpolationMethod;
	boolean flipX, flipY;
	double scale;
	int contrastOffset;

	/** actualHeight rows of displayWidth values, between the row and the column pass. */
	double[][] intermediateData;

	double[] oldx, newx, oldy, newy;

	/** FFT scratch and transformed input, shared by both axes. */
	double[] ch, work2;

	double[] wax, wa2x, ax, wx, work1x, work3x;
	int[] ifacx, ifac2x;
	double[] way, wa2y, ay, wy, work1y, work3y;
	int[] ifacy, ifac2y;
	int nfftx, nffty;
	int oversampx, oversampy;
	boolean initedx, initedy;

	InterpolatedImage(int imageType, int actualWidth, int actualHeight,
		int displayWidth, int displayHeight, int interpolationMethod,
		boolean flipX, boolean flipY, double scale, int contrastOffset)
	{
		super(displayWidth, displayHeight, imageType);
		this.actualWidth = actualWidth;
		this.actualHeight = actualHeight;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		this.interpolationMethod = interpolationMethod;
		this.flipX = flipX;
		this.flipY = flipY;
		this.scale = scale;
		this.contrastOffset = contrastOffset;

		intermediateData = new double[actualHeight][displayWidth];
		oldx = new double[2*actualWidth];
		newx = new double[2*displayWidth];
		oldy = new double[2*actualHeight];
		newy = new double[2*displayHeight];

		oversampx = 1;
		oversampy = 1;
		nfftx = oversampx*powerOfTwo(2*displayWidth-1);
		nffty = oversampy*powerOfTwo(2*displayHeight-1);
		if (interpolationMethod!=FOURIER && interpolationMethod!=CHIRP) {
			return;
		}
		// wa2 serves either the display length (Fourier) or nfft (chirp).
		wax = new double[2*actualWidth];
		wa2x = new double[2*Math.max(displayWidth, nfftx)];
		ifacx = new int[IFAC_LENGTH];
		ifac2x = new int[IFAC_LENGTH];
		ax = new double[2*(actualWidth/2+1)];
		wx = new double[2*displayWidth];
		work1x = new double[2*nfftx];
		work3x = new double[2*nfftx];

		way = new double[2*actualHeight];
		wa2y = new double[2*Math.max(displayHeight, nffty)];
		ifacy = new int[IFAC_LENGTH];
		ifac2y = new int[IFAC_LENGTH];
		ay = new double[2*(actualHeight/2+1)];
		wy = new double[2*displayHeight];
		work1y = new double[2*nffty];
		work3y = new double[2*nffty];

		// rfourierterp keeps a complex display-length row and its FFT scratch in ch.
		int chLength = Math.max(2*Math.max(nfftx, nffty), 4*Math.max(displayWidth, displayHeight));
		ch = new double[Math.max(chLength, 2*Math.max(actualWidth, actualHeight))];
		work2 = new double[2*Math.max(actualWidth, actualHeight)];
	}

	static int powerOfTwo(int k) {
		int p = 1;
		while (p < k) {
			p <<= 1;
		}
		return p;
	}

	abstract void interpNearest();
	abstract void interpTrilinear();
	abstract void interpFFT();
	abstract void interpChirp();

	/** Resample the data into the raster with the chosen method. */
	void generateDisplayImage() {
		switch (interpolationMethod) {
			case TRILINEAR:
				interpTrilinear();
				break;
			case FOURIER:
				interpFFT();
				break;
			case CHIRP:
				interpChirp();
				break;
			default:
				interpNearest();
				break;
		}
	}

	void setScale(double scale) {
		this.scale = scale;
	}

	void setContrastOffset(int contrastOffset) {
		this.contrastOffset = contrastOffset;
	}

	/** Each output takes the sample nearest its centre. */
	static void nnterp(int n, double[] oldData, int m, double[] newData) {
		for (int j = 0; j < m; ++j) {
			// round((j+0.5)*n/m - 0.5) = floor((2j+1)*n/(2m))
			int i = (int) (((2L*j+1)*n)/(2L*m));
			newData[j] = oldData[Math.min(i, n-1)];
		}
	}

	/** Linear between the two samples around each output, the end samples beyond them. */
	static void trilinterp(int n, double[] oldData, int m, double[] newData) {
		for (int j = 0; j < m; ++j) {
			double p = ((2.0*j+1)*n - m)/(2.0*m);
			if (p <= 0) {
				newData[j] = oldData[0];
			}
			else if (p >= n-1) {
				newData[j] = oldData[n-1];
			}
			else {
				int i = (int) p;
				double f = p - i;
				newData[j] = oldData[i]*(1-f) + oldData[i+1]*f;
			}
		}
	}

	/**
	 * m an odd multiple of n. The n real values in data become the m values of the periodic,
	 * band-limited interpolant at positions j*n/m. data holds at least m values; ch at least 4m.
	 */
	static void rfourierterp(int n, double[] data, int m, double[] ch,
		double[] wa2, double[] wa, int[] ifac2, int[] ifac, boolean inited)
	{
		if (m==n) {
			return;
		}
		if (!inited) {
			cffti(n, wa, ifac);
			cffti(m, wa2, ifac2);
		}
		for (int i = 0; i < n; ++i) {
			ch[2*i] = data[i];
			ch[2*i+1] = 0;
		}
		cfft(n, ch, 0, ch, 2*m, wa, ifac, false);
		spread(n, ch, m, null);
		cfft(m, ch, 0, ch, 2*m, wa2, ifac2, true);
		for (int j = 0; j < m; ++j) {
			data[j] = ch[2*j]/n;
		}
	}

	/**
	 * m an even multiple of n. n complex values in data become m complex values at
	 * (j+0.5)*n/m - 0.5; a receives the phase factors of that shift. data holds 2m values,
	 * ch at least 2m.
	 */
	static void cfourierterp(int n, double[] data, int m, double[] ch,
		double[] wa2, double[] wa, int[] ifac2, int[] ifac, double[] a, boolean inited)
	{
		if (m==n) {
			return;
		}
		if (!inited) {
			cffti(n, wa, ifac);
			cffti(m, wa2, ifac2);
			phases(n, m, a);
		}
		cfft(n, data, 0, ch, 0, wa, ifac, false);
		spread(n, data, m, a);
		cfft(m, data, 0, ch, 0, wa2, ifac2, true);
		for (int i = 0; i < 2*m; ++i) {
			data[i] /= n;
		}
	}

	/**
	 * Any m. n complex values in oldData become m complex values in newData at
	 * (j+0.5)*n/m - 0.5. The spectrum of oldData (in work2) is folded onto m frequencies and
	 * evaluated by a chirp-z transform: a convolution with the chirp w done by FFTs of length
	 * nfft, which is oversamp times a power of two of at least 2m-1. work1 and work3 (the
	 * transformed chirp) hold 2*nfft values, w 2m, a n/2+1 complex values, work2 2n,
	 * ch 2*max(n, nfft).
	 */
	static void AIR_chirpterp(int n, double[] oldData, int m, double[] newData,
		int nfft, double[] work1, double[] work2, double[] work3, double[] ch,
		double[] wa2, double[] wa, int[] ifac2, int[] ifac, double[] w, double[] a,
		int oversamp, boolean inited)
	{
		if (nfft < oversamp*(2L*m-1)) {
			throw new IllegalArgumentException("nfft " + nfft + " is too short for " + m + " outputs");
		}
		if (!inited) {
			cffti(n, wa, ifac);
			cffti(nfft, wa2, ifac2);
			phases(n, m, a);
			for (int t = 0; t < m; ++t) {
				double theta = Math.PI*(((long) t*t)%(2L*m))/m;
				w[2*t] = Math.cos(theta);
				w[2*t+1] = Math.sin(theta);
			}
			// The conjugate chirp at lags -(m-1)..m-1, scaled for the inverse FFT.
			Arrays.fill(work3, 0, 2*nfft, 0.0);
			for (int t = 0; t < m; ++t) {
				work3[2*t] = w[2*t]/nfft;
				work3[2*t+1] = -w[2*t+1]/nfft;
				if (t > 0) {
					work3[2*(nfft-t)] = work3[2*t];
					work3[2*(nfft-t)+1] = work3[2*t+1];
				}
			}
			cfft(nfft, work3, 0, ch, 0, wa2, ifac2, false);
		}
		System.arraycopy(oldData, 0, work2, 0, 2*n);
		cfft(n, work2, 0, ch, 0, wa, ifac, false);

		Arrays.fill(work1, 0, 2*nfft, 0.0);
		for (int k = 0; k <= (n-1)/2; ++k) {
			addPhased(work2, k, 1.0, a, k, false, work1, k%m);
			if (k > 0) {
				addPhased(work2, n-k, 1.0, a, k, true, work1, (m-k%m)%m);
			}
		}
		if (n%2==0) {
			int h = n/2;
			addPhased(work2, h, 0.5, a, h, false, work1, h%m);
			addPhased(work2, h, 0.5, a, h, true, work1, (m-h%m)%m);
		}
		for (int t = 0; t < m; ++t) {
			multiply(work1, t, w, t, false);
		}
		cfft(nfft, work1, 0, ch, 0, wa2, ifac2, false);
		for (int t = 0; t < nfft; ++t) {
			multiply(work1, t, work3, t, false);
		}
		cfft(nfft, work1, 0, ch, 0, wa2, ifac2, true);
		for (int j = 0; j < m; ++j) {
			multiply(work1, j, w, j, false);
			newData[2*j] = work1[2*j]/n;
			newData[2*j+1] = work1[2*j+1]/n;
		}
	}

	/** c[i] *= f[k], or its conjugate. */
	private static void multiply(double[] c, int i, double[] f, int k, boolean conjugate) {
		double fr = f[2*k];
		double fi = conjugate ? -f[2*k+1] : f[2*k+1];
		double re = c[2*i]*fr - c[2*i+1]*fi;
		c[2*i+1] = c[2*i]*fi + c[2*i+1]*fr;
		c[2*i] = re;
	}

	/** dest[d] += weight*src[s]*a[k], or times the conjugate of a[k]. */
	private static void addPhased(double[] src, int s, double weight, double[] a, int k,
		boolean conjugate, double[] dest, int d)
	{
		double ar = a[2*k];
		double ai = conjugate ? -a[2*k+1] : a[2*k+1];
		dest[2*d] += weight*(src[2*s]*ar - src[2*s+1]*ai);
		dest[2*d+1] += weight*(src[2*s]*ai + src[2*s+1]*ar);
	}

	/** a[k] = exp(2*pi*i*k*shift/n) for k = 0..n/2, shift = (n/m - 1)/2. */
	private static void phases(int n, int m, double[] a) {
		for (int k = 0; k <= n/2; ++k) {
			double theta = Math.PI*k*(n-m)/((double) n*m);
			a[2*k] = Math.cos(theta);
			a[2*k+1] = Math.sin(theta);
		}
	}

	/**
	 * Zero-pad the n-point spectrum in c to m >= n points in place, applying the phase factors
	 * a (none if null). An even n's Nyquist term is split between +n/2 and -n/2.
	 */
	private static void spread(int n, double[] c, int m, double[] a) {
		int h = n/2;
		for (int s = 1; s <= (n-1)/2; ++s) {
			c[2*(m-s)] = c[2*(n-s)];
			c[2*(m-s)+1] = c[2*(n-s)+1];
			if (a!=null) {
				multiply(c, m-s, a, s, true);
			}
		}
		for (int k = 0; k <= (n-1)/2; ++k) {
			if (a!=null) {
				multiply(c, k, a, k, false);
			}
		}
		if (n%2==0) {
			c[2*h] *= 0.5;
			c[2*h+1] *= 0.5;
			c[2*(m-h)] = c[2*h];
			c[2*(m-h)+1] = c[2*h+1];
			if (a!=null) {
				multiply(c, h, a, h, false);
				multiply(c, m-h, a, h, true);
			}
		}
		for (int i = h+1; i < m-h; ++i) {
			c[2*i] = 0;
			c[2*i+1] = 0;
		}
	}

	/**
	 * Fill the tables for a complex FFT of length n: wa (2n values) with exp(-2*pi*i*t/n),
	 * ifac with n, the number of factors and the factors.
	 */
	static void cffti(int n, double[] wa, int[] ifac) {
		for (int t = 0; t < n; ++t) {
			double theta = 2*Math.PI*t/n;
			wa[2*t] = Math.cos(theta);
			wa[2*t+1] = -Math.sin(theta);
		}
		int nf = 0;
		int rest = n;
		while (rest%4==0) {
			ifac[2+nf++] = 4;
			rest /= 4;
		}
		if (rest%2==0) {
			ifac[2+nf++] = 2;
			rest /= 2;
		}
		for (int p = 3; p*p <= rest; p += 2) {
			while (rest%p==0) {
				ifac[2+nf++] = p;
				rest /= p;
			}
		}
		if (rest > 1) {
			ifac[2+nf++] = rest;
		}
		ifac[0] = n;
		ifac[1] = nf;
	}

	/**
	 * Unnormalized complex FFT of the n values at c[coff], in place; exp(+2*pi*i...) if inverse.
	 * ch[choff] is scratch for 2n values and may lie in c, apart from the data.
	 */
	static void cfft(int n, double[] c, int coff, double[] ch, int choff,
		double[] wa, int[] ifac, boolean inverse)
	{
		double[] src = c, dst = ch;
		int srcOff = coff, dstOff = choff;
		int ns = 1;
		for (int f = 0; f < ifac[1]; ++f) {
			int p = ifac[f+2];
			pass(n, p, ns, src, srcOff, dst, dstOff, wa, inverse);
			double[] t = src;
			src = dst;
			dst = t;
			int o = srcOff;
			srcOff = dstOff;
			dstOff = o;
			ns *= p;
		}
		if (ifac[1]%2==1) {
			System.arraycopy(ch, choff, c, coff, 2*n);
		}
	}

	/**
	 * One radix-p step of a self-sorting (Stockham) FFT: sub-transforms of length ns in x become
	 * sub-transforms of length ns*p in y.
	 */
	private static void pass(int n, int p, int ns, double[] x, int xo, double[] y, int yo,
		double[] wa, boolean inverse)
	{
		int step = n/p;
		int u = n/(ns*p);
		double sg = inverse ? -1 : 1;
		for (int j = 0; j < step; ++j) {
			int k = j%ns;
			int out = (j-k)*p + k;
			int i0 = xo + 2*j;
			if (p==2) {
				int t = 2*k*u;
				double wr = wa[t], wi = sg*wa[t+1];
				double ar = x[i0], ai = x[i0+1];
				double xr = x[i0+2*step], xi = x[i0+2*step+1];
				double br = xr*wr - xi*wi, bi = xr*wi + xi*wr;
				y[yo+2*out] = ar + br;
				y[yo+2*out+1] = ai + bi;
				y[yo+2*(out+ns)] = ar - br;
				y[yo+2*(out+ns)+1] = ai - bi;
			}
			else if (p==4) {
				double v0r = x[i0], v0i = x[i0+1];
				double v1r, v1i, v2r, v2i, v3r, v3i;
				int t = 2*k*u;
				double wr = wa[t], wi = sg*wa[t+1];
				double xr = x[i0+2*step], xi = x[i0+2*step+1];
				v1r = xr*wr - xi*wi;
				v1i = xr*wi + xi*wr;
				wr = wa[2*t];
				wi = sg*wa[2*t+1];
				xr = x[i0+4*step];
				xi = x[i0+4*step+1];
				v2r = xr*wr - xi*wi;
				v2i = xr*wi + xi*wr;
				wr = wa[3*t];
				wi = sg*wa[3*t+1];
				xr = x[i0+6*step];
				xi = x[i0+6*step+1];
				v3r = xr*wr - xi*wi;
				v3i = xr*wi + xi*wr;
				double t0r = v0r + v2r, t0i = v0i + v2i;
				double t1r = v0r - v2r, t1i = v0i - v2i;
				double t2r = v1r + v3r, t2i = v1i + v3i;
				// t3 times -i (forward) or +i (inverse)
				double t3r = sg*(v1i - v3i), t3i = -sg*(v1r - v3r);
				y[yo+2*out] = t0r + t2r;
				y[yo+2*out+1] = t0i + t2i;
				y[yo+2*(out+ns)] = t1r + t3r;
				y[yo+2*(out+ns)+1] = t1i + t3i;
				y[yo+2*(out+2*ns)] = t0r - t2r;
				y[yo+2*(out+2*ns)+1] = t0i - t2i;
				y[yo+2*(out+3*ns)] = t1r - t3r;
				y[yo+2*(out+3*ns)+1] = t1i - t3i;
			}
			else {
				// Twiddle and p-point DFT together: input r, output q takes the root
				// r*(k+q*ns)*u of n.
				for (int q = 0; q < p; ++q) {
					int e = (k + q*ns)*u;
					int idx = 0;
					double sr = 0, si = 0;
					for (int r = 0; r < p; ++r) {
						double wr = wa[2*idx], wi = sg*wa[2*idx+1];
						double xr = x[i0+2*r*step], xi = x[i0+2*r*step+1];
						sr += xr*wr - xi*wi;
						si += xr*wi + xi*wr;
						idx += e;
						if (idx >= n) {
							idx -= n;
						}
					}
					y[yo+2*(out+q*ns)] = sr;
					y[yo+2*(out+q*ns)+1] = si;
				}
			}
		}
	}
}
