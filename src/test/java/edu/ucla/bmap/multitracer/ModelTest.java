/*
 * Saves Analyze headers with Header2 and reads them back for 8 and 16 bits and both byte orders,
 * with image data beside them, plain or gzipped, then loads each pair through DataVolumes. Another
 * test makes saving fail by linking the image file to /dev/full. The last two build
 * PermanentPolygons from a trace on one PositionTracker and read them back on another, covering
 * zoom, flipping and swapped orientations.
 */
package edu.ucla.bmap.multitracer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Analyze headers, and where traces land between trackers. */
class ModelTest {
	@TempDir
	Path dir;

	@Test
	void headerRoundTripsAndItsPairLoads() throws Exception {
		for (short bits : new short[] { 8, 16 }) {
			for (boolean big : new boolean[] { true, false }) {
				Header2 h = new Header2(bits, (short) 3, (short) 2, (short) 2, 1.5f, 2f, 3f);
				h.isBigEndian = big;
				h.glmax = 300;
				String base = dir.resolve("v" + bits + big).toString();
				h.saveHeader(new File(base));
				try (DataOutputStream out = new DataOutputStream(new FileOutputStream(base + ".img"))) {
					for (int v = 1; v <= 12; v++) {
						// Voxel v of 12 holds 20v for 8 bits (up to 240) or 25v for 16 bits (up to
						// 300), written in the header's byte order.
						if (bits == 8) out.writeByte(v * 20);
						else if (big) out.writeShort(v * 25);
						else Header2.writeLEShort((short) (v * 25), out);
					}
				}
				if (!big) {
					// the little-endian pairs are read from name.img.gz
					byte[] img = java.nio.file.Files.readAllBytes(Path.of(base + ".img"));
					try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(new FileOutputStream(base + ".img.gz"))) {
						gz.write(img);
					}
					// Only the .gz copy is left, so loading must read that one.
					new File(base + ".img").delete();
				}
				Header2 read = new Header2(base);
				assertTrue(read.matches(h));
				assertEquals(big, read.isBigEndian);
				assertEquals(300, read.glmax);
				assertEquals(1, read.t_dim);
				DataVolumes dv = DataVolumes.getInstance(new String[] { base }, null, null, "v", false, false);
				// For 8 bits the expected maximum is the data's 240, not glmax 300; for 16 bits
				// both are 300.
				assertEquals((bits == 8 ? 240 : 300), dv.getMax());
				// Voxel (1,1,1) of a 3×2×2 volume has index 1 + 3 + 6 = 10, the 11th value.
				assertEquals(bits == 8 ? 11 * 20 : 11 * 25, ((GrayDataVolumes) dv).getVolumeValue(0, new short[] { 1, 1, 1 }));
			}
		}
	}

	@Test
	void saveToAFullDiskFails() throws Exception {
		String base = dir.resolve("v").toString();
		new Header2((short) 8, (short) 128, (short) 128, (short) 2, 1f, 1f, 1f).saveHeader(new File(base));
		// Two planes of 128 × 128 one-byte voxels, all zero.
		Files.write(Path.of(base + ".img"), new byte[2 * 128 * 128]);
		DataVolumes dv = DataVolumes.getInstance(new String[] { base }, null, null, "v", false, false);
		// a plane larger than the write buffer goes straight to the full disk
		Files.createSymbolicLink(dir.resolve("full.img"), Path.of("/dev/full"));
		assertThrows(IOException.class, () -> dv.saveFile(dir.resolve("full").toFile(), null));
		// No header file is expected once the image write has failed.
		assertFalse(Files.exists(dir.resolve("full.hdr")));
	}

	@Test
	void traceOnZoomedFlippedViewMapsToItsVoxels() {
		Header2 h = new Header2((short) 8, (short) 16, (short) 8, (short) 4, 0.5f, 1f, 2f);
		PositionTracker plain = new PositionTracker(h, 1, 0, false, false, false, 1.0, null);
		PositionTracker zoomed = new PositionTracker(h, 1, 0, true, false, false, 2.0, null);
		// 16 voxels at zoom 2 span 32 display pixels, given high to low because of the flip.
		assertArrayEquals(new int[] { 32, 0 }, zoomed.boundsx);
		// display pixel 2j of a row, and 31-2k of a flipped column, lie on voxel (k, j)
		int[][] voxels = { {2, 3}, {10, 3}, {10, 6} };
		LabelledPolygon drawn = new LabelledPolygon(0);
		for (int[] v : voxels) drawn.addPoint(31 - 2 * v[0], 2 * v[1]);
		PermanentPolygon onZoomed = new PermanentPolygon(drawn, 1, zoomed, 0, 0);
		LabelledPolygon back = onZoomed.getLabelledPolygon(plain, 0, 0);
		// Each point must come back on the plain tracker as the voxel it was drawn on.
		for (int i = 0; i < voxels.length; i++) assertArrayEquals(voxels[i], new int[] { back.xpoints[i], back.ypoints[i] });
		double[] x = new double[3], y = new double[3];
		onZoomed.getAbsolutePolygon(x, y);
		// Voxel column 10 times x size 0.5 is 5, within half a voxel; row 6 times 1.0 is 6.
		assertEquals(10 * 0.5, x[1], 0.5 * 0.5);
		assertEquals(6 * 1.0, y[2], 0.5);
		// A tracker of orientation 2 is expected to give no polygon for this trace.
		assertNull(onZoomed.getLabelledPolygon(new PositionTracker(h, 1, 2, false, false, false, 1.0, null), 0, 0));
	}

	@Test
	void partnerOrientationsSwapXAndY() {
		Header2 h = new Header2((short) 8, (short) 10, (short) 20, (short) 30, 1f, 1f, 1f);
		PositionTracker two = new PositionTracker(h, 5, 2, false, false, false, 1.0, null);
		PositionTracker three = new PositionTracker(h, 5, 3, false, false, false, 1.0, null);
		// Orientation 2 shows x across and z down, and orientation 3 shows z across and x down;
		// both have y as the depth.
		assertArrayEquals(new int[] { 10, 30, 20 }, new int[] { two.x_dim, two.y_dim, two.z_dim });
		assertArrayEquals(new int[] { 30, 10, 20 }, new int[] { three.x_dim, three.y_dim, three.z_dim });
		LabelledPolygon p = new LabelledPolygon(0);
		p.addPoint(4, 25);
		LabelledPolygon swapped = new PermanentPolygon(p, 5, two, 0, 0).getLabelledPolygon(three, 0, 0);
		// So (4, 25) on orientation 2 reads as (25, 4) on orientation 3.
		assertEquals(25, swapped.xpoints[0]);
		assertEquals(4, swapped.ypoints[0]);
	}
}
