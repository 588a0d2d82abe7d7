package edu.ucla.bmap.multitracer;

/** A point in three dimensions, as AIRTransformationMatrix maps it. */
public class CoordinatePoint {
	public double x, y, z;

	public CoordinatePoint(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
