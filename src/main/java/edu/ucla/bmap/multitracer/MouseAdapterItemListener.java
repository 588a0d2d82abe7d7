package edu.ucla.bmap.multitracer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Keeps the Freehand, Tablet and Polygon check states mutually exclusive and records the choice in
 * MultiTracer.
 */
public class MouseAdapterItemListener implements ItemListener {

	private Object whichIsSelected;
	MultiTracer mt;

	public MouseAdapterItemListener (MultiTracer mt) {
		this.mt = mt;
	}

	/**
	 * An item other than the three names changes no state, but setMouseAdapter still runs with the
	 * previous choice.
	 */
	@Override
	public void itemStateChanged (ItemEvent event) {

		// get the selected item from the ItemEvent-Object
		whichIsSelected = event.getItem();

		// check which mouse adapter the user has selected
		if (whichIsSelected.equals("Freehand")) {
			// The choice is recorded before the check states are set, and setMouseAdapter runs
			// after both.
			mt.setWhichMouseAdapterIsChoosen ("Freehand");

			// Synchronize various select/unselects
			mt.selectFreehandAdapter.setState(true);
			mt.selectTabletAdapter.setState(false);
			mt.selectPolygonAdapter.setState(false);
		}

		else if (whichIsSelected.equals("Tablet")) {
			mt.setWhichMouseAdapterIsChoosen ("Tablet");

			// Synchronize various select/unselects
			mt.selectTabletAdapter.setState(true);
			mt.selectFreehandAdapter.setState(false);
			mt.selectPolygonAdapter.setState(false);
		}

		else if (whichIsSelected.equals("Polygon")) {
			mt.setWhichMouseAdapterIsChoosen ("Polygon");

			// Synchronize various select/unselects
			mt.selectPolygonAdapter.setState(true);
			mt.selectFreehandAdapter.setState(false);
			mt.selectTabletAdapter.setState(false);
		}

		// activate the choosen MouseAdapter
		mt.setMouseAdapter();
	}
}
