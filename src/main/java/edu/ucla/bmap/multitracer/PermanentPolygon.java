package edu.ucla.bmap.multitracer;

/** A polygon that holds an index and a few other bits of information
*/
public class PermanentPolygon extends LabelledPolygon {
    /**
     * Kept fixed so serialized instances keep matching this class.
     */
    static final long serialVersionUID = -5628958470166085276L;
    
    /**
     * stored tracker
     */    
    private PositionTracker tracker;
    /**
     * index of the plane on which the polygon was created
     */        
    private int plane;
    private long time;
    
    /**
     * Points are stored relative to (x, y). The polygon keeps its own tracker built from t, plus
     * its creation time.
     */
    PermanentPolygon(LabelledPolygon p, int plane, PositionTracker t, int x, int y) {
        super(p.getIndex());
        tracker = new PositionTracker(t);
        this.plane = plane;
        for(int i = 0; i < p.npoints; i++) {
            this.addPoint(p.xpoints[i]-x, p.ypoints[i]-y);
        }
        time = System.currentTimeMillis();
    }
    
    /**
     * Copies index, plane and tracker but no points, and takes a fresh timestamp. reverse depends
     * on starting from an empty polygon.
     */
    PermanentPolygon(PermanentPolygon p) {
        super(p.getIndex());
        tracker = new PositionTracker(p.tracker);
        this.plane = p.plane;
        time = System.currentTimeMillis();
    }
    
    /**
    * the PermanentPolygon matches the given index, plane and orientation pair
    */
    public boolean matches(int index, int orientation_pair, int plane) {
        if(plane != this.plane) {
            return false;
        }
        if(index != this.getIndex()) {
            return false;
        }
        // Orientations pair up by integer division: 0 and 1 give 0, 2 and 3 give 1, 4 and 5 give
        // 2.
        if(tracker.orientation/2 != orientation_pair) {
            return false;
        }
        return true;
    }

    /**
    * the PermanentPolygon matches the given index and orientation pair
    */
    public boolean matches(int index, int orientation_pair) {
        if(index != this.getIndex()) {
            return false;
        }
        if(tracker.orientation/2 != orientation_pair) {
            return false;
        }
        return true;
    }
    
    /**
    * Return a new PermanentPolygon with reversed point data
    */
    public PermanentPolygon reverse() {
        PermanentPolygon p = new PermanentPolygon(this);
        for(int i = this.npoints-1; i >= 0; i--) {
            p.addPoint(this.xpoints[i], this.ypoints[i]);
        }
        return p;
    }
    
    /**
    * Return the plane on which this polygon was drawn
    */
    public int getPlane() {
        return plane;
    }
    
    public long getCreationTimeMillis() {
        return time;
    }
    
    /**
    * Return a copy of the stored tracker object
    */
    public PositionTracker getPositionTracker() {
        return new PositionTracker(tracker);
    }
    
    /**
    * Return a new polygon with index index, and the transformation
    * of this polygon to the supplied PositionTracker
    */
    public LabelledPolygon getLabelledPolygon(
        int index, PositionTracker tracker, int x, int y
    ) {
        // Returns null on a different index. The three-argument form can still return null for an
        // orientation outside the pair.
        if(index != this.getIndex()) {
            return null;
        }
        return getLabelledPolygon(tracker, x, y);
    } 

    /**
    * Return a new polygon with index index, and the transformation
    * of this polygon to the supplied PositionTracker
    */
    public LabelledPolygon getLabelledPolygon(
        boolean check_index, int index, int plane_index, PositionTracker tracker,
        int x, int y
    ) {
        if(check_index && index != this.getIndex()) {
            return null;
        }
        if(plane_index != plane) {
            return null;
        }
        return getLabelledPolygon(tracker, x, y);
    } 
 
    /**
    * Return a new polygon with the transformation
    * of this polygon to the supplied PositionTracker
    */
    public LabelledPolygon getLabelledPolygon(PositionTracker t, int x, int y) {
        // Conversion is allowed only within an orientation pair. The same orientation keeps x and
        // y, the partner swaps them, and anything else returns null, including values outside 0 to
        // 5.
        boolean swap_xy = false; // true iff need to flip x,y to reorient
        switch(t.orientation) { // our position
            case 0:
                if(tracker.orientation == 0) {
                    swap_xy = false;
                } else if(tracker.orientation == 1) {
                    swap_xy = true;
                } else {
                    return null;
                }
            break;
            case 1:
                if(tracker.orientation == 0) {
                    swap_xy = true;
                } else if(tracker.orientation == 1) {
                    swap_xy = false;
                } else {
                    return null;
                }
            break;
            case 2:
                if(tracker.orientation == 2) {
                    swap_xy = false;
                } else if(tracker.orientation == 3) {
                    swap_xy = true;
                } else {
                    return null;
                }
            break;
            case 3:
                if(tracker.orientation == 2) {
                    swap_xy = true;
                } else if(tracker.orientation == 3) {
                    swap_xy = false;
                } else {
                    return null;
                }
            break;
            case 4:
                if(tracker.orientation == 4) {
                    swap_xy = false;
                } else if(tracker.orientation == 5) {
                    swap_xy = true;
                } else {
                    return null;
                }
            break;
            case 5:
                if(tracker.orientation == 4) {
                    swap_xy = true;
                } else if(tracker.orientation == 5) {
                    swap_xy = false;
                } else {
                    return null;
                }
            break;
            default:
                return null;
        }
        
        LabelledPolygon p = new LabelledPolygon(this.getIndex());
        
        for(int i = 0; i < this.npoints; i++) {
            // Work from the pixel centre.
            double px = xpoints[i]+0.5;
            double py = ypoints[i]+0.5;
            
            // get our location relative to the center point of the viewing window
            double relative_x = px-(0.0 +
                tracker.boundsx[0]+tracker.boundsx[1])/2;
            // The 0.0 forces floating-point division, so bounds 0 and 255 give a centre of 127.5
            // rather than 127.
            double relative_y = py-(0.0 + 
                tracker.boundsy[0]+tracker.boundsy[1])/2;
            // invert axes if they're upside-down
            if(tracker.boundsx[0] != 0) {
                // A nonzero lower bound means the axis runs backwards, so the offset from the
                // centre is negated.
                relative_x *= -1;
            }
            if(tracker.boundsy[0] != 0) {
                relative_y *= -1;
            }
            // take off image scale
            if((false == swap_xy && tracker.scale_x != t.scale_x) ||
                    (true == swap_xy && tracker.scale_x != t.scale_y)) {
                // Source scale is divided out only when it differs from the destination scale on
                // the matching axis, which is the other axis when swapping. Equal scales are left
                // untouched, and the multiply below is then skipped too.
                relative_x /= tracker.scale_x;
            }
            if((false == swap_xy && tracker.scale_y != t.scale_y) ||
                    (true == swap_xy && tracker.scale_y != t.scale_x)) {
                relative_y /= tracker.scale_y;
            }
            // now rotate if source & dest not in same orientations
            if(swap_xy) {
                double tmp_relative_x = relative_x;
                relative_x = relative_y;
                relative_y = tmp_relative_x;
            }
            // finally add in destination plane scale
            if((false == swap_xy && t.scale_x != tracker.scale_x) ||
                    (true == swap_xy && t.scale_x != tracker.scale_y)) {
                // This mirrors the test above: multiply by the destination scale only where the
                // source scale was divided out for this axis.
                relative_x *= t.scale_x;
            }
            if((false == swap_xy && t.scale_y != tracker.scale_y) ||
                    (true == swap_xy && t.scale_y != tracker.scale_x)) {
                relative_y *= t.scale_y;
            }
            // invert again if necessary
            if(t.boundsx[0] != 0) {
                relative_x *= -1;
            }
            if(t.boundsy[0] != 0) {
                relative_y *= -1;
            }
            // get relative to top-left
            double abs_x = relative_x +
                (t.boundsx[0]+t.boundsx[1])/2.0;
            double abs_y = relative_y +
                (t.boundsy[0]+t.boundsy[1])/2.0;
            // Rounds to the nearest integer with halves going down: 3.5 and 3.5000005 give 3, 3.6
            // gives 4, and -2.5 gives -3.
            abs_x = Math.floor(abs_x)+0.500001 >= abs_x ?
                Math.floor(abs_x) :
                Math.ceil(abs_x);
            abs_y = Math.floor(abs_y)+0.500001 >= abs_y ?
                Math.floor(abs_y) :
                Math.ceil(abs_y);
            // Shift by the caller's offset (x, y).
            p.addPoint((int)abs_x+x, (int)abs_y+y);
        }
        
        return p;
    }
    
    /**
     * Fills x and y, which need at least npoints slots, with each point mapped through the stored
     * tracker. Odd orientations swap the two results.
     */
    public void getAbsolutePolygon(double []x, double []y) {
        
        boolean rotate = false;
        if(
            tracker.orientation == 1 ||
            tracker.orientation == 3 ||
            tracker.orientation == 5) {
            rotate = true;
        }

        for(int i = 0; i < this.npoints; i++) {
            double px = xpoints[i]+0.5;
            double py = ypoints[i]+0.5;
            
            // get our location relative to the center point of the viewing window
            double relative_x = px-(0.0 + tracker.boundsx[0]+tracker.boundsx[1])/2;
            double relative_y = py-(0.0 + tracker.boundsy[0]+tracker.boundsy[1])/2;
            // invert axes if they're upside-down
            if(tracker.boundsx[0] != 0) {
                relative_x *= -1;
            }
            if(tracker.boundsy[0] != 0) {
                relative_y *= -1;
            }
            // get relative to top-left
            double abs_x = relative_x +
                (tracker.boundsx[0]+tracker.boundsx[1])/2.0;
            double abs_y = relative_y +
                (tracker.boundsy[0]+tracker.boundsy[1])/2.0;
            // remove scale
            abs_x /= tracker.scale_x;
            abs_y /= tracker.scale_y;
            // rescale to pixel vector coordinates
            abs_x -= 0.5;
            abs_y -= 0.5;
            abs_x *= tracker.x_size;
            abs_y *= tracker.y_size;
            
            if(rotate) {
                double temp_abs_x = abs_x;
                abs_x = abs_y;
                abs_y = temp_abs_x;
            }
            x[i] = abs_x;
            y[i] = abs_y;
        }
    }
    
}
