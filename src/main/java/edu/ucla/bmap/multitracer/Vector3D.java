package edu.ucla.bmap.multitracer;

/**
A point or direction in three dimensions.  add, subtract and scale
return new vectors and leave this one unchanged.
 */
public class Vector3D {
	float x, y, z;

	public Vector3D(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3D(Vector3D v) {
		this(v.x, v.y, v.z);
	}

	Vector3D add(Vector3D v) {
		return new Vector3D(x + v.x, y + v.y, z + v.z);
	}

	Vector3D subtract(Vector3D v) {
		return new Vector3D(x - v.x, y - v.y, z - v.z);
	}

	Vector3D scale(double s) {
		return new Vector3D((float) (x * s), (float) (y * s), (float) (z * s));
	}

	double dot(Vector3D v) {
		return (double) x * v.x + (double) y * v.y + (double) z * v.z;
	}

	static Vector3D cross_product(Vector3D a, Vector3D b) {
		return new Vector3D(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	/** the length of this vector.  NormalizedVector3D overrides it. */
	double magnitude() {
		return StrictMath.sqrt(dot(this));
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	/** prints "x y z" on one line with six decimals, as a point of a UCF contour. */
	void printUCFformat() {
		System.out.println(String.format(java.util.Locale.US, "%.6f %.6f %.6f", x, y, z));
	}
}
