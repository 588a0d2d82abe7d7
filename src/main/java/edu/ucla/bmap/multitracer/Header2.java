/*
 * Reads and writes the fixed-size header of an Analyze volume. The reading constructor first tries
 * big-endian and switches to little-endian only if that makes the first int 348. It then takes the
 * dimensions, bit depth, voxel sizes and glmax from fixed offsets. The other constructor describes
 * new data. saveHeader writes the same offsets back in the byte order found, for a single time
 * point. The static helpers move 16-bit values low byte first.
 */
package edu.ucla.bmap.multitracer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The header of an Analyze 7.5 volume: name.hdr beside name.img. The byte order is the one in
 * which sizeof_hdr reads 348.
 */
public class Header2 extends Header {
	static final long serialVersionUID = 1L;

	static final int SIZEOF_HDR = 348;

	public short bits;
	public short t_dim = 1;
	public int glmax;
	/**
	 * Headers built by the second constructor keep this default, so they are saved big-endian.
	 */
	public boolean isBigEndian = true;

	public Header2(String basename) throws IOException {
		byte[] b = new byte[SIZEOF_HDR];
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(basename + ".hdr")))) {
			// readFully throws EOFException on a file shorter than 348 bytes, so a short header
			// fails before any field is parsed.
			in.readFully(b);
		}
		java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b);
		if (bb.getInt(0) != SIZEOF_HDR) {
			bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
			if (bb.getInt(0) != SIZEOF_HDR) throw new IOException(basename + ".hdr is not an Analyze header");
			isBigEndian = false;
		}
		x_dim = bb.getShort(42);
		y_dim = bb.getShort(44);
		z_dim = bb.getShort(46);
		t_dim = bb.getShort(48);
		// A zero or negative time dimension counts as one volume, so callers can test t_dim > 1 to
		// detect a series.
		if (t_dim < 1) t_dim = 1;
		bits = bb.getShort(72);
		x_size = bb.getFloat(80);
		y_size = bb.getFloat(84);
		z_size = bb.getFloat(88);
		glmax = bb.getInt(140);
	}

	public Header2(short bits, short x, short y, short z, float xs, float ys, float zs) {
		this.bits = bits;
		x_dim = x;
		y_dim = y;
		z_dim = z;
		x_size = xs;
		y_size = ys;
		z_size = zs;
		// glmax is the full range of the bit depth: 255 for 8 bits and 65535 for any other value,
		// 16 included.
		glmax = bits == 8 ? 255 : 65535;
	}

	public boolean matches(Header2 h) {
		// This overloads Header.matches rather than overriding it. A call through a reference of
		// static type Header therefore ignores bits.
		return bits == h.bits && super.matches(h);
	}

	/** Writes base.hdr for the one 3D volume saved beside it, in this header's byte order. */
	public void saveHeader(File base) throws IOException {
		java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(SIZEOF_HDR);
		if (!isBigEndian) bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
		bb.putInt(0, SIZEOF_HDR);
		bb.putInt(32, 16384);
		bb.put(38, (byte) 'r');
		bb.putShort(40, (short) 4);
		bb.putShort(42, x_dim);
		bb.putShort(44, y_dim);
		bb.putShort(46, z_dim);
		// The time dimension is always written as 1, whatever t_dim holds.
		bb.putShort(48, (short) 1);
		bb.putShort(70, (short) (bits == 8 ? 2 : 4));
		bb.putShort(72, bits);
		bb.putFloat(80, x_size);
		bb.putFloat(84, y_size);
		bb.putFloat(88, z_size);
		bb.putInt(140, glmax);
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(base + ".hdr")))) {
			out.write(bb.array());
		}
	}

	public static short readLEShort(DataInputStream in) throws IOException {
		int lo = in.readUnsignedByte();
		int hi = in.readUnsignedByte();
		// Bytes 0x34 then 0x12 give 0x1234. The cast turns stored values above 32767 into negative
		// shorts.
		return (short) ((hi << 8) | lo);
	}

	public static void writeLEShort(short s, DataOutputStream out) throws IOException {
		// Writes the low byte first and the high byte second, which mirrors readLEShort.
		out.writeByte(s & 0xff);
		out.writeByte((s >> 8) & 0xff);
	}
}
