/*
 * Merges one labelled contour from each of two serialized contour files and reports how much they
 * overlap. Both files are read in the same fixed field order and must have matching headers. For
 * each plane, the polygons of the chosen index in each file are merged into an Area, and the union
 * and intersection are formed. The four areas are turned back into polygons labelled 0 to 3 and
 * written as a new contour file. The result is then re-streamed as UCF text through a pipe to a
 * parser thread, which prints per-plane areas, volumes and Dice coefficients, and finally reports
 * plane-coverage gaps.
 */
package edu.ucla.bmap.multitracer;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.Vector;

public class MergeContours {
	public static void main(String[] args) {
		// Five arguments use the same index in both files; a sixth gives the second file its own
		// index.
		if(args.length<5||args.length>6) {
			System.out.println("Usage: java -jar MergeContours.jar contourFile1 contourFile2 contourFileOut orientation index1 [index2]");
			System.exit(1);
		}
		try {
			FileInputStream fin=new FileInputStream(args[0]);
			ObjectInputStream oin=new ObjectInputStream(fin);
			// The leading double is read and discarded; the reads below must keep the exact order
			// used by the writes further down, or the casts fail.
			oin.readDouble();
			String regionName=(String) oin.readObject();
			String metaInfo=(String) oin.readObject();
			Header header=(Header) oin.readObject();
			String[][] permanentNames=(String[][]) oin.readObject();
			Color[][] permanentColours=(Color[][]) oin.readObject();
			// This stored count, not the array length, bounds every loop over the regions.
			short permanentPolygonCount=oin.readShort();
			PermanentPolygon[] permanentRegions=(PermanentPolygon[])oin.readObject();
			String[][] uncopiedProcessNames=(String[][]) oin.readObject();
			fin.close();
			fin=new FileInputStream(args[1]);
			oin=new ObjectInputStream(fin);
			oin.readDouble();
			String regionName2=(String) oin.readObject();
			String metaInfo2=(String) oin.readObject();
			Header header2=(Header) oin.readObject();
			String[][] permanentNames2=(String[][]) oin.readObject();
			Color[][] permanentColours2=(Color[][]) oin.readObject();
			short permanentPolygonCount2=oin.readShort();
			PermanentPolygon[] permanentRegions2=(PermanentPolygon[])oin.readObject();
			String[][] uncopiedProcessNames2=(String[][]) oin.readObject();
			fin.close();
			if(!header.matches(header2)) {
				System.out.println("Contour files were drawn on incompatible images");
				System.exit(1);
			}
			int orientation=Integer.parseInt(args[3]);
			int index1=Integer.parseInt(args[4]);
			int index2;
			// With no second index, the same label index is selected in both files.
			if(args.length>5) {
				index2=Integer.parseInt(args[5]);
			}
			else {
				index2=index1;
			}
			// Orientation 0 walks z planes, 1 walks y planes, 2 walks x planes; any other value
			// leaves planes at 0, so no plane is merged.
			int planes=0;
			switch (orientation) {
				case 0:
					planes=header.z_dim;
					break;
				case 1:
					planes=header.y_dim;
					break;
				case 2:
					planes=header.x_dim;
					break;
			}
			Vector<PermanentPolygon> vector=new Vector<>();
			for(int plane=0;plane<planes;++plane) {
				// Across both files, keeps the tracker with the largest scale_xy among polygons of
				// the chosen index whose tracker orientation, halved by integer division, equals
				// the requested orientation; strict greater-than keeps the first on ties, and the
				// first file is scanned first.
				double selectedConfidence=0.0;
				PositionTracker tracker=null;
				for(short polygon=0;polygon<permanentPolygonCount;++polygon) {
					if(permanentRegions[polygon]==null) {
						continue;
					}
					if(permanentRegions[polygon].getIndex()!=index1) {
						continue;
					}
					PositionTracker tempTracker=permanentRegions[polygon].getPositionTracker();
					if(tempTracker.getOrientation()/2!=orientation) {
						continue;
					}
					if(tempTracker.scale_xy>selectedConfidence) {
						selectedConfidence=tempTracker.scale_xy;
						tracker=tempTracker;
					}
				}
				for(short polygon=0;polygon<permanentPolygonCount2;++polygon) {
					if(permanentRegions2[polygon]==null) {
						continue;
					}
					if(permanentRegions2[polygon].getIndex()!=index2) {
						continue;
					}
					PositionTracker tempTracker=permanentRegions2[polygon].getPositionTracker();
					if(tempTracker.getOrientation()/2!=orientation) {
						continue;
					}
					if(tempTracker.scale_xy>selectedConfidence) {
						selectedConfidence=tempTracker.scale_xy;
						tracker=tempTracker;
					}
				}
				// No qualifying polygon, or none with positive scale_xy, means nothing to merge on
				// this plane.
				if(selectedConfidence==0.0) {
					continue;
				}
				Area area1=new Area();
				for(short polygon=0;polygon<permanentPolygonCount;++polygon) {
					if(permanentRegions[polygon]==null) {
						continue;
					}
					// Each polygon is asked for its shape at this index and plane under the chosen
					// tracker; null results are skipped, and adding into one Area merges
					// overlapping pieces.
					LabelledPolygon poly=permanentRegions[polygon].getLabelledPolygon(true,index1,plane,tracker,0,0);
					if(poly!=null) {
						area1.add(new Area(poly));
					}
				}
				Area area2=new Area();
				for(short polygon=0;polygon<permanentPolygonCount2;++polygon) {
					if(permanentRegions2[polygon]==null) {
						continue;
					}
					LabelledPolygon poly=permanentRegions2[polygon].getLabelledPolygon(true,index2,plane,tracker,0,0);
					if(poly!=null) {
						area2.add(new Area(poly));
					}
				}
				Area areaUnion=new Area(area1);
				areaUnion.add(area2);
				Area areaIntersection=new Area(area1);
				areaIntersection.intersect(area2);
				// Labels 0 to 3 stand for file 1, file 2, union and intersection, matching the
				// four names and colours written below.
				areaToPermanentPolygons(vector,0,plane,tracker,area1);
				areaToPermanentPolygons(vector,1,plane,tracker,area2);
				areaToPermanentPolygons(vector,2,plane,tracker,areaUnion);
				areaToPermanentPolygons(vector,3,plane,tracker,areaIntersection);
			}
			PermanentPolygon[] permanentRegions3=vector.toArray(new PermanentPolygon[0]);
			FileOutputStream fout=new FileOutputStream(args[2]);
			ObjectOutputStream oout=new ObjectOutputStream(fout);
			// Output follows the same field layout the inputs were read with, so the merged file
			// can be read back by the same sequence.
			oout.writeDouble(4.0);
			oout.writeObject(regionName);
			oout.writeObject("merged");
			oout.writeObject(header);
			String[][] outNames={{"temp1_unexportable_unless_renamed                                   "},{"temp2_unexportable_unless_renamed                                 "},{"temp3_unexportable_unless_renamed                                 "}};
			// Only the chosen orientation's row gets the four real labels; the other two rows keep
			// single placeholder names.
			outNames[orientation]=new String[4];
			outNames[orientation][0]="F1: "+permanentNames[orientation][index1];
			outNames[orientation][1]="F2: "+permanentNames2[orientation][index2];
			outNames[orientation][2]="union";
			outNames[orientation][3]="intersection";
			oout.writeObject(outNames);
			Color[][] outColors={{Color.red},{Color.red},{Color.red}};
			outColors[orientation]=new Color[4];
			outColors[orientation][0]=Color.red;
			outColors[orientation][1]=Color.green;
			outColors[orientation][2]=Color.blue;
			outColors[orientation][3]=Color.yellow;
			oout.writeObject(outColors);
			// writeShort stores only the low 16 bits of the length.
			oout.writeShort(permanentRegions3.length);
			oout.writeObject(permanentRegions3);
			// The process-name slot is written as three null rows.
			oout.writeObject(new String[3][]);
			oout.flush();
			fout.close();
			// Each row below comes from analyze2DContours; planes where both file areas are zero
			// print nothing.
			System.out.println("Plane\tArea1\tArea2\tUnion\tIntersection\tDice");
			for(int plane=0;plane<planes;++plane) {
				analyze2DContours(permanentRegions3,permanentRegions3.length,orientation,plane,header);
			}
			analyze3DContours(permanentRegions3,permanentRegions3.length,orientation,header);
			// Gaps in structures 0 and 1, the two source contours, are reported on standard error.
			hasIntegrity(0,orientation,true,header,permanentRegions3,permanentRegions3.length);
			hasIntegrity(1,orientation,true,header,permanentRegions3,permanentRegions3.length);
		}
		catch(Exception e) {System.out.println(e);System.exit(1);}
		System.exit(0);
	}
	/**
	 * Splits the area's path into subpaths at each SEG_MOVETO, rounding coordinates to ints. Each
	 * pass appends the point read on the previous pass, so a subpath is saved when the next MOVETO
	 * is read, before that MOVETO's point is added. SEG_CLOSE carries no coordinates, so coords
	 * still holds the previous point when it is read.
	 */
	static void areaToPermanentPolygons(final Vector<PermanentPolygon> polygonVector,final int index,final int plane, final PositionTracker tracker,final Area area) {
		if(area.isEmpty()) {
			return;
		}
		float[] coords=new float[6];
		LabelledPolygon labelledPolygon=new LabelledPolygon(index);
		PathIterator it=area.getPathIterator(new AffineTransform());
		// Primes coords with the first MOVETO; the first loop pass re-reads that same MOVETO and
		// resets the one-point polygon.
		it.currentSegment(coords);
		for(;;) {
			labelledPolygon.addPoint(Math.round(coords[0]),Math.round(coords[1]));
			if(it.isDone()) {
				break;
			}
			if(it.currentSegment(coords)==PathIterator.SEG_MOVETO) {
				// Subpaths of two points or fewer, or whose points all lie on one line, are
				// dropped.
				if(labelledPolygon.npoints>2) {
					if(hasArea(labelledPolygon)) {
						polygonVector.add(new PermanentPolygon(labelledPolygon,plane,tracker,0,0));
					}
				}
				labelledPolygon.reset();
			}
			it.next();
		}
		// Flushes the last subpath, since no further MOVETO follows it.
		if(labelledPolygon.npoints>2) {
			if(hasArea(labelledPolygon)) {
				polygonVector.add(new PermanentPolygon(labelledPolygon,plane,tracker,0,0));
			}
		}
		labelledPolygon.reset();
	}
	/**
	 * Returns true as soon as any later edge is not parallel or antiparallel to the first edge,
	 * within four ulps of 1. Example: (0,0),(1,0),(2,0) gives a dot product of 1 and false, while
	 * (0,0),(1,0),(1,1) gives 0 and true. A zero-length edge makes its dot product NaN, which
	 * fails both tests.
	 */
	static boolean hasArea(final LabelledPolygon p) {
		final double v1x=p.xpoints[0]-p.xpoints[1];
		final double v1y=p.ypoints[0]-p.ypoints[1];
		final double norm=Math.sqrt(v1x*v1x+v1y*v1y);
		final double v1xUnit=v1x/norm;
		final double v1yUnit=v1y/norm;
		for(int point=0;point<p.npoints-2;++point) {
			final double v2x=p.xpoints[point+1]-p.xpoints[point+2];
			final double v2y=p.ypoints[point+1]-p.ypoints[point+2];
			final double norm2=Math.sqrt(v2x*v2x+v2y*v2y);
			final double dotProduct=v1xUnit*(v2x/norm2)+v1yUnit*(v2y/norm2);
			if(Math.abs(dotProduct)>(1.0+4.0*Math.ulp(1.0))) {
				return(true);
			}
			if(Math.abs(dotProduct)<(1.0-4.0*Math.ulp(1.0))) {
				return(true);
			}
		}
		return(false);
	}
	/**
	 * Fills d[0..3] with the area of structures 0 to 3 on one plane, one slot per structure. The
	 * writer runs in this thread and starts the parser thread, so the pipe is drained while it
	 * fills; join makes the slot final before it is read. Dice example: areas 100 and 80 with
	 * intersection 60 give 2*60/180 = 0.667.
	 */
	public static void analyze2DContours(PermanentPolygon[] permanentRegions,int permanentPolygonCount,int orientation,int plane,Header header) {
		double[] d=new double[4];
		for(int j=0;j<d.length;++j) {
			d[j]=0.0;
		}
		int offset=0;
		for(int structure=0;structure<4;structure+=1) {
			int structureCount=0;
			for(short polygon=0;polygon<permanentPolygonCount;++polygon) {
				if(permanentRegions[polygon].matches(structure,orientation,plane)) {
					++structureCount;
				}
			}
			if(structureCount!=0) {
				PipedReader pr=new PipedReader();
				PipedUCFReader2D pucfreader=new PipedUCFReader2D(pr,d,offset);
				Thread th=new Thread(pucfreader);
				PipedUCFWriter pucfwriter=new PipedUCFWriter(structureCount,structure,orientation,plane,pr,th,header,permanentRegions,permanentPolygonCount);
				pucfwriter.run();
				try {
					th.join();
				}
				catch(Exception e) {
					System.out.println("Results may be incomplete");
				}
			}
			++offset;
		}
		if(d[0]==0.0&&d[1]==0.0) {
			return;
		}
		System.out.println(plane+"\t"+d[0]+"\t"+d[1]+"\t"+d[2]+"\t"+d[3]+"\t"+2.0*d[3]/(d[0]+d[1]));
	}
	/**
	 * Produces UCF text for one structure into a pipe whose reading end is consumed by a separate
	 * thread.
	 */
	static class PipedUCFWriter implements Runnable {
		/**
		 * Number of polygon blocks to write, taken from the caller's count of matching polygons.
		 */
		private int levels;
		private int structureIndex;
		private int drawingOrientation;
		private int drawingPlane;
		private PipedReader pipedReader;
		private Thread readerThread;
		private Header header;
		private PermanentPolygon[] permanentRegions;
		private int permanentPolygonCount;
		PipedUCFWriter(int levels,int structureIndex,int drawingOrientation,int drawingPlane,PipedReader pipedReader,Thread readerThread,Header header,PermanentPolygon[] permanentRegions,int permanentPolygonCount) {
			this.levels=levels;
			this.structureIndex=structureIndex;
			this.drawingOrientation=drawingOrientation;
			this.drawingPlane=drawingPlane;
			this.pipedReader=pipedReader;
			this.readerThread=readerThread;
			this.header=header;
			this.permanentRegions=permanentRegions;
			this.permanentPolygonCount=permanentPolygonCount;
		}
		public void run() {
			try {
				// The writer end is connected before the reader thread starts, so the parser never
				// reads from an unconnected pipe.
				PipedWriter out=new PipedWriter(pipedReader);
				readerThread.start();
				writeAsUCF(out,levels,structureIndex,drawingOrientation,drawingPlane,header,permanentRegions,permanentPolygonCount);
				// Closing the writer marks end of stream for the parser.
				out.close();
			}
			catch(IOException e) {
				System.out.println("Values may be erroneous due to a Pipe IO Error");
			}
		}
	}
	/**
	 * Parses UCF from the pipe and stores classic, trapezoidal and frustum volumes in d[offset]
	 * through d[offset+2]; on error only d[offset] is reset to zero.
	 */
	static class PipedUCFReader implements Runnable {
		private PipedReader pipedReader;
		private double[] d;
		private int offset;
		PipedUCFReader(PipedReader pr,double[] d,int offset) {
			this.pipedReader=pr;
			this.d=d;
			this.offset=offset;
		}
		public void run() {
			try {
				Ucf reader=new Ucf(pipedReader);
				d[offset]=reader.getClassicVolume();
				d[offset+1]=reader.getTrapVolume();
				d[offset+2]=reader.getFrustVolume();
			}
			catch(IOException e) {
				System.out.println("encountered IOException");
				d[offset]=0.0;
			}
			catch(UnnormalizableVectorException e) {
				System.out.println("encountered UnnormalizableVectorException (suggests structure only drawn on one plane)");
				d[offset]=0.0;
			}
			catch(UndefinedVectorException e) {
				System.out.println("encountered UndefinedVectorException");
				d[offset]=0.0;
			}
		}
	}
	/**
	 * Single-plane counterpart that stores only the parsed area in d[offset].
	 */
	static class PipedUCFReader2D implements Runnable {
		private PipedReader pipedReader;
		private double[] d;
		private int offset;
		PipedUCFReader2D(PipedReader pr,double[] d,int offset) {
			this.pipedReader=pr;
			this.d=d;
			this.offset=offset;
		}
		public void run() {
			try {
				Ucf reader=new Ucf(pipedReader);
				d[offset]=reader.getArea();
			}
			catch(IOException e) {
				System.out.println("encountered IOEXception2");
				d[offset]=0.0;
			}
		}
	}
	/**
	 * Writes a UCF header of width, height, three coordinate ranges and the level count, then one
	 * level block per matching polygon. Ranges span voxel centres plus half a voxel each way; for
	 * example x_dim 256 with x_size 1.0 gives -0.500000 255.500000. A drawingPlane of -1 scans
	 * every plane of the orientation.
	 */
	public static void writeAsUCF(Writer out,int levels,int structureIndex,int drawingOrientation,int drawingPlane,Header header,PermanentPolygon[] permanentRegions,int permanentPolygonCount) throws IOException {
		int dimension;
		double size;
		switch (drawingOrientation) {
			case 0:
				dimension=header.z_dim;
				size=header.z_size;
				break;
			case 1:
				dimension=header.y_dim;
				size=header.y_size;
				break;
			case 2:
				dimension=header.x_dim;
				size=header.x_size;
				break;
			default:
				dimension=0;
				size=0.0;
				break;
		}
		String outString="<width=>\n";
		out.write(outString.toCharArray(),0,outString.length());
		outString=Integer.toString(header.x_dim)+"\n";
		out.write(outString.toCharArray(),0,outString.length());
		outString="<height=>\n";
		out.write(outString.toCharArray(),0,outString.length());
		outString=Integer.toString(header.y_dim)+"\n";
		out.write(outString.toCharArray(),0,outString.length());
		outString="<xrange=>\n";
		out.write(outString.toCharArray(),0,outString.length());
		String s1=sixDigitString(-0.5*header.x_size);
		String s2=sixDigitString((header.x_dim-0.5)*header.x_size);
		outString=s1+" "+s2+"\n";
		out.write(outString.toCharArray(),0,outString.length());
		outString="<yrange=>\n";
		out.write(outString.toCharArray(),0,outString.length());
		s1=sixDigitString(-0.5*header.y_size);
		s2=sixDigitString((header.y_dim-0.5)*header.y_size);
		outString=s1+" "+s2+"\n";
		out.write(outString.toCharArray(),0,outString.length());
		outString="<zrange=>\n";
		out.write(outString.toCharArray(),0,outString.length());
		s1=sixDigitString(-0.5*header.z_size);
		s2=sixDigitString((header.z_dim-0.5)*header.z_size);
		outString=s1+" "+s2+"\n";
		out.write(outString.toCharArray(),0,outString.length());
		outString="<levels>\n";
		out.write(outString.toCharArray(),0,outString.length());
		outString=Integer.toString(levels)+"\n";
		out.write(outString.toCharArray(),0,outString.length());
		
		int level=0;
		int minPlane=0;
		int maxPlane=dimension;
		if(drawingPlane!=-1) {
			minPlane=drawingPlane;
			maxPlane=drawingPlane+1;
		}
		// Writing stops after levels blocks; the inner break leaves the polygon loop, and the
		// level<levels test then ends the plane loop.
		for(int plane=minPlane;level<levels&&plane<maxPlane;++plane) {
			for(short i=0;i<permanentPolygonCount;++i) {
				if(permanentRegions[i].matches(structureIndex,drawingOrientation,plane)) {
					Thread.yield();
					outString="<level number=>\n";
					out.write(outString.toCharArray(),0,outString.length());
					outString=sixDigitString(level)+"\n";
					out.write(outString.toCharArray(),0,outString.length());
					outString="<point_num=>\n";
					out.write(outString.toCharArray(),0,outString.length());
					outString=Integer.toString(permanentRegions[i].npoints)+"\n";
					out.write(outString.toCharArray(),0,outString.length());
					outString="<contour_data=>\n";
					out.write(outString.toCharArray(),0,outString.length());
					double[] x=new double[permanentRegions[i].npoints];
					double[] y=new double[permanentRegions[i].npoints];
					String s3;
					// The plane index is scaled by voxel size; for example, plane 10 at size 2.0
					// gives 20.000000.
					double absPlane=plane*size;
					switch(drawingOrientation) {
						case 0:
							permanentRegions[i].getAbsolutePolygon(x,y);
							for(int j=0;j<permanentRegions[i].npoints;++j) {
								Thread.yield();
								s1=sixDigitString(x[j]);
								s2=sixDigitString(y[j]);
								s3=sixDigitString(absPlane);
								outString=s1+" "+s2+" "+s3+"\n";
								out.write(outString.toCharArray(),0,outString.length());
							}
							break;
						case 1:
							permanentRegions[i].getAbsolutePolygon(x,y);
							for(int j=0;j<permanentRegions[i].npoints;++j) {
								s1=sixDigitString(x[j]);
								s2=sixDigitString(y[j]);
								s3=sixDigitString(absPlane);
								// For orientation 1 the plane coordinate goes in the middle column
								// and the in-plane y goes last.
								outString=s1+" "+s3+" "+s2+"\n";
								out.write(outString.toCharArray(),0,outString.length());
							}
							break;
						case 2:
							permanentRegions[i].getAbsolutePolygon(x,y);
							for(int j=0;j<permanentRegions[i].npoints;++j) {
								s1=sixDigitString(x[j]);
								s2=sixDigitString(y[j]);
								s3=sixDigitString(absPlane);
								// For orientation 2 the plane coordinate comes first, followed by
								// the two in-plane coordinates.
								outString=s3+" "+s1+" "+s2+"\n";
								out.write(outString.toCharArray(),0,outString.length());
							}
							break;
					}
					outString="<end of level>\n";
					out.write(outString.toCharArray(),0,outString.length());
					++level;
					if(level==levels) {
						break;
					}
				}
			}
		}
		outString="<end>\n";
		out.write(outString.toCharArray(),0,outString.length());
		out.flush();
	}
	/**
	 * Formats a value with exactly six decimals, truncating extra digits rather than rounding.
	 * Examples: 2.5 gives 2.500000, 3.14159265 gives 3.141592, and an int such as 3 widens to 3.0
	 * and gives 3.000000.
	 */
	static String sixDigitString(double value) {
		String shortString=Double.toString(value);
		if(shortString.indexOf('E')!=-1) {
			// Scientific notation is expanded first; for example, 1.0E-4 becomes 0.00010 and is
			// then padded to 0.000100.
			shortString=new BigDecimal(shortString).toPlainString();
		}
		int point=shortString.indexOf('.');
		if(point==-1) {
			return(shortString+".000000");
		}
		int diff=shortString.length()-point;
		switch(diff) {
			case 1:
				return(shortString+"000000");
			case 2:
				return(shortString+"00000");
			case 3:
				return(shortString+"0000");
			case 4:
				return(shortString+"000");
			case 5:
				return(shortString+"00");
			case 6:
				return(shortString+"0");
			case 7:
				return(shortString);
			default:
				return(shortString.substring(0,point+7));
		}
	}
	/** prints the classic, trapezoidal and frustum volumes and the 3D Dice coefficient for the indicated orientation */
	public static void analyze3DContours(PermanentPolygon[] permanentRegions,int permanentPolygonCount,int orientation,Header header) {
		// Three slots per structure: offset 3s holds the classic volume, 3s+1 the trapezoidal and
		// 3s+2 the frustum.
		double[] d=new double[12];
		for(int j=0;j<d.length;++j) {
			d[j]=0.0;
		}
		int offset=0;
		for(int structure=0;structure<4;structure+=1) {
			// Structures with a missing plane inside their span are checked silently and left at
			// zero volume.
			if(hasIntegrity(structure,orientation,false,header,permanentRegions,permanentPolygonCount)) {
				int structureCount=0;
				for(short polygon=0;polygon<permanentPolygonCount;++polygon) {
					if(permanentRegions[polygon].matches(structure,orientation)) {
						++structureCount;
					}
				}
				if(structureCount!=0) {
					PipedReader pr=new PipedReader();
					PipedUCFReader pucfreader=new PipedUCFReader(pr,d,offset);
					Thread th=new Thread(pucfreader);
					// A plane of -1 makes the writer emit every plane of the structure.
					PipedUCFWriter pucfwriter=new PipedUCFWriter(structureCount,structure,orientation,-1,pr,th,header,permanentRegions,permanentPolygonCount);
					pucfwriter.run();
					try {
						th.join();
					}
					catch(Exception e) {
						System.out.println("Results may be incomplete");
					}
				}
			}
			offset+=3;
		}
		if(d[0]==0.0&&d[3]==0.0) {
			return;
		}
		// Rows print in the order classic, trapezoidal, frustum; output stops at the first method
		// where both file volumes are zero.
		System.out.println("Volume\t"+d[0]+"\t"+d[3]+"\t"+d[6]+"\t"+d[9]+"\t"+2.0*d[9]/(d[0]+d[3]));
		if(d[1]==0.0&&d[4]==0.0) {
			return;
		}
		System.out.println("Volume\t"+d[1]+"\t"+d[4]+"\t"+d[7]+"\t"+d[10]+"\t"+2.0*d[10]/(d[1]+d[4]));
		if(d[2]==0.0&&d[5]==0.0) {
			return;
		}
		System.out.println("Volume\t"+d[2]+"\t"+d[5]+"\t"+d[8]+"\t"+d[11]+"\t"+2.0*d[11]/(d[2]+d[5]));
	}
	/** returns true if every plane between the lowest plane a given structure appears on and
	the last plane that structure appears on, is covered */
	public static boolean hasIntegrity(int structure,int orientation,boolean print,Header header,PermanentPolygon[] permanentRegions,int permanentPolygonCount) {
		// An orientation other than 0, 1 or 2 leaves dimension at 0, so the method returns false.
		int dimension=0;
		switch (orientation) {
			case 0:
				dimension=header.z_dim;
				break;
			case 1:
				dimension=header.y_dim;
				break;
			case 2:
				dimension=header.x_dim;
				break;
		}
		/* find the first plane */
		int plane;
		for(plane=0;plane<dimension;++plane) {
			boolean found=false;
			for(short polygon=0;polygon<permanentPolygonCount;++polygon) {
				if(permanentRegions[polygon].matches(structure,orientation,plane)) {
					found=true;
					break;
				}
			}
			if(found) {
				break;
			}
		}
		if(plane==dimension) {
			if(print) {
				System.err.println("The structure has not been traced on any plane");
			}
			return(false);
		}
		int lowerPlane=plane;
		/* find the last plane */
		for(plane=dimension-1;plane>=0;--plane) {
			boolean found=false;
			for(short polygon=0;polygon<permanentPolygonCount;++polygon) {
				if(permanentRegions[polygon].matches(structure,orientation,plane)) {
					found=true;
					break;
				}
			}
			if(found) {
				break;
			}
		}
		int higherPlane=plane;
		/* find all the missing planes */
		for(plane=lowerPlane+1;plane<higherPlane;++plane) {
			boolean found=false;
			for(short polygon=0;polygon<permanentPolygonCount;++polygon) {
				if(permanentRegions[polygon].matches(structure,orientation,plane)) {
					found=true;
					break;
				}
			}
			if(!found) {
				if(print) {
					System.err.println("The structure is missing on plane "+plane);
				}
				return(false);
			}
		}
		return(true);
	}
}
