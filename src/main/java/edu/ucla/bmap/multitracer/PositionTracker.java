package edu.ucla.bmap.multitracer;

import java.awt.Component;
import java.io.Serializable;

/**
 * Where one view stands in a volume: its orientation, plane, flips and zoom. The six orientations
 * are the permutations of DataVolumes.local_to_global; orientation/2 is the pair (0: planes along
 * z, 1: along y, 2: along x).
 */
public class PositionTracker implements Serializable {
	static final long serialVersionUID = 1L;

	/** Dimensions and voxel sizes along the view's own axes. */
	public short x_dim, y_dim, z_dim;
	public double x_size, y_size, z_size;
	public int orientation;
	private short plane;
	public boolean flipX, flipY, aspect;
	/** The zoom given, and the display pixels per voxel along x and y. */
	public double scale_xy, scale_x, scale_y;
	/** {0, width}, or {width, 0} where that axis is flipped. */
	public int[] boundsx = new int[2];
	public int[] boundsy = new int[2];
	/** Repainted when the plane changes. */
	transient Component observer;
	/** The global axes (0 x, 1 y, 2 z) of the local axes i, j, k of each orientation. */
	static final int[][] AXES = { {0, 1, 2}, {1, 0, 2}, {0, 2, 1}, {2, 0, 1}, {1, 2, 0}, {2, 1, 0} };

	public PositionTracker(Header2 h, int plane, int orientation, boolean flipX, boolean flipY,
			boolean aspect, double scale, Component observer) {
		short[] dims = { h.x_dim, h.y_dim, h.z_dim };
		double[] sizes = { h.x_size, h.y_size, h.z_size };
		int[] a = AXES[orientation >= 0 && orientation < 6 ? orientation : 0];
		x_dim = dims[a[0]];
		y_dim = dims[a[1]];
		z_dim = dims[a[2]];
		x_size = sizes[a[0]];
		y_size = sizes[a[1]];
		z_size = sizes[a[2]];
		this.orientation = orientation;
		this.plane = (short) plane;
		this.flipX = flipX;
		this.flipY = flipY;
		this.aspect = aspect;
		this.observer = observer;
		setScale(scale);
	}

	public PositionTracker(PositionTracker t) {
		x_dim = t.x_dim;
		y_dim = t.y_dim;
		z_dim = t.z_dim;
		x_size = t.x_size;
		y_size = t.y_size;
		z_size = t.z_size;
		orientation = t.orientation;
		plane = t.plane;
		flipX = t.flipX;
		flipY = t.flipY;
		aspect = t.aspect;
		scale_xy = t.scale_xy;
		scale_x = t.scale_x;
		scale_y = t.scale_y;
		boundsx = t.boundsx.clone();
		boundsy = t.boundsy.clone();
		observer = t.observer;
	}

	/** Sets the zoom; with aspect the smaller voxel side gets it and the other is stretched. */
	public void setScale(double scale) {
		scale_xy = scale;
		scale_x = scale;
		scale_y = scale;
		if (aspect && x_size > 0 && y_size > 0) {
			double least = Math.min(x_size, y_size);
			scale_x = scale * x_size / least;
			scale_y = scale * y_size / least;
		}
		int w = getWidth(), h = getHeight();
		boundsx[0] = flipX ? w : 0;
		boundsx[1] = flipX ? 0 : w;
		boundsy[0] = flipY ? h : 0;
		boundsy[1] = flipY ? 0 : h;
	}

	public int getOrientation() {
		return orientation;
	}

	public short getPlaneNumber() {
		return plane;
	}

	public void setPlaneNumber(int plane) {
		this.plane = (short) plane;
		if (observer != null) observer.repaint();
	}

	public int getWidth() {
		return (int) Math.round(x_dim * scale_x);
	}

	public int getHeight() {
		return (int) Math.round(y_dim * scale_y);
	}
}
