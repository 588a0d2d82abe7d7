package edu.ucla.bmap.multitracer;

import java.io.Serializable;

/** The dimensions and voxel sizes of a volume, as contour files keep them. */
public class Header implements Serializable {
	static final long serialVersionUID = 1L;

	public short x_dim, y_dim, z_dim;
	public float x_size, y_size, z_size;

	public Header() {}

	public Header(Header h) {
		x_dim = h.x_dim;
		y_dim = h.y_dim;
		z_dim = h.z_dim;
		x_size = h.x_size;
		y_size = h.y_size;
		z_size = h.z_size;
	}

	public boolean matches(Header h) {
		return x_dim == h.x_dim && y_dim == h.y_dim && z_dim == h.z_dim
			&& x_size == h.x_size && y_size == h.y_size && z_size == h.z_size;
	}
}
