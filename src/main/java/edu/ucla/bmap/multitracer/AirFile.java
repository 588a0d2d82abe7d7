package edu.ucla.bmap.multitracer;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/*****************************************************************************
 * Description of the AIR file format from air.h: --* The struct describing the
 * .air file format.
 * 
 * Note: All floats must be IEEE floating point. All non-float members must be
 * small integral types (8,16,32 bits). However, as alignment of stucts leads to
 * compiler dependancies and, the .air versions of these types will be char[],
 * so we must use a number of utility routines for converting to and from the
 * .air structures.
 * 
 * All routines that read or write a .air file act on an external (disk format)
 * struct called air_struct. For some unknown reason, the disk format is the
 * reverse of the normal memory layout. Accordingly, air_struct is the reverse
 * of the Air_file structure.
 * 
 *****************************************************************************/

/**
 * To deal with the AIR file, BuildManual class builds affine transformation
 * matrix with the resliced image and original image parameters
 */

public class AirFile {

  String standard_file, reslice_file;

  Header2 standardHeader, resliceHeader;

  double[][] transform = new double[4][4];

  /**
   * Constructor
   * 
   * @param standard_file
   * @param standardHeader
   * @param reslice_file
   * @param resliceHeader
   */
  public AirFile(String standard_file, Header2 standardHeader,

  String reslice_file, Header2 resliceHeader) {
    int i, j;
    /* MRI slice details */
    this.standard_file = standard_file;
    /* Reslices image details */
    this.reslice_file = reslice_file;
    this.standardHeader = standardHeader;
    this.resliceHeader = resliceHeader;
    /* Fill in matrix with all zeros */
    for (i = 0; i < 4; i++) {
      for (j = 0; j < 4; j++) {
        transform[i][j] = 0;
      }
    }
  }

  /**
   * Set the transformations matrix from the four selected points
   * 
   * @param cpts
   */
  public void setWorldTransformation(double[][] cpts) {
    int i, j;
    double vsize = 0;

    for (i = 0; i < 4; i++) {
      for (j = 0; j < 4; j++) {
        transform[i][j] = cpts[i][j];
      }
    }

    // vsize is the smallest standard voxel dimension. AIRTransformationMatrix divides by the same
    // minimum when reading.
    vsize = standardHeader.x_size;
    if (standardHeader.y_size < vsize) vsize = standardHeader.y_size;
    if (standardHeader.z_size < vsize) vsize = standardHeader.z_size;

    /* Divide by the voxel dimensions */
    for (i = 0; i < 4; i++) {
      // Every row, the bottom one included, is divided per column by the reslice voxel size. Only
      // columns 0..2 are divided, so the translation column is untouched here.
      transform[i][0] /= resliceHeader.x_size;
      transform[i][1] /= resliceHeader.y_size;
      transform[i][2] /= resliceHeader.z_size;
    }

    /* Multiply by the standard voxel size */
    for (i = 0; i < 3; i++) {
      // Rows 0..2, translation included, are scaled by vsize; the bottom row is not. Example:
      // cpts[0][0] 2.0 with reslice x_size 0.5 and vsize 1.0 becomes 4.0.
      for (j = 0; j < 4; j++) {
        transform[i][j] *= vsize;
      }
    }
  }

  /**
   * Write the transformation matrix to a .air file
   * 
   * @param filename Name of the file to be written to
   * @throws IOException
   */
  void save(String filename) throws IOException {

    // The layout totals 720 bytes, the size AIRTransformationMatrix checks. It is 128 for the
    // matrix, 168 per image (128-byte name, four ints, three doubles), 128 for the comment, then
    // 8, 4 and 116 bytes of padding. DataOutputStream writes big-endian.
    FileOutputStream out = new FileOutputStream(filename);
    DataOutputStream data = new DataOutputStream(out);

    /* Write the data to a FileOutputStream */
    data.writeDouble(transform[0][0]);
    data.writeDouble(transform[0][1]);
    data.writeDouble(transform[0][2]);
    data.writeDouble(transform[0][3]);
    data.writeDouble(transform[1][0]);
    data.writeDouble(transform[1][1]);
    data.writeDouble(transform[1][2]);
    data.writeDouble(transform[1][3]);
    data.writeDouble(transform[2][0]);
    data.writeDouble(transform[2][1]);
    data.writeDouble(transform[2][2]);
    data.writeDouble(transform[2][3]);
    data.writeDouble(transform[3][0]);
    data.writeDouble(transform[3][1]);
    data.writeDouble(transform[3][2]);
    data.writeDouble(transform[3][3]);

    String s = standard_file;
    // Truncating to 127 keeps at least one zero byte as terminator in the 128-byte field.
    // writeBytes writes only the low byte of each char, so chars and bytes written are equal in
    // number.
    if (s.length() > 127) s = s.substring(0, 127);
    data.writeBytes(s);
    for (int i = 0; i < (128 - s.length()); i++)
      data.writeByte(0);

    // bits lands at offset 256, the field AIRTransformationMatrix reads to detect byte order.
    data.writeInt(standardHeader.bits);
    data.writeInt(standardHeader.x_dim);
    data.writeInt(standardHeader.y_dim);
    data.writeInt(standardHeader.z_dim);

    data.writeDouble(standardHeader.x_size);
    data.writeDouble(standardHeader.y_size);
    data.writeDouble(standardHeader.z_size);

    s = reslice_file;
    if (s.length() > 127) s = s.substring(0, 127);
    data.writeBytes(s);
    for (int i = 0; i < (128 - s.length()); i++)
      data.writeByte(0);

    data.writeInt(resliceHeader.bits);
    data.writeInt(resliceHeader.x_dim);
    data.writeInt(resliceHeader.y_dim);
    data.writeInt(resliceHeader.z_dim);

    data.writeDouble(resliceHeader.x_size);
    data.writeDouble(resliceHeader.y_size);
    data.writeDouble(resliceHeader.z_size);

    s = "Generated by MultiTracer";
    if (s.length() > 127) s = s.substring(0, 127);
    data.writeBytes(s);
    for (int i = 0; i < (128 - s.length()); i++)
      data.writeByte(0);

    /* Write some space */
    data.writeInt(0);
    data.writeInt(0);

    /* Write some more space */
    data.writeShort(0);
    data.writeShort(0);

    for (int i = 0; i < 116; i++)
      data.writeByte(0);

    data.close();
    out.close();
  }

  /*************************************************************************
   * Inverts m in place
   *************************************************************************/

  public static void gael(double[][] m) {

    int[] ipvt = new int[4];

    // dgefa returns 4 only when every pivot is nonzero. On failure m already holds the partial
    // factorization, so the caller gets an exception rather than m.
    if (dgefa(m, ipvt) != 4) {
      throw new IllegalArgumentException("Unable to invert matrix");
    } else {
      dgedi(m, ipvt);
    }

  }

  /*************************************************************************
   * dgedi
   *************************************************************************/
  private static void dgedi(double[][] a, int[] ipvt) {
    int i, j, k;
    double ajj, t;
    double[] temp = new double[4];

    // Same steps as AIRTransformationMatrix.invertMatrix, with a stored as [column][row]. First U
    // is inverted in place; then inverse L is applied and the pivots undone in reverse order.
    for (k = 0; k < 4; k++) {
      a[k][k] = 1. / a[k][k];
      t = -a[k][k];
      for (i = 0; i < k; i++) {
        a[k][i] = a[k][i] * t;
      }
      for (j = k + 1; j < 4; j++) {
        t = a[j][k];
        a[j][k] = 0.;
        for (i = 0; i < k + 1; i++) {
          a[j][i] = a[j][i] + t * a[k][i];
        }
      }
    }
    for (k = 3 - 1; k != -1; k--) {
      for (i = k + 1; i < 4; i++) {
        temp[i] = a[k][i];
        a[k][i] = 0.;
      }
      for (j = k + 1; j < 4; j++) {
        t = temp[j];
        for (i = 0; i < 4; i++) {
          a[k][i] = a[k][i] + t * a[j][i];
        }
      }
      j = ipvt[k];
      if (j != k) {
        for (i = 0; i < 4; i++) {
          ajj = a[k][i];
          a[k][i] = a[j][i];
          a[j][i] = ajj;
        }
      }
    }
  }

  /*************************************************************************
   * dgefa
   *************************************************************************/
  private static int dgefa(double[][] a, int[] ipvt) {
    int i, j, k;
    int nm1 = 3;
    // info stays 4 when all pivots are nonzero. Otherwise it is the last column with a zero pivot.
    int info = 4;
    double s, t;

    for (k = 0; k < nm1; k++) {
      int kp1 = k + 1;
      int l = k; // idamax
      s = -1.;
      for (i = 0; i < 4 - k; i++) {
        // i is an offset from row k, so l is turned into a row index after the scan.
        t = Math.abs(a[k][k + i]);
        if (t > s) {
          s = t;
          l = i;
        }
      }
      l = l + k;
      ipvt[k] = l;
      if (a[k][l] != 0.) {
        if (l != k) {
          t = a[k][l];
          a[k][l] = a[k][k];
          a[k][k] = t;
        }
        // Multipliers are stored negated, so the daxpy update adds.
        t = -1. / a[k][k]; // dscal
        for (i = 0; i < 4 - k - 1; i++) {
          a[k][k + 1 + i] = t * a[k][k + 1 + i];
        }
        for (j = kp1; j < 4; j++) {
          t = a[j][l];
          if (l != k) {
            a[j][l] = a[j][k];
            a[j][k] = t;
          }
          for (i = 0; i < 4 - k - 1; i++) { // daxpy
            a[j][kp1 + i] = a[j][kp1 + i] + t * a[k][kp1 + i];
          }
        }
      } else {
        info = k;
      }
    }
    ipvt[nm1] = nm1;
    if (a[nm1][nm1] == 0.) info = 3;
    return info;
  }
}
