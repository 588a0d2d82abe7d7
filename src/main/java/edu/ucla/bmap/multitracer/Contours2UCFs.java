/*
 * Reads one serialized contour file and writes each traced structure's contours to its own text
 * file in UCF tag format. main fills the static fields from the stream and works out one output
 * file per structure name, using getExportableUcfFile. saveContours then counts the matching
 * polygons for each structure and passes that count to writeAsUCF, which formats every number
 * through sixDigitString. The static fields must be loaded by main before saveContours or
 * writeAsUCF run.
 */
package edu.ucla.bmap.multitracer;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Writer;
import java.math.BigDecimal;

public class Contours2UCFs {

        /**
         * Polygons read from the stream; only the first regionindex entries are consulted when
         * matching contours.
         */
        static PermanentPolygon[] permregion = null;
	/**
	 * Number of valid entries at the front of permregion.
	 */
	static short regionindex = 0;
	static Header myheader = null;
	/**
	 * Structure names indexed as [table][structure]; the loops always visit tables 0 to 2, so
	 * three rows must be present.
	 */
	static String[][] structureNames = null;       
	/**
	 * After main, each row has the same length as the matching structureNames row; a null entry
	 * means that structure is reported as not exported.
	 */
	static File[][] ucfFiles = new File[3][1];

	public static void main(String[] args) {

	    // Anything other than exactly one argument prints usage and exits with status 1.
	    if ( args.length != 1 ) {
		System.out.println("Usage: java -jar Contours2UCFs.jar contourFile");
		System.out.println("Output file names are derived from contour names");
		System.exit(1);
	    }

	    // First read the contours in
	    try ( FileInputStream fis = new FileInputStream(args[0]) ) {
		ObjectInputStream ois = new ObjectInputStream(fis);
		// Only classes from the listed packages may be deserialized, and the trailing "!*" rejects
		// every other class; "java.awt.**" also admits subpackages, while ".*" admits only that
		// package.
		ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
			"edu.ucla.bmap.multitracer.*;java.lang.*;java.util.*;java.awt.**;!*"));

		// Each value must be read in the writer's order, because every read continues from where
		// the previous one stopped, even for values not needed later.
		double version = ois.readDouble() ;

		String mytab = (String)ois.readObject();
		String previoustab = (String)ois.readObject();

		myheader = (Header)ois.readObject();

		structureNames = (String[][])ois.readObject();

		Color colorslist[][]=null;

		colorslist = (Color[][])ois.readObject();

		regionindex = ois.readShort();

		permregion = (PermanentPolygon[])ois.readObject();

		String proteinList[][]=null;
		proteinList = (String[][])ois.readObject();
	    } catch (Exception ex )  {
		System.out.println(ex);
		System.exit(1);
	    }

	    // Work out the ucf file for each structure
	    int whichTable;
	    for( whichTable = 0; whichTable < 3; whichTable++ ) {
		ucfFiles[whichTable] = new File[structureNames[whichTable].length];
		for( int i = 0; i < structureNames[whichTable].length; i++ ) {
		    String curstring = structureNames[whichTable][i];
		    // Names containing "unexportable" get no file, and absolute-path names are left null
		    // by the new array, so both are reported as not exported.
		    if ( curstring.indexOf("unexportable") != -1 )
			ucfFiles[whichTable][i] = null;
		    else if( !(new File(curstring)).isAbsolute() ) {
			ucfFiles[whichTable][i] = getExportableUcfFile(curstring);
			if ( ucfFiles[whichTable][i] == null )
			    System.err.println("WARNING: UCF file corresponding to:\n"+curstring+"\n cannot be created, so UCF is currently unexportable");
		    }
		}
	    }
	    saveContours();
	    System.exit(0);
	}

	/**
	 * Derives a relative ".ucf" path from a structure name and checks that it can be created. For
	 * example, "Left Hippocampus!" loses the trailing "!", then the space becomes "_", giving
	 * "Left_Hippocampus.ucf". Slashes and periods are kept, so a name can point into a
	 * subdirectory. It returns null for an empty or entirely non-alphanumeric name, for a path
	 * that cannot be created, or on IOException. An existing file ends the whole program with
	 * status 1.
	 */
	public static File getExportableUcfFile( String bstructname ) {
	    File save_struct = null;

	    if ( bstructname.indexOf("unexportable") != -1 )
		return null;

	    String structname = bstructname;

	    if (structname.length() == 0)
		return null;
	    //Remove trailing non-alphanumeric characters
	    int strlen=structname.length()-1;
	    StringBuffer newName = new StringBuffer(structname);
	    // Strips trailing non-alphanumerics; a name such as "---" runs out of characters and
	    // yields null.
	    while ( !Character.isLetterOrDigit(newName.charAt(strlen)) ) {
		newName.deleteCharAt(strlen);
		strlen--;
		if ( strlen < 0 ) {
		    return null;
		}
	    }
	    //Replace non-alphanumerics other than slashes and periods with underscores
	    for ( ; strlen >= 0 ; strlen-- ) {
		if ( !( Character.isLetterOrDigit(newName.charAt(strlen)) 
			|| newName.charAt(strlen)=='/' 
			|| newName.charAt(strlen)=='.'
			)
		    )
		    newName.setCharAt(strlen,'_');
	    }

	    structname = newName.toString();
	    //Add .ucf if the name does not already end with it.
	    if ( !structname.endsWith(".ucf") ) {
		structname = structname + ".ucf";
	    }

	    File testIfExists = new File(structname);
	    try {
		File canonTest;     
		// The canonical form resolves the relative name against the working directory.
		canonTest = testIfExists.getCanonicalFile();
		if ( canonTest.exists() ) {
		    System.err.println("Cannot overwrite existing file: "+canonTest);
		    System.exit(1);
		    save_struct = canonTest;
		} else if ( canonTest.createNewFile() ){
		    canonTest.delete();
		    save_struct = canonTest;
		} else {
		    save_struct = null;
		}
	    }  catch ( IOException ex ) {
		save_struct = null;
	    }
	    return save_struct;
	}

	/**
	 * Writes one UCF file for each structure that has at least one matching contour; a structure
	 * with none is skipped silently. An IOException is reported for that structure only, and the
	 * loops move on to the next one.
	 */
	public static void saveContours( ) {
	    for ( int whichTable= 0; whichTable < 3; whichTable++ ) {
		for ( int structnum = 0; structnum < structureNames[whichTable].length ; structnum++ ) {
		    int numcontours = 0;
		    for ( short i=0; i < regionindex ; i++ ) {
			if ( permregion[i].matches(structnum,whichTable) )
			    numcontours++;
		    }
		    if ( numcontours != 0 ) {
			try {
			    if ( ucfFiles[whichTable][structnum] != null ) {
				try ( FileWriter saveFile = new FileWriter(ucfFiles[whichTable][structnum]) ) {
				    // Passing -1 as the depth makes writeAsUCF walk every slice instead of just
				    // one.
				    int desiredDirection = -1;
				    writeAsUCF(saveFile,numcontours,structnum,whichTable,desiredDirection);
				}
			    } else {
				System.out.println("File "+structureNames[whichTable][structnum]+" was not exported");
			    }
			} catch (IOException ex) {
			    System.err.println("File "+structureNames[whichTable][structnum]+" was not saved");
			}
		    }
		}
	    }
	}


	/**
	 * Works from Double.toString and truncates rather than rounds, so 0.1234567 becomes
	 * "0.123456".
	 */
	static String sixDigitString ( double decimalnumber ) {
	    // Pads or truncates the string to exactly six digits after
	    // the decimal point

	    String decisquare = Double.toString(decimalnumber);
	    // Scientific notation, such as 1.0E-4 or 1.5E7, is written out in full first.
	    if (decisquare.indexOf('E') != -1 )
		decisquare = new BigDecimal(decisquare).toPlainString();
	    // For 3.5, "3.5" has two characters from the point onward, so "00000" is appended to give
	    // "3.500000"; 1.0E-4 becomes "0.00010", which gets one zero to give "0.000100"; 1.5E7
	    // becomes "15000000" with no point and gets ".000000".
	    int decpointplace = decisquare.indexOf('.');
	    if (decpointplace == -1 )
		return decisquare+".000000";
	    int numacross = decisquare.length()-decpointplace;
	    switch ( numacross ) {
	    case 1 : 
		return decisquare+"000000";
	    case 2: 
		return decisquare+"00000";
	    case 3: 
		return decisquare+"0000";
	    case 4: 
		return decisquare+"000";
	    case 5: 
		return decisquare+"00";
	    case 6: 
		return decisquare+"0";
	    case 7: 
		return decisquare;
	    default:
		return decisquare.substring(0,decpointplace+7);
	    }
	}

	/**
	 * Writes the header tags and then count contours of one structure on one axis. Table 0 slices
	 * along z, table 1 along y and table 2 along x. Each range runs from half a voxel below index
	 * 0 to half a voxel past the last index; for x_dim 256 and x_size 1.0, that is "-0.500000
	 * 255.500000". A whichTable outside 0 to 2 leaves numberofslices at 0, so only the header and
	 * "<end>" are written.
	 */
	public static void writeAsUCF(Writer saveFile, int count, int structnum, int whichTable,int singleDepth) throws IOException {
	    short numberofslices = 0;
	    double scale = 0;
	    switch (whichTable) {
	    case 0:
		numberofslices=myheader.z_dim;
		scale=myheader.z_size;
		break;
	    case 1:
		numberofslices=myheader.y_dim;
		scale = myheader.y_size;
		break;
	    case 2:
		numberofslices=myheader.x_dim;
		scale = myheader.x_size;
		break;
	    }
	    String mystring = "<width=>\n";
	    saveFile.write(mystring.toCharArray(),0,mystring.length());
	    mystring = Integer.toString(myheader.x_dim)+"\n";
	    saveFile.write(mystring.toCharArray(),0,mystring.length());
	    mystring = "<height=>\n";
	    saveFile.write(mystring.toCharArray(),0,mystring.length());
	    mystring = Integer.toString(myheader.y_dim)+"\n";
	    saveFile.write(mystring.toCharArray(),0,mystring.length());
	    mystring = "<xrange=>\n";
	    saveFile.write(mystring.toCharArray(),0,mystring.length());
	    mystring = sixDigitString(-0.5*(myheader.x_size)) + " " + sixDigitString( (myheader.x_dim-0.5)*(myheader.x_size))+"\n";
	    saveFile.write(mystring.toCharArray(),0,mystring.length());
	    mystring = "<yrange=>\n";
	    saveFile.write(mystring.toCharArray(),0,mystring.length());
	    mystring = sixDigitString(-0.5*(myheader.y_size)) + " " + sixDigitString( (myheader.y_dim-0.5)*(myheader.y_size))+"\n";
	    saveFile.write(mystring.toCharArray(),0,mystring.length());
	    mystring = "<zrange=>\n";
	    saveFile.write(mystring.toCharArray(),0,mystring.length());
	    mystring = sixDigitString(-0.5*(myheader.z_size)) + " " + sixDigitString( (myheader.z_dim-0.5)*(myheader.z_size)) + "\n";
	    saveFile.write(mystring.toCharArray(),0,mystring.length());
	    mystring = "<levels>\n";
	    saveFile.write(mystring.toCharArray(),0,mystring.length());
	    mystring = Integer.toString(count)+"\n";
	    saveFile.write(mystring.toCharArray(),0,mystring.length());

	    int numwritten = 0; // Keep count how many contours have been written.
	    int initialwhatslice = 0;
	    // A non-negative singleDepth limits the walk to that single slice.
	    if ( singleDepth != -1 ) {
		initialwhatslice = singleDepth;
		numberofslices = (short)(singleDepth+1);
	    }
	    // Slices are visited in ascending order and contours in array order within each slice, and
	    // the walk stops as soon as count contours have been written.
	    for ( int whatSlice = initialwhatslice; numwritten < count && whatSlice < numberofslices ; whatSlice++)
		for ( int whichcontour = 0; whichcontour < regionindex ; whichcontour++) {
		    if ( permregion[whichcontour].matches(structnum,whichTable,whatSlice) ) {
			Thread.yield();
			mystring = "<level number=>\n";
			saveFile.write(mystring.toCharArray(),0,mystring.length());
			// The level number also goes through sixDigitString, so level 0 is written as
			// "0.000000".
			mystring = sixDigitString(numwritten)+"\n";
			saveFile.write(mystring.toCharArray(),0,mystring.length());
			mystring = "<point_num=>\n";
			saveFile.write(mystring.toCharArray(),0,mystring.length());
			mystring = Integer.toString(permregion[whichcontour].npoints)+"\n";
			saveFile.write(mystring.toCharArray(),0,mystring.length());
			mystring = "<contour_data=>\n";
			saveFile.write(mystring.toCharArray(),0,mystring.length());
			double[] middlex=new double[permregion[whichcontour].npoints];
			double[] middley=new double[permregion[whichcontour].npoints];
			// The slice's position is its index times the spacing; slice 10 with a spacing of 2.0
			// gives 20.000000.
			double currentlywritingat = whatSlice * scale;
			// The polygon's two in-plane coordinates fill the axes that are not sliced: table 0
			// writes (x, y, slice), table 1 writes (x, slice, y) and table 2 writes (slice, x, y).
			switch ( whichTable ) {
			case 0:
			    permregion[whichcontour].getAbsolutePolygon(middlex,middley);
			    for ( int i=0; i < permregion[whichcontour].npoints ; i++) {
				Thread.yield();
				mystring = sixDigitString(middlex[i])+" "+sixDigitString(middley[i])+" "+sixDigitString(currentlywritingat)+"\n";
				saveFile.write(mystring.toCharArray(),0,mystring.length());
			    }
			    break;
			case 1:
			    permregion[whichcontour].getAbsolutePolygon(middlex,middley);
			    for ( int i=0; i < permregion[whichcontour].npoints ; i++) {
				mystring = sixDigitString(middlex[i])+" "+sixDigitString(currentlywritingat)+" "+sixDigitString(middley[i])+"\n";
				saveFile.write(mystring.toCharArray(),0,mystring.length());
			    }
			    break;
			case 2:
			    permregion[whichcontour].getAbsolutePolygon(middlex,middley);
			    for ( int i=0; i < permregion[whichcontour].npoints ; i++) {
				mystring = sixDigitString(currentlywritingat)+" "+sixDigitString(middlex[i])+" "+sixDigitString(middley[i])+"\n";
				saveFile.write(mystring.toCharArray(),0,mystring.length());
			    }
			    break;
			}
			mystring = "<end of level>\n";
			saveFile.write(mystring.toCharArray(),0,mystring.length());
			numwritten++;
			// Leaves the contour loop; the slice loop's condition then ends the walk as well.
			if (numwritten == count)
			    break;
		    }
		}
	    mystring = "<end>\n";
	    saveFile.write(mystring.toCharArray(),0,mystring.length());
	    // Flushes only; the caller owns the writer and closes it.
	    saveFile.flush();
	}
}
