/*
 * Holds one or more 8-bit volumes stored as [volume][plane][voxel]. A voxel at (x, y, z) in u is
 * read at [z][y*voxelsPerLine + x]. It copies or blends voxels into per-view 2D byte planes that
 * share their arrays with the ByteInterpolatedImage of each view. Java bytes are signed, so each
 * read of a value adds 256 to negatives to get 0–255. generateImages must run for a view before
 * its plane is written. Saving writes the raw first volume when there is only one, otherwise a
 * contrast-weighted blend, and then the header.
 */
package edu.ucla.bmap.multitracer;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.ProgressMonitor;

public class ByteGrayDataVolumes extends GrayDataVolumes {
    private byte[][][] volume;

    final ByteInterpolatedImage im[] = new ByteInterpolatedImage[VIEWS];

    /**
     * Each entry is the same array the matching image returns from getByteDataArray, assigned in
     * generateImages, so writes here change that image's pixels directly.
     */
    private final byte[][][] planeData = new byte[VIEWS][][];


    ByteGrayDataVolumes(byte[][][] v, String fns[], Component comp,
	    MultiTracer ptr, String fn, Header2 f2[], int max, double scal) {

	super(fns, comp, ptr, fn, f2, max, scal);
	volume = v;

    }




    @Override
    public InterpolatedImage getInterpImage(int plane) {
	return im[plane];

    }

    @Override
    void releaseImages(int plane) {
	im[plane] = null;

    }


    @Override
    double getVolumeValue(int vol, short[] u) {
	int v = volume[vol][u[2]][(u[1]*voxelsPerLine) + u[0]];
	// Recover the unsigned value, e.g. stored byte -56 gives 200.
	if (v < 0)
	    v += 256;
	return v;

    }


    @Override
    public void trainWand(short y, short x) {

	if (y >= tracker[0].y_dim || y < 0)
	    return;

	if (x >= tracker[0].x_dim || x < 0) 
	    return;

	// Only view 0 is sampled. Each in-range pixel widens [wand_min, wand_max] to include its
	// value.
	int curpos = planeData[0][y][x];
	if (curpos < 0) curpos+=256;

	if (curpos > wand_max)
	    wand_max = curpos;

	if (curpos < wand_min) 
	    wand_min = curpos;

    }

    @Override
    boolean isInWandRange(short y, short x)  {
	int dat = planeData[0][y][x];
	if (dat < 0) dat+=256;
	return (dat <= wand_max && dat >= wand_min);
    }




    @Override
    void contrastPlaneFromVolumes(int plane, short[] tu, short[] u) {

	double tot = 0;
	int v;

	for (int i=0 ; i<volume.length ; i++) {

	    if (contrasts[i] != Double.POSITIVE_INFINITY) {
		// A zero voxel in any weighted volume forces the result to 0 whatever the other volumes
		// hold. Volumes with an infinite weight are skipped entirely.
		if ((v = volume[i][u[2]][(u[1]*voxelsPerLine) + u[0]]) == 0) {
		    tot=0;
		    break;
		}

		if (v < 0) 
		    v+=256;


		tot += v*contrasts[i];
	    }
	}

	// Clamp to 0–255. For example, 300 becomes 255, the shift below turns it into -1, and the cast
	// stores byte 0xFF.
	if (tot < 0)
	    tot = 0;
	else if (tot > 255.0)
	    tot = 255.0;


	// shift into the signed byte range
	if (tot > 127) tot -=256;

	planeData[plane][tu[1]][tu[0]] = (byte)tot;

    }


    @Override
    boolean volumeIsZero(int vol, short[] u) {
	return (volume[vol][u[2]][(u[1]*voxelsPerLine) + u[0]] == 0);
    }

    @Override
    public void zeroPlane(int plane, short y, short x)  {
	planeData[plane][y][x] = 0;
    }

    @Override
    void zeroVolume(int vol, short[] u) {
	volume[vol][u[2]] [(u[1]*voxelsPerLine) + u[0]] = 0;

    }

    @Override
    boolean planeIsZero(int plane, short[] u) {
	return (planeData[plane][u[1]][u[0]] == 0);
    }

    // subPlanes and subVolumes assume that the caller has already
    // checked to make sure existingVolume is a GrayDataVolumes of the same
    // bit-depth
    @Override
    public void subPlanes(int plane, short y, short x, DataVolumes existingVolume) {

	// Reads the pixel from the other object's image for this view, so that object must already
	// have generated it.
	byte[][] data2 = ((ByteInterpolatedImage)existingVolume.getInterpImage(plane))
	.getByteDataArray();
	planeData[plane][y][x] = data2[y][x];
    }

    @Override
    public void subVolumes(int vol, short[] u, DataVolumes dv2) {

	volume[vol][u[2]] [(u[1]*voxelsPerLine) + u[0]] =
	    ((ByteGrayDataVolumes) dv2).volume[vol][u[2]]
	                                              [(u[1]*voxelsPerLine) + u[0]];

    }

    @Override
    public void planeFromVolume(int plane, short[] tu, int vol, short[] u) {
	// Byte-to-byte copy, so no unsigned conversion is needed here.
	planeData[plane][tu[1]][tu[0]]=volume[vol][u[2]][(u[1]*voxelsPerLine)+u[0]];   
    }


    @Override
    void generateImages(int APlane) {
	im[APlane] = new ByteInterpolatedImage(x_dim[APlane], y_dim[APlane],
		tracker[APlane].getWidth(), tracker[APlane].getHeight(),
		multiTracer.selectedinterp[APlane],
		tracker[APlane].boundsx[0] != 0, tracker[APlane].boundsy[0] != 0, scale,
		contrast_offset);

	planeData[APlane] = im[APlane].getByteDataArray();
    }



    @Override
    public void saveFile(File myfile, java.awt.Component mainAppRef)
    throws IOException {

	// With several volumes the file receives the blended values rather than any one raw volume.
	if (volume.length > 1) {

	    saveFileWithContrasts(myfile, mainAppRef);
	    return;

	}

	ProgressMonitor progmeter = null;

	if (mainAppRef != null)
	    progmeter = new ProgressMonitor(mainAppRef, "Saving...", myfile.getName(), 1, planesPerVolume);

	// ".img" is appended to the given path. The header is saved separately, after all data is
	// written.
	BufferedOutputStream out = 
	    new BufferedOutputStream(new FileOutputStream(myfile + ".img"));

	for (int i=0 ; i<planesPerVolume ; i++) {
	    if (progmeter != null)
		progmeter.setProgress(i+1);

	    Thread.yield();
	    try {
		// Writes the first voxelsPerPlane bytes of each plane, in plane order from 0 upward.
		out.write(volume[0][i], 0, voxelsPerPlane);
	    } catch (IOException e) {
		// Close before rethrowing so the file handle is released on a failed write.
		out.close();
		throw e;
	    }
	}
	out.close();

	myheader[0].saveHeader(myfile);
    }





    @Override
    void saveFileWithContrasts(File myfile, java.awt.Component mainAppRef)
    throws IOException {


	ProgressMonitor progmeter = 
	    new ProgressMonitor(mainAppRef, "Saving...", myfile.getName(), 1, planesPerVolume);


	BufferedOutputStream out = 
	    new BufferedOutputStream(new FileOutputStream(myfile + ".img"));


	DataOutputStream out2 = 
	    new DataOutputStream(out);


	for (int i=0 ; i<planesPerVolume ; i++) {
	    progmeter.setProgress(i+1);

	    Thread.yield();
	    try {

		for (int j=0 ; j<voxelsPerPlane ; j++) {

		    double tot = 0;

		    int v;

		    for (int k=0 ; k<volume.length ; k++) {

			if (contrasts[k] != Double.POSITIVE_INFINITY) {

				if ((v= volume[k][i][j]) == 0) {
				    tot = 0;
				    break;
				}

	    			if (v<0) v+=256;


				tot += v*contrasts[k]; 
			}
		    }

		    if (tot < 0)
			tot = 0;
		    else if (tot > 255.0)
			tot = 255.0;



		    // Same offset and scale as the display mapping. For example, tot 100, offset 20 and
		    // scale 2 give 80*2 + .5 = 160.5, which is written as byte 160.
		    tot -= contrast_offset;
		    if (tot < 0)
			tot = 0;

		    tot = tot*scale + .5;

		    if (tot> 255)
			tot = 255;
		    if (tot >= 256)
			tot -= 256;

		    out2.writeByte((byte)tot);
		}

	    } catch (IOException e) {
		out2.close();
		throw e;
	    }
	}

	out2.close();
	out.close();


	myheader[0].saveHeader(myfile);




    }







}
