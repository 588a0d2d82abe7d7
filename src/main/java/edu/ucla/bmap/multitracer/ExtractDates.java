/*
 * Command-line tool that opens a serialized contour file and skips its leading header values. It
 * then reads the PermanentPolygon array and prints each trace's orientation, plane and creation
 * date. An input filter limits deserialization to java classes and this package. Any failure
 * prints the exception, and the program still exits with status 0.
 */
package edu.ucla.bmap.multitracer;

import java.io.FileInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Date;

public class ExtractDates {

  public static void main (String [] args) {

    if (args.length != 1) {
      System.out.println ("Usage: java -jar ExtractDates.jar contourFileName");
      System.exit (1);
    }

    try {
      FileInputStream fstream = new FileInputStream (args[0]);
      ObjectInputStream p = new ObjectInputStream(fstream);
      p.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
          "java.**;edu.ucla.bmap.multitracer.**;!*"));

      // Skip the header values stored before the polygons
      p.readDouble();
      // These reads must mirror the file's write order exactly: a double, five objects and a short
      // come before the polygon array. Any change to the layout has to be repeated here.
      p.readObject();
      p.readObject();
      p.readObject();
      p.readObject();
      p.readObject();
      p.readShort();
      PermanentPolygon [] permregion = (PermanentPolygon []) p.readObject();

      for (int i=0; i<permregion.length; i++) {
        // Empty slots in the array are null and are skipped.
        if (permregion[i] == null) {
          continue;
        } else  {
          Date creationDate = new Date(permregion[i].getCreationTimeMillis());
          System.out.println ("Orientation: " + permregion[i].getPositionTracker().getOrientation() +
                              " Plane: " + permregion[i].getPlane() +
                              " Date: " + creationDate);
        }
      }

    } catch (Exception ex) {
      System.out.println (ex);
    }

    System.exit (0);
  }

}
