package edu.ucla.bmap.multitracer;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

/**
 * Handle the Freehand tool.
 */
public class FreehandMouseInputAdapter extends MultitracerMouseInputAdapter {

    private int    aStartX;
    private int    aStartY;
    private int    aEndX;
    private int    aEndY;
    private int    aGenesisX;
    private int    aGenesisY;


    public FreehandMouseInputAdapter(MultiTracer theMultiTracer) {

        super(theMultiTracer);
    }

    /**
     * MouseMotion Listener
     */

    public void mouseMoved(MouseEvent e) {
        /* add this event's (x,y) to the current polygon */
        if (mt.traceon) {

            // While tracing, the previous end point becomes the new start and the mouse position
            // becomes the new end. The segment is painted, and the point is appended to the open
            // region at mt.regionindex.
            aEndX = mt.getEndX();
            aEndY = mt.getEndY();

            mt.setStartX(aEndX);
            mt.setStartY(aEndY);
            aEndX = e.getX();
            aEndY = e.getY();
            mt.setEndX(aEndX);
            mt.setEndY(aEndY);

            Graphics g = mt.getGraphics ();
            if (g != null) {
                try {
                    /* paint directly so the trace follows the mouse */
                    mt.paint (g);
                } finally {

                    // Disposed in finally because this Graphics comes from getGraphics and is not
                    // reused.
                    g.dispose();
                }
            }

            mt.region[mt.regionindex].addPoint(aEndX, aEndY);

        } else {
            // When not tracing, with an image loaded, only the end point moves and orthoize is
            // called; no point is added.
            if (mt.ofileisloaded[0]) {

                /* show a one pixel path as mouse moves */
                aEndX = e.getX();
                mt.setEndX(aEndX);
                aEndY = e.getY();
                mt.setEndY(aEndY);
                mt.orthoize();
            }
        }
    }


    /**
     * MouseListener Listener
     */

    public void mousePressed (MouseEvent e) {

        if (mt.ofileisloaded[0] == false) {
            return;
        }

        // 0 ignores the press, 1 and 2 trace, 3 erases, 4 replaces, 5 uses the wand. Any other
        // value does nothing.
        switch (mt.tracingState.getState()) {

        case 0:
            return;

        case 1:
        case 2:

            /*
             * A press while tracing ends the trace; otherwise a new trace starts.
             */

            aGenesisX = mt.getGenesisX();
            aGenesisY = mt.getGenesisY();
            // A press while tracing closes the trace: the last segment runs from the end point
            // back to the genesis point.
            if (mt.traceon) {

                mt.traceon = false;
                mt.setStartX(mt.getEndX());
                mt.setStartY(mt.getEndY());
                mt.setEndX(aGenesisX);
                mt.setEndY(aGenesisY);

                // Scroll offsets are negated so that subtracting them below adds the scrolled
                // distance.
                int translateStartX = -mt.scrollPane.getHValue();
                int translateStartY = -mt.scrollPane.getVValue();

                /*
                 * Now Translate the trace so it lies in the draw_one_canvas
                 * array coordinates.
                 */

                int startBlockX;
                int startBlockY;
                // The view is tiled in blocks of tracker width+1 by height+1 pixels, and the block
                // holding the genesis point is chosen. E.g. with insets.left 4, no scroll and
                // width 255, x = 600 gives (600-4)/256 = 2. translateStartX becomes 512, so the
                // region shifts left by 512.
                startBlockX = (aGenesisX - mt.insets.left - translateStartX) / (1 + mt.tracker.getWidth());
                startBlockY = (aGenesisY - mt.insets.top - translateStartY) / (1 + mt.tracker.getHeight());

                translateStartX = translateStartX + (startBlockX * (1 + mt.tracker.getWidth()));
                translateStartY = translateStartY + (startBlockY * (1 + mt.tracker.getHeight()));

                mt.region[mt.regionindex].translate(-translateStartX, -translateStartY);
                mt.polygondone = true;


                /*
                 * Check that new trace has less than 3 points (thus delete it)
                 * If not, save it permanently.
                 * Check that new trace is not on top of a previously existing one (then warn)
                 */
                if (mt.tracingState.getState() != 2) {

                    // A trace under 3 points is discarded. regionindex is not advanced, so the
                    // next trace reuses the slot. The message runs on a new thread, so this
                    // handler returns without waiting. The early return also skips setting
                    // contoursNeedSaving.
                    if (mt.region[mt.regionindex].npoints < 3) {

                        mt.region[mt.regionindex] = null;
                        mt.newimage = true;
                        Runnable gui = new RunnableErrorMessage ("Your trace was deleted because it had less than 3 points.");
                        new Thread (gui).start();
                        return;

                    } else {
                        /* official end of permregion. New region index may rise. */
                        mt.selectedregionindex = mt.regionindex;
                        mt.regionindex++;
                        /* Create new bigger arrays for region/permregion if they're full. */

                        if (mt.regionindex == mt.permregion.length) {
                            PermanentPolygon [] permpolytmp = new PermanentPolygon [mt.permregion.length + 10];
                            LabelledPolygon [] polytmp = new LabelledPolygon [mt.permregion.length + 10];
                            for (short i = 0; i < mt.regionindex; i++) {
                                permpolytmp[i] = mt.permregion[i];
                                polytmp[i] = mt.region[i];
                            }
                            mt.permregion = permpolytmp;
                            mt.region = polytmp;
                        }




                        /*
                         * Check that new trace is not on top of a previously existing one (then warn)
                         */

                        boolean overlapfound = false;
                        // A trace overlaps when any earlier non-null region has the same label
                        // index. The warning also requires warnAboutMultipleTraces.
                        int lastregionindex = mt.region[mt.regionindex - 1].getIndex();

                        for (short i = 0; i < (mt.regionindex - 1); i++) {
                            if (mt.region[i] != null) {
                                if (mt.region[i].getIndex() == lastregionindex) {
                                    overlapfound = true;
                                    break;
                                }
                            }
                        }

                        if (overlapfound == true && mt.warnAboutMultipleTraces) {
                            showWarning();
                        }

                        mt.repaint();
                        mt.newimage = true;
                        // The permanent copy is made from the translated region, with the current
                        // plane and the insets.
                        mt.permregion[mt.regionindex - 1] = new PermanentPolygon (mt.region[mt.regionindex - 1],
                                                                                  mt.tracker.getPlaneNumber(),
                                                                                  mt.tracker,
                                                                                  mt.insets.left,
                                                                                  mt.insets.top);
                   }

                }
                else {
                   mergeTraces();
                }


                /*
                 * CONTOURS MODIFIED
                 */
                mt.contoursNeedSaving = true;

            } else {

                /*
                 * Start a human trace from the genesis point
                 */
                startTrace (e);
            }
            break;

        case 3:
            doErase (e);
            break;

        case 4:
            doReplace (e);
            break;

        case 5:
            doWand (e);
            break;
        }


    }


    /**
     * MouseListener Listener
     */

    public void mouseReleased (MouseEvent e) {

        /* save this last point permanently */

        if (mt.traceon) {

            // Releasing the mouse while tracing makes the release point the genesis, start and end
            // point, and appends it to the region. Later segments start here, and closing the
            // trace returns here.
            mt.setGenesisX (e.getX());
            mt.setStartX (e.getX());
            mt.setEndX (e.getX());
            mt.setGenesisY (e.getY());
            mt.setStartY (e.getY());
            mt.setEndY (e.getY());
            mt.region[mt.regionindex].addPoint (mt.getStartX(), mt.getStartY());
        }
    }

}
