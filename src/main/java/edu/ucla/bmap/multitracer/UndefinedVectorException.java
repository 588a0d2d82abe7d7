package edu.ucla.bmap.multitracer;

/** Thrown when a vector is asked of a contour that has no points. */
public class UndefinedVectorException extends Exception {
	static final long serialVersionUID = 1L;
}
