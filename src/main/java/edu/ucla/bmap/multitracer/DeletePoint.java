/*
 * Removes the traced point nearest a mouse click. deletePoint takes the click position and uses
 * the inherited nearest-point search over mt.region; if a point is found, it marks that point with
 * a red dot. It then rebuilds the owning polygon without the point and replaces both the region
 * and its permanent copy. setIndexAndMark fills the index fields that deletePointInPolygon reads,
 * so the two must run in that order.
 */
package edu.ucla.bmap.multitracer;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

public class DeletePoint extends EditPointsOfATrace {
	private Point2D pointToDelete;
	private int x_PointToDelete;
	private int y_PointToDelete;
	private int[] indexesOfClosestPoint = new int[2];
	private int deletePointRegionindex;
	private int deletePointIndex;
	
	public DeletePoint(MultiTracer mt) {
		super(mt);
	}
	
	public void deletePoint(MouseEvent e) {
		pointToDelete = this.getSelectedPoint(e);
		// With no point in the searched regions there is nothing to delete.
		if (getIndexOfClosestPoint(pointToDelete)[1] == Integer.MAX_VALUE) return;
		setIndexAndMark(pointToDelete);
		deletePointInPolygon();
		mt.contoursNeedSaving = true;
	}
	
	public void setIndexAndMark(Point2D pointSelected) {
		indexesOfClosestPoint = this.getIndexOfClosestPoint(pointSelected);
		deletePointIndex = indexesOfClosestPoint[0];
		deletePointRegionindex = indexesOfClosestPoint[1];
		x_PointToDelete = mt.region[deletePointRegionindex].xpoints[deletePointIndex];
		y_PointToDelete = mt.region[deletePointRegionindex].ypoints[deletePointIndex];
		this.drawPoint(x_PointToDelete, y_PointToDelete);
	}
	
	/**
	 * Reads deletePointIndex and deletePointRegionindex as left by setIndexAndMark. Points before
	 * and after the removed index are copied in order, so a 5-point polygon losing index 2 keeps
	 * old points 0, 1, 3, 4.
	 */
	public void deletePointInPolygon() {
		int poly_numOfPoints = mt.region[deletePointRegionindex].npoints;
		// Rebuild the polygon without the selected point
		LabelledPolygon temp = new LabelledPolygon(mt.region[deletePointRegionindex].getIndex());
		for (int i = 0; i < deletePointIndex; i++) {
			temp.addPoint(mt.region[deletePointRegionindex].xpoints[i], mt.region[deletePointRegionindex].ypoints[i]);
		}
		for (int i = (deletePointIndex + 1); i < poly_numOfPoints; i++) {
			temp.addPoint(mt.region[deletePointRegionindex].xpoints[i], mt.region[deletePointRegionindex].ypoints[i]);
		}
		mt.region[deletePointRegionindex] =  temp;
		// The permanent copy is rebuilt from the new polygon with the current plane and canvas
		// insets, so permregion stays in step with region at the same slot.
		mt.permregion[deletePointRegionindex] = new PermanentPolygon(mt.region[deletePointRegionindex], mt.tracker.getPlaneNumber(),
				mt.tracker, mt.insets.left, mt.insets.top);
		mt.polygondone = true;
		mt.newimage = true;
		mt.repaint();
	}
}
