/*
 * Inserts a clicked point into an existing trace polygon held by the MultiTracer. addPoint turns
 * the mouse event into a point, and insertNewPoint finds the nearest vertex and its region.
 * getSecondPointOfTrace then picks which neighbour the new point goes beside and stores that
 * choice in the predecessor and successor fields. insertNewPoint rebuilds the polygon with the
 * point spliced in, replaces both region and permregion entries, and repaints.
 * getSecondPointOfTrace reads the region and vertex fields, so it gives a meaningful result only
 * after insertNewPoint has set them.
 */
package edu.ucla.bmap.multitracer;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * 
 * To add new points to an existing trace
 */
public class AddNewPoints extends EditPointsOfATrace {

  private Point2D selectedPoint;

  /**
   * Filled by getIndexOfClosestPoint: element 0 is the nearest vertex index and element 1 the
   * index of its region.
   */
  int[] indexOfClosestPoint = new int[2];

  private int addPointRegionindex;

  private int addPointIndexClosestPoint;

  /**
   * The new point is placed between these two vertex indices. Equal values mark an end: both 0
   * puts it before vertex 0, and both npoints-1 appends it after the last vertex.
   */
  private int addPointPredecessor;

  private int addPointSuccessor;

  public AddNewPoints(MultiTracer multiTracer) {
    super(multiTracer);
  }

  /**
   * Insert new points to an existing trace
   * 
   * @param evt
   */
  public void addPoint(MouseEvent evt) {
    selectedPoint = getSelectedPoint(evt);
    insertNewPoint(selectedPoint);
    // Flags the contours as unsaved.
    mt.contoursNeedSaving = true;
  }

  /**
   * Insert a new point to an existing trace
   * 
   * 
   * @param selectedPoint
   */
  public void insertNewPoint(Point2D selectedPoint) {
    int xVal = (int) selectedPoint.getX();
    int yVal = (int) selectedPoint.getY();

    indexOfClosestPoint = getIndexOfClosestPoint(selectedPoint);
    addPointIndexClosestPoint = indexOfClosestPoint[0];
    addPointRegionindex = indexOfClosestPoint[1];
    // With no point in the searched regions there is no trace to add to.
    if (addPointRegionindex == Integer.MAX_VALUE) return;

    getSecondPointOfTrace(selectedPoint);

    int nPoints = mt.region[addPointRegionindex].npoints;
    // The rebuilt polygon keeps the old region's label index, so only its vertices change.
    LabelledPolygon movedPointRegion = new LabelledPolygon(
            mt.region[addPointRegionindex].getIndex());

    // Copies vertices up to and including the predecessor. The loop is skipped entirely when the
    // point goes before vertex 0. For example, with 5 vertices, predecessor 2 and successor 3 give
    // the order 0, 1, 2, new, 3, 4.
    for (int i = 0; i <= addPointPredecessor; i++) {
      if ((addPointPredecessor == 0) && (addPointSuccessor == 0))
        break;
      movedPointRegion.addPoint(mt.region[addPointRegionindex].xpoints[i],
              mt.region[addPointRegionindex].ypoints[i]);
    }
    // add the selected point to the movedpoint polygon
    movedPointRegion.addPoint(xVal, yVal);
    // Copies from the successor onward. When appending, the first loop has already copied every
    // vertex, so this loop stops at once.
    for (int i = addPointSuccessor; i < nPoints; i++) {
      if ((addPointPredecessor == nPoints - 1)
              && (addPointSuccessor == nPoints - 1))
        break;
      movedPointRegion.addPoint(mt.region[addPointRegionindex].xpoints[i],
              mt.region[addPointRegionindex].ypoints[i]);
    }

    mt.region[addPointRegionindex] = movedPointRegion;
    // permregion is rebuilt from the new polygon for the current plane, keeping both arrays in
    // step.
    mt.permregion[addPointRegionindex] = new PermanentPolygon(
            mt.region[addPointRegionindex], mt.tracker.getPlaneNumber(),
            mt.tracker, mt.insets.left, mt.insets.top);
    mt.polygondone = true;
    mt.newimage = true;
    mt.repaint();
  }

  /**
   * identifying the second point of the closest line from the trace
   * 
   * @param workingPoint
   */
  public void getSecondPointOfTrace(Point2D workingPoint) {
    int selectedX, selectedY;
    int xVal = (int) workingPoint.getX();
    int yVal = (int) workingPoint.getY();
    int workingPointX = mt.region[addPointRegionindex].xpoints[addPointIndexClosestPoint];
    int workingPointY = mt.region[addPointRegionindex].ypoints[addPointIndexClosestPoint];
    // At the first vertex there is only one neighbour. The click direction is compared with the
    // direction continuing past the end and with the direction toward vertex 1. For example, with
    // vertex 0 at (0,0), vertex 1 at (10,0) and a click at (-5,1), the click angle is about π-0.2.
    // The outward angle is π and the inward angle is 0, so the outward difference of 0.2 wins and
    // the point is prepended.
    if (addPointIndexClosestPoint == 0) {
      selectedX = mt.region[addPointRegionindex].xpoints[1];
      selectedY = mt.region[addPointRegionindex].ypoints[1];
      double clickedSlope = Math.atan2(yVal - workingPointY, xVal
          - workingPointX);
      double selectedSlope = Math.atan2(selectedY - workingPointY, selectedX
          - workingPointX);
      // direction pointing away from the neighbouring point
      double slopeWithLastElement = Math.atan2(workingPointY - selectedY,
              workingPointX - selectedX);
      if (Math.abs(Math.IEEEremainder(clickedSlope - slopeWithLastElement, 2 * Math.PI)) < Math.abs(Math.IEEEremainder(clickedSlope
              - selectedSlope, 2 * Math.PI))) {
        addPointPredecessor = 0;
        addPointSuccessor = 0;
      } else {
        addPointPredecessor = 0;
        addPointSuccessor = 1;
      }
    } else if (addPointIndexClosestPoint == mt.region[addPointRegionindex].npoints - 1) {
      selectedX = mt.region[addPointRegionindex].xpoints[addPointIndexClosestPoint - 1];
      selectedY = mt.region[addPointRegionindex].ypoints[addPointIndexClosestPoint - 1];
      double clickedSlope = Math.atan2(yVal - workingPointY, xVal
          - workingPointX);
      double selectedSlope = Math.atan2(selectedY - workingPointY, selectedX
          - workingPointX);
      // direction pointing away from the neighbouring point
      double slopeWithLastElement = Math.atan2(workingPointY - selectedY,
              workingPointX - selectedX);
      if (Math.abs(Math.IEEEremainder(clickedSlope - slopeWithLastElement, 2 * Math.PI)) < Math.abs(Math.IEEEremainder(clickedSlope
              - selectedSlope, 2 * Math.PI))) {
        addPointPredecessor = addPointIndexClosestPoint;
        addPointSuccessor = addPointIndexClosestPoint;
      } else {
        addPointPredecessor = addPointIndexClosestPoint - 1;
        addPointSuccessor = addPointIndexClosestPoint;
      }
    } else {
      // Interior point: the new point joins the segment to whichever neighbour lies at the closer
      // angle. Each difference of atan2 values is taken round the circle, into -π..π.
      int selectedXPre = mt.region[addPointRegionindex].xpoints[addPointIndexClosestPoint - 1];
      int selectedYPre = mt.region[addPointRegionindex].ypoints[addPointIndexClosestPoint - 1];
      int selectedXSuc = mt.region[addPointRegionindex].xpoints[addPointIndexClosestPoint + 1];
      int selectedYSuc = mt.region[addPointRegionindex].ypoints[addPointIndexClosestPoint + 1];
      double clickedSlope = Math.atan2(yVal - workingPointY, xVal
          - workingPointX);
      double selectedSlope = Math.atan2(selectedYPre - workingPointY,
              selectedXPre - workingPointX);
      double selectedSlopeSuccessor = Math.atan2(selectedYSuc - workingPointY,
              selectedXSuc - workingPointX);
      if (Math.abs(Math.IEEEremainder(clickedSlope - selectedSlope, 2 * Math.PI)) < Math.abs(Math.IEEEremainder(clickedSlope
              - selectedSlopeSuccessor, 2 * Math.PI))) {
        addPointPredecessor = addPointIndexClosestPoint - 1;
        addPointSuccessor = addPointIndexClosestPoint;
      } else {
        addPointPredecessor = addPointIndexClosestPoint;
        addPointSuccessor = addPointIndexClosestPoint + 1;
      }

    }
  }

}
