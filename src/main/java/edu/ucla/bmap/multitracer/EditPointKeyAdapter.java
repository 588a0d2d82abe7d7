/*
 * Opens the point-editing popup through the given PolygonMouseInputAdapter when Shift is pressed;
 * all other keys are ignored.
 */
package edu.ucla.bmap.multitracer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class EditPointKeyAdapter extends KeyAdapter {
	private PolygonMouseInputAdapter polygonAdapter;
	
	public EditPointKeyAdapter(PolygonMouseInputAdapter polygonAdapter) {
		this.polygonAdapter = polygonAdapter;
	}
	
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
			polygonAdapter.showEditPointMenu();
		}
	}

}
