package edu.ucla.bmap.multitracer;

/** Thrown when a vector of zero length would have to be normalized, or a spacing has no length. */
public class UnnormalizableVectorException extends Exception {
	static final long serialVersionUID = 1L;
}
