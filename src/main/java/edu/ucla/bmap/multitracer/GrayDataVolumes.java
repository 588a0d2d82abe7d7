package edu.ucla.bmap.multitracer;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

/**
 * Gray volumes with a time dimension. contrasts holds one weight per time point and values holds
 * the samples that are plotted.
 */
public abstract class GrayDataVolumes extends DataVolumes {
	double[] contrasts;
	double[] values;
	
	ContrastFrame contrastFrame;
	GraphFrame graphFrame;
	
	public GrayDataVolumes() {
	}
	
	/**
	 * Sets up equal contrasts per time point; with more than one time point
	 * a graph frame and a contrast frame are opened.
	 */
	GrayDataVolumes( String[] contrastnames,
			Component component,
			MultiTracer mainscreen,
			String named,
			Header2 [] headers,
			int max,
			double scale)
	{
		super(component, mainscreen, named, headers, max, scale);
		
		// These arrays are the same ones GraphFrame and ContrastFrame hold, so filling them here
		// updates those frames.
		contrasts = new double[headers[0].t_dim];
		values = new double[headers[0].t_dim];
		
		// Equal weights; for example, t_dim 4 gives 0.25 each.
		for (int i = 0; i < headers[0].t_dim; ++i)
			contrasts[i] = 1.0 / headers[0].t_dim;
		
		// Frames are created only for more than one time point. Otherwise they stay null, and
		// showGraph and clean check for that.
		if (headers[0].t_dim > 1) {
			graphFrame = new GraphFrame(contrasts, values);
			contrastFrame = new ContrastFrame(contrasts, mainscreen, contrastnames);
			contrastFrame.setTitle(named);
			contrastFrame.setGraphFrame(graphFrame);
			graphFrame.setContrastFrame(contrastFrame);
		}
	}
	
	public abstract InterpolatedImage getInterpImage(int view);
	
	/**
	 * Clean up intermediate resources for memory efficiency 
	 */
	public void clean() {
		if (graphFrame != null) {
			// Each frame is disposed and nulled before super.clean runs.
			graphFrame.dispose();
			graphFrame = null;
		}
		
		if (contrastFrame != null) {
			contrastFrame.dispose();
			contrastFrame = null;
		}
		
		super.clean();
	}
	
	/**
	 * Does nothing when there is more than one contrast
	 */
	public void clearToEnd() {
		// contrasts.length equals t_dim, so clearing is skipped for time series.
		if (contrasts.length > 1)
			return;
		
		super.clearToEnd();
	}
	
	/**
	 * Does nothing when there is more than one contrast
	 */
	public void clearFromStart() {
		if (contrasts.length > 1)
			return;
		
		super.clearFromStart();
	}
	
	/**
	 * Release data from memory 
	 * @param which Which of the list of tracked volumes to release
	 */
	abstract void releaseImages(int which);
	
	/**
	 * Get the value of a volume point 
	 * @return value
	 */
	abstract double getVolumeValue(int t, short[] pqr);
	
	/**
	 * Show a plot of the values 
	 * @param camera_z
	 * @param camera_y
	 * @param camera_x
	 */
	public void showGraph(short camera_z, short camera_y, short camera_x) {
		if (graphFrame == null)
			return;
		
		// Points outside the first tracker's volume are ignored.
		if (camera_z >= tracker[0].z_dim || camera_z < 0)
			return;
		
		if (camera_y >= tracker[0].y_dim || camera_y < 0)
			return;
		
		if (camera_x >= tracker[0].x_dim || camera_x < 0)
			return;
		
		// Reuses the first scratch arrays; their contents are overwritten.
		short[] ijk = ijks[0];
		short[] pqr = pqrs[0];
		
		ijk[0] = camera_x; ijk[1] = camera_y; ijk[2] = camera_z;
		
		local_to_global(0, ijk, pqr);
		
		graphFrame.setLabel(label + ": (" + pqr[0] + ", " + pqr[1] + ", " + pqr[2] + ")");
		
		// Each time point's value is filled in place. regraph is enough because the contrast bands
		// are unchanged.
		for (int worku = 0; worku < values.length; ++worku)
			values [worku] = getVolumeValue (worku, pqr);
		
		graphFrame.regraph();
	}
	
	/**
	 * Train the selection wand, prepare to wand a subregion of data
	 */
	public abstract void trainWand(short y, short x);
	
	/**
	 * Test whether the gray value of a cell is in range
	 */
	abstract boolean isInWandRange(short y, short x);
	
	/**
	 * Calculate the combined contrast plane from volume values
	 */
	abstract void contrastPlaneFromVolumes(int which, short[] ijk, short[] pqr);
	
	/**
	 * Calculates the appropriate contrast combination for the current plane number
	 * when there is more than one contrast.
	 */
	public void in(int which) {
		if (tracker[which] == null)
			return;
		
		// For time series the plane is built by combining volumes instead of by super.in.
		if (contrasts.length > 1) {
			contrast(which, tracker[which].getPlaneNumber());
		} else {
			super.in(which);
		}
	}
	
	public void inedited() {
		if (tracker[0] == null)
			return;
		
		if (contrasts.length > 1) {
			contrast(0, tracker[0].getPlaneNumber());
		} else {
			super.inedited();
		}
	}
	
	private void contrast(int which, short newplanenumber) {
		if (tracker [which] == null)
			return;
		
		short[] ijk = ijks[which];
		short[] pqr = pqrs[which];
		
		ijk [2] = newplanenumber;

		if (tracker [which].z_dim <= ijk [2]) {
			System.err.println ("DataVolumes().in called with out of bounds plane number");
			return;
		}
		
		// The interpolated image is rebuilt if it is missing or its size no longer matches the
		// tracker.
		if (getInterpImage(which) == null
				|| x_dim[which] != tracker [which].x_dim
				|| y_dim[which] != tracker [which].y_dim)
		{
			NewInterpolatedImage(which);
		}
		
		if (getInterpImage(which).getWidth() != tracker[which].getWidth()
				|| getInterpImage(which).getHeight() != tracker[which].getHeight()) {
			NewInterpolatedImage(which);
		}
		
		for (ijk[1] = 0; ijk[1] < tracker[which].y_dim; ++ijk[1]) {
			for (ijk[0] = 0; ijk[0] < tracker[which].x_dim; ++ijk[0]) {			
				local_to_global(which, ijk, pqr);
				
				// An exception at one voxel skips that voxel and the plane fill continues.
				try {
					contrastPlaneFromVolumes(which, ijk, pqr);
				} catch (Exception e) { }
			}
		}
		
		// The display image is regenerated once, after the whole plane is filled.
		getInterpImage(which).generateDisplayImage();
	}
	
	
	/**
	 * Check if a data point is zero
	 * @param which Which volume
	 */
	abstract boolean volumeIsZero(int which, short[] pqr);
	
	abstract void zeroPlane(int which, short y, short x);
	
	/**
	 * Overwrite value at data point in volume with 0 (black)
	 * @param which Which volume
	 */
	abstract void zeroVolume(int which, short[] pqr);
	
	abstract boolean planeIsZero(int which, short[] ijk);
	
	public void out() {
		// With more than one contrast, out does nothing.
		if (contrasts.length > 1) {
		} else {
			super.out();
		}
	}
	
	/**
	 * Subtract data from an existing region
	 */
	public void outsub(DataVolumes existingVolume) {
		if (contrasts.length > 1) {
		} else {
			super.outsub(existingVolume);
		}
	}
	
	public abstract void subPlanes(int planenumber, short y, short x, DataVolumes existingVolume);
	
	public abstract void subVolumes(int which, short[] pqr, DataVolumes existingVolume);
	
	public abstract void planeFromVolume(int which, short[] ijk, int vol, short[] pqr);
	
	abstract void generateImages(int which);
	
	public void setContrastOffset (int offset) {
		contrast_offset = offset;
		
		// Image 0 must exist; images 1 and 2 are updated only if present.
		getInterpImage(0).setContrastOffset(offset);
		
		if (getInterpImage(1) != null) {
			getInterpImage(1).setContrastOffset(offset);
		}

		if (getInterpImage(2) != null) {
			getInterpImage(2).setContrastOffset(offset);
		}
	}
	
	public abstract void saveFile(File file, Component parent) throws IOException;
	abstract void saveFileWithContrasts(File savetifffile, Component parent) throws IOException;	
}
