package edu.ucla.bmap.multitracer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class MouseAdapterMenuListener extends AbstractAction {

    MultiTracer mt;

    private String whichIsSelected;

    public MouseAdapterMenuListener (MultiTracer mt) {
	this.mt = mt;
    }

    /**
     * Only "Freehand" and "Polygon" are handled; any other command reapplies the previous adapter.
     */
    @Override
    public void actionPerformed (ActionEvent event) {

	// get the selected command from the ActionEvent-Object
	whichIsSelected = event.getActionCommand();

	// check which mouse adapter the user has selected
	if (whichIsSelected.equals("Freehand")) {
	    mt.setWhichMouseAdapterIsChoosen ("Freehand");

	    // Synchronize various select/unselects
	    mt.selectFreehandAdapter.setState(true);
	    mt.selectTabletAdapter.setState(false);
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
