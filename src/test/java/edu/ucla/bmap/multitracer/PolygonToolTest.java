/*
 * Drives the polygon tool of a packed but unshown window on an all-zero 32x32x4 volume, calling
 * the mouse adapter directly on the test thread. Setup turns tracing on, chooses "Polygon" and
 * then calls setMouseAdapter, which installs that choice. The tests check that each trace in
 * region, held in click coordinates, and its permanent polygon stay in step while points are
 * added, deleted and moved through the edit modes.
 */
package edu.ucla.bmap.multitracer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the Polygon tool through the listener MultiTracer installs. */
class PolygonToolTest {

	/**
	 * Corners in click coordinates; the permanent polygon holds each one 2 less, the offset the
	 * left and top insets take here.
	 */
	private static final int[][] SQUARE = { {5, 5}, {25, 5}, {25, 25}, {5, 25} };

	private MultiTracer mt;

	@BeforeEach
	void open(@TempDir Path dir) throws Exception {
		String base = dir.resolve("vol").toString();
		new Header2((short) 8, (short) 32, (short) 32, (short) 4, 1f, 1f, 1f).saveHeader(new File(base));
		Files.write(Path.of(base + ".img"), new byte[32 * 32 * 4]);
		mt = new MultiTracer();
		mt.pack();
		mt.loadVolume(new String[] { base }, false, 0, 0, false, false);
		mt.tracingState.turnOnTracing(false);
		mt.setWhichMouseAdapterIsChoosen("Polygon");
		mt.setMouseAdapter();
	}

	@AfterEach
	void close() {
		mt.dispose();
	}

	private void mouse(int id, int x, int y, int clicks) {
		// Clicks are passed through unchanged; the count of 2 is what closes a polygon. Any
		// unmatched id is sent as a drag.
		MouseEvent e = new MouseEvent(mt.drawingCanvas, id, 0, 0, x, y, clicks, false);
		if (id == MouseEvent.MOUSE_PRESSED) mt.mouseAdapter.mousePressed(e);
		else if (id == MouseEvent.MOUSE_RELEASED) mt.mouseAdapter.mouseReleased(e);
		else if (id == MouseEvent.MOUSE_MOVED) mt.mouseAdapter.mouseMoved(e);
		else mt.mouseAdapter.mouseDragged(e);
	}

	private void click(int x, int y, int clicks) {
		mouse(MouseEvent.MOUSE_PRESSED, x, y, clicks);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, clicks);
	}

	/** Clicks the square's corners, moving between them, and double-clicks the last one. */
	private void traceSquare() {
		for (int[] p : SQUARE) {
			// Each move is offset from the corner it precedes, so the point count shows that
			// moving adds no point.
			mouse(MouseEvent.MOUSE_MOVED, p[0] + 1, p[1] + 2, 0);
			click(p[0], p[1], 1);
		}
		assertEquals(4, mt.region[mt.regionindex].npoints, "moving and releasing add no point");
		// Double-clicking the last corner closes the polygon without a fifth point.
		click(5, 25, 2);
	}

	/** region[k] and permregion[k] hold the same points, the latter relative to the insets. */
	private void assertSame(int k, int npoints) {
		assertEquals(npoints, mt.region[k].npoints);
		assertEquals(npoints, mt.permregion[k].npoints);
		for (int i = 0; i < npoints; i++) {
			assertEquals(mt.region[k].xpoints[i] - mt.insets.left, mt.permregion[k].xpoints[i]);
			assertEquals(mt.region[k].ypoints[i] - mt.insets.top, mt.permregion[k].ypoints[i]);
		}
	}

	@Test
	void fourClicksAndADoubleClickMakeAFourPointPolygon() {
		traceSquare();
		assertFalse(mt.traceon);
		assertEquals(1, mt.regionindex);
		assertSame(0, 4);
		for (int i = 0; i < 4; i++) {
			assertEquals(SQUARE[i][0] - 2, mt.permregion[0].xpoints[i]);
			assertEquals(SQUARE[i][1] - 2, mt.permregion[0].ypoints[i]);
		}
	}

	@Test
	void addingDeletingAndMovingAPointEditTheTraceAndItsPermanentPolygon() {
		traceSquare();
		mt.setEditPointMode("Add new point");
		// A click at (15, 4), near the top edge, becomes point 1. Deleting near (25, 25) shifts
		// (5, 25) to index 3, and dragging from near (5, 5) moves point 0 to (9, 10).
		click(15, 4, 1);
		assertSame(0, 5);
		assertEquals(15, mt.region[0].xpoints[1]);
		mt.setEditPointMode("Delete point");
		click(24, 24, 1);
		assertSame(0, 4);
		assertEquals(5, mt.region[0].xpoints[3]);
		mt.setEditPointMode("Move point");
		mouse(MouseEvent.MOUSE_DRAGGED, 6, 6, 0);
		mouse(MouseEvent.MOUSE_DRAGGED, 9, 10, 0);
		mouse(MouseEvent.MOUSE_RELEASED, 9, 10, 0);
		assertSame(0, 4);
		assertEquals(9, mt.region[0].xpoints[0]);
		assertEquals(10, mt.region[0].ypoints[0]);
		// With no edit mode, a click starts a new trace with one point.
		mt.setEditPointMode("No choice");
		click(5, 5, 1);
		assertEquals(1, mt.regionindex, "No choice draws again");
		assertEquals(1, mt.region[1].npoints);
	}

	@Test
	void addedPointJoinsTheNeighbourAcrossTheNegativeXAxisAndNoTraceIsNoEdit() {
		// With no trace present, none of the edit modes may create one.
		for (String mode : new String[] { "Add new point", "Delete point", "Move point" }) {
			mt.setEditPointMode(mode);
			click(15, 15, 1);
			mouse(MouseEvent.MOUSE_DRAGGED, 15, 15, 0);
			mouse(MouseEvent.MOUSE_DRAGGED, 16, 16, 0);
			mouse(MouseEvent.MOUSE_RELEASED, 16, 16, 0);
			assertEquals(0, mt.regionindex);
		}
		mt.setEditPointMode("No choice");
		// the neighbours of (15, 15) lie at angles near pi and pi / 4, the click near -pi
		for (int[] p : new int[][] { {25, 5}, {5, 16}, {15, 15}, {25, 25} }) click(p[0], p[1], 1);
		click(25, 25, 2);
		mt.setEditPointMode("Add new point");
		// The point (10, 14) is inserted between (5, 16) and (15, 15), giving x values 25, 5, 10,
		// 15, 25.
		click(10, 14, 1);
		assertSame(0, 5);
		assertArrayEquals(new int[] { 25, 5, 10, 15, 25 }, java.util.Arrays.copyOf(mt.region[0].xpoints, 5));
	}

	@Test
	void editingWorksWithATraceOnAnotherPlane() {
		traceSquare();
		// The second square sits on the next plane, so slot 0, which is off-plane, is empty.
		// Deleting (25, 5) edits only trace 1 and leaves trace 0 its four points.
		mt.setPlane(mt.tracker.getPlaneNumber() + 1);
		traceSquare();
		assertNull(mt.region[0]);
		mt.setEditPointMode("Delete point");
		click(25, 5, 1);
		assertSame(1, 3);
		assertEquals(mt.tracker.getPlaneNumber(), mt.permregion[1].getPlane());
		assertEquals(4, mt.permregion[0].npoints);
	}
}
