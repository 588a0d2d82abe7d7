/*
 * Command-line tool that reads a serialized contour file and skips a double and three objects. It
 * takes the next object as a String[][] of annotation names and prints each non-null name with its
 * index for orientations 0 to 2. Errors are printed, and the exit status is 0 either way.
 */
package edu.ucla.bmap.multitracer;

import java.io.FileInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

public class ExtractNames {

  public static void main (String [] args) {

    if (args.length != 1) {
      System.out.println ("Usage: java -jar ExtractNames.jar contourFileName");
      System.exit (1);
    }

    try {
      FileInputStream fstream = new FileInputStream (args[0]);
      ObjectInputStream p = new ObjectInputStream(fstream);
      p.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
          "java.**;edu.ucla.bmap.multitracer.**;!*"));

      // Skip the header values stored before the names
      p.readDouble();
      p.readObject();
      p.readObject();
      p.readObject();
      String [][] annotationNames = (String [][])p.readObject();

      // Only rows 0 to 2 are read; an array with fewer rows throws, and the catch reports it.
      for (int orientation=0; orientation<3; orientation++) {
        System.out.println ("Orientation: " + orientation);
        for (int i=0; i<annotationNames[orientation].length; i++) {
          if (annotationNames[orientation][i] != null) {
            System.out.println ("\tIndex: " + i + " " + annotationNames[orientation][i]);
          }
        }
      }

    } catch (Exception ex) {
      System.out.println (ex);
    }

    System.exit (0);
  }

}
