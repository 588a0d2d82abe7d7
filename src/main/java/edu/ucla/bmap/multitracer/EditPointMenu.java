/*
 * Popup menu with four mutually exclusive modes for editing trace points. Choosing any item passes
 * that item's action command to mt.setEditPointMode. The menu adds itself to the MultiTracer when
 * it is built.
 */
package edu.ucla.bmap.multitracer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class EditPointMenu extends JPopupMenu implements ActionListener {
	MultiTracer mt;
	private JRadioButtonMenuItem noChoose;
	private JRadioButtonMenuItem addPoint;
	private JRadioButtonMenuItem removePoint;
	private JRadioButtonMenuItem movePoint;
	private ButtonGroup buttonGroup;
	
	public EditPointMenu(MultiTracer mt) {
		this.mt = mt;
		
		buttonGroup = new ButtonGroup();
		
		noChoose = new JRadioButtonMenuItem("No choice");
		noChoose.addActionListener(this);
		noChoose.setSelected(true);
		buttonGroup.add(noChoose);
		this.add(noChoose);
		
		addPoint = new JRadioButtonMenuItem("Add new point");
		addPoint.addActionListener(this);
		buttonGroup.add(addPoint);
		this.add(addPoint);
		
		removePoint = new JRadioButtonMenuItem("Delete point");
		removePoint.addActionListener(this);
		buttonGroup.add(removePoint);
		this.add(removePoint);
		
		movePoint = new JRadioButtonMenuItem("Move point");
		movePoint.addActionListener(this);
		buttonGroup.add(movePoint);
		this.add(movePoint);
		
		this.mt.add(this);
	}

	/**
	 * No action command is set on the items, so Swing supplies the item text, and the label
	 * strings become the mode names that setEditPointMode receives.
	 */
	public void actionPerformed(ActionEvent e) {
		String rbString = e.getActionCommand();
		mt.setEditPointMode(rbString);
	}
	
	public void reset() {
		// Clicking the item, rather than only selecting it, fires actionPerformed, so the
		// MultiTracer mode is reset as well as the radio button.
		noChoose.doClick();
	}
}
