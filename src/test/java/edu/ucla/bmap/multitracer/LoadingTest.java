/*
 * Every source is built from plane() and raw(), so each loaded voxel can be compared with the
 * 1000·index pattern by check(). The MINC files are produced by rawtominc from the raw data. The
 * 4D Analyze pair is written with a patched header, and the PNG is an RGB grey ramp. Some tests
 * need outside resources, namely minc-tools on the path or a display for ImageJ's raw import.
 */
package edu.ucla.bmap.multitracer;

import static org.junit.jupiter.api.Assertions.*;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.io.FileSaver;
import ij.process.ColorProcessor;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The ways into DataVolumes.getInstance other than Analyze, each on a 4 x 3 x 2 volume of 16-bit
 * voxels whose value is 1000 times the voxel's index, x fastest.
 */
class LoadingTest {
	@TempDir Path dir;

	static short[] plane(int z) {
		short[] p = new short[12];
		// The largest value, 1000 × 23 = 23000 at z=1, i=11, still fits in a short.
		for (int i = 0; i < 12; i ++) p[i] = (short) (1000 * (12 * z + i));
		return p;
	}

	/** The volume as little-endian raw data. */
	Path raw(String name) throws IOException {
		// 24 voxels × 2 bytes = 48. Each asShortBuffer view shares b's bytes and little-endian
		// order, and the absolute put writes plane z at short index 12z.
		ByteBuffer b = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
		for (int z = 0; z < 2; z ++) b.asShortBuffer().put(12 * z, plane(z));
		return Files.write(dir.resolve(name), b.array());
	}

	Path tiff(String name, int width, double pixelWidth) {
		ImageStack st = new ImageStack(width, 3);
		// Only width 4 carries the reference pattern; other widths get zero planes, used to build
		// a series whose header differs.
		for (int z = 0; z < 2; z ++) st.addSlice(null, width == 4 ? plane(z) : new short[width * 3]);
		ImagePlus imp = new ImagePlus(name, st);
		imp.getCalibration().setUnit("mm");
		imp.getCalibration().pixelWidth = imp.getCalibration().pixelHeight = pixelWidth;
		// The in-plane size and depth set here are what check expects back as the x, y and z
		// sizes.
		imp.getCalibration().pixelDepth = 2.5;
		Path p = dir.resolve(name);
		assertTrue(new FileSaver(imp).saveAsTiffStack(p.toString()));
		return p;
	}

	/** Checks the sizes and every voxel; with flipY, rows come in the reverse order. */
	static void check(DataVolumes dv, float xs, float ys, float zs, boolean flipY) {
		Header2 h = dv.myheader[0];
		assertEquals(16, h.bits);
		assertArrayEquals(new short[] { 4, 3, 2 }, new short[] { h.x_dim, h.y_dim, h.z_dim });
		assertArrayEquals(new float[] { xs, ys, zs }, new float[] { h.x_size, h.y_size, h.z_size });
		assertEquals(23000, dv.getMax());
		ShortGrayDataVolumes s = (ShortGrayDataVolumes) dv;
		for (short z = 0; z < 2; z ++)
			for (short y = 0; y < 3; y ++)
				for (short x = 0; x < 4; x ++)
					assertEquals(1000 * (12 * z + 4 * (flipY ? 2 - y : y) + x), s.getVolumeValue(0, new short[] { x, y, z }), "voxel " + x + "," + y + "," + z);
	}

	/** Needs minc-tools; a missing program fails the test rather than skipping it. */
	@ParameterizedTest(name = "MINC 2: {0}")
	@ValueSource(booleans = { false, true })
	void mincWithNegativeStepIsFlipped(boolean minc2) throws Exception {
		Path mnc = dir.resolve("v.mnc");
		// rawtominc takes the sizes slowest first, so 2 3 4 is z, y, x. The negative y step is
		// expected back as a positive size of 2 with the rows reversed.
		List<String> command = new ArrayList<String>(List.of("rawtominc", "-short", "-unsigned", "-input", raw("v.raw").toString(),
				"-xstep", "1.5", "-ystep", "-2", "-zstep", "3", mnc.toString(), "2", "3", "4"));
		// Inserting -2 right after the program name asks rawtominc for MINC 2 output.
		if (minc2) command.add(1, "-2");
		Process p = new ProcessBuilder(command).inheritIO().start();
		assertEquals(0, p.waitFor(), "rawtominc");
		MincWrapper mw = new MincWrapper(mnc.toString(), null);
		assertEquals(23000, mw.getHeader().glmax);
		check(DataVolumes.getInstance(new String[] { mnc.toString() }, null, null, "v", false, false), 1.5f, 2, 3, true);
		// The longer getInstance overload, with true, 0, 1, is expected to throw IOException for
		// this MINC file.
		assertThrows(IOException.class, () -> DataVolumes.getInstance(new String[] { mnc.toString() }, true, 0, 1, null, null, "v", false, false));
	}

	/** ImageJ builds its import dialog even when macro options answer it, so this needs a display. */
	@Test
	void rawThroughImportDialog() throws Exception {
		// Fails rather than skips when headless.
		assertFalse(GraphicsEnvironment.isHeadless(), "ImageJ's raw import needs a display: run under xvfb-run -a");
		Path r = raw("v.raw");
		// ImageJ reads macro options only on threads whose names start with "Run$_".
		Thread t = Thread.currentThread();
		String name = t.getName();
		t.setName("Run$_LoadingTest");
		try {
			// The options describe the raw file: 4×3 pixels, 2 images of unsigned 16-bit
			// little-endian data.
			Macro.setOptions(t, "image=[16-bit Unsigned] width=4 height=3 number=2 little-endian");
			// Raw data carries no voxel sizes, so 1, 1, 1 is expected.
			check(DataVolumes.getInstance(new String[] { r.toString() }, null, null, "v", true, true), 1, 1, 1, false);
		} finally {
			// The options and the thread name are restored even on failure, so later code on this
			// thread is unaffected.
			Macro.setOptions(t, null);
			t.setName(name);
		}
	}

	@Test
	void tiffStackThroughImageJ() throws Exception {
		Path p = tiff("v.tif", 4, 0.5);
		check(DataVolumes.getInstance(new String[] { p.toString() }, null, null, "v", true, false), 0.5f, 0.5f, 2.5f, false);
	}

	@Test
	void seriesWithDifferentHeaderIsRefused() {
		String a = tiff("a.tif", 4, 0.5).toString(), b = tiff("b.tif", 5, 0.5).toString();
		IOException e = assertThrows(IOException.class, () -> DataVolumes.getInstance(new String[] { a, b }, null, null, "v", true, false));
		// The message names the second file first, then the first one it was compared with.
		assertEquals("The header of " + b + " did not match that of " + a, e.getMessage());
	}

	@Test
	void oneVolumeOfA4DFileHasOneFullContrast() throws Exception {
		String base = dir.resolve("fmri").toString();
		Header2 h = new Header2((short) 16, (short) 4, (short) 3, (short) 2, 1f, 1f, 1f);
		h.isBigEndian = false;
		h.saveHeader(new File(base));
		ByteBuffer hdr = ByteBuffer.wrap(Files.readAllBytes(Path.of(base + ".hdr"))).order(ByteOrder.LITTLE_ENDIAN);
		// Offset 48 of an Analyze header is dim[4], the number of volumes. Setting it to 3, in the
		// little-endian order chosen above, makes the pair four-dimensional.
		Files.write(Path.of(base + ".hdr"), hdr.putShort(48, (short) 3).array());
		// Three volumes of 48 bytes each: the reference data is the middle one at offset 48, and
		// the other two are zero.
		Files.write(Path.of(base + ".img"), ByteBuffer.allocate(3 * 48).put(48, Files.readAllBytes(raw("v.raw"))).array());
		// The arguments must select that middle volume, since check then expects the reference
		// data. That one volume must get a single contrast entry, 1.
		GrayDataVolumes dv = (GrayDataVolumes) DataVolumes.getInstance(new String[] { base }, true, 1, 1, null, null, "v", false, false);
		assertArrayEquals(new double[] { 1 }, dv.contrasts);
		check(dv, 1, 1, 1, false);
	}

	@Test
	void rgbImageImportsAsSixteenBitGrey() throws Exception {
		ColorProcessor cp = new ColorProcessor(4, 3);
		// 0x010101 times 20i sets red, green and blue all to 20i, a grey of at most 220.
		for (int i = 0; i < 12; i ++) cp.set(i % 4, i / 4, (20 * i) * 0x010101);
		String p = dir.resolve("grey.png").toString();
		assertTrue(new FileSaver(new ImagePlus("grey", cp)).saveAsPng(p));
		ShortGrayDataVolumes s = (ShortGrayDataVolumes) DataVolumes.getInstance(new String[] { p }, null, null, "v", true, false);
		// The grey image is expected as 16-bit data holding the grey values unchanged.
		assertEquals(16, s.myheader[0].bits);
		for (short i = 0; i < 12; i ++) assertEquals(20 * i, s.getVolumeValue(0, new short[] { (short) (i % 4), (short) (i / 4), 0 }));
	}
}
