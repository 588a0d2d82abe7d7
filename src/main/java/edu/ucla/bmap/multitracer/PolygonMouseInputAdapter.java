package edu.ucla.bmap.multitracer;

import java.awt.event.MouseEvent;

/**
 * Handle the Polygon tool: each click adds a vertex, and a double-click or an Alt click closes the
 * trace the way the freehand tool does. The choice of EditPointMenu turns clicks and drags into
 * point edits instead.
 */
public class PolygonMouseInputAdapter extends FreehandMouseInputAdapter {

    private AddNewPoints addNewPoints;
    private DeletePoint deletePoint;
    private MovePoint movePoint;
    // Last pointer position, where the edit-point menu opens.
    private int lastX;
    private int lastY;

    public PolygonMouseInputAdapter(MultiTracer theMultiTracer) {

        super(theMultiTracer);
        addNewPoints = new AddNewPoints(theMultiTracer);
        deletePoint = new DeletePoint(theMultiTracer);
        movePoint = new MovePoint(theMultiTracer);
    }

    /**
     * Called by EditPointKeyAdapter when Shift is pressed.
     */
    public void showEditPointMenu() {
        mt.editPointMenu.show(mt.drawingCanvas, lastX, lastY);
    }

    /**
     * While tracing, the edge to the pointer is shown and no point is added.
     */
    public void mouseMoved(MouseEvent e) {
        lastX = e.getX();
        lastY = e.getY();
        if (mt.traceon) {
            mt.setEndX(lastX);
            mt.setEndY(lastY);
            mt.repaint();
        } else {
            super.mouseMoved(e);
        }
    }

    public void mousePressed(MouseEvent e) {

        if (mt.ofileisloaded[0] == false) {
            return;
        }

        switch (mt.editPointMode) {

        case "Add new point":
            addNewPoints.addPoint(e);
            break;

        case "Delete point":
            deletePoint.deletePoint(e);
            break;

        case "Move point":
            break;

        default:
            // Only the first press of a double-click adds its vertex; the second closes the trace.
            // Without a trace in progress the freehand press starts one, or erases, replaces or
            // uses the wand.
            if (mt.traceon && e.getClickCount() < 2 && !e.isAltDown() && !(pka != null && pka.isAltPressed())) {
                mt.region[mt.regionindex].addPoint(e.getX(), e.getY());
                mt.setEndX(e.getX());
                mt.setEndY(e.getY());
                drawPoint(e.getX(), e.getY());
                mt.repaint();
            } else {
                super.mousePressed(e);
            }
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (mt.editPointMode.equals("Move point")) {
            movePoint.move_mouseDragged(e);
        }
    }

    /**
     * Unlike the freehand tool, a release adds no point.
     */
    public void mouseReleased(MouseEvent e) {
        if (mt.editPointMode.equals("Move point")) {
            movePoint.setAlreadyMoving(false);
        }
    }

}
