/*
 * Edits the contrast offset and intensity scale of a set of DataVolumes and pushes each accepted
 * change to them, then redraws the main view and both ortho views. A panel built with one volume
 * controls that volume and shows a "Use Master" box; the panel built with no volume acts as the
 * master and shows Add All / Remove All buttons, which tick or untick every volume panel's box.
 * Ticking a box disables that panel's controls and hands its volume to
 * multiTracer.masterScalingPanel through addDataVolume; unticking removes it and reloads the panel
 * from the volume. The text fields apply their value on Enter and fall back to the first managed
 * volume's value on focus loss, while the slider rewrites the scale text as it moves and applies
 * the scale only on mouse release.
 */
package edu.ucla.bmap.multitracer;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens to the slider in two ways: change events only rewrite the scale text, and the mouse
 * release applies the scale to the volumes.
 */
public class ScalingPanel extends JPanel implements ChangeListener, MouseListener {
    final Color lightyellow = new Color(255,255,128);

    JTextField contrastness;
    JSlider intensityslider;
    JTextField brightness;
    MultiTracer multiTracer;
    /**
     * The first element is the volume whose offset and scale the fields show; add and remove are
     * synchronized on the panel, and the mouse release handler iterates a copy taken under the
     * same lock.
     */
    final Vector<DataVolumes> dataVolumesToManage = new Vector<>();
    final JCheckBox useMasterCheckBox = new JCheckBox("Use Master", false);
    final JLabel valuesLabel = new JLabel("Values <");
    final JLabel areBlackLabel = new JLabel("are black");
    final JLabel scaleLabel = new JLabel("Scale: ");
    final JButton addAllButton = new JButton("Add All");
    final JButton removeAllButton = new JButton("Remove All");



    /**
     * The volume is added before initialize so that initialize reads its values and builds the
     * "Use Master" box instead of the master buttons.
     */
    ScalingPanel(DataVolumes dv, MultiTracer win) {
        dataVolumesToManage.addElement(dv);
        initialize(win);
    }

    /**
     * Controls stay disabled until addDataVolume receives the first volume.
     */
    ScalingPanel(MultiTracer win) {
        // master instance, no data volumes yet.  Constructing
        // here disables all the controls.
        initialize(win);
        contrastness.setEnabled(false);
        brightness.setEnabled(false);
        intensityslider.setEnabled(false);
        valuesLabel.setEnabled(false);
        areBlackLabel.setEnabled(false);
        scaleLabel.setEnabled(false);
    }

    private void initialize(MultiTracer win)
    {
        multiTracer =  win;

        this.setLayout(new GridLayout(0, 1));

        // line 1 includes contrast shifter
        JPanel contsouth = new JPanel();
        contsouth.setLayout(new FlowLayout());
        this.setBackground(lightyellow);
        contsouth.add(valuesLabel);
        contsouth.setBackground(lightyellow);

        // With no volume, firstElement throws NoSuchElementException, which is caught so the
        // offset stays 0 and the master's scale stays 1.0.
        int cntr = 0;
        try{
          cntr = dataVolumesToManage.firstElement().getContrastOffset();
        }catch(NoSuchElementException e){}
        contrastness = new JTextField(Integer.toString(cntr), 7);
        Contraster cs = new Contraster();
        contrastness.addActionListener(cs);
        contrastness.addFocusListener(cs);
        contrastness.setEditable(true);
        contrastness.setBackground(lightyellow);
        contsouth.add(contrastness);
        contsouth.add(areBlackLabel);
        this.add(contsouth);

        // line 2 includes intensity multiplier
        JPanel lumsouth = new JPanel();
        lumsouth.setLayout(new FlowLayout());
        lumsouth.add(scaleLabel);
        lumsouth.setBackground(lightyellow);

        double s = 1.0;
        try {
          s = dataVolumesToManage.firstElement().getScale();
        }catch(NoSuchElementException e){}
        brightness = new JTextField(Double.toString(s), 6);
        Brightener bb = new Brightener();
        brightness.addActionListener(bb);
        brightness.addFocusListener(bb);
        brightness.setEditable(true);
        brightness.setBackground(lightyellow);
        lumsouth.add(brightness);

        // The slider holds the scale times 100, from half to double the current scale. For
        // example, scale 1.5 gives minimum 75, maximum 300 and value 150.
        intensityslider = new JSlider(JSlider.HORIZONTAL, (int)(50 * s), (int)(200 * s),  (int)(100 * s));
        intensityslider.addChangeListener(this);
        intensityslider.addMouseListener(this);
        lumsouth.add(intensityslider);
        this.add(lumsouth);

        // line 3 merely defers to master or not
        JPanel defersouth = new JPanel();

        defersouth.setLayout(new FlowLayout());
        defersouth.setBackground(lightyellow);

        // A panel with a volume gets the deferral box; the master, which starts empty, gets the
        // buttons that drive every volume panel's box.
        if(!dataVolumesToManage.isEmpty()) {
            useMasterCheckBox.setBackground(lightyellow);
            useMasterCheckBox.addItemListener(new MasterDeferrer());
            defersouth.add(useMasterCheckBox);
        }
        else {
          addAllButton.addActionListener(new Adder());
          addAllButton.setBackground(lightyellow);
          defersouth.add(addAllButton);

          removeAllButton.addActionListener(new Remover());
          removeAllButton.setBackground(lightyellow);
          defersouth.add(removeAllButton);
        }

        this.add(defersouth);
    }

    class Adder implements ActionListener {
      public void actionPerformed(ActionEvent e) {
      // Ticks each unticked box of the volumes in multiTracer.ovolume; each setSelected fires
      // MasterDeferrer, so every such volume defers to the master.
      for(int i = 0; i < multiTracer.ovolume.length; i++) {
        if(multiTracer.ovolume[i] != null && multiTracer.ovolume[i].scalingPanel != null && multiTracer.ovolume[i].scalingPanel.useMasterCheckBox != null && !multiTracer.ovolume[i].scalingPanel.useMasterCheckBox.isSelected() )
        multiTracer.ovolume[i].scalingPanel.useMasterCheckBox.setSelected(true);
      }
    }
  }

  class Remover implements ActionListener {
      public void actionPerformed(ActionEvent e) {
      // The inverse of Adder: unticking fires MasterDeferrer, which makes each volume independent
      // again.
      for(int i = 0; i < multiTracer.ovolume.length; i++) {
        if(multiTracer.ovolume[i] != null && multiTracer.ovolume[i].scalingPanel != null && multiTracer.ovolume[i].scalingPanel.useMasterCheckBox != null && multiTracer.ovolume[i].scalingPanel.useMasterCheckBox.isSelected() )
        multiTracer.ovolume[i].scalingPanel.useMasterCheckBox.setSelected(false);
      }
    }
  }
    /**
     * Loads the contrast offset and scale of the given volume into the
     * text fields and the intensity slider.
     */
    public void reinitialize(DataVolumes dv){
        // A null volume leaves the panel as it is. For scale 2.0 the slider becomes minimum 100,
        // maximum 400, value 200.
        if(dv == null)
            return;
        final int C = dv.getContrastOffset();
        contrastness.setText(Integer.toString(C));
        final double S = dv.getScale();
        brightness.setText(Double.toString(S));
        final int TOP = (int)(200 * S);
        intensityslider.setMaximum(TOP);
        final int BOTTOM = (int)(50 * S);
        intensityslider.setMinimum(BOTTOM);
        final int POSITION = (int)(100 * S);
        intensityslider.setValue(POSITION);
    }

    /**
    Called to inform us that the intensity slider has moved.
    Update the number above the slider.
    */
    public void stateChanged(ChangeEvent e) {
	// Slider value 150 shows "1.5". When setValue elsewhere changes the value, this also rewrites
	// the field, so a scale of 1.234 moves the slider to 123 and leaves "1.23" in the field until
	// it is rewritten.
	brightness.setText(Double.toString(intensityslider.getValue()/100.));
    }

    /**
     * Null and already managed volumes are ignored. The first volume sets the panel's values and
     * enables the controls; each later volume instead takes on the values currently shown in the
     * fields.
     */
    public synchronized void addDataVolume(DataVolumes dv){
        if(dv == null)
            return;
        if( dataVolumesToManage.contains(dv))
            return;
        if(dataVolumesToManage.isEmpty()){
            reinitialize(dv);
            contrastness.setEnabled(true);
            brightness.setEnabled(true);
            intensityslider.setEnabled(true);
            valuesLabel.setEnabled(true);
            areBlackLabel.setEnabled(true);
            scaleLabel.setEnabled(true);
        }
        else
        {
            // apply the values currently shown in the fields to the new volume
            final String D = brightness.getText();
            // Empty, unparseable or non-positive scale text leaves the new volume's scale
            // unchanged.
            if( !D.equals("")) {
                try{
                    double s = Double.parseDouble(D);
                    if(s > 0)
                        dv.setScale(s);
                } catch(NumberFormatException nfe){
                    // Remain unchanged
                }
            }
            final String C = contrastness.getText();
            if( !C.equals("")) {
                try{
                    int cntr = Integer.parseInt(C);
                    // A zero or positive offset is copied, as verify allows; a negative one is not.
                    if(cntr >= 0)
                        dv.setContrastOffset(cntr);
                }catch(NumberFormatException nfe){
                    // Remain unchanged
                }

            }
            // Each applied change follows the same sequence: inedited, then in(1) and in(2), with
            // the main view and each ortho view repainted after its step.
            dv.inedited();
            multiTracer.repaint();

            dv.in(1);
            multiTracer.ortho1.repaint();

            dv.in(2);
            multiTracer.ortho2.repaint();
        }
        dataVolumesToManage.addElement(dv);
    }

    /**
     * Removing a volume that is not managed changes nothing; once the last one is removed, the
     * controls are disabled and keep their last text.
     */
    public synchronized void removeDataVolume(DataVolumes dv){
        if(dv == null)
            return;
        if(dataVolumesToManage == null)
            return;
        dataVolumesToManage.removeElement(dv);

        if(dataVolumesToManage.isEmpty()){
            contrastness.setEnabled(false);
            brightness.setEnabled(false);
            intensityslider.setEnabled(false);
            valuesLabel.setEnabled(false);
            areBlackLabel.setEnabled(false);
            scaleLabel.setEnabled(false);
        }
    }

    public void mouseClicked(MouseEvent e){}
    public void mouseEntered(MouseEvent e){}
    public void mouseExited(MouseEvent e){}
    public void mousePressed(MouseEvent e){}
    /** Called by the release on the intensity slider to synchronously
    update the image. */
    public void mouseReleased(MouseEvent e){
        Vector v;
        // Iterating a copy keeps the loop from seeing volumes added or removed while it runs.
        synchronized(this){v = (Vector) dataVolumesToManage.clone();}
        final int n = v.size();
        for(int i = 0; i < n; ++i){
            DataVolumes dd = (DataVolumes) v.elementAt(i);
            // Each volume gets the slider value divided by 100, so a release at 75 sets scale
            // 0.75.
            dd.setScale(intensityslider.getValue()/100.);
            dd.inedited();
            multiTracer.repaint();

            dd.in(1);
            multiTracer.ortho1.repaint();

            dd.in(2);
            multiTracer.ortho2.repaint();
        }
    }


    class MasterDeferrer implements ItemListener {
	MasterDeferrer(){}

	/** If useMasterCheckBox is checked, disable the controls and add to the
	master scaling panel if necessary.  If unchecked, become
	independent again. */
	public void itemStateChanged(ItemEvent e) {
	    // Runs both on a user click and on setSelected from Adder or Remover.
	    if(useMasterCheckBox.isSelected()){
		deferToMaster();
	    }
	    else  {
		undeferToMaster();
	    }
	}
    }

    /** Make this instance be a dependent instance of Master. */
    public void deferToMaster(){
	contrastness.setEnabled(false);
	brightness.setEnabled(false);
	intensityslider.setEnabled(false);
	valuesLabel.setEnabled(false);
	areBlackLabel.setEnabled(false);
	scaleLabel.setEnabled(false);
	// Only the first volume is passed on; a volume panel starts with exactly one.
	if(!dataVolumesToManage.isEmpty())
	    multiTracer.masterScalingPanel.addDataVolume(dataVolumesToManage.firstElement());
    }

    /** Make this instance be an independent instance of Master. */
    public void undeferToMaster(){
 	// The panel is reloaded from its volume because the master may have changed that volume's
 	// values while it deferred.
 	if(!dataVolumesToManage.isEmpty())
	    multiTracer.masterScalingPanel.removeDataVolume(dataVolumesToManage.firstElement());
 	reinitialize(dataVolumesToManage.firstElement());
	contrastness.setEnabled(true);
	brightness.setEnabled(true);
	intensityslider.setEnabled(true);
	valuesLabel.setEnabled(true);
	areBlackLabel.setEnabled(true);
	scaleLabel.setEnabled(true);
    }


    /**
     * Enter applies the typed offset; losing focus only restores the displayed offset, so text
     * typed without Enter is discarded.
     */
    class Contraster extends FocusAdapter implements ActionListener{
	public void actionPerformed(ActionEvent e){verify();}
	public void focusLost(FocusEvent e){

            if(!dataVolumesToManage.isEmpty()){
                contrastness.setText(
                  Integer.toString(
                    dataVolumesToManage.elementAt(0).getContrastOffset()));
            }
	}
	public void focusGained(FocusEvent e){}

	/** Verify that current string contrast field can be parsed into an integer.  If
	    so, update all the volumes involved.  Afterwards the contrast of the
	    first managed volume is shown in the field.
	*/
	private void verify(){
	    String txt = contrastness.getText();
	    if( !txt.equals("")) {
		try{
		    int cntr = Integer.parseInt(txt);
		    // Negative or unparseable input reaches no volume; "-5" is replaced by the first
		    // volume's current offset.
		    if(cntr >= 0){
			Vector v;
			// Each volume in a copy of the list gets the new offset, then the redraw sequence.
			synchronized(this){v = (Vector) dataVolumesToManage.clone();}
                        final int n = v.size();
                        for(int i = 0; i < n; ++i){
                            DataVolumes dd = (DataVolumes) v.elementAt(i);
                            dd.setContrastOffset(cntr);
                            dd.inedited();
                            multiTracer.repaint();
                            dd.in(1);
                            multiTracer.ortho1.repaint();
                            dd.in(2);
                            multiTracer.ortho2.repaint();
                        }
		    }
		}catch(NumberFormatException nfe){
		    // Remain unchanged
		}
	    }
            // Whether or not the input was accepted, the field ends up showing the real offset of
            // the first managed volume.
            if(!dataVolumesToManage.isEmpty()){
                contrastness.setText(
                  Integer.toString(
                    dataVolumesToManage.elementAt(0).getContrastOffset()));
            }
	}
    }


    /**
     * Same pattern as Contraster for the scale, and an accepted scale also recentres the slider.
     */
    class Brightener extends FocusAdapter implements ActionListener{
	public void actionPerformed(ActionEvent e){verify();}
	public void focusLost(FocusEvent e){
            if(!dataVolumesToManage.isEmpty()){
                brightness.setText(Double.toString(
                  dataVolumesToManage.elementAt(0).getScale()));
                // Setting the visibility model to 0 scrolls the field back to the start of its
                // text, so a long value shows its leading digits.
                BoundedRangeModel brmod = brightness.getHorizontalVisibility();
                brmod.setValue(0);
            }
	}
	public void focusGained(FocusEvent e){}

	/** Verify that current string brightness field can be parsed into a double.  If
	    so, update all the volumes involved.  Afterwards the scale of the
	    first managed volume is shown in the field.
	*/
	private void verify(){
	    String txt = brightness.getText();
	    if( !txt.equals("")) {
		try{
		    double s = Double.parseDouble(txt);
		    // Zero, negative or unparseable scales are rejected.
		    if(s > 0){
			Vector v;
			synchronized(this){v = (Vector) dataVolumesToManage.clone();}
                        final int n = v.size();
                        for(int i = 0; i < n; ++i){
                            DataVolumes dd = (DataVolumes) v.elementAt(i);
                            dd.setScale(s);
                            dd.inedited();
                            multiTracer.repaint();
                            dd.in(1);
                            multiTracer.ortho1.repaint();
                            dd.in(2);
                            multiTracer.ortho2.repaint();
                        }
			// Scale 0.8 gives maximum 160, minimum 40 and value 80; the value change fires
			// stateChanged, and the text set afterwards replaces what it wrote.
			intensityslider.setMaximum((int)(200 * s));
			intensityslider.setMinimum((int)(50 * s));
			intensityslider.setValue((int)(100 * s));
		    }
		}catch(NumberFormatException nfe){
		    // Remain unchanged
		}
	    }
            if(!dataVolumesToManage.isEmpty()){
                brightness.setText(Double.toString(
                  dataVolumesToManage.elementAt(0).getScale()));
                BoundedRangeModel brmod = brightness.getHorizontalVisibility();
                brmod.setValue(0);
            }
	}
    }
}
