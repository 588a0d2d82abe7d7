/*
 * Plots a series of values as a black line over vertical gray bands whose shade comes from a
 * parallel array of contrasts. Drawing is double-buffered: any resize or layout calls repanel,
 * which paints the bands into offpanel and then calls regraph; regraph copies offpanel into
 * offscreen and draws the line on top; paint only copies offscreen to the screen. A double click
 * turns the click's x position into a sample index and passes it to the linked contrast frame. The
 * File menu saves the raw values as text, the values normalized against their mean as text, or the
 * graph as a TIFF image.
 */
package edu.ucla.bmap.multitracer;

import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codecimpl.TIFFImageEncoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class GraphFrame extends Frame {
	private double[] myvalues;
	private double[] mycontrasts;

	private String label = "";

	private ContrastFrame contrastFrame = null;
	
	private Graphics offg;
	private Image offscreen;
	private Image offpanel;
	
	/**
	 * Used as the dialog parent inside the inner listener classes, where plain this would be the
	 * listener.
	 */
	final GraphFrame thisthis = this;
	/**
	 * Shared by all three save actions, so each file chooser opens at the file most recently
	 * chosen by any of them.
	 */
	private File latestSavedFile = null;
	/**
	 * Cleared by regraph when offpanel is not yet fully drawable, and set again by imageUpdate.
	 */
	private boolean readyToDraw = true;

	/**
	 * Both arrays are stored as given, not copied, so a caller that refills myvalues and then
	 * calls regraph gets the new data plotted.
	 */
	GraphFrame(double[] mycontrasts, double[] myvalues) {
		// Initialize the local variable states
		this.myvalues = myvalues;
		this.mycontrasts = mycontrasts;

		// Add a mouse listener
		this.addMouseListener(new ClickHandler());

		// Set up the file menu
		MenuBar menubar = new MenuBar();
		Menu filemenu = new Menu("File");

		MenuItem saveitem = new MenuItem("Save TIFF...");
		MenuItem savedataitem = new MenuItem("Save Data...");
		MenuItem savenormalizeditem = new MenuItem("Save Data as Contrast...");
		
		saveitem.addActionListener(new
				Saver());
		savedataitem.addActionListener(new
				DataSaver());
		savenormalizeditem.addActionListener(new
				NormalizedDataSaver());
		
		filemenu.add(saveitem);
		filemenu.add(savedataitem);
		filemenu.add(savenormalizeditem);
		
		menubar.add(filemenu);

		setMenuBar(menubar);

		// This goes through the overridden setSize, so repanel already runs here. The frame is not
		// yet visible, so createImage can return null, and that case is caught inside repanel.
		setSize(500, 100);

		setLocation(513, 400);

		setVisible(true);
	}

	public void setLabel(String newlabel) {
		label = newlabel;
	}
	
	public void setContrastFrame(ContrastFrame c) {
		contrastFrame = c;
		
		if (c != null) {
			// Lines up horizontally with the contrast frame but keeps its own vertical position.
			setLocation(c.getLocation().x, getLocation().y);
		}
	}

	private class ClickHandler implements MouseListener {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2 && contrastFrame != null) {
				Insets borders = getInsets();

				// Make sure not in the title bar
				if (e.getY() > borders.top) {
					Dimension size = getSize();
					// Samples per pixel, the inverse of the scale used for drawing. For example,
					// with 11 values, a width of 500 and left and right insets of 4, xscale is
					// 10/491. A click at x=250 gives (250-4)*10/491 ≈ 5.01, which truncates to
					// index 5.
					double xscale = (myvalues.length
							- 1) / (size.getWidth() - 1.0 - borders.left
							- borders.right);

					int x = (int)((e .getX()
							- borders.left) * xscale);

					contrastFrame.deltaAt(x);
				}
			}
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}
	}

	/**
	 * Skips the default background clear that AWT does before paint, so the screen does not
	 * flicker between frames.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	/**
	 * Each size or bounds override below rebuilds both buffers, so the drawing always matches the
	 * current client area.
	 */
	public void setSize(int x, int y) {
		super.setSize (x, y);
		repanel();
	}

	public void setSize(Dimension d) {
		super.setSize (d);
		repanel();
	}

	public void setBounds(int x, int y, int w, int h) {
		super.setBounds (x, y, w, h);
		repanel();
	}

	public void setBounds(Rectangle r) {
		super.setBounds (r);
		repanel();
	}

	public void doLayout() {
		super.doLayout();
		repanel();
	}

	public void repanel() {
		// Can't do it if no one's given us any data yet
		if (myvalues == null)
			return;

		// Do accurate calculation
		Dimension size = getSize();
		Insets borders = getInsets();
		// Pixels per segment between neighbouring samples. There are length-1 segments, so a
		// single value gives a division by zero.
		double xscale = (size.getWidth() - 1.0 - borders.left - borders.right)
				/ (myvalues.length - 1);

		// createImage returns null while the frame is not displayable. The NullPointerException
		// from getGraphics then ends the redraw early.
		offpanel = createImage(getWidth(), getHeight());
		try {
			offg = offpanel.getGraphics();
		} catch (NullPointerException e) { return; }

		if (offg != null) {
			float contrast;
			float color;
			int xcolor = 0;
			int x = -1;
			
			for (int i = 0; i < (myvalues.length - 1); ++i) {
				// Set X indices
				xcolor += x + 1;

				x = (int)(xscale * (i + 1) + 0.5) - xcolor;
				
				contrast = (float) mycontrasts[i];
				// An infinite contrast is drawn black.
				if (contrast == Float.POSITIVE_INFINITY) {
					// All black
					color = 0;
				} else {
					// Cap at 1's
					
					if (contrast > 1)
						contrast = 1;
					else if (contrast < -1)
						contrast = -1;
				
					// Maps the clamped range [-1,1] to gray levels 0.583 to 0.917, with 0 giving
					// 0.75.
					color = (float) ((contrast / 6.0F) + 0.75);
				}

				offg.setColor(new Color(color, color, color));
				offg.fillRect(borders.left + xcolor, borders.top, x, (int)size.getHeight());

				offg.setColor(Color.white);
				offg.fillRect(borders.left + xcolor + x, borders.top, 1, (int)size.getHeight());
			}
			
			offg.dispose();
		}

		regraph();
	}

	public void regraph() {
		// Can't do it if no one's given us any data yet
		if (myvalues == null)
			return;
		
		double yscale;

		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;

		for (int i = 0; i < myvalues.length; ++i) {
			if (myvalues[i] < min)
				min = myvalues[i];
			if (myvalues[i] > max)
				max = myvalues[i];
		}

		// A flat series gets a range of 1, so yscale does not divide by zero and the line sits at
		// the bottom.
		if (max == min)
			max = max + 1.0;
		
		setTitle(label + " " + "(" + min + "-" + max + ")" + " " + (max - min));

		// Do accurate calculation
		Dimension size = getSize();
		Insets borders = getInsets();
		double xscale = (size.getWidth() - 1.0 - borders.left - borders.right)
				/ (myvalues.length - 1);
		// Pixels per data unit. The minimum maps to the bottom of the client area and the maximum
		// to the top.
		yscale = (size.getHeight() - 1.0 - borders.top - borders.bottom) / (max - min);


		int startx, xend;
		int starty, yend;
		int ysize = ((int)(size.getHeight())) - 1 - borders.top - borders.bottom;

		offscreen = createImage(getWidth(), getHeight());
		try {
			offg = offscreen.getGraphics();
		} catch (NullPointerException e) { return; }

		if (offg != null) {
			// drawImage returns false while offpanel is incomplete. The loop then sleeps until
			// imageUpdate reports that offpanel is finished.
			readyToDraw = offg.drawImage (offpanel, 0, 0, this);			
			while (!readyToDraw) {
				try { Thread.sleep(10); } catch (InterruptedException e) { }
			}

			xend = borders.left;
			yend = ysize + borders.top - (int)(yscale * (myvalues[0] - min));
			offg.setColor(Color.black);
			
			for (int i = 0; i < (myvalues.length - 1); ++i) {
				startx = xend;
				starty = yend;
				
				// Uses the same rounding as the band edges in repanel, so each vertex falls on a
				// band boundary.
				xend = borders.left + (int)(xscale * (i + 1) + 0.5);
				
				yend = ysize + borders.top - (int)(yscale * (myvalues[i + 1] - min));
				
				offg.drawLine(startx, starty, xend, yend);
			}
			offg.dispose();
		}
		
		repaint();
	}

	/**
	 * When offpanel finishes, this releases the wait in regraph. Any other image that finishes
	 * triggers a repaint. Returning true keeps further updates coming.
	 */
	public boolean imageUpdate (Image img, int infoflags, int x, int y, int width, int height) {
		if ((infoflags & (FRAMEBITS | ALLBITS)) != 0) {
			if (img == offpanel) {
				readyToDraw = true;
			} else {
				repaint();
			}
		}
		return true;
	}
	
	public void paint(Graphics g)
	{
		g.drawImage(offscreen, 0, 0, this);
	}
	
	
	class NormalizedDataSaver implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			File file = null;
			
			JFileChooser fc;
			
			// Opens at the last saved file, or at the working directory if nothing has been saved
			// yet.
			if (latestSavedFile == null) {
				fc = new JFileChooser(System.getProperty("user.dir"));
			} else {
				fc = new JFileChooser(latestSavedFile);
			}
			
			if (fc.showSaveDialog(thisthis) == JFileChooser.APPROVE_OPTION) {
				file = fc.getSelectedFile();
			}
			
			// Cancelling returns here, leaving latestSavedFile unchanged.
			if (file != null) {
				latestSavedFile = file;
			} else {
				return;
			}
			
			double sum = 0.0;
			double ave = 0.0;
			double var = 0.0;
			double std = 0.0;
			
			for (int worku = 0; worku < myvalues.length; ++worku) {
				sum += myvalues[worku];
			}
			
			ave = sum / myvalues.length;
			
			for (int worku = 0; worku < myvalues.length; ++worku) {
				var += (myvalues[worku] - ave) * (myvalues[worku] - ave);
			}
			
			// The divisor is the square root of the summed squared deviations, not divided by the
			// count. For the values 1, 2 and 3: the mean is 2, var is 2 and std is 1.414, so the
			// output is -0.707, 0 and 0.707.
			std = Math.sqrt(var);
			
			// try-with-resources closes the writer. Any failure is reported in an error dialog.
			try (FileWriter fw = new FileWriter(file)) {
				
				for (int worku = 0; worku < myvalues.length; ++worku) {
					fw.write(Double.toString((myvalues[worku] - ave) / std) + "\n");
				}
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(thisthis, "The data were not saved:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	class DataSaver implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			File file = null;
			
			JFileChooser fc;
			
			if (latestSavedFile == null) {
				fc = new JFileChooser(System.getProperty("user.dir"));
			} else {
				fc = new JFileChooser(latestSavedFile);
			}
			
			if (fc.showSaveDialog(thisthis) == JFileChooser.APPROVE_OPTION) {
				file = fc.getSelectedFile();
			}
			
			if (file != null) {
				latestSavedFile = file;
			} else {
				return;
			}
			
			
			try (FileWriter fw = new FileWriter(file)) {
				
				for (int worku = 0; worku < myvalues.length; ++worku) {
					// Writes one value per line, in sample order.
					fw.write(Double.toString(myvalues[worku]) + "\n");
				}
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(thisthis, "The data were not saved:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	class Saver implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Dimension size;
			Insets borders;
			double xscale;
			double yscale;
			int ysize;
			
			File file = null;
			Graphics2D m = null;
			
			JFileChooser fc;
			
			if (latestSavedFile == null) {
				fc = new JFileChooser(System.getProperty("user.dir"));
			} else {
				fc = new JFileChooser(latestSavedFile);
			}
			
			if (fc.showSaveDialog(thisthis) == JFileChooser.APPROVE_OPTION) {
				file = fc.getSelectedFile();
			}
			
			if (file != null) {
				latestSavedFile = file;
			} else {
				return;
			}
			
			// Recomputes the same range and scales as regraph from the current frame size, so the
			// saved image matches what is on screen.
			double max = -Double.MAX_VALUE;
			double min = Double.MAX_VALUE;

			for (int i = 0; i < myvalues.length; ++i) {
				if (myvalues[i] < min)
					min = myvalues[i];
				if (myvalues[i] > max)
					max = myvalues[i];
			}

			if (max == min)
				max = max + 1.0;

			// Do accurate calculation
			size = getSize();
			borders = getInsets();
			xscale = (size.getWidth() - 1.0 - borders.left - borders.right)
					/ (myvalues.length - 1);
			yscale = (size.getHeight() - 1.0 - borders.top - borders.bottom) / (max - min);
			ysize = ((int)(size.getHeight())) - 1 - borders.top - borders.bottom;

			// Sized to the client area only, so the insets are left out of the image.
			BufferedImage biOut = new BufferedImage(getWidth() - borders.left - borders.right, getHeight() - borders.top - borders.bottom, BufferedImage.TYPE_4BYTE_ABGR);
			
			try {
				m = (Graphics2D) biOut.getGraphics();
			} catch (NullPointerException nullpointer) { }

			if (m !=null)
			{
				// Shifts the background by the negative insets so that the client area lands at
				// the image origin.
				m.drawImage(offpanel, -borders.left, -borders.top, null);
						
				int xstart = 0;
				int ystart = ysize - (int)(yscale * (myvalues[0] - min));
			
				m.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                        RenderingHints.VALUE_STROKE_NORMALIZE);
			
				m.setColor(Color.black);
				int [] graphx = new int[myvalues.length];
				int [] graphy = new int[myvalues.length];
			
				// Uses the same rounding as regraph, but relative to the client origin and drawn
				// as a single polyline.
				for (int i = 0; i < myvalues.length; ++i) {
					graphx[i] =  (int)(xscale * i + 0.5);
					graphy[i] = ysize - (int)(yscale * (myvalues[i] - min));
				}
			
				m.drawPolyline(graphx, graphy, myvalues.length);
				
				m.dispose();
			}
		
			// create a TIFF encode param, 
		
			TIFFEncodeParam param = new TIFFEncodeParam();
			// create an encoder
		
			TIFFImageEncoder encoder = null;
			FileOutputStream f = null;
			try {
				// If the file cannot be opened, an error dialog is shown and nothing is encoded.
				f = new FileOutputStream(file);
			} catch (FileNotFoundException ex) {
				JOptionPane.showMessageDialog(thisthis, "The TIFF file was not saved:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		
			if (f != null) {
			
				encoder = new TIFFImageEncoder(f, param);
			
				if (encoder != null)
					try {
						encoder.encode(biOut);
					} catch (IOException ex) {
						JOptionPane.showMessageDialog(thisthis, "The TIFF file was not saved:\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}

				// The stream is closed whether or not encoding succeeded. Errors on close are
				// ignored.
				try {
					f.close ();
				} catch (IOException ex) { }
			}
		}
	}
}
