package edu.ucla.bmap.multitracer;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 *  This extended class from EditPointsOfATrace is responsible for
 *  moving one selected point, P(x,y) to another position P(x*,y*), which
 *  depends on where the mouse cursor is while the mouse is dragged.
*/

public class MovePoint extends EditPointsOfATrace {
	
	// the selected point to move
	private Point2D selectedPointToMove;

	// -- index of selected poly, where selected point is located
	private int regionIndexOfSelectedPoint;          
	
	// index of selected point in this selected polygon
	private int indexOfSelectedPoint;

	private Point2D pointToInsert;

	// temp values for x and y
	private int x_TempPoint;
	private int y_TempPoint;

	// true once the start point of the current drag has been selected
	private boolean isAlreadyMoving = false;

	// Constructor
	public MovePoint (MultiTracer mt) {
		super (mt);
	}
	
	/**
	 *  On the first drag event this selects the point to move; afterwards
	 *  it moves the selected point to the mouse position and redraws
	 */
	public void move_mouseDragged (MouseEvent event) {

		// The first drag event only picks the point and does not move it. The flag must be reset
		// to false before the next drag, or that drag moves the point picked earlier.
		if (!isAlreadyMoving)     // mouse is dragged for the first time
		{
			getStartPoint (event);

			// manage that function for first run won't be fetched 
			setAlreadyMoving(true);
		}
		else if (regionIndexOfSelectedPoint != Integer.MAX_VALUE) {     // a point was found to move
			// x,y positions of actual mouse location
			x_TempPoint = event.getX();
			y_TempPoint = event.getY();

			// draw temp point
			drawPoint (x_TempPoint, y_TempPoint);

			// drag the point to new position in current region and permregion
			mt.region[regionIndexOfSelectedPoint].xpoints[indexOfSelectedPoint]=x_TempPoint;
			// Moves the point in place in mt.region, then rebuilds the permanent region from it so
			// both stay in step.
			mt.region[regionIndexOfSelectedPoint].ypoints[indexOfSelectedPoint]=y_TempPoint;

			// reset the permanent region to current region
			mt.permregion[regionIndexOfSelectedPoint] = new PermanentPolygon(mt.region[regionIndexOfSelectedPoint],
					mt.tracker.getPlaneNumber(),mt.tracker, mt.insets.left, mt.insets.top);

			// reset polygon is done to true
			mt.polygondone=true;

			// get a new image from here
			mt.newimage=true;

			// Paints at once on the obtained Graphics during the drag, then releases that
			// Graphics.
			Graphics g=mt.getGraphics();
			mt.paint(g);
			g.dispose();
		}
	}
	
	/* this function selects the one nearest point at 
     * the position of the mouse cursor and calls 
     * the drawPoint-function for this point
	 */
	public void getStartPoint (MouseEvent event) {
		
		// get point near mouse position
		selectedPointToMove = getSelectedPoint (event);

		// !Important to get the Index of regionToBeModified!
		indexOfSelectedPoint = getIndexOfClosestPoint (selectedPointToMove)[0];
		// Element 0 of the result is the point index and element 1 is the region index.
		regionIndexOfSelectedPoint = getIndexOfClosestPoint (selectedPointToMove)[1];

		// draw the selected point
        	drawPoint (selectedPointToMove);
        	mt.repaint();
	}

	/**
	 * Clearing this makes the next drag pick a new start point.
	 */
	public void setAlreadyMoving (boolean value) {
		isAlreadyMoving = value;
	}

	public boolean getAlreadyMoving () {
		return isAlreadyMoving;
	}
}
