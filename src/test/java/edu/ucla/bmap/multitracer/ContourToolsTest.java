/*
 * Checks the contour tools end to end. Ucf's area and volume rules run on UCF text built in
 * memory. The command-line tools Contours2UCFs, ExtractNames, ExtractDates, MergeContours and
 * AIRTransformationMatrix run in a fresh JVM on contour files written here. The AIR file transform
 * and its gael inversion are checked last. contours() writes a serialized contour file and run()
 * launches a tool in the test's directory, returning its exit status and output. readFile() parses
 * each produced UCF back through Ucf, so each tool's output is checked by the reader. Each test
 * gets its own empty directory through the @TempDir field.
 */
package edu.ucla.bmap.multitracer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContourToolsTest {

	@TempDir
	Path dir;

	/** the in-plane axes u and v and the normal n of oblique planes, so that every coordinate counts */
	static final double[][] AXES = {{3 / 7.0, -6 / 7.0, 2 / 7.0}, {6 / 7.0, 2 / 7.0, -3 / 7.0}, {2 / 7.0, 3 / 7.0, 6 / 7.0}};

	/**
	 * A UCF in the writers' layout with one square contour per {z, side} pair, on the plane at z
	 * along n, a corner at z * n; a negative side traces the square clockwise.
	 */
	static String ucf(double[]... squares) {
		// The header values are fixed because Ucf reads and discards them; only the count after
		// <levels> is used.
		StringBuilder s = new StringBuilder("<width=>\n10\n<height=>\n10\n<xrange=>\n-0.500000 9.500000\n"
				+ "<yrange=>\n-0.500000 9.500000\n<zrange=>\n-1.000000 9.000000\n<levels>\n" + squares.length + "\n");
		for (int level = 0; level < squares.length; level++) {
			// a is the side length; the sign of the second entry only chooses the direction of
			// tracing.
			double z = squares[level][0], a = Math.abs(squares[level][1]);
			boolean clockwise = squares[level][1] < 0;
			s.append("<level number=>\n" + level + ".000000\n<point_num=>\n4\n<contour_data=>\n");
			for (double[] p : new double[][] {{a, 0}, {a, a}, {0, a}, {0, 0}}) {
				// Swapping u and v mirrors the square across its diagonal, so the same corners are
				// visited with the opposite turn. The area stays a² and z stays the distance along
				// n, because the rows of AXES are orthonormal: (3,-6,2)/7 has length 1 and a zero
				// dot product with the other two rows.
				double u = clockwise ? p[1] : p[0], v = clockwise ? p[0] : p[1];
				// Each coordinate is printed with six decimals, so two contours at one z can
				// differ slightly in their computed positions.
				for (int k = 0; k < 3; k++)
					s.append(String.format(Locale.US, k < 2 ? "%f " : "%f\n", u * AXES[0][k] + v * AXES[1][k] + z * AXES[2][k]));
			}
			s.append("<end of level>\n");
		}
		return s.append("<end>\n").toString();
	}

	static Ucf read(String text) throws IOException {
		return new Ucf(new StringReader(text));
	}

	@Test
	void ucfMeasuresAreaAndTheThreeVolumes() throws Exception {
		// Sides 2 and 3 give 4 + 9 = 13, so the clockwise square is expected to add its area, not
		// subtract it.
		assertEquals(13.0, read(ucf(new double[] {3, 2}, new double[] {3, -3})).getArea(), 1e-4);

		// areas 16, 25 (traced the other way round, so the directions would sum to zero) and 4 + 4 + 1 at z = 1, 3, 5
		Ucf u = read(ucf(new double[] {1, 4}, new double[] {3, -5}, new double[] {5, 2}, new double[] {5, 2}, new double[] {5, 1}));
		// Level sums are 16, 25 and 9, which total 50. The positions 1, 3 and 5 span 4 over 2
		// gaps, so the mean spacing is 2 and the classic volume is 100.
		assertEquals(50.0 * 2.0, u.getClassicVolume(), 1e-4);
		// Each slab is 2 thick: (16+25)/2·2 + (25+9)/2·2.
		assertEquals((16.0 + 25.0) + (25.0 + 9.0), u.getTrapVolume(), 1e-4);
		// sqrt(16·25) = 20 and sqrt(25·9) = 15 are the cross terms of the two frustums, each
		// scaled by d/3 = 2/3.
		assertEquals(2.0 / 3.0 * (16.0 + 25.0 + 20.0) + 2.0 / 3.0 * (25.0 + 9.0 + 15.0), u.getFrustVolume(), 1e-4);

		// a square with one corner lifted off its plane bends as much at any size
		double[] bend = new double[2];
		for (int k = 0; k < 2; k++) {
			double a = k == 0 ? 1 : 10;
			// At z = 0 the {0,0} corner is the only line printed as three zero coordinates. It is
			// replaced by a point a above the origin along world z, so the square and the lift
			// grow together.
			bend[k] = read(ucf(new double[] {0, a}).replace("0.000000 0.000000 0.000000\n", String.format(Locale.US, "0 0 %f\n", a))).first.getMaxBend();
		}
		assertTrue(bend[0] > 0 && bend[0] < 1, "bend " + bend[0]);
		// Scaling the whole contour by 10 must leave the bend unchanged, to within 1e-6.
		assertEquals(bend[0], bend[1], 1e-6);
	}

	@Test
	void ucfRejectsOneLevelAnEmptyContourAndMalformedText() throws Exception {
		// two contours at z = 3, whose positions differ only by the rounding to six decimals
		Ucf oneLevel = read(ucf(new double[] {3, 2}, new double[] {3, 4}));
		// The two positions lie within LEVEL_TOLERANCE of each other, so getLevels merges them
		// into one level and throws, having no spacing.
		assertThrows(UnnormalizableVectorException.class, oneLevel::getClassicVolume);

		String twoLevels = ucf(new double[] {1, 2}, new double[] {3, 2});
		// The pattern sets the first point count to 0 and drops its four point lines. getLevels
		// throws UndefinedVectorException for such a contour before any normal is formed.
		Ucf empty = read(twoLevels.replaceFirst("4\n<contour_data=>\n(.*\n){4}", "0\n<contour_data=>\n"));
		assertThrows(UndefinedVectorException.class, empty::getFrustVolume);

		// The four texts are each malformed in one way: one lacks the <end> line, one gives a word
		// as the level count (a NumberFormatException turned into IOException), one misspells the
		// last <end of level> tag, and one strips the third coordinate of the last point.
		for (String bad : new String[] {twoLevels.replace("<end>\n", ""), twoLevels.replace("<levels>\n2", "<levels>\ntwo"),
				twoLevels.replace("<end of level>\n<end>", "<end of levels>\n<end>"), twoLevels.replaceFirst(" \\S*\n<end of level>\n<end>", "\n<end of level>\n<end>")})
			assertThrows(IOException.class, () -> read(bad));
	}

	/**
	 * Writes a contour file as the main window saves it: structure 0, "left hippo!", is a 4x4 square
	 * at (x, 1) on planes 1 to 3 of a 10x10x5 volume of 1x1x2 voxels; "empty" has no traces.
	 */
	static void contours(Path file, int x) throws IOException {
		// The volume is 10×10×5 voxels of size 1×1×2. The volumes expected later use that z size
		// of 2 as the level spacing.
		Header2 h = new Header2((short) 8, (short) 10, (short) 10, (short) 5, 1f, 1f, 2f);
		PermanentPolygon[] p = new PermanentPolygon[3];
		for (int plane = 1; plane <= 3; plane++) {
			LabelledPolygon l = new LabelledPolygon(0);
			l.addPoint(x, 1);
			l.addPoint(x + 4, 1);
			l.addPoint(x + 4, 5);
			l.addPoint(x, 5);
			// Each square is stored with its plane number and a tracker for that plane of
			// orientation 0, at zoom 1.0 with the three flags false.
			p[plane - 1] = new PermanentPolygon(l, plane, new PositionTracker(h, plane, 0, false, false, false, 1.0, null), 0, 0);
		}
		// Fields are written in one fixed order: a double, two strings, the header, then names and
		// colours per orientation. Three orientations are written, and all polygons belong to the
		// first. The polygon count and array follow, then an array of three null entries.
		try (ObjectOutputStream o = new ObjectOutputStream(Files.newOutputStream(file))) {
			o.writeDouble(4.0);
			o.writeObject("label");
			o.writeObject("second");
			o.writeObject(h);
			o.writeObject(new String[][] {{"left hippo!", "empty"}, {"b_unexportable"}, {"c"}});
			o.writeObject(new Color[][] {{Color.red, new Color(0.5f, 0.25f, 0.1f)}, {Color.red}, {Color.red}});
			o.writeShort(p.length);
			o.writeObject(p);
			o.writeObject(new String[3][]);
		}
	}

	/** Runs a tool in the given directory and returns its exit status, a line feed, then its output. */
	static String run(Path in, String tool, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "edu.ucla.bmap.multitracer." + tool));
		command.addAll(List.of(args));
		// Standard error is merged into the output, so a tool's error messages appear in the
		// returned text.
		Process p = new ProcessBuilder(command).directory(in.toFile()).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a tool that prints more than the pipe
		// can buffer cannot stall.
		String out = new String(p.getInputStream().readAllBytes());
		return p.waitFor() + "\n" + out;
	}

	static Ucf readFile(Path file) throws IOException {
		// The reader is closed even when Ucf throws.
		try (FileReader r = new FileReader(file.toFile())) {
			return new Ucf(r);
		}
	}

	@Test
	void contours2UCFsWritesOneUcfPerTracedStructureAndRefusesToOverwrite() throws Exception {
		contours(dir.resolve("a.contours"), 1);
		// The exit status comes first in run's result, so 0 means success.
		assertTrue(run(dir, "Contours2UCFs", "a.contours").startsWith("0\n"));
		String[] files = dir.toFile().list();
		Arrays.sort(files);
		// Only the traced structure gets a file: "left hippo!" becomes left_hippo, with the space
		// as an underscore and the "!" dropped. "empty" and the other orientations produce
		// nothing.
		assertArrayEquals(new String[] {"a.contours", "left_hippo.ucf"}, files);
		Ucf u = readFile(dir.resolve("left_hippo.ucf"));
		// Three planes of area 16 spaced 2 apart give 48 × 2 = 96.
		assertEquals(3 * 16.0 * 2.0, u.getClassicVolume(), 1e-9);

		String again = run(dir, "Contours2UCFs", "a.contours");
		// A second run finds left_hippo.ucf already there and is expected to exit with 1.
		assertTrue(again.startsWith("1\n") && again.contains("Cannot overwrite existing file"), again);
		// a number Java prints in scientific notation keeps its magnitude
		assertEquals("0.000099 -12345678.000000", Contours2UCFs.sixDigitString(9.9e-5) + " " + Contours2UCFs.sixDigitString(-1.2345678e7));
	}

	@Test
	void extractNamesAndDatesPrintTheirLists() throws Exception {
		contours(dir.resolve("a.contours"), 1);
		// Names are listed for each orientation in index order, including a structure with no
		// traces.
		assertEquals("0\nOrientation: 0\n\tIndex: 0 left hippo!\n\tIndex: 1 empty\nOrientation: 1\n\tIndex: 0 b_unexportable\n"
				+ "Orientation: 2\n\tIndex: 0 c\n", run(dir, "ExtractNames", "a.contours"));
		String dates = run(dir, "ExtractDates", "a.contours");
		// There is one dates line per traced plane of orientation 0. The dates themselves vary, so
		// only the layout is matched.
		assertTrue(dates.matches("0\nOrientation: 0 Plane: 1 Date: .*\nOrientation: 0 Plane: 2 Date: .*\nOrientation: 0 Plane: 3 Date: .*\n"), dates);
	}

	@Test
	void mergeContoursTablesOverlapAndWritesAFileTheToolsReadAgain() throws Exception {
		contours(dir.resolve("a.contours"), 1);
		contours(dir.resolve("b.contours"), 3);
		String same = run(dir, "MergeContours", "a.contours", "a.contours", "same.contours", "0", "0");
		// Merging a file with itself gives equal areas, union and intersection, and a Dice of 1.0.
		assertTrue(same.contains("\n2\t16.0\t16.0\t16.0\t16.0\t1.0\n") && same.contains("\nVolume\t96.0\t96.0\t96.0\t96.0\t1.0\n"), same);

		String merged = run(dir, "MergeContours", "a.contours", "b.contours", "out.contours", "0", "0", "0");
		String table = "0\nPlane\tArea1\tArea2\tUnion\tIntersection\tDice\n";
		for (int plane = 1; plane <= 3; plane++)
			table += plane + "\t16.0\t16.0\t24.0\t8.0\t0.5\n";
		// The first volume row is 3 planes × area × spacing 2, giving 96, 144 and 48. The other
		// two rows, 64 = 2 slabs × 16 × 2, match both slab rules, which agree when neighbouring
		// areas are equal.
		table += "Volume\t96.0\t96.0\t144.0\t48.0\t0.5\nVolume\t64.0\t64.0\t96.0\t32.0\t0.5\nVolume\t64.0\t64.0\t96.0\t32.0\t0.5\n";
		assertEquals(table, merged);

		// The merged file holds the two inputs' structures, prefixed F1 and F2, followed by union
		// and intersection.
		assertTrue(run(dir, "ExtractNames", "out.contours").contains("\tIndex: 0 F1: left hippo!\n\tIndex: 1 F2: left hippo!\n"
				+ "\tIndex: 2 union\n\tIndex: 3 intersection\n"));
		Path sub = Files.createDirectory(dir.resolve("sub"));
		// Run from a subdirectory, the UCFs land in that working directory, not beside the input.
		assertTrue(run(sub, "Contours2UCFs", "../out.contours").startsWith("0\n"));
		// 24 × 3 × 2 = 144, the same union volume as in the table.
		assertEquals(24.0 * 3 * 2.0, readFile(sub.resolve("union.ucf")).getClassicVolume(), 1e-9);
		assertEquals("0.000099 -12345678.000000", MergeContours.sixDigitString(9.9e-5) + " " + MergeContours.sixDigitString(-1.2345678e7));
	}

	@Test
	void airFileRoundTripsATransformAndGaelInverts() throws Exception {
		// [column][row]: x' = y + 3, y' = 2x + z - 1, z' = -x + 4z + 2; its first pivot needs a row swap
		double[][] w = {{0, 2, -1, 0}, {1, 0, 0, 0}, {0, 1, 4, 0}, {3, -1, 2, 1}};
		AirFile air = new AirFile("std.img", new Header2((short) 8, (short) 10, (short) 10, (short) 10, 2f, 1.5f, 3f),
				"res.img", new Header2((short) 8, (short) 20, (short) 20, (short) 20, 0.5f, 2f, 1f));
		air.setWorldTransformation(w);
		air.save(dir.resolve("t.air").toString());

		AIRTransformationMatrix m = new AIRTransformationMatrix(dir.resolve("t.air").toString());
		CoordinatePoint q = m.inverseAffineTransform(new CoordinatePoint(1, 2, 3));
		CoordinatePoint back = m.affineTransform(q);
		// The inverse transform of (1,2,3) is expected at (5,4,13), and transforming that forward
		// must return (1,2,3).
		assertArrayEquals(new double[] {5, 4, 13, 1, 2, 3}, new double[] {q.x, q.y, q.z, back.x, back.y, back.z}, 1e-9);
		byte[] bytes = Files.readAllBytes(dir.resolve("t.air"));
		// Each read of a SequenceInputStream returns at most the rest of its current part.
		// Splitting at byte 360 therefore checks that the matrix is read correctly when one read
		// does not fill the buffer.
		AIRTransformationMatrix halves = new AIRTransformationMatrix(new java.io.SequenceInputStream(new java.io.ByteArrayInputStream(bytes, 0, 360), new java.io.ByteArrayInputStream(bytes, 360, 360)));
		assertArrayEquals(m.getMatrixAsDoubleArray(), halves.getMatrixAsDoubleArray());
		String printed = run(dir, "AIRTransformationMatrix", "t.air");
		// The tool's main is expected to print the matrix's first row first, with values separated
		// by spaces.
		assertTrue(printed.startsWith("0\n" + m.m00 + " " + m.m01 + " " + m.m02 + " " + m.m03 + "\n"), printed);

		double[][] inverse = new double[4][];
		// gael inverts in place, so it works on a copy and w stays intact for the check.
		for (int c = 0; c < 4; c++)
			inverse[c] = w[c].clone();
		AirFile.gael(inverse);
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++) {
				double s = 0.0;
				for (int k = 0; k < 4; k++)
					s += w[k][r] * inverse[c][k];
				assertEquals(r == c ? 1.0 : 0.0, s, 1e-12);
			}
	}
}
