package edu.ucla.bmap.multitracer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * This class is used to locate a specific point on an annotation so you can
 * delete, move, or add a new point.
 */
public class EditPointsOfATrace {
	MultiTracer mt;
	
	private Point2D selectedPoint;
	/**
	 * The same array is returned by every call, so a later search overwrites the result of an
	 * earlier one.
	 */
	private int[] arrayOfReturn = new int[2];
	private int indexOfClosestPoint = Integer.MAX_VALUE;
	private int regionIndexOfClosestPoint = Integer.MAX_VALUE;
	private double distanceOfClosestPoint = Integer.MAX_VALUE;
	private double tempPointDistance = Integer.MAX_VALUE;
	
	public EditPointsOfATrace(MultiTracer mt) {
		this.mt = mt;
	}
	/**
	 * This method returns the index of an individual point that is closest to a
	 * location passed in.
	 * @param selectedPoint (Point2D) - a point object
	 * @return [0] is the index of the array where this point is located and [1]
	 * returns the integer of the region that it is part of
	 */
	
	public int[] getIndexOfClosestPoint(Point2D selectedPoint) {
		// Reset on each call. If no region has points, both returned slots stay Integer.MAX_VALUE.
		distanceOfClosestPoint = Integer.MAX_VALUE;
		indexOfClosestPoint = Integer.MAX_VALUE;
		regionIndexOfClosestPoint = Integer.MAX_VALUE;
		// Only regions below mt.regionindex are searched. The strict < below keeps the first point
		// found when two are equally close.
		for (int polyCount = 0; polyCount < mt.regionindex; polyCount++) {
			for (int pt = 0; mt.region[polyCount] != null && pt < mt.region[polyCount].npoints; pt++) {
				tempPointDistance = selectedPoint.distance(mt.region[polyCount].xpoints[pt],
						mt.region[polyCount].ypoints[pt]);
				if (tempPointDistance < distanceOfClosestPoint) {
					distanceOfClosestPoint = tempPointDistance;
					indexOfClosestPoint = pt;
					regionIndexOfClosestPoint = polyCount;
				}
			}
		}
		arrayOfReturn[0] = indexOfClosestPoint;
		arrayOfReturn[1] = regionIndexOfClosestPoint;
		return arrayOfReturn;
	}
	
	public Point2D getSelectedPoint(MouseEvent m) {
		int x = m.getX();
		int y = m.getY();
		// The point is in the mouse event's pixel coordinates.
		Point2D.Float p = new Point2D.Float();
		p.setLocation(x, y);
		return p;
	}
	/**
	 * This method draws a red dot on the point that you are working on 
	 * @param x the x coordinate of the point
	 * @param y the y coordinate of the point
	 */
	public void drawPoint(int x, int y) {
		Graphics g = mt.drawingCanvas.getGraphics();
		g.setColor(Color.RED);
		// A 6x6 oval centred on the point, e.g. (10,10) fills the box from 7 to 12.
		g.fillOval(x-3, y-3, 6, 6);
		g.dispose();
	}
	public void drawPoint(Point2D p) {
		// The casts truncate, e.g. 4.7 becomes 4.
		int x = (int)p.getX();
		int y = (int)p.getY();
		Graphics g = mt.drawingCanvas.getGraphics();
		g.setColor(Color.RED);
		g.fillOval(x-3, y-3, 6, 6);
		g.dispose();
	}
}
