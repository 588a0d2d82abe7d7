package edu.ucla.bmap.multitracer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*****************************************************************************
 * AIR file format description from air.h:
 * 
 * ---*
 * 
 * The struct describing the .air file format.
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
 * Parses the binary AIR file associated with image size changes, and produces
 * an affine transformation that converts voxel coordinates of our reconstructed
 * blockface image to coordinates in the corresponding MRI slice.
 * 
 * <p>
 * The transformation makes heavy use of this class: {@link CoordinatePoint} The
 * transformation goes like this: voxel coordinate of reconstructed blockface
 * image -> mm coordinates of reconstructed blockface image -> voxel coordinates
 * of associated MRI slice
 * 
 */
public class AIRTransformationMatrix {

  /**
   * Forward transformation matrix.
   */
  public double m00 = 1.0, m01 = 0.0, m02 = 0.0, m03 = 0.0, m10 = 0.0,
      m11 = 1.0, m12 = 0.0, m13 = 0.0, m20 = 0.0, m21 = 0.0, m22 = 1.0,
      m23 = 0.0, m30 = 0.0, m31 = 0.0, m32 = 0.0, m33 = 1.0;

  /**
   * Inverse transformation matrix.
   */
  public double i00 = 1.0, i01 = 0.0, i02 = 0.0, i03 = 0.0, i10 = 0.0,
      i11 = 1.0, i12 = 0.0, i13 = 0.0, i20 = 0.0, i21 = 0.0, i22 = 1.0,
      i23 = 0.0, i30 = 0.0, i31 = 0.0, i32 = 0.0, i33 = 1.0;

  /**
   * Array that reads in the entire AIR file.
   */
  private final byte fullTransform[] = new byte[720];

  /**
   * Creates a matrix from a file represented by <code>streamIn</code>,
   * assuming that the file is in the standard AIR format. Due to the way we are
   * loading in the file, we can't be sure that the file is an .air file, so
   * make sure that it is before using this method.
   * 
   * @param streamIn
   * @throws java.io.IOException If a file reading error occurred.
   */
  public AIRTransformationMatrix(final InputStream streamIn) throws IOException {
    // The 720-byte array is read in full, however the stream delivers it. Closing the buffered
    // wrapper also closes streamIn, so the caller cannot reuse that stream afterwards.
    BufferedInputStream str = new BufferedInputStream(streamIn);
    new DataInputStream(str).readFully(fullTransform);
    str.close();
    parseFullTransform();
  }

  /**
   * Creates a matrix from an File object, <code>fileWithMatrix</code>, assuming
   * that the File is an AIR file. This constructor checks to make sure that the
   * file is an AIR file, and throws an IOException if it's not.
   * 
   * @param fileWithMatrix
   * @throws java.io.FileNotFoundException If <code>fileWithMatrix</code> doesn't
   *                                       exist.
   * @throws java.io.IOException if <code>fileWithMatrix</code> is not a regular
   *                             file, isn't a readable file, or isn't an .air
   *                             file.
   */
  public AIRTransformationMatrix(final File fileWithMatrix)
          throws IOException, FileNotFoundException {
    // A missing file also fails this check, so it surfaces as this IOException rather than as
    // FileNotFoundException.
    if (!fileWithMatrix.isFile()) throw new IOException(fileWithMatrix
            .toString()
            + " is not a regular file");
    // 720 bytes is exactly what AirFile.save writes. Any other length is rejected before the file
    // is opened.
    if (fileWithMatrix.length() != fullTransform.length) throw new IOException(fileWithMatrix
            .toString()
            + " is not a .air file");

    BufferedInputStream str = new BufferedInputStream(new FileInputStream(
            fileWithMatrix));
    new DataInputStream(str).readFully(fullTransform);
    str.close();
    parseFullTransform();
  }

  /**
   * Creates a transformation matrix from an AIR file specified as a
   * <code>String</code>, which is why we need another constructor. The
   * <code>String</code> corresponds to a filename. Needed to create a new
   * <code>File</code> so we can check if the filename exists and is a valid AIR
   * file.
   * 
   * @param fileName
   * @throws java.io.FileNotFoundException If <code>fileName</code> doesn't
   *                                       exist.
   * @throws java.io.IOException if <code>fileName</code> isn't an .air file
   *                             (including if it isn't a readable file).
   */
  public AIRTransformationMatrix(final String fileName) throws IOException,
          FileNotFoundException {
    final File fileWithMatrix = new File(fileName);
    if (!fileWithMatrix.isFile()) throw new IOException(fileName
            + " is not a regular file");
    if (fileWithMatrix.length() != fullTransform.length) throw new IOException(fileName
            + " is not a .air file");

    final BufferedInputStream str = new BufferedInputStream(
            new FileInputStream(fileWithMatrix));
    new DataInputStream(str).readFully(fullTransform);
    str.close();
    parseFullTransform();
  }

  /**
   * @param ptOriginal
   * @return The result of transforming ptOriginal by the transformation matrix,
   *         i.e., an integral voxel coordinate in the associated MRI slice to a
   *         point on the reconstructed blockface image.
   */
  public CoordinatePoint affineTransform(final CoordinatePoint ptOriginal) {
    // Only rows 0..2 are used. The bottom row is treated as 0 0 0 1 and the input as having
    // homogeneous coordinate 1. The result is not rounded.
    return new CoordinatePoint((m00 * ptOriginal.x + m01 * ptOriginal.y
            + m02 * ptOriginal.z + m03), (m10 * ptOriginal.x + m11
            * ptOriginal.y + m12 * ptOriginal.z + m13), (m20 * ptOriginal.x
            + m21 * ptOriginal.y + m22 * ptOriginal.z + m23));
  }

  /**
   * @param ptOriginal
   * @return The result of transforming ptOriginal by the inverse of the
   *         transformation matrix, i.e., a point on the reconstructed
   *         blockface image to an integral voxel coordinate in the associated
   *         MRI slice.
   */
  public CoordinatePoint inverseAffineTransform(final CoordinatePoint ptOriginal) {
    // Same rule as affineTransform: the bottom row of i is ignored.
    return new CoordinatePoint((i00 * ptOriginal.x + i01 * ptOriginal.y
            + i02 * ptOriginal.z + i03), (i10 * ptOriginal.x + i11
            * ptOriginal.y + i12 * ptOriginal.z + i13), (i20 * ptOriginal.x
            + i21 * ptOriginal.y + i22 * ptOriginal.z + i23));
  }

  /**
   * Parses the byte array read by the constructor and gives the values to the
   * appropriate doubles.
   * 
   * @throws java.io.IOException Thrown by
   *                             {@link #invertMatrix(double[][])}.
   * @see #fullTransform
   */
  private void parseFullTransform() throws IOException {
    // A new ByteBuffer is big-endian, the same order DataOutputStream uses in AirFile.save.
    final ByteBuffer myBytes = ByteBuffer.allocate(fullTransform.length);
    myBytes.put(fullTransform);
    myBytes.position(0);

    // Read the int at offset 256 to determine the byte order.
    myBytes.position(256);
    // Offset 256 follows the 128-byte matrix and the 128-byte standard file name, so this reads
    // the standard image's bits field. A small positive value means the big-endian guess is right.
    // A value outside 0..32767 is taken to mean the bytes are swapped.
    int test = myBytes.getInt();
    if ((test < 0) || (test > 32767)) {
      myBytes.order(ByteOrder.LITTLE_ENDIAN);
    }
    myBytes.position(0);

    // The file stores transform[0][0..3] first (see AirFile.save). Each group of four doubles
    // therefore fills one column of i, so the file's rows become i's columns.
    i00 = myBytes.getDouble();
    i10 = myBytes.getDouble();
    i20 = myBytes.getDouble();
    i30 = myBytes.getDouble();

    i01 = myBytes.getDouble();
    i11 = myBytes.getDouble();
    i21 = myBytes.getDouble();
    i31 = myBytes.getDouble();

    i02 = myBytes.getDouble();
    i12 = myBytes.getDouble();
    i22 = myBytes.getDouble();
    i32 = myBytes.getDouble();

    i03 = myBytes.getDouble();
    i13 = myBytes.getDouble();
    i23 = myBytes.getDouble();
    i33 = myBytes.getDouble();

    // Skips the standard file name (128 bytes) plus bits and three dims (16 bytes). This lands on
    // the standard voxel sizes at offset 272.
    myBytes.position(myBytes.position() + 144);

    // minDist is just the smallest voxel dimension out of pretty much x_size,
    // y_size, and z_size (from the header)
    double m, minDist = 0.0;
    // minDist ends as the smallest of the standard x, y and z sizes. That is the same vsize
    // AirFile.setWorldTransformation multiplied by.
    minDist = myBytes.getDouble();
    m = myBytes.getDouble();

    if (m < minDist) minDist = m;
    m = myBytes.getDouble();

    if (m < minDist) minDist = m;

    // Skips the reslice name and ints (144 bytes). The three doubles at offset 440 are the reslice
    // voxel sizes.
    myBytes.position(myBytes.position() + 144);

    final double ax_size = myBytes.getDouble();
    final double ay_size = myBytes.getDouble();
    final double az_size = myBytes.getDouble();

    // Normalize the 3x3 transform part of the air-gram.
    i00 /= minDist;
    // Together with the scaling below, this undoes AirFile.setWorldTransformation, which
    // multiplied rows 0..2 by vsize and divided columns 0..2 by the reslice sizes. Example: a
    // stored 4.0 with minDist 1.0 and ax_size 0.5 comes back as 2.0. A zero size gives infinite or
    // NaN entries, not an exception.
    i10 /= minDist;
    i20 /= minDist;
    i30 /= minDist;
    i01 /= minDist;
    i11 /= minDist;
    i21 /= minDist;
    i31 /= minDist;
    i02 /= minDist;
    i12 /= minDist;
    i22 /= minDist;
    i32 /= minDist;

    // Scale each pixel to its actual size.
    i00 *= ax_size;
    i01 *= ax_size;
    i02 *= ax_size;
    i03 *= ax_size;
    i10 *= ay_size;
    i11 *= ay_size;
    i12 *= ay_size;
    i13 *= ay_size;
    i20 *= az_size;
    i21 *= az_size;
    i22 *= az_size;
    i23 *= az_size;

    // Invert the matrix.
    final double[][] dMatrix = new double[4][];
    // dMatrix is indexed [column][row], the layout invertMatrix expects: i_rc goes to
    // dMatrix[c][r].
    dMatrix[0] = new double[4];
    dMatrix[1] = new double[4];
    dMatrix[2] = new double[4];
    dMatrix[3] = new double[4];
    dMatrix[0][0] = i00;
    dMatrix[1][0] = i01;
    dMatrix[2][0] = i02;
    dMatrix[3][0] = i03;
    dMatrix[0][1] = i10;
    dMatrix[1][1] = i11;
    dMatrix[2][1] = i12;
    dMatrix[3][1] = i13;
    dMatrix[0][2] = i20;
    dMatrix[1][2] = i21;
    dMatrix[2][2] = i22;
    dMatrix[3][2] = i23;
    dMatrix[0][3] = i30;
    dMatrix[1][3] = i31;
    dMatrix[2][3] = i32;
    dMatrix[3][3] = i33;

    // Throws if the scaled matrix has an exactly zero pivot, leaving m at its previous values.
    invertMatrix(dMatrix);

    // m receives the inverse of i, read back with the same [column][row] indexing.
    m00 = dMatrix[0][0];
    m01 = dMatrix[1][0];
    m02 = dMatrix[2][0];
    m03 = dMatrix[3][0];
    m10 = dMatrix[0][1];
    m11 = dMatrix[1][1];
    m12 = dMatrix[2][1];
    m13 = dMatrix[3][1];
    m20 = dMatrix[0][2];
    m21 = dMatrix[1][2];
    m22 = dMatrix[2][2];
    m23 = dMatrix[3][2];
    m30 = dMatrix[0][3];
    m31 = dMatrix[1][3];
    m32 = dMatrix[2][3];
    m33 = dMatrix[3][3];
  }

  /**
   * Prints out the transformation matrix.
   */
  public void print() {
    System.out.println(m00 + " " + m01 + " " + m02 + " " + m03);
    System.out.println(m10 + " " + m11 + " " + m12 + " " + m13);
    System.out.println(m20 + " " + m21 + " " + m22 + " " + m23);
    System.out.println(m30 + " " + m31 + " " + m32 + " " + m33);
  }

  /**
   * This code actually does an lu decomposition, and inverts the matrix in
   * place.
   * 
   * @param matrix The input matrix, which is inverted in place.
   * @throws java.io.IOException If an invalid matrix was read from the AIR file.
   */
  private void invertMatrix(final double[][] matrix) throws IOException {
    // LU factorization (dgefa) followed by inversion (dgedi) of a 4x4 stored as
    // matrix[column][row]. permutations[j] records the row swapped with row j.
    final int[] permutations = new int[4];

    int ncols = 4;
    int j = 0;

    // j counts diagonal and pivot
    double ajj, maxPivot;
    // for each column
    for (; j < ncols - 1; j++) {
      double swap;
      ajj = -1.0;
      int pivotIndex = -1;

      // find the largest pivot in the column
      for (int i = j; i < 4; i++) {
        // Partial pivoting: scans rows j..3 of column j for the largest magnitude.
        maxPivot = Math.abs(matrix[j][i]);
        if (maxPivot > ajj) {
          ajj = maxPivot;
          pivotIndex = i;
        }
      }

      // Found the pivot in position ipvt[j]
      permutations[j] = pivotIndex;
      // Only an exactly zero pivot marks the matrix singular. ncols keeps the last such column,
      // and the loop carries on.
      if (matrix[j][pivotIndex] != 0.0) {

        // Swap the pivot position
        if (pivotIndex != j) {
          swap = matrix[j][pivotIndex];
          matrix[j][pivotIndex] = matrix[j][j];
          matrix[j][j] = swap;
        }

        // Multipliers are stored negated, so the updates below add instead of subtract.
        ajj = -1.0 / matrix[j][j];
        for (int i = j + 1; i < 4; i++) {
          matrix[j][i] = ajj * matrix[j][i];
        }

        for (int colNum = j + 1; colNum < 4; colNum++) {
          double x = matrix[colNum][pivotIndex];
          // if the pivot index is not the diagonal
          if (pivotIndex != j) {
            matrix[colNum][pivotIndex] = matrix[colNum][j];
            matrix[colNum][j] = x;
          }

          for (int rowNum = j + 1; rowNum < 4; rowNum++) {
            matrix[colNum][rowNum] = matrix[colNum][rowNum] + x
                    * matrix[j][rowNum];
          }
        }

      } else {
        ncols = j;
      }
    }
    // The last column has no row left to swap with, so its diagonal alone decides singularity.
    permutations[j] = j;
    if (matrix[j][j] == 0.0) ncols = j;

    if (ncols != 4) throw new IOException("singular matrix in file");
    int k;

    // Inverse
    final double[] temp = new double[4];
    // Compute dgedi
    for (j = 0; j < 4; j++) {
      // The first pass replaces U with its inverse in the upper triangle.
      matrix[j][j] = 1. / matrix[j][j];
      ajj = -matrix[j][j];
      for (int i = 0; i < j; i++) {
        matrix[j][i] = matrix[j][i] * ajj;
      }
      for (int colNum = j + 1; colNum < 4; colNum++) {
        double t = matrix[colNum][j];
        matrix[colNum][j] = 0.0;
        for (int rowNum = 0; rowNum < j + 1; rowNum++) {
          matrix[colNum][rowNum] = matrix[colNum][rowNum] + t * matrix[j][rowNum];
        }
      }
    }

    // The second pass multiplies by the inverse of L, from the last column back. It then undoes
    // each row pivot as a column swap, in reverse order.
    for (j = 3 - 1; j != -1; j--) {
      for (int i = j + 1; i < 4; i++) {
        temp[i] = matrix[j][i];
        matrix[j][i] = 0.;
      }
      for (k = j + 1; k < 4; k++) {
        double t = temp[k];
        for (int i = 0; i < 4; i++) {
          matrix[j][i] = matrix[j][i] + t * matrix[k][i];
        }
      }
      k = permutations[j];
      if (k != j) {
        for (int i = 0; i < 4; i++) {
          ajj = matrix[j][i];
          matrix[j][i] = matrix[k][i];
          matrix[k][i] = ajj;
        }
      }
    }

  }

  /**
   * Returns matrix as a double array.
   * 
   * @return The matrix as a 16-element array.
   */
  public double[] getMatrixAsDoubleArray() {
    // Row-major order, so index = 4 * row + col.
    final double[] affArray = new double[16];
    affArray[0] = m00;
    affArray[1] = m01;
    affArray[2] = m02;
    affArray[3] = m03;
    affArray[4] = m10;
    affArray[5] = m11;
    affArray[6] = m12;
    affArray[7] = m13;
    affArray[8] = m20;
    affArray[9] = m21;
    affArray[10] = m22;
    affArray[11] = m23;
    affArray[12] = m30;
    affArray[13] = m31;
    affArray[14] = m32;
    affArray[15] = m33;
    return affArray;
  }

  /**
   * This main method loads in a file specified on the command line and prints
   * the resulting transformation matrix.
   * 
   * @param args Contains the one argument, the filename, in args[0].
   * @throws java.io.IOException
   * @throws java.io.FileNotFoundException
   */
  public static void main(final String[] args) throws IOException,
          FileNotFoundException {
    // args[0] must be present.
    final AIRTransformationMatrix a = new AIRTransformationMatrix(args[0]);
    a.print();
  }
}
