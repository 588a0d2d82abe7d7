package edu.ucla.bmap.multitracer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.TreeMap;

/**
The Class Ucf reads one structure in the Utah Contour Format (UCF), as
Contours2UCFs and MergeContours write it, into a chain of Contours and
measures its area and volume.
 */
public class Ucf {

    /**
levels closer than this along the normal are taken as one level.
     */
    static final float LEVEL_TOLERANCE = 1e-4f;

    /**
the first contour of the chain, or null if the text has no contour.
     */
    Contour first = null;


    /**
reads the whole text up to its &lt;end&gt; line; any text that does not
follow the format is an IOException.
     */
    public Ucf(Reader reader) throws IOException {
	Reader in = new BufferedReader(reader);

	try {
	    // The header values are not needed.
	    readValue(in, "<width=>");
	    readValue(in, "<height=>");
	    readValue(in, "<xrange=>");
	    readValue(in, "<yrange=>");
	    readValue(in, "<zrange=>");
	    int levels = Integer.parseInt(readValue(in, "<levels>"));

	    Contour last = null;
	    for (int level=0 ; level<levels ; level++) {
		readValue(in, "<level number=>");
		Contour c = new Contour(Integer.parseInt(readValue(in, "<point_num=>")));
		expect(in, "<contour_data=>");
		if (!c.readContourData(in))
		    throw new IOException("Corrupt ucf: bad points in level " + level);
		expect(in, "<end of level>");
		if (last == null)
		    first = c;
		else
		    last.setNext(c);
		last = c;
	    }
	    expect(in, "<end>");
	}
	catch (NumberFormatException | NegativeArraySizeException e) {
	    throw new IOException("Corrupt ucf: " + e);
	}
    }


    /**
reads one line, without its line feed, into strb, and returns false if
the input had already ended.
     */
    static boolean readNextLine(Reader fin, StringBuffer strb) throws IOException {
	int c = fin.read();
	if (c == -1)
	    return false;

	while (c != -1 && c != '\n') {
	    strb.append((char) c);
	    c = fin.read();
	}
	return true;
    }


    private static String readLine(Reader in) throws IOException {
	StringBuffer strb = new StringBuffer();
	if (!readNextLine(in, strb))
	    throw new IOException("Corrupt ucf: the text ends before <end>");
	return strb.toString().trim();
    }


    private static void expect(Reader in, String tag) throws IOException {
	String line = readLine(in);
	if (!line.equals(tag))
	    throw new IOException("Corrupt ucf: \"" + line + "\" where " + tag + " was expected");
    }


    // reads the tag line and returns the line after it
    private static String readValue(Reader in, String tag) throws IOException {
	expect(in, tag);
	return readLine(in);
    }


    /**
returns the summed area of the contours, which are taken to lie on one plane.
     */
    double getArea() {
	double area = 0.0;
	for (Contour c = first; c != null; c = c.getNext())
	    area += c.getArea();
	return area;
    }


    /**
returns the summed area of each level, keyed by the position of the level
along the common normal of the contours.  A contour without points has no
position; contours that are all without area, or on a single level, give
no spacing.
     */
    private TreeMap<Float, Double> getLevels()
    throws UndefinedVectorException, UnnormalizableVectorException {

	// Directions of contours traced the other way round are turned before summing.
	Vector3D sum = new Vector3D((float) 0.0, (float) 0.0, (float) 0.0);
	for (Contour c = first; c != null; c = c.getNext()) {
	    if (c.numberOfPoints < 1)
		throw new UndefinedVectorException();
	    Vector3D d = c.getDirection();
	    sum = sum.dot(d) < 0.0 ? sum.subtract(d) : sum.add(d);
	}
	NormalizedVector3D normal = new NormalizedVector3D(sum);

	TreeMap<Float, Double> levels = new TreeMap<>();
	for (Contour c = first; c != null; c = c.getNext()) {
	    float position = c.getComputedLevelnum(normal);
	    Float near = levels.floorKey(position + LEVEL_TOLERANCE);
	    if (near == null || near < position - LEVEL_TOLERANCE)
		near = position;
	    levels.merge(near, c.getArea(), Double::sum);
	}

	if (levels.size() < 2)
	    throw new UnnormalizableVectorException();
	return levels;
    }


    /**
returns the summed area of the levels times their mean spacing.
     */
    double getClassicVolume()
    throws UndefinedVectorException, UnnormalizableVectorException {
	TreeMap<Float, Double> levels = getLevels();
	double area = 0.0;
	for (double a : levels.values())
	    area += a;
	return area * ((double) levels.lastKey() - levels.firstKey()) / (levels.size() - 1);
    }


    /**
returns the volume of the slabs between neighbouring levels, each taken
as the mean of its two areas times its thickness.
     */
    double getTrapVolume()
    throws UndefinedVectorException, UnnormalizableVectorException {
	return getSlabVolume(false);
    }


    /**
returns the volume of the slabs between neighbouring levels, each taken
as a frustum: d/3 * (A1 + A2 + sqrt(A1*A2)).
     */
    double getFrustVolume()
    throws UndefinedVectorException, UnnormalizableVectorException {
	return getSlabVolume(true);
    }


    private double getSlabVolume(boolean frustum)
    throws UndefinedVectorException, UnnormalizableVectorException {
	double volume = 0.0;
	Map.Entry<Float, Double> previous = null;
	for (Map.Entry<Float, Double> level : getLevels().entrySet()) {
	    if (previous != null) {
		double d = (double) level.getKey() - previous.getKey();
		double a1 = previous.getValue();
		double a2 = level.getValue();
		if (frustum)
		    volume += d / 3.0 * (a1 + a2 + StrictMath.sqrt(a1 * a2));
		else
		    volume += (a1 + a2) / 2.0 * d;
	    }
	    previous = level;
	}
	return volume;
    }
}
