/*
 * Opens a window with an editable table of per-image contrast weights, showing each row's index,
 * weight, file name and full path. The table model reads and writes the array passed to the
 * constructor directly, so edits change the caller's array. Menu items and buttons rewrite the
 * weights in several ways: loading or saving text files, a single-image delta, the mean,
 * inversion, a fixed 14-step pattern, and rotating the values up or down. Each of these ends in
 * makeItSo, which repaints, has the MultiTracer recompute the contrast, and refreshes the graph
 * frame if setGraphFrame attached one.
 */
package edu.ucla.bmap.multitracer;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StreamTokenizer;

import javax.swing.BoundedRangeModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class ContrastFrame extends Frame 
{
    /**
     * Shared by all instances; it seeds the file chooser when this frame has no currentFile yet.
     */
    static File mostRecentlyLoadedFile = null;
    /**
     * The same array the caller passed in, not a copy.
     */
    private double[] mycontrasts;
    JTable jtable;
    JScrollPane jscrollpane;
    MultiTracer tracer;
    /**
     * Lets inner listener classes pass this frame as the parent of their dialogs.
     */
    final ContrastFrame thisthis = this;
    GraphFrame graphFrame = null;
    File currentFile = null;

    /**
     * Every row indexes filenames, so it needs at least as many entries as in_contrasts.
     */
    ContrastFrame( double[] in_contrasts, MultiTracer _tracer, String[] filenames ) {
	mycontrasts = in_contrasts;
	tracer = _tracer;
	MenuBar mb = new MenuBar();
	Menu filemenu = new Menu("File");

	MenuItem loadListMI = new MenuItem("Load Contrast File...");
	MenuItem saveListMI = new MenuItem("Save Contrast File...");
	loadListMI.addActionListener(new ListLoader());
	saveListMI.addActionListener(new ListSaver());
	filemenu.add(loadListMI);
	filemenu.add(saveListMI);
	mb.add(filemenu);

	Menu definemenu = new Menu("Define");
	MenuItem deltafirstMI = new MenuItem("First image only");
	deltafirstMI.addActionListener(new ActionListener() { 
		public void actionPerformed(ActionEvent e) {		
		    deltaAt(0);
		}});
	definemenu.add(deltafirstMI);
	MenuShortcut ms = new MenuShortcut(KeyEvent.VK_I);
	MenuItem deltaselectMI = new MenuItem("Selected image only",ms);
	deltaselectMI.addActionListener(new ActionListener() { 
		public void actionPerformed(ActionEvent e) {		
		    // If no row is selected, getSelectedRow returns -1 and the action does nothing.
		    int ind = jtable.getSelectedRow();
		    if ( ind != -1 )
			deltaAt(ind);
		}});
	definemenu.add(deltaselectMI);



	MenuItem mean = new MenuItem("Mean of images");
	mean.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    mean();
		}});
	definemenu.add(mean);

	MenuItem invertitem = new MenuItem("Invert current contrasts");
	invertitem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    invert();
		}});
	definemenu.add(invertitem);


	MenuItem cycleitem = new MenuItem("Function project default");
	cycleitem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    cycle();
		}});
	definemenu.add(cycleitem);


	mb.add(definemenu);
	setMenuBar(mb);


	AbstractTableModel atm = new AbstractTableModel() {

		public int getColumnCount() { return 4; }

		public int getRowCount() { return mycontrasts.length; }

		public Object getValueAt(int row, int column) {
		    if ( column == 0 )
			return new Integer(row);
		    else if ( column == 1 )
			return (new Double(mycontrasts[row]));
		    else {
			// lastIndexOf gives -1 when there is no separator, so the start becomes 0 and the
			// whole name is shown.
			int startpoint = filenames[row].lastIndexOf(File.separator)+1;
			if ( column == 2 ) 
			    return filenames[row].substring(startpoint);
			else
			    return filenames[row];
		    }
		}


		public Class getColumnClass(int column) {
		    if ( column == 0 )
			return Integer.class;
		    else if ( column == 1 )
			return Double.class;
		    else
			return String.class;
		}

		public String getColumnName(int col) {
		    if ( col == 0 ) 
			return "Image";
		    else if ( col == 1 )
			return "Contrast";
		    else if ( col == 2 )
			return "File Name";
		    else 
			return "Full Path";
		}

		// The name columns accept editing, but setValueAt stores only column 1, so text typed into
		// them is not kept.
		public boolean isCellEditable(int row, int column) {
		    if (column == 0 )
			return false;
		    return true;
		}

		public void setValueAt(Object data, int row, int column) {
		    if ( column == 1 ) {
			double previousdouble = mycontrasts[row];
			try {
			    // If the value is not a Double, the cast throws and the entry keeps its previous
			    // value.
			    mycontrasts[row] = ((Double) data).doubleValue();
			} catch ( Exception ex ) {
			    mycontrasts[row] = previousdouble;
			}
		    }
		}
	    };



	jtable = new JTable(atm);
	jscrollpane = new JScrollPane(jtable);
	Box b = new Box(BoxLayout.Y_AXIS);
	b.add(jscrollpane);
	JPanel jp = new JPanel();
	jp.setLayout(new FlowLayout());
	JButton retreatbutton = new JButton("-");
	retreatbutton.addActionListener(new Retreater());
	jp.add(retreatbutton);
	JButton advancebutton = new JButton("+");
	advancebutton.addActionListener(new Advancer());
	jp.add(advancebutton);
	JButton applybutton = new JButton("Apply");
	applybutton.addActionListener(new Applier());
	jp.add(applybutton);
	b.add(jp);
	add(b);
	setLocation( tracer.getWidth() + 1  ,  513 );
	pack();
	setVisible(true);
    }

    public void setGraphFrame( GraphFrame in_gf ) {
	graphFrame = in_gf;
    }

    class ListSaver implements ActionListener{
	public void actionPerformed(ActionEvent e) {			
	    JFileChooser jfc;
	    if ( currentFile == null ) {
		if ( mostRecentlyLoadedFile == null )
		    jfc = new JFileChooser(System.getProperty("user.dir"));
		else 
		    jfc = new JFileChooser(mostRecentlyLoadedFile);
	    } else 
		jfc = new JFileChooser(currentFile);
	    // Writes one value per line using Double.toString, for example "0.5" or "1.0E-4";
	    // ListLoader reads that form back.
	    int returnVal = jfc.showSaveDialog(thisthis);
	    if ( returnVal != JFileChooser.APPROVE_OPTION  ) return;
	    try (FileWriter fw = new FileWriter(jfc.getSelectedFile())) {
		// Both remembered files are updated only after the writer has opened.
		currentFile = jfc.getSelectedFile();
		mostRecentlyLoadedFile = currentFile;
		for ( int i=0 ; i < mycontrasts.length ; i++ ) {
		    Double thisdec = (Double)jtable.getValueAt(i,1);
		    fw.write(thisdec.toString()+"\n");
		}
	    }catch (Exception ex) {
		JOptionPane.showMessageDialog(thisthis, "The contrast file was not saved:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	    }

	}
    }



    // Reads numbers, allowing exponents written as separate "e"/"E" tokens
    class ListLoader implements ActionListener{
	/**
	 * StreamTokenizer splits "1.0E-4" into the number 1.0 and the word "E-4", so each number is
	 * held as pending until the next token shows whether an exponent scales it. Loading stops once
	 * every row is filled or at end of file. Extra values are ignored, and rows beyond the last
	 * value keep their old weights.
	 */
	public void actionPerformed(ActionEvent e) {
	    JFileChooser jfc;
	    if ( currentFile == null ) {
		if ( mostRecentlyLoadedFile == null )
		    jfc = new JFileChooser(System.getProperty("user.dir"));
		else 
		    jfc = new JFileChooser(mostRecentlyLoadedFile);
	    } else 
		jfc = new JFileChooser(currentFile);
	    int returnVal = jfc.showOpenDialog(thisthis);
	    if ( returnVal != JFileChooser.APPROVE_OPTION  ) return;
	    double[] before = mycontrasts.clone();
	    try (FileReader fr = new FileReader(jfc.getSelectedFile())) {
		currentFile = jfc.getSelectedFile();
		mostRecentlyLoadedFile = currentFile;
		StreamTokenizer st = new StreamTokenizer(fr);
		int type=0;
		boolean newread = true;
		boolean justsaweexponent = false;
		boolean numberhaspending = false;
		double valuetoset=1.0;int exponent=0;
		gotitbeforefromexp :
		for ( int curnum = 0; curnum < mycontrasts.length; ) {
		    if ( newread )
			type = st.nextToken();
		    if ( type == StreamTokenizer.TT_NUMBER ) {
			if ( justsaweexponent ) {
			    justsaweexponent = false;
			    // Covers an exponent written as a separate number after a lone "E" word, as in
			    // "2.5 E 3", which gives 2500.
			    exponent = (int)st.nval;
			    if ( exponent == 0 )
				/* Eat and continue */;
			    else if (exponent < 0 ) {
				exponent *= -1;
				double multiplyby = 1;
				for ( int i=0; i < exponent; i++ )
				    multiplyby *= 10;
				valuetoset = valuetoset/ multiplyby;
			    } else {
				double multiplyby =1;
				for ( int i=0 ; i < exponent ; i++ )
				    multiplyby *= 10;
				valuetoset = valuetoset * multiplyby;
			    }
			    jtable.setValueAt(new Double(valuetoset),curnum++,1);
			    numberhaspending = false;
			} else {
			    if ( numberhaspending ) {
				// Because another number followed, the pending value had no exponent, so it is
				// stored and the new number becomes pending.
				jtable.setValueAt(new Double(valuetoset), curnum++,1);
				valuetoset = st.nval;
			    } else {
				valuetoset = st.nval;
				numberhaspending = true;
			    }
			}
		    } else if (type == StreamTokenizer.TT_WORD ) {
			String newword = st.sval;
			// Words that do not start with "e" or "E" are skipped. A word like "Ex" makes parseInt
			// throw, which sends control to the restore below.
			if ( newword.startsWith("e") || newword.startsWith("E") ) {
			    if ( newword.length() > 1 ) {
				// For the word "E-4", the exponent is -4, so a pending 1.0 is divided by 10000.
				exponent = Integer.parseInt(newword.substring(1));
				if ( exponent == 0 )
				    /* Eat and continue */;
				else if (exponent < 0 ) {
				    exponent *= -1;
				    double multiplyby = 1;
				    for ( int i=0; i < exponent; i++ )
					multiplyby *= 10;
				    valuetoset = valuetoset/ multiplyby;
				} else {
				    double multiplyby =1;
				    for ( int i=0 ; i < exponent ; i++ )
					multiplyby *= 10;
				    valuetoset = valuetoset * multiplyby;
				}
				jtable.setValueAt(new Double(valuetoset), curnum++, 1);
				numberhaspending = false;
			    } else 
				justsaweexponent = true;
			}
		    } else if (type==StreamTokenizer.TT_EOF ) {
			// The last plain number has nothing after it, so it is stored at end of file.
			if ( numberhaspending ) {
			    jtable.setValueAt(new Double(valuetoset), curnum++, 1);
			}
			break gotitbeforefromexp;
		    }
		}
		// Recomputes once, after all rows are set.
		makeItSo();
	    }catch (Exception ex) {
		// A file that fails part way leaves the contrasts as they were before the load.
		System.arraycopy(before, 0, mycontrasts, 0, before.length);
		JOptionPane.showMessageDialog(thisthis, "The contrast file was not loaded:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	    }
	}
    }


    /**
     * Sets every weight to 0 and the chosen row to 1; an index at or past the end is ignored.
     */
    public void deltaAt(int ind)
    {
	if ( ind >= mycontrasts.length ) return;
	for ( int i=0 ; i < mycontrasts.length ; i++ ) {
	    Double count = new Double(0);
	    jtable.setValueAt(count,i,1);
	}
	Double value = new Double(1);
	jtable.setValueAt(value,ind,1);	
	JScrollBar verticalscrollbar = jscrollpane.getVerticalScrollBar();
	if ( verticalscrollbar != null ) {
	    BoundedRangeModel brm = verticalscrollbar.getModel();
	    int range = brm.getMaximum()-brm.getMinimum();
	    // Approximates the row's scroll position with integer division; a range of 1000 over 50
	    // rows gives 20 per row, so row 10 scrolls to 200.
	    int curval = ind * ( range / mycontrasts.length );
	    verticalscrollbar.setValue(curval);
	}
	makeItSo();
    }

    /**
     * Repeats the 14-value pattern over whole blocks and sets the leftover rows to 0. With 30
     * images, rows 0 to 27 get the pattern and rows 28 and 29 get 0. With fewer than 14 images, no
     * row changes.
     */
    public void cycle( )
    {
	double[] myprotocol = { 0,0,0,0,-1,-1,-1,0,0,0,0,1,1,1};
	int numberper = mycontrasts.length/myprotocol.length;
	for ( int i=0 ; i < numberper ; i++ ) {
	    for ( int j=0 ; j < myprotocol.length ; j++ ) {
		Double myval = new Double(myprotocol[j]);
		jtable.setValueAt(myval,i*myprotocol.length+j,1);
	    }
	    for ( int j=0 ; j < mycontrasts.length % myprotocol.length ; j++ ) {
		Double myval = new Double(0);
		jtable.setValueAt(myval,numberper*myprotocol.length+j,1);
	    }
	}
	makeItSo();
    }

    public void invert( ) 
    {
	for ( int i=0 ; i < mycontrasts.length ; i++ ) {
	    Object myobj = jtable.getValueAt(i,1);
	    Double mydouble = new Double( -1 * ((Double)myobj).doubleValue());
	    jtable.setValueAt(mydouble, i,1);
	}
	makeItSo();
    }

    /**
     * Gives every image the same weight 1/n; with 4 images, each gets 0.25.
     */
    public void mean( ) {
	Double num = new Double(1.0/mycontrasts.length);
	for ( int i=0 ; i < mycontrasts.length ; i++ ) 
	    jtable.setValueAt(num,i,1);
	makeItSo();
    }

  

    /**
     * Rotates the weights up by one row, so [a, b, c] becomes [b, c, a].
     */
    class Retreater implements ActionListener{
	public void actionPerformed( ActionEvent e) {
	    Object tempobj = jtable.getValueAt(0,1);
	    int i;
	    for ( i=0 ; i < mycontrasts.length-1 ; i++ ) 
		jtable.setValueAt(jtable.getValueAt(i+1,1),i,1);
	    jtable.setValueAt(tempobj,i,1);
	    makeItSo();
	}
    }
    /**
     * Rotates the weights down by one row, so [a, b, c] becomes [c, a, b].
     */
    class Advancer implements ActionListener{
	public void actionPerformed( ActionEvent e) {
	    Object tempobj = jtable.getValueAt(mycontrasts.length-1,1);
	    int i;
	    for ( i=mycontrasts.length-1 ; i > 0  ; i-- ) 
		jtable.setValueAt(jtable.getValueAt(i-1,1),i,1);
	    jtable.setValueAt(tempobj,i,1);
	    makeItSo();
	}
    }
    /**
     * Recomputes from the current weights, for example after cells were edited by hand.
     */
    class Applier implements ActionListener{
	public void actionPerformed( ActionEvent e) {
	    makeItSo();
	}
    }

    private void makeItSo() {
	repaint();
	tracer.recomputeContrast();
	if ( graphFrame != null )
	    graphFrame.repanel();
    }
}
