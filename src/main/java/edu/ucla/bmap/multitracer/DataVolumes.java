/*
 * Loads one or more grayscale 3D volumes, or a run of volumes from a single 4D file, into 8-bit or
 * 16-bit voxel arrays, and then drives plane-by-plane editing between those volumes and up to
 * three views. getInstance reads headers and voxels (MINC, header-plus-.img, or anything ImageJ
 * opens), finds the largest unsigned voxel value, and hands everything to a byte or short
 * subclass. Views are attached with setTracker, which builds their images. After that, in, out,
 * inedited, outsub and the clear methods walk the current plane of a view and map each pixel to
 * volume coordinates with local_to_global. The subclass supplies the voxel storage and the
 * per-voxel abstract operations. The wand grows a 4-connected patch in view 0 and traces its
 * outline into a polygon, and saveAsTIFF writes view 0 with overlaid traces to a file.
 */
package edu.ucla.bmap.multitracer;

import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codecimpl.TIFFImageEncoder;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.ImageConverter;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.GZIPInputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitorInputStream;

public abstract class DataVolumes {
  /**
   * Importer used by getInstance when builtma is set; it needs a public constructor taking a
   * String and a public no-argument method returning an ImagePlus. setImportClass replaces it for
   * every later load.
   */
  static Class myImportClass = RawImporter.class;

  static final int VIEWS = 3;
  /**
   * Scratch coordinate pairs, one per view: ijk holds (column, row, plane) in a view and pqr the
   * same voxel in volume order. Every view-0 method reuses ijks[0] and pqrs[0], so those calls
   * must not overlap.
   */
  final short[][] ijks = new short [VIEWS][3];
  final short[][] pqrs = new short [VIEWS][3];

  double scale = 1;
  int contrast_offset = 0;

  /**
   * One header per loaded volume; header 0 supplies the dimensions used by the constructor and by
   * the wand's polygon tracker.
   */
  Header2[] myheader;

  /**
   * One flag per view-0 pixel, indexed row * x_dim[0] + column, marking the wand patch. It is
   * allocated only by NewInterpolatedImage(0), so the wand needs view 0 attached first.
   */
  boolean[] include;

  /**
   * Image size last built for each view, -1 until NewInterpolatedImage runs; in compares it with
   * the tracker to detect a size change.
   */
  short[] x_dim = { -1, -1, -1 };
  short[] y_dim = { -1, -1, -1 };

  // Maximum calibrated value
  int max = 0;

  ScalingPanel scalingPanel;

  // set in setTracker
  final PositionTracker[] tracker = { null, null, null };

  String label;

  File latestSavedTIFFFile = null;

  MultiTracer multiTracer;

  /**
   * Derived from header 0 in the constructor; with a 256 x 200 x 60 header, voxelsPerPlane is
   * 51200, voxelsPerLine 256 and planesPerVolume 60.
   */
  int voxelsPerPlane = 0;
  int voxelsPerLine = 0;
  int planesPerVolume = 0;

  /**
   * Treats every name as a separate 3D volume, with no 4D range.
   */
  public static DataVolumes getInstance(String[] filenames, Component c, MultiTracer mt, String label, boolean imagejplugin, boolean builtma)
    throws java.io.IOException {
    return getInstance(filenames, false, 0, 0, c, mt, label, imagejplugin, builtma);
  }
  /**
   * Returns a ByteGrayDataVolumes for 8-bit data or a ShortGrayDataVolumes for 16-bit data, and
   * throws IOException on unsupported depth, mismatched headers, read failures or import failures.
   * Every volume after the first must have a header that matches the first one.
   */
  public static DataVolumes getInstance(String[] filenames, boolean has4, int baseVolume, int topVolume, Component c, MultiTracer mt, String label, boolean imagejplugin, boolean builtma)
    throws java.io.IOException {

    // assume that all files have same dimensions and set up arrays accordingly
    Header2[] hs = new Header2[filenames.length];
    int max = 0; // Maximum calibrated value
    byte[][][] bbrawdata = null;
    short[][][] bsrawdata = null;

    int bPlaneSize = 0;
    short bPlaneNum = 0;
    // A 4D load reads volumes baseVolume..topVolume, inclusive, out of one file, so extra names
    // are rejected.
    if (has4 && filenames.length > 1) throw new java.io.IOException("Only a single 4D volume can be loaded at a time");
    int volumeCount = 0;

    // For example, baseVolume 2 and topVolume 4 give volumeCount 3, and the loop below reads three
    // volumes from the same stream.
    if (has4) volumeCount = topVolume - baseVolume + 1;
    else volumeCount = filenames.length;

    InputStream dataInput = null;
    DataInputStream ddataInput = null;
    int s;
    int i = 0, f;
    for (f = 0; f < volumeCount; f ++) {

    if (!imagejplugin) {
      MincWrapper mw = null;
      // In 4D mode the header and stream are opened only on the first pass; later passes keep
      // reading the same open file.
      if (f == 0 || !has4) {
        if (filenames[f].endsWith(".mnc") || filenames[f].endsWith(".minc")) {
          // MincWrapper reads only spatial dimensions, so a MINC file holds volume 0 alone.
          if (has4 && topVolume > 0) throw new java.io.IOException(filenames[f] + " holds one volume, volume 0");
          mw = new MincWrapper(filenames[f], mt);
          hs[f] = mw.getHeader();
        }
        else hs[f] = new Header2(filenames[f]);
      }
      if (f == 0) {
        // t_dim is overwritten with the number of volumes actually loaded, whatever the file
        // header said.
        hs[0].t_dim = (short) volumeCount;
        // set up first index of arrays
        switch (hs[0].bits) { // only 8 or 16 bits currently supported
        case 8:
          bbrawdata = new byte[volumeCount][][];
          break;
        case 16:
          bsrawdata = new short[volumeCount][][];
        break;
        default:
          throw new java.io.IOException("Files with " + hs[0].bits + " bits per pixel in file " + filenames[0] + " is not supported.");
        }
      }
      else {
        if (!has4) { // check subsequent headers in a list
          // Only list loads are compared, since every 4D volume shares the single header read at f
          // == 0.
          if (!hs[0].matches(hs[f])) {
            throw new java.io.IOException("The header of " + filenames[f] + " did not match that of " +  filenames[0]);
          }
        }
      }

      // MINC data arrives as shorts already; the scan reads each value as unsigned, so -1 counts
      // as 65535 when updating max.
      if (mw != null) {
        bsrawdata[f] = mw.getVolume();
        for (i = 0; i < hs[0].z_dim; i ++) {
          for (s = 0; s < hs[0].y_dim * hs[0].x_dim; s ++) {
            int atom = bsrawdata[f][i][s];
            if (atom < 0) atom += 65536;
            if (atom > max) max = atom;
          }
        }
      }
      else {
        // Plane size and count come from the first header only, which is why later headers must
        // match it.
        if (f == 0) {
          bPlaneSize = hs[0].x_dim * hs[0].y_dim;
          bPlaneNum = hs[0].z_dim;
        }
        if (f == 0 || !has4) {
          if (c != null) {
            try {
              // The buffer holds one plane of bytes; with 256 x 256 planes at 16 bits that is
              // 131072. If the .img file is missing, the gzip-compressed .img.gz is tried, and a
              // second FileNotFoundException escapes.
              dataInput = new BufferedInputStream(new ProgressMonitorInputStream(c, "Reading " + filenames[f], new FileInputStream(filenames[f] + ".img")), bPlaneSize * hs[f].bits / 8);
            } catch (FileNotFoundException e) {
              dataInput = new BufferedInputStream(new GZIPInputStream(new ProgressMonitorInputStream(c, "Reading " + filenames[f], new FileInputStream(filenames[f] + ".img.gz")), bPlaneSize * hs[f].bits / 8));
            }
          }
          else {
            try {
              dataInput = new BufferedInputStream(new FileInputStream(filenames[f] + ".img"), bPlaneSize * hs[f].bits / 8);
            } catch (FileNotFoundException e) {
              dataInput = new BufferedInputStream(new GZIPInputStream(new FileInputStream(filenames[f] + ".img.gz"), bPlaneSize * hs[f].bits / 8));
            }
          }
          switch (hs[0].bits) {
          case 8:
            // Skips the volumes before baseVolume; baseVolume 2 with 128 x 128 x 60 8-bit volumes
            // skips 2 * 16384 * 60 = 1966080 bytes.
            if (has4 && baseVolume > 0) {
              dataInput.skip((long) baseVolume * bPlaneSize * bPlaneNum);
            }
            break;
          case 16:
            // The 16-bit path reads through this wrapper, which is created once per file, so in 4D
            // mode each volume continues where the previous one ended.
            ddataInput = new DataInputStream(dataInput);
            if (has4 && baseVolume > 0) {
              ddataInput.skip((long) 2 * baseVolume * bPlaneSize * bPlaneNum);
            }
            break;
          default:
          }
        }

        switch (hs[0].bits) {
        case 8:
          bbrawdata[f] = new byte[bPlaneNum][bPlaneSize];
          for (i = 0; i < bPlaneNum; i ++) {
            try {
              // readFully either fills the whole plane or throws, so a short file ends in the
              // IOException below naming the plane index.
              new DataInputStream(dataInput).readFully(bbrawdata[f][i], 0, bPlaneSize);
            } catch (IOException _e) {
              dataInput.close();
              throw new IOException("Problem reading plane " + i + " of " + filenames[f], _e);
            }
            for (s = 0; s < bPlaneSize; s ++) {
              int atom = bbrawdata[f][i][s];
              if (atom < 0) atom += 256;
              if (atom > max) max = atom;
            }
          }
          // In 4D mode the stream stays open for the next volume and is closed just before
          // returning.
          if (!has4) dataInput.close();
          break;
        case 16:
          bsrawdata[f] = new short[bPlaneNum][bPlaneSize];
          try {
            if (hs[0].isBigEndian) {
              // When the header's glmax is below 32768, the data are treated as signed and
              // negative samples are stored as 0, so max stays within 0..32767.
              if (hs[0].glmax < 32768) {
                for (i = 0; i < bPlaneNum; i ++) {
                  for (s = 0; s < bPlaneSize; s ++) {
                    short atom = ddataInput.readShort();
                    if (atom < 0) {
                      bsrawdata[f][i][s] = 0;
                    }
                    else {
                      bsrawdata[f][i][s] = atom;
                      if (atom > max) max = atom;
                    }
                  }
                }
              }
              else {
                // Otherwise samples are kept bit-for-bit and max is taken over their unsigned
                // values; a stored -2 counts as 65534.
                for (i = 0; i < bPlaneNum; i ++) {
                  for (s = 0; s < bPlaneSize; s ++) {
                    short atom = ddataInput.readShort();
                    bsrawdata[f][i][s] = atom;
                    int unsigned = atom;
                    if (unsigned < 0) unsigned += 65536;
                    if (unsigned > max) max = unsigned;
                  }
                }
              }

            }
            else {
              if (hs[0].glmax < 32768) {
                for (i = 0; i < bPlaneNum; i ++) {
                  for (s = 0; s < bPlaneSize; s ++) {
                    // Same two cases as the big-endian branch, but each sample is read with
                    // Header2.readLEShort.
                    short atom = Header2.readLEShort(ddataInput);
                    if (atom < 0) {
                      bsrawdata[f][i][s] = 0;
                    }
                    else {
                      bsrawdata[f][i][s] = atom;
                      if (atom > max) max = atom;
                    }
                  }
                }
              }
              else {
                for (i = 0; i < bPlaneNum; i ++) {
                  for (s = 0; s < bPlaneSize; s ++) {
                    short atom = Header2.readLEShort(ddataInput);
                    bsrawdata[f][i][s] = atom;
                    int unsigned = atom;
                    if (unsigned < 0) unsigned += 65536;
                    if (unsigned > max) max = unsigned;
                  }
                }
              }
            }
          } catch (IOException _e) {
            ddataInput.close();
            throw new IOException("Problem reading plane " + i + " of " + filenames[f], _e);
          }
          // For a list each file's stream is closed here; in 4D mode it is closed once, after the
          // loop.
          if (!has4) ddataInput.close();
        }
      }


    } // not imagejplugin
    else { // try to use ImageJ to import the file or URL
      ImagePlus ip;

      // The search below stops at the first public method whose return type is ImagePlus or a
      // subclass. If that method takes parameters, m stays null and the load fails, even when a
      // later method would qualify.
      if (builtma) {
        Object o = null;
        java.lang.Class[] argTypes = { String.class };
        try {
          Constructor ctor = myImportClass.getConstructor(argTypes);
          o = ctor.newInstance(new Object [] { filenames[f] });

          Method m = null;
          Method[] ma = myImportClass.getMethods();
          // Browse its methods looking for one that returns an ImagePlus
          for (i = 0; i < ma.length; i ++) {
            Class rtype = ma[i].getReturnType();
            if (ImagePlus.class.isAssignableFrom(rtype)) {
              Class[] ptypes = ma[i].getParameterTypes();
              // This is the one to call
              if (ptypes.length == 0) m = ma[i];
              break;
            }
          }
          if (m == null) throw new java.io.IOException("Failed to use plugin class correctly:\nCould not find ImagePlus method");
          // Invoked with no arguments; any reflection failure is reported as an IOException that
          // names only the exception type.
          ip = (ImagePlus) m.invoke(o, (Object[]) null);
        } catch (NoSuchMethodException e) {
          throw new java.io.IOException("Failed to use plugin class correctly:\nNoSuchMethodException");
        } catch (java.lang.InstantiationException e) {
          throw new java.io.IOException("Failed to use plugin class correctly:\nInstantiationException");
        } catch (java.lang.IllegalAccessException e) {
          throw new java.io.IOException("Failed to use plugin class correctly:\nIllegalAccessException");
        } catch (InvocationTargetException e) {
          throw new java.io.IOException("Failed to use plugin class correctly:\nInvocationTargetException");
        }
      }
      else {
        // ImagePlus opens a path or URL; any exception it throws is turned into an IOException.
        try { ip = new ImagePlus(filenames[f]); }
        catch (Exception e) {
          String mess = "The file or URL " + filenames[f] + " was not imported successfully";
          throw new IOException(mess);
        }
      }

      if (ip == null) {
        String mess = "The file or URL " + filenames[f] + " was not imported successfully";
        throw new IOException(mess);
      }

      ImageStack iss;
      try { iss = ip.getStack(); }
      catch (java.lang.NullPointerException e) {
        String mess = "The file or URL " + filenames[f] + "\ncould not be converted to an ImageJ stack for importing";
        throw new IOException(mess);
      }
      int type = ip.getType();
      // if it is not grayscale 8-bit or 16-bit, then convert the data to that
      if (type != ImagePlus.GRAY8 && type != ImagePlus.GRAY16) {
        ImageConverter ic = new ImageConverter(ip);
        ImageConverter.setDoScaling(true);
        try {
          ic.convertToGray16();
          iss = ip.getStack();
        } catch (IllegalArgumentException e) {
          throw new IOException("Could not convert image to grayscale");
        }
        type = ip.getType();
        if (type != ImagePlus.GRAY16) {
          System.out.println("The file " + filenames[f] + " was of type " + type);
          String mess = "The file or URL " + filenames[f] + " was not an 8 or 16 bit file";
          throw new IOException(mess);
        }
      }
      // Stack dimensions are cast to short, and any zero or negative result, including one
      // produced by the cast, is rejected below.
      short w = (short) iss.getWidth();
      short h = (short) iss.getHeight();
      short d = (short) iss.getSize();
      if (w <= 0 || h <= 0 || d <= 0) {
        String mess = "The file or URL " + filenames[f] + " had dimensions that were negative or zero";
        throw new IOException(mess);
      }
      Calibration cal = ip.getCalibration();
      float fpw, fph, fpd;
      fpw = (float) cal.pixelWidth;
      fph = (float) cal.pixelHeight;
      fpd = (float) cal.pixelDepth;
      if (fpw <= 0 || fph <= 0 || fpd <= 0) {
        String mess = "The file or URL " + filenames[f] + " had voxel sizes that were negative or zero";
        throw new IOException(mess);
      }
      // The header is built from the ImageJ stack and its calibration, so voxel sizes come from
      // the image's calibration.
      if (type == ImagePlus.GRAY8) hs[f] = new Header2((short)8, w, h, d, fpw, fph, fpd);
      else hs[f] = new Header2((short)16, w, h, d, fpw, fph, fpd);
      if (f == 0) {
        // For a single name, t_dim keeps whatever default the Header2 constructor sets.
        if (filenames.length > 1) hs[f].t_dim = (short) filenames.length; // regardless of whether images are 3D
        bPlaneSize = hs[f].x_dim * hs[f].y_dim;
        bPlaneNum = hs[f].z_dim;
      }
      else {
        if (!hs[0].matches(hs[f])) {
          String mess = "The header of " + filenames[f] + " did not match that of " +  filenames[0];
          throw new IOException(mess);
        }
      }

      // Each stack slice is stored directly as one plane; a slice whose array type does not match
      // the header's bit depth causes the ClassCastException handled below.
      Object[] datao = iss.getImageArray();

      switch (hs[0].bits) {
      case 8:
        // The outer arrays are sized by the number of names, since an ImageJ load reads one volume
        // per name.
        if (f == 0) bbrawdata = new byte[filenames.length][][];
        bbrawdata[f] = new byte[d][];
        for (i = 0; i < d; i ++) {
          try {
            bbrawdata[f][i] = (byte[]) datao[i];
          } catch (ClassCastException e) {
            String mess = "File " + filenames[f] + " could not be converted to a representable type";
            throw new IOException(mess);
          }
          for (s = 0; s < bPlaneSize; s ++) {
            int atom = bbrawdata[f][i][s];
            if (atom < 0) atom += 256;
            if (atom > max) max = atom;
          }
        }
        break;
      case 16:
        if (f == 0) bsrawdata = new short[filenames.length][][];
        bsrawdata[f] = new short[d][];
        for (i = 0; i < d; i ++) {
          try {
            bsrawdata[f][i] = (short[]) datao[i];
          } catch (ClassCastException e) {
            String mess = "File " + filenames[f] + " could not be converted to a representable type";
            throw new IOException(mess);
          }
          for (s = 0; s < bPlaneSize; s ++) {
            int atom = bsrawdata[f][i][s];
            if (atom < 0) atom += 65536;
            if (atom > max) max = atom;
          }
        }
        break;
      }
    }
    }

    // 4D volumes get synthetic names numbered from 1: for file a with baseVolume 2, the volumes
    // become a:V3, a:V4 and so on.
    String[] newfilenames = null;
    if (has4) {
      newfilenames = new String[volumeCount];
      for (f = 0; f < volumeCount; f ++) newfilenames[f] = filenames[0] + ":V" + (f + baseVolume + 1);
      filenames = newfilenames;
    }
    switch (hs[0].bits) {
    case 8:
      if (has4 && dataInput != null) dataInput.close();
      // The initial display scale maps max to full range: max 200 gives 255.0 / 200 = 1.275. When
      // every voxel is 0, max stays 0 and the division yields Infinity.
      return new ByteGrayDataVolumes(bbrawdata, filenames, c, mt, label, hs, max, 255.0 / max);
    case 16:
      if (has4 && ddataInput != null) ddataInput.close();
      return new ShortGrayDataVolumes(bsrawdata, filenames, c, mt, label, hs, max, 65535.0 / max);
    }
    return null;
  }

  DataVolumes() {}

  /**
   * Stores the loaded state and, when there is a MultiTracer, adds a scaling tab under label,
   * selects it and brings the window forward.
   */
  DataVolumes(Component c, MultiTracer mt, String label, Header2[] hs, int max, double scale) {
    multiTracer = mt;
    this.label = label;
    myheader = hs;
    this.max = max;
    this.scale = scale;
    voxelsPerPlane = myheader[0].x_dim * myheader[0].y_dim;
    voxelsPerLine = myheader[0].x_dim;
    planesPerVolume = myheader[0].z_dim;
    if (multiTracer != null) {
      scalingPanel = new ScalingPanel(this, multiTracer);
      multiTracer.scalingPane.add(label, scalingPanel);
      multiTracer.scalingPane.setSelectedIndex(multiTracer.scalingPane.indexOfComponent(scalingPanel));
      multiTracer.toFront();
    }
  }

  /**
   * Changes the importer for every later getInstance call, since the field is static.
   */
  public static void setImportClass(Class im) {
    myImportClass = im;
  }

  /**
   * The tracker must be stored before NewInterpolatedImage runs, because that method reads the
   * tracker's dimensions.
   */
  public void setTracker(int view, PositionTracker pt) {
    tracker[view] = pt;
    NewInterpolatedImage(view);
  }

  /**
   * Releasing the images after clearing the tracker drops this object's references to them.
   */
  public void unsetTracker(int view) {
    tracker[view] = null;
    releaseImages(view); // make sure that the images are garbage collected
  }

  public abstract InterpolatedImage getInterpImage(int view);

  /**
   * By default there is no plane or volume access: the getters return null and the setters do
   * nothing.
   */
  public short[][] getPlaneData() {
    return null;
  }

  public void setPlaneData(short[][] spd) {}

  public short[][][] getVolumeData() { return null; }

  public void setVolumeData(short[][][] ssd) {}

  /**
   * Detaches this data set from both the scaling tab pane and the master scaling panel.
   */
  public void clean() {
    if (multiTracer != null) {
      if (scalingPanel != null) multiTracer.scalingPane.remove(scalingPanel);
      if (multiTracer.masterScalingPanel != null) multiTracer.masterScalingPanel.removeDataVolume(this);
    }
  }

  // assume 0 <= ijk[view] < x_dim etc.
  void local_to_global(int view, short [] ijk, short [] pqr) {
    // conversion is just a permutation
    switch (tracker[view].orientation) {
    // An unrecognised orientation falls through to case 0, the identity mapping.
    default:
    case 0:
      pqr[0] = ijk[0];
      pqr[1] = ijk[1];
      pqr[2] = ijk[2];
      break;
    case 1:
      pqr[0] = ijk[1];
      pqr[1] = ijk[0];
      pqr[2] = ijk[2];
      break;
    case 2:
      pqr[0] = ijk[0];
      pqr[1] = ijk[2];
      pqr[2] = ijk[1];
      break;
    // For example, with orientation 3, ijk (5, 7, 9) becomes pqr (7, 9, 5).
    case 3:
      pqr[0] = ijk[1];
      pqr[1] = ijk[2];
      pqr[2] = ijk[0];
      break;
    case 4:
      pqr[0] = ijk[2];
      pqr[1] = ijk[0];
      pqr[2] = ijk[1];
      break;
    case 5:
      pqr[0] = ijk[2];
      pqr[1] = ijk[1];
      pqr[2] = ijk[0];
      break;
    }
  }

  public abstract void showGraph(short camera_z, short camera_y, short camera_x);

  /**
   * MIN_VALUE/MAX_VALUE is the empty-range state that resetWand restores, before trainWand widens
   * it or setWand sets it directly.
   */
  int wand_max = Integer.MIN_VALUE;
  int wand_min = Integer.MAX_VALUE;
  public void resetWand() {
    wand_max = Integer.MIN_VALUE;
    wand_min = Integer.MAX_VALUE;
  }
  public void setWand(int min, int max) {
    wand_min = min;
    wand_max = max;
  }
  public int getWandMin() { return wand_min; }
  public int getWandMax() { return wand_max; }
  public abstract void trainWand(short y, short x);
  abstract boolean isInWandRange(short y, short x);
  /**
   * Returns the outline of the 4-connected patch of view-0 pixels in wand range, starting from the
   * given point, or null if out of bounds or if the start is out of range.
   */
  public PermanentPolygon getWandedPermanentPolygonAt(short y, short x, int color) {
    // Bounds are checked against the tracker, while the include array uses x_dim[0] and y_dim[0];
    // the two agree once NewInterpolatedImage(0) has run.
    if (y >= tracker[0].y_dim) return null;
    if (y < 0) return null;
    if (x >= tracker[0].x_dim) return null;
    if (x < 0) return null;

    LabelledPolygon ln = new LabelledPolygon(color);

    int i, j, k;
    // Clears the patch left by any earlier wand call.
    for (i = 0; i < y_dim[0]; i ++) for (j = 0; j < x_dim[0]; j ++) include[i * x_dim[0] + j] = false;
    // first notice: is the starting pixel included?
    if (isInWandRange(y, x)) {
      // "include" gives a map of all the pixels that will go in the patch
      include[y * x_dim[0] + x] = true;
      // qq counts the pixels added during a pass over the array of pixels.
      // When none of the pixels in a pass is edited, it is clear no further
      // passes are required.
      int qq = 1;
      // edited will be set to number of pixels added to the patch
      int edited = 0;
      // Region growing by repeated full scans: each pass adds every in-range up, down, left or
      // right neighbour of an included pixel, and the loop ends after a pass that adds nothing. A
      // straight line of n in-range pixels right of the start takes n passes or fewer, depending
      // on scan order.
      while (qq != 0) {
        qq = 0;
        for (i = 0; i < y_dim[0]; i ++) {
          for (j = 0; j < x_dim[0]; j ++) {
            if (include[i * x_dim[0] + j]) {
              // for each included pixel check on all the pixels around it unless already included
              int jm = j - 1;
              // At an edge the neighbour index is clamped to the pixel itself, which is skipped
              // because it is already included.
              if (jm < 0) jm ++;
              int jp = j + 1;
              if (jp == x_dim[0]) jp --;
              int im = i - 1;
              if (im < 0) im ++;
              int ip = i + 1;
              if (ip == y_dim[0]) ip --;
              for (k = im; k <= ip; k ++) {
                int l;
                for (l = jm; l <= jp; l ++) {
                  // only consider horizontal and vertical, not diagonal
                  if ((k != i && l != j) ||
                      include[k * x_dim[0] + l]) continue;

                  if (isInWandRange((short) k, (short) l)) {
                    include[k * x_dim[0] + l] = true;
                    edited ++;
                    qq ++;
                  }
                }
              }
            }
          }
        }
      }

      // now trace from the start point to generate the contour line
      // first point is i, j
      i = -1; j = -1;
      boolean foundFirst = false;
      // Here j is the row and i the column, the reverse of the growing loop; the first included
      // pixel in raster order is the top-left-most pixel of the patch's top row.
      for (j = 0; j < y_dim[0]; j ++) {
        for (i = 0; i < x_dim[0]; i ++) {
          if (include[j * x_dim[0] + i]) {
            foundFirst = true;
            break;
          }
        }
        if (foundFirst) break;
      }
      int istart = i;
      int jstart = j;

      boolean foundNext = true;
      // stop when didn't find a next point or have returned to the startpoint to look at it
      final int[] indata = {0, 1, 0, -1};
      final int[] jndata = {-1, 0, 1, 0};
      // Directions 0..3 are up, right, down and left, given as column offsets in indata and row
      // offsets in jndata. ndirdata gives the next search start, one turn counter-clockwise from
      // the last step: after stepping right (1), the next search begins at up (0).
      final int[] ndirdata = {3, 0, 1, 2};

      int ndir = 0;
      ln.addPoint(i, j);
      while (foundNext) {
        foundNext = false;
        for (k = 0; k < 4; k ++) {
          // Directions are tried in clockwise order from ndir, so the trace follows the patch
          // boundary; the first included neighbour wins.
          int kprime = (k + ndir) % 4;
          int jdash = j + jndata[kprime];
          if (jdash < 0 || jdash >= y_dim[0]) continue;
          int idash = i + indata[kprime];
          if (idash < 0 || idash >= x_dim[0]) continue;
          if (include[jdash * x_dim[0] + idash]) {
            if (idash == istart && jdash == jstart) {
              // come back to starting point: only go on when stepping left onto it
              // and the pixel below is included

              if (kprime == 3) {
                // Reaching the start by stepping left continues only if the pixel below the start
                // is in the patch, so a boundary that still has a lower part is not closed early.
                int jm = jstart + 1;
                if (jm >= y_dim[0] || !include[jm * x_dim[0] + idash]) break;
              }
              else break;
            }
            // as soon as one is found, set ndir and break out of this loop
            foundNext = true;

            j = jdash;
            i = idash;

            ln.addPoint(i, j);
            // ndir should be set to one more before the direction the point was found in
            ndir = ndirdata[kprime];
            break;
          }
        }
      }

      // The polygon is tagged with view 0's orientation and current plane, through a fresh tracker
      // built on header 0.
      PositionTracker pt = new PositionTracker(myheader[0], 0, tracker[0].orientation, false, false, false, 1.0, null);
      return new PermanentPolygon(ln, tracker[0].getPlaneNumber(), pt, 0, 0);
    }

    return null;
  }

  /**
   * Redraws one view's current plane from volume 0. It returns early when the view has no tracker
   * or the plane index is beyond z_dim.
   */
  public void in(int view) {
    if (tracker[view] == null) return;

    final short[] ijk = ijks[view];
    final short[] pqr = pqrs[view];
    ijk[2] = tracker[view].getPlaneNumber();
    if (tracker[view].z_dim <= ijk[2]) {
      System.err.println("DataVolumes().in called with out of bounds plane number");
      return;
    }

    // Images are rebuilt when they are missing, when the view's pixel grid changed, or when the
    // tracker's display size changed.
    if (getInterpImage(view) == null || x_dim[view] != tracker[view].x_dim || y_dim[view] != tracker[view].y_dim) NewInterpolatedImage(view);
    if (getInterpImage(view).getWidth() != tracker[view].getWidth() || getInterpImage(view).getHeight() != tracker[view].getHeight()) NewInterpolatedImage(view);
    for (ijk[1] = 0; ijk[1] < tracker[view].y_dim; ijk[1] ++) {
      for (ijk[0] = 0; ijk[0] < tracker[view].x_dim; ijk[0] ++) {
        local_to_global(view, ijk, pqr);
        // Per-pixel failures are ignored, so one bad voxel leaves that pixel unchanged instead of
        // stopping the redraw.
        try { planeFromVolume(view, ijk, 0, pqr); }
        catch (Exception e) {}
      }
    }
    // The display image is regenerated once, after all pixels are written.
    getInterpImage(view).generateDisplayImage();
  }

  abstract boolean volumeIsZero(int vol, short[] pqr);

  /**
   * Scans view-0 planes from the top down and returns the first plane holding a nonzero voxel.
   * Plane 0 is never tested, so an all-zero volume of 10 planes returns 0.
   */
  public int getLastDataPlane() {
    final short[] ijk = ijks[0];
    final short[] pqr = pqrs[0];

    ijk[2] = (short) (tracker[0].z_dim - 1);

    // run backwards to see which is last plane
    while (ijk[2] > 0) {
      // check whether it is empty
      ijk[1] = 0;
      while (ijk[1] < tracker[0].y_dim) {
        ijk[0] = 0;
        while (ijk[0] < tracker[0].x_dim) {
          local_to_global(0, ijk, pqr);
          if (!volumeIsZero(0, pqr)) return ijk[2];
          ijk[0] ++;
        }
        ijk[1] ++;
      }
      ijk[2] --;
    }
    return 0;
  }

  /**
   * Scans upward from plane 0 and stops before the top plane. With 10 planes and nothing nonzero,
   * the result is 9; if only plane 4 holds data, both this and getLastDataPlane return 4.
   */
  public int getFirstDataPlane() {
    final short[] ijk = ijks[0];
    final short[] pqr = pqrs[0];

    ijk[2] = 0;

    while (ijk[2] < tracker[0].z_dim - 1) {
      ijk[1] = 0;
      while (ijk[1] < tracker[0].y_dim) {
        ijk[0] = 0;
        while (ijk[0] < tracker[0].x_dim) {
          local_to_global(0, ijk, pqr);
          if (!volumeIsZero(0, pqr)) return ijk[2];
          ijk[0] ++;
        }
        ijk[1] ++;
      }
      ijk[2] ++;
    }
    return tracker[0].z_dim - 1;
  }

  abstract void zeroPlane(int view, short y, short x);

  abstract void zeroVolume(int vol, short[] pqr);

  public void clearToEnd() {
    // use first view as the global reference
    final short[] ijk = ijks[0];
    final short[] pqr = pqrs[0];
    // Zeroes volume 0 from view 0's current plane through the last plane, inclusive.
    ijk[2] = tracker[0].getPlaneNumber();
    while (ijk[2] < tracker[0].z_dim) {
      ijk[1] = 0;
      while (ijk[1] < tracker[0].y_dim) {
        ijk[0] = 0;
        while (ijk[0] < tracker[0].x_dim) {
          local_to_global(0, ijk, pqr);
          zeroVolume(0, pqr);
          ijk[0] ++;
        }
        ijk[1] ++;
      }
      ijk[2] ++;
    }
  }
  public void clearFromStart() {
    // use first view as the global reference
    final short[] ijk = ijks[0];
    final short[] pqr = pqrs[0];
    ijk[2] = 0;
    // Inclusive of the current plane; the second test keeps the loop inside the volume when the
    // plane number is beyond z_dim.
    while (ijk[2] <= tracker[0].getPlaneNumber() && ijk[2] < tracker[0].z_dim) {
      ijk[1] = 0;
      while (ijk[1] < tracker[0].y_dim) {
        ijk[0] = 0;
        while (ijk[0] < tracker[0].x_dim) {
          local_to_global(0, ijk, pqr);
          zeroVolume(0, pqr);
          ijk[0] ++;
        }
        ijk[1] ++;
      }
      ijk[2] ++;
    }
  }

  abstract boolean planeIsZero(int view, short[] ijk);

  // take empty pixels in the plane in the top view and set them to zero in the volume
  public void out() {
    // use first view as the global reference
    final short[] ijk = ijks[0];
    final short[] pqr = pqrs[0];
    // Scans the current view-0 plane; out does nothing when that plane is beyond z_dim.
    ijk[2] = tracker[0].getPlaneNumber();
    if (tracker[0].z_dim <= ijk[2]) {
      System.err.println("DataVolumes().out called with out of bounds plane number");
      return;
    }

    for (ijk[1] = 0; ijk[1] < tracker[0].y_dim; ijk[1] ++) {
      for (ijk[0] = 0; ijk[0] < tracker[0].x_dim; ijk[0] ++) {
        local_to_global(0, ijk, pqr);
        // if the plane is empty at that point then remove anything
        // at that point from the data
        if (planeIsZero(0, ijk)) zeroVolume(0, pqr);
      }
    }
  }

  public abstract void subPlanes(int view, short y, short x, DataVolumes d);
  public abstract void subVolumes(int vol, short[] pqr, DataVolumes d);

  // get stuff from the argument d and put it into this
  public void outsub(DataVolumes d) {
    final short[] ijk = ijks[0];
    final short[] pqr = pqrs[0];
    // Works on the current view-0 plane only; voxels already nonzero in this volume are never
    // overwritten from d.
    ijk[2] = tracker[0].getPlaneNumber();
    if (tracker[0].z_dim <= ijk[2]) {
      System.err.println("DataVolumes().outsub called with out of bounds plane number");
      return;
    }

    for (ijk[1] = 0; ijk[1] < tracker[0].y_dim; ijk[1] ++) {
      for (ijk[0] = 0; ijk[0] < tracker[0].x_dim; ijk[0] ++) {
        local_to_global(0, ijk, pqr);
        if (!planeIsZero(0, ijk) && volumeIsZero(0, pqr)) {
          // if the item in the plane is non-zero and there is zero
          // at that point, then set the value in this data set
          // from d
          subVolumes(0, pqr, d);
        }
      }
    }
  }

  /**
   * The largest unsigned voxel value found at load time.
   */
  public int getMax() { return max; }

  /** @vol is the no. of the volume that is represented to get some info out of
  */
  public abstract void planeFromVolume(int view, short[] ijk, int vol, short[] pqr);

  // This goes through the current plane of the top view and, where the plane is not blank,
  // copies the volume data over into the top view plane
  public void inedited() {
    // Unlike in, only pixels already nonzero in the plane are refreshed, so blank pixels keep
    // their contents.
    if (tracker[0] == null) return;

    final short[] ijk = ijks[0];
    final short[] pqr = pqrs[0];
    ijk[2] = tracker[0].getPlaneNumber();
    if (tracker[0].z_dim <= ijk[2]) {
      System.err.println("DataVolumes().inedited called with out of bounds plane number");
      return;
    }

    for (ijk[1] = 0; ijk[1] < tracker[0].y_dim; ijk[1] ++) {
      for (ijk[0] = 0; ijk[0] < tracker[0].x_dim; ijk[0] ++) {
        if (!planeIsZero(0, ijk)) {
          local_to_global(0, ijk, pqr);
          try { planeFromVolume(0, ijk, 0, pqr); }
          catch (Exception e) {}
        }
      }
    }
    // Assumes view 0's image exists, as set up by setTracker(0, ...).
    getInterpImage(0).generateDisplayImage();
  }

  /**
   * Saves view 0 with the other tracers' traces drawn over it. The chooser opens at the last saved
   * file or the working directory. Running out of memory, or failing to write the file, shows a message.
   */
  public void saveAsTIFF() {
    // Does nothing if the dialog is cancelled.
    File f = null;

    JFileChooser fc;
      if (latestSavedTIFFFile == null)
        fc = new JFileChooser(System.getProperty("user.dir"));
      else fc = new JFileChooser(latestSavedTIFFFile);
      int returned = fc.showSaveDialog(null);
      if (returned == JFileChooser.APPROVE_OPTION) f = fc.getSelectedFile();
      else f = null;
    if (f == null) return;
    // The chosen file is remembered before writing, so the next dialog opens there even if this
    // save fails.
    latestSavedTIFFFile = f;

    Graphics2D lg2d = null;

    BufferedImage bi;
    try {
      // The image matches the tracker's display size, not the data size, so zoom carries into the
      // file.
      bi = new BufferedImage(tracker[0].getWidth(), tracker[0].getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
    } catch (OutOfMemoryError er) {
      JOptionPane.showMessageDialog(null, "The file was not saved because Java\nran out of memory", "Memory Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    try {
    lg2d = (Graphics2D) bi.getGraphics();
    } catch (NullPointerException exceptionObject) {
    }
    // Without a graphics context the blank, fully transparent image is still encoded and written.
    if (lg2d != null) {
      lg2d.drawImage(getInterpImage(0), 0, 0, tracker[0].getWidth(), tracker[0].getHeight(), null);

      // Other tracers' traces are painted after the data image, so they appear on top.
      multiTracer.drawingCanvas.paintTracesForOthers(lg2d);
      lg2d.dispose();
    }
    // Default TIFF encoding parameters are used.
    TIFFEncodeParam param = new TIFFEncodeParam();
    TIFFImageEncoder encoder;
    FileOutputStream os = null;

    try {
      os = new FileOutputStream(f);
    } catch (FileNotFoundException exceptionObject) {
      JOptionPane.showMessageDialog(null, "The file was not saved:\n" + exceptionObject.getMessage(), "Save Error", JOptionPane.ERROR_MESSAGE);
    }
    if (os != null) {
      encoder = new TIFFImageEncoder(os, param);
      if (encoder != null) {
        try {
          encoder.encode(bi);
        } catch (IOException exceptionObject) {
          JOptionPane.showMessageDialog(null, "The file was not saved:\n" + exceptionObject.getMessage(), "Save Error", JOptionPane.ERROR_MESSAGE);
        }
      }
      // The stream is closed whether or not encoding succeeded; close failures are ignored.
      try {
        os.close();
      } catch (IOException exceptionObject) {
       }
    }
  }

  public abstract void saveFile(File f, Component c) throws java.io.IOException;

  abstract void releaseImages(int view);
  abstract void generateImages(int view);

  /**
   * Must run after the view's tracker is set; subclasses build their images from x_dim and y_dim.
   * For view 0 it also reallocates the wand's include array to the new pixel count.
   */
  void NewInterpolatedImage(int view) {
    x_dim[view] = tracker[view].x_dim;
    y_dim[view] = tracker[view].y_dim;

    generateImages(view);

    if (view == 0) {
      include = new boolean[x_dim[view] * y_dim[view]];
    }
  }

  /**
   * View 0's image must exist; views 1 and 2 are updated only if present.
   */
  public void setScale(double scale) {
    this.scale = scale;
    getInterpImage(0).setScale(scale);
    if (getInterpImage(1) != null) getInterpImage(1).setScale(scale);
    if (getInterpImage(2) != null) getInterpImage(2).setScale(scale);
  }

  public abstract void setContrastOffset(int c);
  public double getScale() { return scale; }
  /**
   * Holds the offset a subclass records in setContrastOffset; this class only initialises it to 0.
   */
  public int getContrastOffset() { return contrast_offset; }
}
