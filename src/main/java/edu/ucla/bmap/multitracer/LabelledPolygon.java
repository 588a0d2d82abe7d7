package edu.ucla.bmap.multitracer;

import java.awt.Polygon;

/** A polygon labelled with the index of its structure among the names of its orientation pair. */
public class LabelledPolygon extends Polygon {
	static final long serialVersionUID = 1L;

	private int index;

	public LabelledPolygon(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
