/*
 * Stand-in for the JAI TIFF codec, which no registry here serves: only the no-argument
 * constructor that the program calls. TIFFImageEncoder writes with the JDK's own TIFF writer.
 */
package com.sun.media.jai.codec;

public class TIFFEncodeParam {
	public TIFFEncodeParam() {}
}
