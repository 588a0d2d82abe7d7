/*
 * Lets object streams that name four classes without a package be read into the classes of this
 * package. resolveClass rewrites those bare names and falls back to the default lookup when
 * loading fails. readClassDescriptor swaps the descriptor for arrays of the bare PermanentPolygon
 * name.
 */
package edu.ucla.bmap.multitracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class ContourObjectInputStream extends ObjectInputStream {

	public ContourObjectInputStream(InputStream in) throws IOException {
		super(in);
	}


	@Override
	protected Class resolveClass(ObjectStreamClass desc) 
	throws IOException, ClassNotFoundException {


		String name = desc.getName();


		if (name.compareTo("Header") == 0)
			name = "edu.ucla.bmap.multitracer.Header";
		else if (name.compareTo("PermanentPolygon") == 0)
			name = "edu.ucla.bmap.multitracer.PermanentPolygon";
		else if (name.compareTo("LabelledPolygon") == 0)
			name = "edu.ucla.bmap.multitracer.LabelledPolygon";
		else if (name.compareTo("PositionTracker") == 0)
			name = "edu.ucla.bmap.multitracer.PositionTracker";

		
		try {
			// false loads the class without running its static initializers, using this stream
			// class's own loader.
			return Class.forName(name, false, getClass().getClassLoader());


		}
		catch (ClassNotFoundException e) {
			return super.resolveClass(desc);
		}
	}


    @Override
    protected ObjectStreamClass readClassDescriptor() 
    throws IOException, ClassNotFoundException {
		ObjectStreamClass ops = super.readClassDescriptor();
		
		// The name checks in resolveClass do not match array names like this one, so the local
		// array class's descriptor is returned instead.
		if (ops.getName().equals("[LPermanentPolygon;")) {
			return ObjectStreamClass.lookup(
					Class.forName("[Ledu.ucla.bmap.multitracer.PermanentPolygon;"));
		}
		
		return ops;
		
    }
}
