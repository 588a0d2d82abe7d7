/*
 * Builds a unit-length copy of a vector by dividing each component by the original magnitude,
 * throwing UnnormalizableVectorException for a zero vector. For example (3, 0, 4) has magnitude 5
 * and becomes (0.6, 0, 0.8).
 */
package edu.ucla.bmap.multitracer;

public class NormalizedVector3D extends Vector3D {
	
	public NormalizedVector3D(float x, float y, float z)   throws UnnormalizableVectorException {
		super(x, y, z);
		double magnitude = super.magnitude();
		if (magnitude == 0) throw new UnnormalizableVectorException();
		this.x = (float)(this.x / magnitude);
		this.y = (float)(this.y / magnitude);
		this.z = (float)(this.z / magnitude);
	}

	public NormalizedVector3D(Vector3D v)  throws UnnormalizableVectorException {
		super(v);
		double magnitude = super.magnitude();
		if (magnitude == 0) throw new UnnormalizableVectorException();
		this.x = (float)(this.x / magnitude);
		this.y = (float)(this.y / magnitude);
		this.z = (float)(this.z / magnitude);
	}

	/**
	 * Returns 1.0 rather than recomputing from the rounded float components.
	 */
	double magnitude() {
		return 1.0;
	}


}
