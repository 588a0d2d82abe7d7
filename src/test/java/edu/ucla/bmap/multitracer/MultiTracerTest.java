/*
 * Exercises the main window end to end. Each test writes small 8- or 16-bit Analyze volumes into a
 * temporary directory and opens them in a visible MultiTracer. It then feeds synthetic mouse
 * events straight into the window's installed mouse adapter on the event thread. Finally it checks
 * the window's fields, a painted image, or the bytes of a file the window saved. Jobs that raise
 * dialogs are paired with helper threads that poll the open windows to answer the file chooser and
 * capture the message pane. The shared mt field is disposed after each test; windows a test makes
 * besides it are disposed by that test.
 */
package edu.ucla.bmap.multitracer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window's jobs, driven through the adapters it installs on its canvas (needs a display). */
class MultiTracerTest {
	@TempDir
	Path dir;
	/**
	 * Set by each test before any event is sent, because mouse() reads its canvas, insets and
	 * adapter; close() disposes it.
	 */
	MultiTracer mt;

	/**
	 * Supplies each voxel's intensity; writeVolume keeps only the low byte of the returned int.
	 */
	interface Voxel { int value(int x, int y, int z); }

	/** Writes an 8-bit Analyze pair and returns its base name. */
	static String writeVolume(Path dir, String name, int nx, int ny, int nz, Voxel v) throws Exception {
		// The header is written first and the image bytes go to base + ".img", so both files share
		// one base name.
		String base = dir.resolve(name).toString();
		new Header2((short) 8, (short) nx, (short) ny, (short) nz, 1f, 1f, 1f).saveHeader(new File(base));
		byte[] data = new byte[nx * ny * nz];
		// Voxels are laid out with x fastest, at (z * ny + y) * nx + x; on a 32x32 volume, voxel
		// (6, 6) of plane 2 sits at 2048 + 192 + 6, the offsets the saved-volume asserts below
		// use.
		for (int z = 0; z < nz; z++)
			for (int y = 0; y < ny; y++)
				for (int x = 0; x < nx; x++) data[(z * ny + y) * nx + x] = (byte) v.value(x, y, z);
		Files.write(Path.of(base + ".img"), data);
		return base;
	}

	/** 32x32x4, 40 everywhere with a 200 square over voxels 10..19 on every plane. */
	String square() throws Exception {
		// The bright square covers voxels 10 to 19 inclusive in x and y, on every plane.
		return writeVolume(dir, "square", 32, 32, 4, (x, y, z) -> x >= 10 && x < 20 && y >= 10 && y < 20 ? 200 : 40);
	}

	MultiTracer window(String base) throws Exception {
		MultiTracer w = new MultiTracer();
		// The window is shown and realized on the event thread before loading, so its insets are
		// in place for the coordinate math in mouse().
		SwingUtilities.invokeAndWait(() -> w.setVisible(true));
		w.loadVolume(new String[] { base }, false, 0, 0, false, false);
		return w;
	}

	@AfterEach
	void close() {
		// mt is still null when a test fails before opening its window.
		if (mt != null) mt.dispose();
	}

	/**
	 * Takes voxel coordinates and adds the insets, since the adapter works in canvas coordinates.
	 * invokeAndWait makes each handler finish before the next event or assert. Any id other than
	 * press or release is sent as a move.
	 */
	void mouse(int id, int x, int y, int modifiers) throws Exception {
		MouseEvent e = new MouseEvent(mt.drawingCanvas, id, 0, modifiers, x + mt.insets.left, y + mt.insets.top, 1, false);
		SwingUtilities.invokeAndWait(() -> {
			if (id == MouseEvent.MOUSE_PRESSED) mt.mouseAdapter.mousePressed(e);
			else if (id == MouseEvent.MOUSE_RELEASED) mt.mouseAdapter.mouseReleased(e);
			else mt.mouseAdapter.mouseMoved(e);
		});
	}

	/** Traces the voxel square (x0, y0)-(x1, y1) freehand. */
	void trace(int x0, int y0, int x1, int y1) throws Exception {
		// A press and release at the first corner start the trace, the moves lay down the other
		// corners, and a press at (x0, y1) ends it; for trace(5, 6, 25, 26) the points span 5..25
		// and 6..26, giving bounds (5, 6, 20, 20).
		mouse(MouseEvent.MOUSE_PRESSED, x0, y0, 0);
		mouse(MouseEvent.MOUSE_RELEASED, x0, y0, 0);
		mouse(MouseEvent.MOUSE_MOVED, x1, y0, 0);
		mouse(MouseEvent.MOUSE_MOVED, x1, y1, 0);
		mouse(MouseEvent.MOUSE_MOVED, x0, y1, 0);
		mouse(MouseEvent.MOUSE_PRESSED, x0, y1, 0);
	}

	@Test
	void opensVolumeIntoTileZero() throws Exception {
		mt = window(square());
		assertTrue(mt.ofileisloaded[0]);
		// One tab per loaded volume besides the first; after closeVolume the count drops back to
		// 1.
		assertEquals(2, mt.scalingPane.getTabCount());
		assertEquals(32, mt.tracker.getWidth());
		assertEquals(2, mt.tracker.getPlaneNumber());
		assertNotNull(mt.ovolume[0].getInterpImage(1));
		// A 16x16 volume does not fit beside the 32x32 one, so the load must fail, name tile 0,
		// and leave tile 1 empty.
		String other = writeVolume(dir, "other", 16, 16, 4, (x, y, z) -> 1);
		Exception e = assertThrows(java.io.IOException.class, () -> mt.loadVolume(new String[] { other }, false, 0, 0, false, false));
		assertTrue(e.getMessage().contains("tile 0"));
		assertFalse(mt.ofileisloaded[1]);
	}

	@Test
	void tracesAndSavesContoursThatLoadBack() throws Exception {
		String base = square();
		mt = window(base);
		mt.tracingState.turnOnTracing(false);
		trace(5, 6, 25, 26);
		assertEquals(1, mt.regionindex);
		assertTrue(mt.contoursNeedSaving);
		Rectangle r = mt.permregion[0].getBounds();
		assertEquals(new Rectangle(5, 6, 20, 20), r);
		// Plane 2 is the plane the window showed after opening the 4-plane volume.
		assertEquals(2, mt.permregion[0].getPlane());

		File f = dir.resolve("a.contours").toFile();
		mt.saveContours(f);
		assertFalse(mt.contoursNeedSaving);
		MultiTracer second = window(base);
		try {
			second.loadContours(f);
			assertEquals(1, second.regionindex);
			assertArrayEquals(mt.permregion[0].xpoints, second.permregion[0].xpoints);
			// Loaded contours are rebuilt in canvas coordinates, the stored point plus the left
			// inset.
			assertEquals(r.x + mt.insets.left, second.region[0].getBounds().x);
			// region only holds traces on the shown plane, so moving to plane 1 empties slot 0.
			second.setPlane(1);
			assertNull(second.region[0]);
			// an old file names the classes without their package
			byte[] bytes = Files.readAllBytes(f.toPath());
			for (String name : new String[] { "Header", "PermanentPolygon", "LabelledPolygon", "PositionTracker", "[LPermanentPolygon;" }) {
				String full = name.startsWith("[") ? "[Ledu.ucla.bmap.multitracer." + name.substring(2) : "edu.ucla.bmap.multitracer." + name;
				bytes = replace(bytes, utf(full), utf(name));
			}
			// Field type signatures use slashes rather than dots, so they need their own
			// replacement.
			bytes = replace(bytes, utf("Ledu/ucla/bmap/multitracer/PositionTracker;"), utf("LPositionTracker;"));
			assertFalse(new String(bytes, "ISO-8859-1").contains("multitracer"));
			File old = dir.resolve("old.contours").toFile();
			Files.write(old.toPath(), bytes);
			second.loadContours(old);
			assertArrayEquals(mt.permregion[0].ypoints, second.permregion[0].ypoints);
		} finally {
			second.dispose();
		}
	}

	/** Answers the next file chooser that shows with f, as a user would. */
	static void approveChooser(File f) {
		// Polls every 100 ms, for at most 100 tries, for a showing dialog whose content pane
		// directly holds a JFileChooser. It answers only the first one found and then ends. It
		// runs on its own thread because the chooser blocks the thread that opened it.
		new Thread(() -> {
			for (int tries = 0; tries < 100; tries++) {
				for (java.awt.Window w : java.awt.Window.getWindows()) {
					if (w.isShowing() && w instanceof javax.swing.JDialog) {
						for (java.awt.Component c : ((javax.swing.JDialog) w).getContentPane().getComponents()) {
							if (c instanceof javax.swing.JFileChooser) {
								javax.swing.JFileChooser fc = (javax.swing.JFileChooser) c;
								SwingUtilities.invokeLater(() -> { fc.setSelectedFile(f); fc.approveSelection(); });
								return;
							}
						}
					}
				}
				try { Thread.sleep(100); } catch (InterruptedException e) { return; }
			}
		}).start();
	}

	/** Runs a job on the event thread, as a menu does, answering its chooser with f; closes the message dialog it then shows and returns that message, or null when none shows. */
	static Object messageOf(File f, Runnable job) throws Exception {
		// Dialogs already open are ignored, so only a message shown by this job is caught.
		java.util.List<java.awt.Window> earlier = java.util.List.of(java.awt.Window.getWindows());
		java.util.concurrent.CompletableFuture<Object> message = new java.util.concurrent.CompletableFuture<>();
		new Thread(() -> {
			while (!message.isDone()) {
				for (java.awt.Window w : java.awt.Window.getWindows())
					for (java.awt.Component c : w.isShowing() && w instanceof javax.swing.JDialog && !earlier.contains(w) ? ((javax.swing.JDialog) w).getContentPane().getComponents() : new java.awt.Component[0])
						if (c instanceof javax.swing.JOptionPane pane && message.complete(pane.getMessage())) SwingUtilities.invokeLater(w::dispose);
				try { Thread.sleep(100); } catch (InterruptedException e) { return; }
			}
		}).start();
		approveChooser(f);
		SwingUtilities.invokeAndWait(job);
		// Completes with null only when no message was caught while the job ran; this also stops
		// the watcher loop.
		message.complete(null);
		return message.join();
	}

	@Test
	void savesViewWithTracesAsTiff() throws Exception {
		mt = window(square());
		mt.tracingState.turnOnTracing(false);
		trace(2, 2, 6, 6);
		File f = dir.resolve("view.tif").toFile();
		// The chooser answer must be armed before saveAsTIFF, which waits for the user's choice.
		approveChooser(f);
		mt.ovolume[0].saveAsTIFF();
		ij.ImagePlus saved = new ij.ImagePlus(f.getPath());
		assertEquals(32, saved.getWidth());
		// (2, 4) lies on the left edge of the trace from (2, 2) to (6, 6), so it carries the red
		// trace colour.
		assertEquals(Color.red.getRGB() & 0xffffff, saved.getProcessor().getPixel(2, 4) & 0xffffff);
		// A background voxel is saved as the displayed gray, 51, not its stored 40.
		assertEquals(51, saved.getProcessor().getPixel(25, 25) & 0xff);
	}

	/**
	 * Two length bytes and then the characters; only the low length byte is set, so this holds for
	 * ASCII strings under 256 characters.
	 */
	static byte[] utf(String s) {
		byte[] b = new byte[s.length() + 2];
		b[1] = (byte) s.length();
		System.arraycopy(s.getBytes(), 0, b, 2, s.length());
		return b;
	}

	/**
	 * Scans left to right and copies bytes, writing `to` in place of each non-overlapping match.
	 * Adding from.length - 1, plus the loop's step, jumps past the match.
	 */
	static byte[] replace(byte[] in, byte[] from, byte[] to) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < in.length; i++) {
			if (i + from.length <= in.length && java.util.Arrays.equals(in, i, i + from.length, from, 0, from.length)) {
				out.write(to, 0, to.length);
				i += from.length - 1;
			}
			else out.write(in[i]);
		}
		return out.toByteArray();
	}

	@Test
	void shortTraceIsDeleted() throws Exception {
		mt = window(square());
		mt.tracingState.turnOnTracing(false);
		// The second press ends a trace that has only one step, so the trace is discarded and no
		// region is kept.
		mouse(MouseEvent.MOUSE_PRESSED, 5, 5, 0);
		mouse(MouseEvent.MOUSE_PRESSED, 6, 5, 0);
		assertEquals(0, mt.regionindex);
		assertNull(mt.region[0]);
	}

	@Test
	void eraseInsideAndOutsideTracesReachesSavedVolume() throws Exception {
		mt = window(square());
		mt.tracingState.turnOnTracing(false);
		trace(4, 4, 8, 8);
		// State 3 is the erasing mode this test uses. A click inside the plane-2 trace erases
		// inside it, and on plane 1 a click outside the trace erases outside it.
		mt.tracingState.setState(3);
		mouse(MouseEvent.MOUSE_PRESSED, 6, 6, 0);
		mt.setPlane(1);
		mt.tracingState.turnOnTracing(false);
		trace(12, 12, 16, 16);
		mt.tracingState.setState(3);
		mouse(MouseEvent.MOUSE_PRESSED, 25, 25, 0);
		File out = dir.resolve("erased").toFile();
		mt.saveVolume(out);
		byte[] saved = Files.readAllBytes(Path.of(out + ".img"));
		int plane = 2 * 32 * 32;
		// On plane 2 the inside and the outline corner (4, 4) are zeroed, (12, 6) outside keeps
		// 40, and plane 0 is untouched.
		assertEquals(0, saved[plane + 6 * 32 + 6]);
		assertEquals(0, saved[plane + 4 * 32 + 4]);
		assertEquals(40, saved[plane + 6 * 32 + 12]);
		assertEquals(40, saved[6 * 32 + 6]);
		plane = 32 * 32;
		// On plane 1 the bright voxel (17, 17) outside the trace is zeroed, while the inside and
		// the outline's own corner keep 200.
		assertEquals(0, saved[plane + 17 * 32 + 17]);
		assertEquals((byte) 200, saved[plane + 14 * 32 + 14]);
		assertEquals((byte) 200, saved[plane + 16 * 32 + 16], "the outline's far corner");
		// The saved header must match the one the volume was loaded with.
		assertTrue(new Header2(out.toString()).matches(mt.ovolume[0].myheader[0]));
	}

	@Test
	void wandOutlinesBrightSquare() throws Exception {
		mt = window(square());
		// State 5 with shift makes a press at (15, 15) outline the connected bright square; its
		// points span 10..19, so the bounds are 9 wide.
		mt.tracingState.setState(5);
		mouse(MouseEvent.MOUSE_PRESSED, 15, 15, InputEvent.SHIFT_DOWN_MASK);
		assertEquals(1, mt.regionindex);
		assertEquals(new Rectangle(10, 10, 9, 9), mt.permregion[0].getBounds());
		assertEquals(200, mt.wandFrame.minimum.getValue());
		// Lowering the wand minimum to 30 takes in the 40 background and redraws the same trace
		// around the whole 32x32 plane.
		SwingUtilities.invokeAndWait(() -> mt.wandFrame.minimum.setValue(30));
		assertEquals(new Rectangle(0, 0, 31, 31), mt.permregion[0].getBounds());
	}

	@Test
	void eightBitSeriesShowsAndSavesItsContrasts() throws Exception {
		String a = writeVolume(dir, "s1", 8, 8, 2, (x, y, z) -> 100);
		String b = writeVolume(dir, "s2", 8, 8, 2, (x, y, z) -> 200);
		mt = new MultiTracer();
		SwingUtilities.invokeAndWait(() -> mt.setVisible(true));
		// Two same-sized volumes load as one series, which opens a graph frame.
		GrayDataVolumes series = (GrayDataVolumes) mt.loadVolume(new String[] { a, b }, false, 0, 0, false, false);
		assertNotNull(series.graphFrame);
		mt.setEndX(mt.insets.left + 3);
		mt.setEndY(mt.insets.top + 3);
		// Picks voxel (3, 3), filling values with each volume's intensity there.
		mt.orthoize();
		assertArrayEquals(new double[] { 100, 200 }, series.values);
		series.contrasts[0] = 1;
		series.contrasts[1] = 1;
		mt.recomputeContrast();
		assertEquals(255, series.getInterpImage(0).getRaster().getSample(0, 0, 0));
		series.contrasts[0] = 0.5;
		series.contrasts[1] = 0.5;
		File out = dir.resolve("mean").toFile();
		// With both contrasts at 0.5, the first saved voxel is the mean 150 times the series
		// scale, rounded.
		mt.saveVolume(out);
		assertEquals((int) (150 * series.getScale() + .5), Files.readAllBytes(Path.of(out + ".img"))[0] & 0xff);
		series.clean();
	}

	@Test
	void sixteenBitSeriesSavedWithContrastsReopensWithTheValuesWritten() throws Exception {
		String[] names = new String[2];
		for (int f = 0; f < 2; f++) {
			names[f] = dir.resolve("t" + f).toString();
			Header2 h = new Header2((short) 16, (short) 3, (short) 1, (short) 1, 1f, 1f, 1f);
			h.glmax = 4095;
			h.saveHeader(new File(names[f]));
			Files.write(Path.of(names[f] + ".img"), java.nio.ByteBuffer.allocate(6).putShort((short) 100).putShort((short) 1500).putShort((short) 2000).array());
		}
		mt = new MultiTracer();
		SwingUtilities.invokeAndWait(() -> mt.setVisible(true));
		// Each of the two 16-bit files holds the big-endian values 100, 1500 and 2000 in a 3x1x1
		// volume.
		mt.loadVolume(names, false, 0, 0, false, false);
		File out = dir.resolve("saved").toFile();
		mt.saveVolume(out);
		mt.ovolume[0].clean();
		ShortGrayDataVolumes saved = (ShortGrayDataVolumes) DataVolumes.getInstance(new String[] { out.toString() }, null, null, "saved", false, false);
		// 65535 / 2000 maps 100, 1500 and 2000 to 3277.25, 49151.75 and 65535.5
		for (short x = 0; x < 3; x++) assertEquals(new int[] { 3277, 49151, 65535 }[x], saved.getVolumeValue(0, new short[] { x, 0, 0 }));
	}

	/**
	 * Assigns mt so that close() disposes this window.
	 */
	GrayDataVolumes series() throws Exception {
		mt = new MultiTracer();
		SwingUtilities.invokeAndWait(() -> mt.setVisible(true));
		return (GrayDataVolumes) mt.loadVolume(new String[] { writeVolume(dir, "s1", 8, 8, 2, (x, y, z) -> 100), writeVolume(dir, "s2", 8, 8, 2, (x, y, z) -> 200) }, false, 0, 0, false, false);
	}

	@Test
	void contrastFileFailuresAreShownAndLeaveTheContrasts() throws Exception {
		GrayDataVolumes series = series();
		ContrastFrame cf = series.contrastFrame;
		// Saving into a missing directory, loading a missing file, and loading a list with a
		// non-number line must each show a message. None of them may change the starting contrasts
		// of 0.5 and 0.5.
		assertNotNull(messageOf(dir.resolve("none/c.txt").toFile(), () -> cf.new ListSaver().actionPerformed(null)));
		assertNotNull(messageOf(dir.resolve("none.txt").toFile(), () -> cf.new ListLoader().actionPerformed(null)));
		File bad = Files.writeString(dir.resolve("bad.txt"), "0.25\n0.75\nend\n").toFile();
		assertNotNull(messageOf(bad, () -> cf.new ListLoader().actionPerformed(null)));
		assertArrayEquals(new double[] { 0.5, 0.5 }, series.contrasts);
		Files.writeString(bad.toPath(), "0.25\n0.75\n");
		approveChooser(bad);
		// A valid list loads without any message, so the chooser answer alone is enough.
		cf.new ListLoader().actionPerformed(null);
		assertArrayEquals(new double[] { 0.25, 0.75 }, series.contrasts);
		series.clean();
	}

	@Test
	void graphSaveFailuresAreShown() throws Exception {
		GrayDataVolumes series = series();
		GraphFrame g = series.graphFrame;
		File none = dir.resolve("none/g").toFile();
		// Every saver reports a missing directory; /dev/full opens but refuses writes, so the
		// plain saver must also report a failed write.
		assertNotNull(messageOf(none, () -> g.new DataSaver().actionPerformed(null)));
		assertNotNull(messageOf(none, () -> g.new NormalizedDataSaver().actionPerformed(null)));
		assertNotNull(messageOf(none, () -> g.new Saver().actionPerformed(null)));
		assertNotNull(messageOf(new File("/dev/full"), () -> g.new Saver().actionPerformed(null)));
		series.clean();
	}

	@Test
	void looksAroundPlanesOrientationsAndViews() throws Exception {
		// A 32x16x8 box holding data only on planes 3 to 5.
		mt = window(writeVolume(dir, "box", 32, 16, 8, (x, y, z) -> z >= 3 && z <= 5 ? 90 : 0));
		mt.setPlane(7);
		assertEquals(7, mt.tracker.getPlaneNumber());
		// Plane 8 is past the last plane, so the window stays on 7.
		mt.setPlane(8);
		assertEquals(7, mt.tracker.getPlaneNumber());
		mt.setPlane(mt.ovolume[0].getFirstDataPlane());
		assertEquals(3, mt.tracker.getPlaneNumber());
		mt.setPlane(mt.ovolume[0].getLastDataPlane());
		assertEquals(5, mt.tracker.getPlaneNumber());
		mt.setEndX(mt.insets.left + 20);
		mt.setEndY(mt.insets.top + 9);
		// Choosing (20, 9) moves the second tracker to plane 9 and the third to plane 20.
		mt.orthoize();
		assertEquals(9, mt.ovolume[0].tracker[1].getPlaneNumber());
		assertEquals(20, mt.ovolume[0].tracker[2].getPlaneNumber());
		// Orientation 3 shows an 8-wide, 32-high view.
		mt.setOrientation(3);
		assertEquals(8, mt.tracker.getWidth());
		assertEquals(32, mt.tracker.getHeight());
		for (int method = 0; method < 4; method++) {
			mt.setInterpolation(method);
			// Zoom 1.5 on the 8-wide view gives 12 pixels under each of the four interpolation
			// methods.
			mt.setZoom(1.5);
			assertEquals(12, mt.ovolume[0].getInterpImage(0).getWidth());
			assertEquals(method, mt.selectedinterp[0]);
		}
	}

	@Test
	void mergesNewTraceIntoSelected() throws Exception {
		mt = window(square());
		mt.tracingState.turnOnTracing(false);
		trace(2, 2, 10, 10);
		// Tracing with true merges the new outline into the selected one. The count stays 1, the
		// state returns to 1, and the bounds become the union, 2..14.
		mt.tracingState.turnOnTracing(true);
		trace(6, 6, 14, 14);
		assertEquals(1, mt.regionindex);
		assertEquals(1, mt.tracingState.getState());
		assertEquals(new Rectangle(2, 2, 12, 12), mt.permregion[0].getBounds());
	}

	@Test
	void tabletTracesWithThePen() throws Exception {
		mt = window(square());
		// The item event on the tablet checkbox switches the adapter and clears the freehand
		// choice. The same mouse path must still make one trace.
		SwingUtilities.invokeAndWait(() -> mt.selectTabletAdapter.dispatchEvent(new java.awt.event.ItemEvent(mt.selectTabletAdapter,
			java.awt.event.ItemEvent.ITEM_STATE_CHANGED, "Tablet", java.awt.event.ItemEvent.SELECTED)));
		assertTrue(mt.selectTabletAdapter.getState());
		assertFalse(mt.selectFreehandAdapter.getState());
		mt.tracingState.turnOnTracing(false);
		trace(3, 3, 9, 9);
		assertEquals(1, mt.regionindex);
	}

	@Test
	void replacesInsideTraceFromClickedTile() throws Exception {
		mt = window(square());
		// Tile 1 holds a constant 77, and tiles 2 to 4 hold 99.
		mt.loadVolume(new String[] { writeVolume(dir, "other", 32, 32, 4, (x, y, z) -> 77) }, false, 0, 0, false, false);
		for (int t = 2; t <= 4; t++) mt.loadVolume(new String[] { writeVolume(dir, "t" + t, 32, 32, 4, (x, y, z) -> 99) }, false, 0, 0, false, false);
		mt.tracingState.turnOnTracing(false);
		trace(12, 12, 16, 16);
		mt.tracingState.setState(3);
		// The inside of the trace on plane 2 is erased first, then state 4 fills it from whichever
		// tile is clicked. Tiles are 33 pixels apart, so x = 33 + 14 lands on (14, 14) of tile 1.
		mouse(MouseEvent.MOUSE_PRESSED, 14, 14, 0);
		mt.tracingState.setState(4);
		mouse(MouseEvent.MOUSE_PRESSED, 4 * 33 + 14, 14, 0); // right of the row's last tile, not on tile 4
		mouse(MouseEvent.MOUSE_PRESSED, 33 + 14, 14, 0);
		mt.setPlane(1);
		mt.setPlane(2);
		File out = dir.resolve("replaced").toFile();
		mt.saveVolume(out);
		byte[] saved = Files.readAllBytes(Path.of(out + ".img"));
		// The erased voxel (14, 14) of plane 2 now holds tile 1's 77.
		assertEquals(77, saved[2 * 32 * 32 + 14 * 32 + 14]);
	}

	@Test
	void clearsToEndAndFromStart() throws Exception {
		mt = window(square());
		mt.setPlane(3);
		// From plane 3 it clears to the end, and from plane 0 it clears from the start. So planes
		// 0 and 3 become zero while planes 1 and 2 keep their 40 background.
		mt.clear(true);
		mt.setPlane(0);
		mt.clear(false);
		File out = dir.resolve("cleared").toFile();
		mt.saveVolume(out);
		byte[] saved = Files.readAllBytes(Path.of(out + ".img"));
		int plane = 32 * 32;
		assertEquals(0, saved[0]);
		assertEquals(40, saved[plane]);
		assertEquals(40, saved[2 * plane + plane - 1]);
		assertEquals(0, saved[3 * plane + 15 * 32 + 15]);
	}

	@Test
	void contrastPerVolumeAndThroughMaster() throws Exception {
		String base = square();
		mt = window(base);
		// The same base loaded again fills tile 1, giving two volumes to tie to the master panel.
		mt.loadVolume(new String[] { base }, false, 0, 0, false, false);
		ScalingPanel own = mt.ovolume[0].scalingPanel;
		SwingUtilities.invokeAndWait(() -> { own.contrastness.setText("100"); own.contrastness.postActionEvent(); });
		assertEquals(100, mt.ovolume[0].getContrastOffset());
		// With an offset of 100, the 40 background displays as 1.
		assertEquals(1, mt.ovolume[0].getInterpImage(0).getRaster().getSample(0, 0, 0));
		// Add-all ticks each volume's use-master box, so the master's offset of 20 reaches both;
		// remove-all unticks them.
		SwingUtilities.invokeAndWait(() -> mt.masterScalingPanel.addAllButton.doClick());
		assertTrue(mt.ovolume[1].scalingPanel.useMasterCheckBox.isSelected());
		SwingUtilities.invokeAndWait(() -> { mt.masterScalingPanel.contrastness.setText("20"); mt.masterScalingPanel.contrastness.postActionEvent(); });
		assertEquals(20, mt.ovolume[0].getContrastOffset());
		assertEquals(20, mt.ovolume[1].getContrastOffset());
		SwingUtilities.invokeAndWait(() -> mt.masterScalingPanel.removeAllButton.doClick());
		assertFalse(mt.ovolume[0].scalingPanel.useMasterCheckBox.isSelected());
	}

	@Test
	void restrictsDisplayToSelectedStructure() throws Exception {
		mt = window(square());
		mt.tracingState.turnOnTracing(false);
		trace(2, 2, 8, 8);
		// Choosing "hippocampus" makes it structure 1. The first trace keeps structure 0, and the
		// next trace is tagged 1.
		SwingUtilities.invokeAndWait(() -> mt.structureComboBox.setSelectedItem("hippocampus"));
		assertEquals(1, mt.structureComboBox.getSelectedIndex());
		assertEquals("hippocampus", mt.structureNames[0][1]);
		trace(12, 12, 18, 18);
		assertEquals(1, mt.permregion[1].getIndex());
		mt.restrictDisplay = true;
		// With restrictDisplay set, only traces of the selected structure are rebuilt into region.
		mt.rebuildRegions();
		assertNull(mt.region[0]);
		assertNotNull(mt.region[1]);
		java.awt.image.BufferedImage shown = new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
		mt.tracification = 3;
		SwingUtilities.invokeAndWait(() -> mt.drawingCanvas.paint(shown.getGraphics()));
		// A pixel one in from the second trace's corner is painted in structure 1's colour.
		assertEquals(mt.colorOf(1).getRGB(), shown.getRGB(12 + mt.insets.left + 1, 12 + mt.insets.top + 1));
	}

	@Test
	void closesVolumeClean() throws Exception {
		mt = window(square());
		// Closing the only volume empties tile 0, drops the tracker, and leaves only the master
		// tab.
		mt.closeVolume();
		assertFalse(mt.ofileisloaded[0]);
		assertNull(mt.tracker);
		assertEquals(1, mt.scalingPane.getTabCount());
	}

	@Test
	void opensChosenVolumesOfA4DFile() throws Exception {
		String base = writeVolume(dir, "fmri", 4, 4, 2 * 3, (x, y, z) -> 10 + z / 2);
		java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(Files.readAllBytes(Path.of(base + ".hdr")));
		// Rewrites the shorts at header bytes 46 and 48, the Analyze dimensions for planes and
		// volumes, so the six planes read as three volumes of two planes. Voxels on planes 2z and
		// 2z + 1 hold 10 + z.
		h.putShort(46, (short) 2).putShort(48, (short) 3);
		Files.write(Path.of(base + ".hdr"), h.array());
		mt = new MultiTracer();
		SwingUtilities.invokeAndWait(() -> mt.setVisible(true));
		// Asks for volumes 1 and 2, so two contrasts exist, each volume has 2 planes, and voxel
		// (0, 0) gives 11 and 12.
		GrayDataVolumes dv = (GrayDataVolumes) mt.loadVolume(new String[] { base }, true, 1, 2, false, false);
		assertEquals(2, dv.contrasts.length);
		assertEquals(2, dv.tracker[0].z_dim);
		mt.setEndX(mt.insets.left);
		mt.setEndY(mt.insets.top);
		mt.orthoize();
		assertArrayEquals(new double[] { 11, 12 }, dv.values);
		dv.clean();
	}
}
