package edu.ucla.bmap.multitracer;

import java.io.IOException;
import java.io.Reader;

/**

The Class Contour is a data type for storing and manipulating
3-dimensional polygonal figures.

 */
public class Contour {
    int numberOfPoints = 0;
    Vector3D[] pts;

    /**
the next contour in the linked list.  Note that this class does not
protect the integrity of the linked list in any way.
     */
    Contour next = null;

    private Vector3D direction = null;

    // Tells where in the array we're adding the next point.
    private int index = 0;
    private Vector3D centroid = null;


    /**
The constructor takes has one parameter: the number of vertices in the contour.
     */

    Contour(int np) {
	numberOfPoints = np;
	pts = new Vector3D[numberOfPoints];
    }

// Sets the next contour in the list.
    void setNext(Contour c) {
	next = c;
    }


    /**
returns the next contour in the chain.
     */
    Contour getNext() {
	return next;
    }


    private void setNextPoint(Vector3D p) {

	if (index < numberOfPoints) {
	    pts[index++] = p;
	}
    }

/**
prints this contour to the standard output stream in the Utah Contour
Format (UCF).
*/
    void printUCFformat() {
	System.out.println("<point_num=>");
	System.out.println(numberOfPoints);
	System.out.println("<contour_data=>");

	for (int i=0; i<numberOfPoints ; i++)
	    pts[i].printUCFformat();	
    }

    /**
     check the data in this contour, and returns false if
     it is not valid.
     */

    boolean isValid() {

	for (int i=0 ; i<numberOfPoints ; i++) {
	    if (pts[i] == null) {
		System.err.println("Corrupt ucf: after " + i + " valid points, "
			+ "a corrupt point was found");
		return false;
	    }
	}

	return true;
    }

    /**
     returns the area enclosed by this contour.  Note, this is not the
     rectilinear area which is enclosed, but the magnitude of the
     direction vector, which is essentially the area of the 2D contour
     as projected upon the plane it occupies.
     */

    double getArea() {
	if (direction == null)
	    computeTracedArea();

	if (numberOfPoints < 3) 
	    return 0.0;

	return direction.magnitude();
    }


    /**
     returns the direction vector associated with this Contour
     */

    Vector3D getDirection() {

	if (direction == null) {
	    computeTracedArea();
	}

	return direction;
    }


    private void computeCentroid() 
    throws UndefinedVectorException {

	if (numberOfPoints < 1) {
	    throw new UndefinedVectorException();
	}

	Vector3D tempoint = new Vector3D((float) 0.0, (float) 0.0, (float) 0.0);

	for (int i=0 ; i<numberOfPoints ; i++) {
	    tempoint = tempoint.add(pts[i]);
	}

	tempoint = tempoint.scale(1.0/numberOfPoints);

	centroid = tempoint;
    }



    float getComputedLevelnum(NormalizedVector3D dir) {
	return - (float) dir.dot(pts[0]);
    }


    double getMaxBend() 
    throws UndefinedVectorException, UnnormalizableVectorException {

	double maxbend = 0.0;

	Vector3D tempoint;
	double dist;

	if (centroid == null)
	    computeCentroid();

	if (direction == null)
	    computeTracedArea();

	// will throw an exception if direction has a 0 magnitude.
	NormalizedVector3D normdir = new NormalizedVector3D(direction);

	for (int i=0 ; i<numberOfPoints ; i++) {
	    tempoint = centroid.subtract(pts[i]);

	    dist = tempoint.magnitude();
	    if (dist != 0.0000)
		tempoint = tempoint.scale(1.0/dist);

	    dist = StrictMath.abs(normdir.dot(tempoint));

	    if (dist > maxbend) maxbend = dist;
	}

	return maxbend;
    }


    /**
returns the length of this contour measured as a closed polygon
(the last vertex connects back to the first vertex).
     */
    double getClosedLength() {


	if (numberOfPoints < 2) return 0.0;

	double tot = 0;

	for (int i=1; i<numberOfPoints; i++)
	    tot += pts[i].subtract(pts[i-1]).magnitude();

	tot += pts[0].subtract(pts[numberOfPoints-1]).magnitude();

	return tot;


    }




    // returns the length of this contour without the closing segment
    double getOpenLength() {


	if (numberOfPoints < 2) return 0.0;

	double tot = 0;

	for (int i=1; i<numberOfPoints; i++)
	    tot += pts[i].subtract(pts[i-1]).magnitude();

	return tot;

    }







    private void computeTracedArea() {

	if (numberOfPoints < 3) {
	    direction = new Vector3D((float) 0.0, (float) 0.0, (float) 0.0);
	    return;
	}

	Vector3D cross = new Vector3D((float) 0.0, (float) 0.0, (float) 0.0);

	for (int i=1 ; i<numberOfPoints ; i++) {

	    cross = cross.add(
		    Vector3D.cross_product
		    ( pts[i].subtract(pts[0]),
			    pts[(i+1) % numberOfPoints].subtract(pts[0])));
	}

	// Note that the direction vector is half the summed
	// cross products.
	direction = cross.scale(0.5);

    }

    

/** 
reverse() reverses the order of the points in this contour and
clears the cached "direction" variable.
 */
    void reverse() {
	direction = null;

	for(int i=0, j=(numberOfPoints-1) ; i<j ; ) {
	    Vector3D temp = pts[i];
	    pts[i]= pts[j];
	    pts[j]= temp;
	    ++i;
	    --j;
	}
    }




    boolean readContourData(Reader fin) throws IOException {


	direction = null;

	int state;

	for (int i=0 ; i<numberOfPoints ; i++) {
	    
    int j;
	    StringBuffer strb = new StringBuffer();

	    if (!Ucf.readNextLine(fin, strb)) {
		return false;
	    }

	    state = 0;
	    for (j=0 ; j<strb.length() ; j++) {
		if (state == 0) {
		    if (!Character.isWhitespace(strb.charAt(j)))
			state = 1;
		}
		else {
		    if (Character.isWhitespace(strb.charAt(j)))  {
			break;
		    }
		}
	    }





	    if (j >= strb.length() - 1)
		return false;

	    StringBuffer strb2  
	    = new StringBuffer(strb.substring(j, strb.length()));

	    strb.delete(j, strb.length());

	    state = 0;
	    for (j=0 ; j<strb2.length() ; j++) {
		if (state == 0) {
		    if (!Character.isWhitespace(strb2.charAt(j)))
			state = 1;
		}
		else {
		    if (Character.isWhitespace(strb2.charAt(j)))  {
			break;
		    }
		}
	    }

	    if (j >= strb2.length() - 1)
		return false;

	    StringBuffer strb3  
	    = new StringBuffer(strb2.substring(j, strb2.length()));

	    strb2.delete(j, strb2.length());



	    float val1;	
	    float val2;	
	    float val3;	
	    try {

		val1 = Float.parseFloat(new String(strb));
		val2 = Float.parseFloat(new String(strb2));
		val3 = Float.parseFloat(new String(strb3));
	    }
	    catch (NumberFormatException e) {
		System.err.println("Corrupt ucf: " + i + " of " + 
			numberOfPoints +
		" points in the contour had been successfully read");
	    return false;
	}


	setNextPoint(new Vector3D(val1, val2, val3));
    }

    return true;
}



	public Vector3D getMin() {

		float minx = Float.POSITIVE_INFINITY;
		float miny = Float.POSITIVE_INFINITY;
		float minz = Float.POSITIVE_INFINITY;

		for (int i=0 ; i<numberOfPoints ; i++) {
			if (pts[i].getX() < minx)
				minx = pts[i].getX();

			if (pts[i].getY() < miny)
				miny = pts[i].getY();

			if (pts[i].getZ() < minz)
				minz = pts[i].getZ();
		}


		return new Vector3D(minx, miny, minz);





	}



	public Vector3D getMax() { 

		float maxx = Float.NEGATIVE_INFINITY;
		float maxy = Float.NEGATIVE_INFINITY;
		float maxz = Float.NEGATIVE_INFINITY;

		for (int i=0 ; i<numberOfPoints ; i++) {
			if (pts[i].getX() > maxx)
				maxx = pts[i].getX();

			if (pts[i].getY() > maxy)
				maxy = pts[i].getY();

			if (pts[i].getZ() > maxz)
				maxz = pts[i].getZ();
		}


		return new Vector3D(maxx, maxy, maxz);



	}



}
