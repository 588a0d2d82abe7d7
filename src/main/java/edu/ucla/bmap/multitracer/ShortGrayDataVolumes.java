/*
 * Keeps unsigned 16-bit voxels in signed short arrays and converts them to 0–65535 by adding 65536
 * to negative values, for example -15345 becomes 50191. generateImages builds a
 * ShortInterpolatedImage for a view and aliases planeData for that view to the image's raw array,
 * so the plane writers fill the displayed image directly; it must run for a view before those
 * writers use it. Volumes with several sources combine them voxel by voxel as a weighted sum using
 * contrasts, where POSITIVE_INFINITY excludes a source and a zero in any included source zeroes
 * the voxel. saveFile writes the raw values of a single-source volume and otherwise delegates to
 * saveFileWithContrasts, which applies the weights, offset and scale.
 */
package edu.ucla.bmap.multitracer;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.ProgressMonitor;

/**
   DataVolumes for unsigned short type radiological scans.  Values from header
   files are in unsigned shorts with range 0-65535.

   Raw data stored in shorts (signed) with bits representing the unsigned value.
   For example, a (-15345) is a bit flipped 50191 (unsigned value).  That is,
   50191 = 65536 - 15345.
*/
public class ShortGrayDataVolumes extends GrayDataVolumes
{
  /**
   * Indexed [source][slice][y * voxelsPerLine + x].
   */
  private short[][][] volume16;

  final ShortInterpolatedImage[] im = new ShortInterpolatedImage[VIEWS];

  /**
   * Each entry is the same array as the matching image's data, set in generateImages.
   */
  private final short[][][] planeData = new short[VIEWS][][];

  ShortGrayDataVolumes(short[][][] w, String[] nams, Component p,
		       MultiTracer m, String nameincludingpath, Header2[] hdrs,
		       int max, double scl)
  {
      super(nams, p, m, nameincludingpath, hdrs, max, scl);
      volume16 = w;
  }

    public InterpolatedImage getInterpImage(int ID){return im[ID];}
    /**
     * Only the image reference is cleared; planeData for that view still refers to the old array.
     */
    void releaseImages(int ID){im[ID] = null;}

    /** Returns the unsigned value of a voxel of the given volume. */
    double getVolumeValue(int volid, short[]v_pos){
	// volume[v_pos[2]] is important so that slices will
	// be layed in the correct order in the case of a gap
	int yy = v_pos[1] * voxelsPerLine + v_pos[0];
	final int s = volume16[volid][v_pos[2]][yy];
	return (s >= 0)? s : 65536 + s;
    }


    /**
     * Widens wand_min and wand_max to include the voxel at (y, x) of view 0; coordinates outside
     * tracker[0]'s dimensions are ignored.
     */
    public void trainWand(short y, short x){
	if((y < tracker[0].y_dim) && (y >= 0))
	    if((x < tracker[0].x_dim) && (x >= 0)){
		final int s = planeData[0][y][x];
		final int c =  (s >= 0)? s : 65536 + s;
		if( c > wand_max) wand_max = c;
		if( c < wand_min) wand_min = c;
	    }
    }

    /**
     * No bounds check here, so callers must pass coordinates inside view 0.
     */
    boolean isInWandRange(short y, short x){
	    final int s = planeData[0][y][x];
	    final int c =  (s >= 0)? s : 65536 + s;
	    return (c <= wand_max) && (c >= wand_min);
    }

    /** Compute and store the resulting plane data given a list of volume indexes.
     */
    void contrastPlaneFromVolumes(int planeID, short[]p_pos, short[] v_pos){
        double val = 0;
        for(int i = 0; i < volume16.length; i++){
	     if(contrasts[i] != Double.POSITIVE_INFINITY){
		 int s = volume16[i][v_pos[2]][v_pos[1]*voxelsPerLine + v_pos[0]];
		 // A zero sample in any included source makes the whole voxel 0, and later sources are
		 // skipped.
		 if(s == 0){
		     val = 0;
		     break;
		 }
		 if(s < 0)
		     s += 65536;
		 // Two sources weighted 0.5 each, with values 1000 and 3000, give 2000.
		 val += s * contrasts[i];
	     }
        }
	if(val < 0)
	    val = 0;
	else if (val > 65535)
	    val = 65535;
	// After clamping to 0–65535 the value is stored in signed form, so 40000 becomes -25536.
	if( val > 32767)
	    val -= 65536;
	planeData[planeID][p_pos[1]][p_pos[0]] = (short) val;
    }

    boolean volumeIsZero(int volid, short[]v_pos){
	return  volume16[volid][v_pos[2]][v_pos[1]*voxelsPerLine + v_pos[0]] == 0;
    }

    public void zeroPlane(int planeID, short yloc, short xloc){
	planeData[planeID][yloc][xloc] = 0;
    }
    void zeroVolume(int volid, short[] v_pos){
	volume16[volid][v_pos[2]][(v_pos[1]*voxelsPerLine + v_pos[0])] = 0;
    }
    boolean planeIsZero(int planeID, short[] xyloc){
	return  planeData[planeID][xyloc[1]][xyloc[0]] == 0;
    }

    public void subPlanes(int planeID, short yloc, short xloc, DataVolumes newdd){
	// The cast requires newdd's image for this view to be a ShortInterpolatedImage; its raw short
	// is copied without conversion.
	short[][] newshortdata = ((ShortInterpolatedImage) newdd.getInterpImage(planeID)).getShortDataArray();
	planeData[planeID][yloc][xloc] = newshortdata[yloc][xloc];
    }
    public void subVolumes(int ID, short[]vpos, DataVolumes newdd){
	volume16[ID][vpos[2]][vpos[1]*voxelsPerLine + vpos[0]] =
	    ((ShortGrayDataVolumes)newdd).volume16[ID][vpos[2]][vpos[1]*voxelsPerLine + vpos[0]];
    }
    public void planeFromVolume(int planeID, short[] planeloc, int vID, short[] vpos){
	planeData[planeID][planeloc[1]][planeloc[0]] =
	    volume16[vID][vpos[2]][vpos[1]*voxelsPerLine + vpos[0]];
    }

    /** Generates interpolated images from volume[] and plane[]. */
    void generateImages(int planeID){
        // A view is flipped along an axis when the tracker's first bound on that axis is non-zero;
        // the panel's scale and contrast offset go to the image for display.
        im[planeID] = new ShortInterpolatedImage(x_dim[planeID], y_dim[planeID],
	     tracker[planeID].getWidth(), tracker[planeID].getHeight(),
	     multiTracer.selectedinterp[planeID], (tracker[planeID].boundsx[0] != 0),
	     (tracker[planeID].boundsy[0] != 0), scale, contrast_offset);
	planeData[planeID] = im[planeID].getShortDataArray();
    }

   /** No compression - writes larger files faster.  Volumes with more
    *  than one source are written with their contrasts applied.
    */
    public void  saveFile(File saveName, Component p)
	throws java.io.IOException{
	// A volume with more than one source is written as one combined volume with contrasts applied.
	if(volume16.length > 1){
	    saveFileWithContrasts(saveName, p);
	    return;
	}
	ProgressMonitor progressMonitor = null;
	// A progress monitor is shown only when a parent component is given.
	if(p != null)
	    progressMonitor = new ProgressMonitor(p,
		    "Saving...", saveName.getName(), 1, planesPerVolume);
	BufferedOutputStream os =
	    new BufferedOutputStream(new FileOutputStream(saveName + ".img"));
	DataOutputStream out = new DataOutputStream(os);
	for(int i = 0; i < planesPerVolume; i++){
	    if(progressMonitor != null)
		progressMonitor.setProgress(i+1);
	    Thread.yield();
	    try{
		// The header's byte order decides how each raw short is written; the bit pattern is kept,
		// so unsigned values survive.
		if(myheader[0].isBigEndian){
	    	    for(int j = 0; j < voxelsPerPlane; j++)
			out.writeShort(volume16[0][i][j]);
		}
		else
		    for(int j = 0; j < voxelsPerPlane; j++)
			Header2.writeLEShort(volume16[0][i][j], out);
	    }catch(IOException e){
		// The stream is closed before the error is rethrown.
		out.close();
		throw e;
	    }
	}
	out.close();
	// The header is written after all image data.
	myheader[0].saveHeader(saveName);
    }

   /** No compression - writes larger files faster.  The contrasts,
    *  contrast offset and scale are applied to the written values.
    */
    void  saveFileWithContrasts(File saveName, Component p)
	throws java.io.IOException{
	ProgressMonitor progressMonitor = new ProgressMonitor(p,
		"Saving...", saveName.getName(), 1, planesPerVolume);

	BufferedOutputStream os =
	    new BufferedOutputStream(new FileOutputStream(saveName + ".img"));
	DataOutputStream out = new DataOutputStream(os);
	// The largest value written is stored as the header's glmax.
	int written = 0; // the largest value written, the saved header's glmax
	for(int i = 0; i < planesPerVolume; i++){
	    progressMonitor.setProgress(i+1);
	    Thread.yield();
	    try{
		double val = 0;
		if(myheader[0].isBigEndian){
		    for(int j = 0; j < voxelsPerPlane; j++){
		        val = 0;
			for(int k = 0; k < volume16.length; k++){
			    if(contrasts[k] != Double.POSITIVE_INFINITY){
				int s = volume16[k][i][j];
				if(s == 0){
				    val = 0;
				    break;
				}
				if(s < 0)
				    s += 65536;
				val += s * contrasts[k];
			    }
			}
			if(val < 0)
			    val = 0;
			else if (val > 65535)
			    val = 65535;
 			// The offset is subtracted and the scale applied with rounding: 1200 with offset 200
 			// and scale 1.5 becomes 1500. The result is capped at 65535 before glmax is tracked.
 			val -=  contrast_offset;
 			if(val <0)val = 0;
			val = Math.floor(val * scale + 0.5);
			if(val > 65535) val = 65535;
			if(val > written) written = (int) val;
			// Values from 32768 upward are stored in signed form, for example 40000 as -25536.
			if(val >= 32768){
			    val -= 65536;
			}
			out.writeShort((short) val);
		    }
		}
		else{
		    for(int j = 0; j < voxelsPerPlane; j++){
			val = 0;
			for(int k = 0; k < volume16.length; k++){
			    if(contrasts[k] != Double.POSITIVE_INFINITY){
				int s = volume16[k][i][j];
				if(s == 0){
				    val = 0;
				    break;
				}
				if(s < 0)
				    s += 65536;
				val += s * contrasts[k];
			    }
			}
			if(val < 0)
			    val = 0;
			else if (val > 65535)
			    val = 65535;
 			val -=  contrast_offset;
 			if(val <0)val = 0;
			val = Math.floor(val * scale + 0.5);
			if(val > 65535) val = 65535;
			if(val > written) written = (int) val;
			if(val >= 32768){
			    val -= 65536;
			}

			Header2.writeLEShort((short)val, out);
		    }
		}
	    }catch(IOException e){
		out.close();
		throw e;
	    }
	}
	out.close();
	os.close();
	// glmax is set before saveHeader so the saved header holds it.
	myheader[0].glmax = written;
	myheader[0].saveHeader(saveName);
    }
}
