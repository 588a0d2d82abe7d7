/*
 * Builds a polygon labelled with region1's index by splicing region2 into region1. Each end of
 * region2 is matched to its nearest vertex of region1, and the order and gap of those two indices
 * choose one of four cases. In the first two cases region2 replaces the part of region1 between
 * the matches. In the last two only that span of region1 is kept, joined to region2.
 */
package edu.ucla.bmap.multitracer;

/*
 * Merge two polygons together
 */

public class MergedPolygon extends LabelledPolygon {

	// constructor, merging polygon 1 and 2
	MergedPolygon(LabelledPolygon region1, LabelledPolygon region2) {

		// Copy label from region1 to this
		super(region1.getIndex());

		// For each end of region2 (its first and last point), find the
		// index of the closest point of region1.

		// Number of region2's points, ignoring trailing repeats of its first point
		int np = region2.npoints;
		// Trailing copies of the first point are dropped so the last end is a distinct point; for
		// example, points A,B,C,A give np=3, with ends A and C.
		while ((np-1) >= 0 && region2.xpoints[np-1] == region2.xpoints[0] &&
				region2.ypoints[np-1] == region2.ypoints[0]) np--;
		int[] pindex = new int[2];
		int[] xp = new int[2];
		int[] yp = new int[2];
		xp[0] = region2.xpoints[0];
		yp[0] = region2.ypoints[0];
		xp[1] = region2.xpoints[np-1];
		yp[1] = region2.ypoints[np-1];

		// Nearest vertex by Euclidean distance; on a tie the lower index wins, because only a
		// strictly smaller distance replaces it.
		for (byte b=0; b < 2; b++) {
			pindex[b] = 0;
			int dx = region1.xpoints[0] - xp[b];
			int dy = region1.ypoints[0] - yp[b];
			double thisdist = Math.sqrt ((double)dx*dx + (double)dy*dy);
			for (int i=1; i < region1.npoints; i++) {
				int nx = region1.xpoints[i] - xp[b];
				int ny = region1.ypoints[i] - yp[b];
				double nextdist = Math.sqrt ((double)nx*nx + (double)ny*ny);
				if (nextdist < thisdist) {
					thisdist = nextdist;
					pindex[b] = i;
				}
			}
		}

		// A gap under half of region1's vertex count means the shorter path lies inside the index
		// range. For example, with 20 points and matches 3 and 7, points 0..3, then region2, then
		// 7..19 are added, and 4..6 are dropped.
		if (pindex[1] > pindex[0] && pindex[1]-pindex[0] < region1.npoints/2) {
			/*
         		   *******
             
         		    ******
             
         		  ----2----
             		  -------
             		  -------
             
         		     ---1--
             		     ----
             
       			      *****  
			 *		         *
			*		          *
			 ********************
			*/

			for (int i=0; i<=pindex[0]; i++) 
				addPoint (region1.xpoints[i], region1.ypoints[i]);

			for (int i=0; i<=np-1; i++) 
				addPoint (region2.xpoints[i], region2.ypoints[i]);

			for (int i=pindex[1]; i<region1.npoints; i++) 
				addPoint (region1.xpoints[i], region1.ypoints[i]);
		}

		else if (pindex[0] > pindex[1] && pindex[0]-pindex[1] < region1.npoints/2) {
			/*
			*********************
			*		  *
			*		  *
			 *---------2------*
			  **********------*
			               **
			               **
			 -------1-----* *
			 *             **
			 *             *
			 ***************
			*/

			for (int i=0; i<=pindex[1]; i++) 
				addPoint (region1.xpoints[i], region1.ypoints[i]);

			// region2 runs backwards because its last point matched the lower index.
			for (int i=np-1; i>=0; i--) 
				addPoint (region2.xpoints[i], region2.ypoints[i]);

			for (int i=pindex[0]; i<region1.npoints; i++) 
				addPoint (region1.xpoints[i], region1.ypoints[i]);
		}


		else if (pindex[1] > pindex[0] && pindex[1]-pindex[0] >= region1.npoints/2) {
			/*
			  *****
			*
			*
			*       **
			*      *  *   *****************
			*      *  *   *               *
			*      *  *   *               *
			*       **   *  *  *  *  *  * 
			*             *  *  *  *  *   
			             2  2  2  2  2
			*             *  *   *  *  *
			*       **   *  *    *   * *
			*      *  *   *               *
			*      *  *   *               *
			*       **   *    ***********
			*                *
			  *****
			*/

			for (int i=np-1; i>=0; i--) 
				addPoint (region2.xpoints[i], region2.ypoints[i]);

			// After reversed region2, its first point (near pindex[0]) leads into this span.
			for (int i=pindex[0]; i<=pindex[1]; i++) 
				addPoint (region1.xpoints[i], region1.ypoints[i]);
		}


		else if (pindex[0] > pindex[1] && pindex[0]-pindex[1] >= region1.npoints/2) {
			/*
			*****
			*    *
			*    *
			*     **
			*     *  *  
			*     *   *   ***********
			*     *   *   *         *
			*     *   *   *   *****       
			*     *    **   *
			*     *    *    *
			*     *    2    **
			*     *    *    *
			*     *    *    *
			*     *   *     **********
			*     *   *   
			*     *   *
			*     ** *
			*       *
			************
			*/

			for (int i=0; i<=np-1; i++) 
				addPoint (region2.xpoints[i], region2.ypoints[i]);

			// region2's last point matched pindex[1], where this span begins.
			for (int i=pindex[1]; i<=pindex[0]; i++) 
				addPoint (region1.xpoints[i], region1.ypoints[i]);

		}

		else {
			// Both ends matched the same vertex, so region1 is copied unchanged.
			for (int i=0; i<region1.npoints; i++) 
				addPoint (region1.xpoints[i], region1.ypoints[i]);
		}

	}
}
