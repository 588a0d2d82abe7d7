/*
 * Mouse handling for a tiled image canvas on which polygon traces are drawn, erased against, and
 * created by a wand tool, all by reading and writing the MultiTracer state passed in at
 * construction. Clicks are mapped from window pixels to a tile column and row, where each tile is
 * one pixel wider and taller than the tracker's size, and then to tile-local coordinates. Traces
 * live in parallel arrays: region holds on-screen LabelledPolygons and permregion their
 * PermanentPolygon forms, with regionindex as the next free slot. Erase and replace edits are made
 * on volume 0's plane through offscreen pixel masks, after which the display image is regenerated
 * and the canvas repainted.
 */
package edu.ucla.bmap.multitracer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

public class MultitracerMouseInputAdapter extends MouseInputAdapter {
	/**
	 * Shared application state; every handler reads and mutates its fields directly.
	 */
	MultiTracer mt;
	PolygonKeyAdapter pka;
	
	public MultitracerMouseInputAdapter(MultiTracer mt) {
		this.mt = mt;
	}

	public void setKeyAdapter(PolygonKeyAdapter pka) {
		this.pka = pka;
	}

	/**
	 * Begins a new trace at the click: the genesis, start and end points all become the click, and
	 * a one-point LabelledPolygon tagged with the selected structure index is placed in slot
	 * regionindex. regionindex is not advanced here, so that slot stays the in-progress trace
	 * until it is committed or cleared; mouseExited nulls it.
	 */
	public void startTrace(MouseEvent evt) {
		mt.traceon = true;
		mt.newimage = false;
		mt.crosshairs = false;
		int x_orient = evt.getX();
		int y_orient = evt.getY();
		mt.setGenesisX(x_orient);
		mt.setStartX(x_orient);
		mt.setEndX(x_orient);
		mt.setGenesisY(y_orient);
		mt.setStartY(y_orient);
		mt.setEndY(y_orient);
		drawPoint(x_orient, y_orient);
		mt.region[mt.regionindex] = new LabelledPolygon(mt.structureComboBox.getSelectedIndex());
		mt.region[mt.regionindex].addPoint(x_orient, y_orient);
		mt.polygondone = false;
	}
	
	/**
	 * Folds the in-progress trace at regionindex into the selected region. The merged
	 * LabelledPolygon must be stored first because the PermanentPolygon is built from it, using
	 * the current plane number and the window insets as offset. The in-progress slot is then
	 * cleared for reuse and tracing is switched back on.
	 */
	public void mergeTraces() {
		mt.region[mt.selectedregionindex] = new MergedPolygon(mt.region[mt.selectedregionindex], mt.region[mt.regionindex]);
		mt.permregion[mt.selectedregionindex] = new PermanentPolygon(mt.region[mt.selectedregionindex], mt.tracker.getPlaneNumber(), mt.tracker, mt.insets.left, mt.insets.top);
		mt.region[mt.regionindex] = null;
		mt.newimage = true;
		mt.tracingState.turnOff();
		mt.tracingState.turnOnTracing(false);
	}
	
	/**
	 * Erases on volume 0's current plane depending on where the click lands. If the tile-local
	 * point falls inside an existing region, the first such region has its outline and interior
	 * zeroed. If it falls inside none, every pixel outside all regions is zeroed instead.
	 */
	public void doErase(MouseEvent evt) {
		int i,j;
		Point p = evt.getPoint();
		boolean notErased = true;							//default to not having done an erase, i.e. it's a brand new trace and nothing was there before.
		// Scroll values are negated here, so subtracting hview below adds the scroll offset back
		// to the click position.
		int hview = -mt.scrollPane.getHValue();
		int vview = -mt.scrollPane.getVValue();
        // Example: with left inset 0, no scroll and tracker width 199, tiles are 200 pixels wide,
        // so x = 450 falls in column 2 and is translated to local x = 50.
        int thiscol = (p.x - mt.insets.left - hview)/(1+mt.tracker.getWidth());
        int thisrow = (p.y - mt.insets.top  - vview)/(1+mt.tracker.getHeight());
        p.translate(-(hview + thiscol*(1+mt.tracker.getWidth())), -(vview + thisrow*(1+mt.tracker.getHeight())));
    	for (short k = 0; k < mt.regionindex; k++) {
        	if (mt.region[k] != null) {
        		if (mt.region[k].contains(p)) {
        			// Offscreen mask the size of the unscaled plane: a white background with only
        			// the region's outline drawn in black.
        			BufferedImage pg = new BufferedImage(mt.tracker.x_dim,mt.tracker.y_dim,BufferedImage.TYPE_INT_ARGB);
        			Graphics2D pgg2 = pg.createGraphics();
        			if (pgg2 != null) {
        				try {
        					pgg2.setColor(Color.white);
        					pgg2.fillRect(0, 0, mt.tracker.x_dim, mt.tracker.y_dim);
    	    				pgg2.setColor(Color.black);
    	    			    // A tracker at scale 1.0 on plane 0 of the first volume's header, so
    	    			    // the polygon comes back in plane pixel coordinates rather than screen
    	    			    // coordinates.
    	    			    PositionTracker unscaledTracker = new PositionTracker(mt.ovolume[0].myheader[0],0,mt.orientation,false,false,false,1.0,null) ;
    	    				Polygon p2 = mt.permregion[k].getLabelledPolygon(unscaledTracker,0,0);
    		    			// Draws consecutive edges; the line after the loop joins the last
    		    			// vertex back to vertex 0, using i as left at npoints.
    		    			for (i = 1; i < p2.npoints; i++)
    	    					pgg2.drawLine(p2.xpoints[i-1],p2.ypoints[i-1],p2.xpoints[i],p2.ypoints[i]);
    	    				pgg2.drawLine(p2.xpoints[i-1],p2.ypoints[i-1],p2.xpoints[0],p2.ypoints[0]);
	    					int[] rgbdata = new int[mt.tracker.x_dim*mt.tracker.y_dim];
	    					// Reads the packed ARGB ints row by row, so pixel (i, j) sits at
	    					// j*x_dim + i.
	    					pg.getRaster().getDataElements(0,0,mt.tracker.x_dim,mt.tracker.y_dim,rgbdata);
	    					for (j = 0; j < mt.tracker.y_dim; j++)
	    						for (i = 0; i < mt.tracker.x_dim; i++)
	    							if (rgbdata[(j*mt.tracker.x_dim) + i] == -16777216) {
	    		    					// Pixels on the drawn outline are zeroed; zeroPlane takes
	    		    					// the row before the column.
	    		    					mt.ovolume[0].zeroPlane(0,(short)j,(short)i);
	    							}
	    					// The outline pass alone misses interior pixels, and Polygon.contains
	    					// does not count every boundary pixel as inside, so both passes
	    					// together clear the whole traced area.
	    					for (j = 0 ; j < mt.tracker.y_dim; j++)
	    						for (i = 0 ; i < mt.tracker.x_dim; i++) {
	    							if (p2.contains(i,j)) {
	    		    					mt.ovolume[0].zeroPlane(0,(short)j,(short)i);
	    							}
	    		    			}
        				} finally {
        					pgg2.dispose();
        				}
        			}
        			mt.ovolume[0].getInterpImage(0).generateDisplayImage();
        			mt.repaint();
        			// Marks the erase as done so the outside-all-regions pass below is skipped;
        			// the break limits the erase to the first containing region.
        			notErased = false;
        			break;
        		}
        	}
    	}

		// In pg, each region's interior and outline are painted white over a black background, so
		// only pixels outside every region stay black.
		if (notErased) {
			// Starts all white; after pg is drawn over it, it holds pg's pixels and becomes the
			// mask read below.
			BufferedImage eraserPolygonImage = new BufferedImage(mt.tracker.x_dim,mt.tracker.y_dim,BufferedImage.TYPE_INT_ARGB);			
			Graphics2D epig = eraserPolygonImage.createGraphics();
			if (epig!= null) {
				epig.setColor(Color.white);
				epig.fillRect(0, 0, mt.tracker.x_dim, mt.tracker.y_dim);				
				BufferedImage pg = new BufferedImage(mt.tracker.x_dim,mt.tracker.y_dim,BufferedImage.TYPE_INT_ARGB);
				Graphics2D pgg2 = pg.createGraphics();
				if (pgg2 != null) {
	    			try {
	    				pgg2.setColor(Color.black);
	    				pgg2.fillRect(0, 0, mt.tracker.x_dim, mt.tracker.y_dim);
		    			// Saved so antialiasing is off only while the clipped fill is drawn,
		    			// keeping the fill edge hard.
		    			Object prevAliasSetting = pgg2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		    	    	for (short k = 0; k < mt.regionindex; k++) {
		    	        	if (mt.region[k] != null) {
		    	        		// Regions with no points are skipped, so the closing drawLine
		    	        		// never reads vertex 0 of an empty polygon.
		    	        		if (mt.region[k].npoints > 0) {
			    	        		PositionTracker unscaledTracker = new PositionTracker(mt.ovolume[0].myheader[0],0,mt.orientation,false,false,false,1.0,null) ;
	    	    					Polygon translatedPolygon = mt.permregion[k].getLabelledPolygon(unscaledTracker,0,0);

	    	    					//clip off the area inside of the polygon
	    	    					pgg2.setClip(translatedPolygon);
	    	    					pgg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	    	    					
	    	    					// eraserPolygonImage is still all white at this point, so
	    	    					// drawing it through the clip whitens the polygon's interior
	    	    					// in pg.
	    	    					pgg2.drawImage(eraserPolygonImage,0,0,mt.drawingCanvas);				//eraser image goes into pg inside the clip
	    	    					pgg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, prevAliasSetting);
	    	    					// the outline, partly outside the clip, is kept white as well
	    	    					pgg2.setClip(null);
	    	    					pgg2.setColor(Color.white);
		    	    				int z = 1;
		    	    				for (z = 1; z < translatedPolygon.npoints; z++) {
		    	    					pgg2.drawLine(translatedPolygon.xpoints[z-1],translatedPolygon.ypoints[z-1],translatedPolygon.xpoints[z],translatedPolygon.ypoints[z]);
		    	    				}
		    	    				pgg2.drawLine(translatedPolygon.xpoints[z-1],translatedPolygon.ypoints[z-1],translatedPolygon.xpoints[0],translatedPolygon.ypoints[0]);
		    	        		}
		    	    		}
		    	    	}
		    	    	// Copies pg onto the white mask; pg is fully opaque, so the mask ends up
		    	    	// matching pg pixel for pixel.
		    	    	epig.drawImage(pg,0,0,mt.drawingCanvas);
						
	    				int[] eraserPolygonRGBData = new int[mt.tracker.x_dim*mt.tracker.y_dim];
	    				eraserPolygonImage.getRaster().getDataElements(0,0,mt.tracker.x_dim,mt.tracker.y_dim,eraserPolygonRGBData);

	    				for (j = 0; j < mt.tracker.y_dim; j++)
	    					for (i = 0; i < mt.tracker.x_dim; i++)
	    						if (eraserPolygonRGBData[(j*mt.tracker.x_dim) + i] == -16777216) {
	    							// Pixels still at the background value lie outside every
	    							// region and are zeroed.
	    							mt.ovolume[0].zeroPlane(0,(short)j,(short)i);
	    						}
	    			} finally {
        				pgg2.dispose();
        				epig.dispose();
	    			}
		    	} else {
					epig.dispose();

		    	}
		    }

		    // Runs even when no graphics context was available, so the canvas is refreshed in
		    // every outside-all-regions case.
		    mt.ovolume[0].getInterpImage(0).generateDisplayImage();
		    mt.repaint();

		}
	}
	/**
	 * Replaces pixels of volume 0 inside a clicked region with data from the volume shown in the
	 * clicked tile. The tile number is row*4 + column, so four tiles per row are assumed; row 1,
	 * column 2 gives volume 6. Only the first region containing the click is used, and the method
	 * returns right after handling it.
	 */
	public void doReplace(MouseEvent evt) {
		int i,j, k;
		Point p = evt.getPoint();
		int hview = -mt.scrollPane.getHValue();
		int vview = -mt.scrollPane.getVValue();

        int thiscol = (p.x - mt.insets.left - hview)/(1+mt.tracker.getWidth());
        int thisrow = (p.y - mt.insets.top  - vview)/(1+mt.tracker.getHeight());
        int ofileNum = (thisrow*4) + thiscol;
        int left = (hview + thiscol*(1+mt.tracker.getWidth()));
        int top = (vview + thisrow*(1+mt.tracker.getHeight()));
        // Clicks right of the fourth column or past the end of the loaded-file flags are ignored,
        // since either would select a wrong or nonexistent volume.
        if (thiscol >= 4 || ofileNum >= mt.ofileisloaded.length) {
        	return;
        }
        if (mt.ofileisloaded[ofileNum]) {
	        // left and top already include the scroll and tile offsets, so this yields tile-local
	        // coordinates comparable with the regions.
	        p.translate(left*-1, top*-1);
	    	for (k = 0; k < mt.regionindex; k++) {
	        	if (mt.region[k] != null) {
	        		if (mt.region[k].contains(p)) {
	        			BufferedImage eraserPolygonImage = new BufferedImage(mt.tracker.x_dim,mt.tracker.y_dim,BufferedImage.TYPE_INT_ARGB);			
	        			Graphics2D epig = eraserPolygonImage.createGraphics();
	        			if (epig != null) {
	        				BufferedImage pg = new BufferedImage(mt.tracker.x_dim,mt.tracker.y_dim,BufferedImage.TYPE_INT_ARGB);
	        				Graphics2D pgg2 = pg.createGraphics();
	        				if (pgg2 != null) {
	        					// pg serves only as an all-white source image, drawn through clips
	        					// to paint areas of the mask.
	        					pgg2.setColor(Color.white);
	        					pgg2.fillRect(0, 0, mt.tracker.x_dim, mt.tracker.y_dim);
	        					try {
	        						epig.setColor(Color.black);
	        						// The mask starts black, with antialiasing off so clipped
	        						// edges stay hard.
	        						epig.fillRect(0, 0, mt.tracker.x_dim, mt.tracker.y_dim);
	    	    					epig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	    	    			    PositionTracker unscaledTracker = new PositionTracker(mt.ovolume[0].myheader[0],0,mt.orientation,false,false,false,1.0,null) ;
	    	    				LabelledPolygon translatedPolygon = mt.permregion[k].getLabelledPolygon(unscaledTracker,0,0);
	    	    					
	    	    					//paint the polygon's interior and then its outline white
	    	    					epig.setClip(translatedPolygon);
	    	    					epig.drawImage(pg,0,0,mt.drawingCanvas);
									epig.setClip(epig.getStroke().createStrokedShape(translatedPolygon));
	    	    					epig.drawImage(pg,0,0,mt.drawingCanvas);
		    	    				int[] eraserPolygonRGBData = new int[mt.tracker.x_dim*mt.tracker.y_dim];
		    	    				eraserPolygonImage.getRaster().getDataElements(0,0,mt.tracker.x_dim,mt.tracker.y_dim,eraserPolygonRGBData);
		
		    	    				for (j = 0; j < mt.tracker.y_dim; j++)
		    	    					for (i = 0; i < mt.tracker.x_dim; i++)
		    	    						if (eraserPolygonRGBData[(j*mt.tracker.x_dim) + i] != -16777216) {
		    	    								mt.ovolume[0].subPlanes(0,(short)j,(short)i,mt.ovolume[ofileNum]);
		    	    						}
		    				} finally {
		    					epig.dispose();
		    					pgg2.dispose();
		    				}
				    	} else {
		    				epig.dispose();
	
				    	}
	        	    }
	    		
	    		    // outsub is called once with the source volume after the per-pixel pass,
	    		    // before the display is rebuilt.
	    		    mt.ovolume[0].outsub(mt.ovolume[ofileNum]);
	        		mt.ovolume[0].getInterpImage(0).generateDisplayImage();
	        		mt.repaint();
	        		return;
	        	}
	        }
	    }
	    }
	}
	/**
	 * Wand tool: a click on a loaded tile asks that tile's volume for a wand polygon at the
	 * clicked voxel and appends it as a new committed region. Alt only resets that volume's wand;
	 * Shift retrains the wand at the clicked voxel first and pushes its new minimum and maximum to
	 * the wand frame. Nothing happens unless volume 0 is loaded.
	 */
	public void doWand(MouseEvent evt) {
		if (mt.ofileisloaded[0]) {
			Point p = evt.getPoint();
			// Adds the scroll offsets to get content coordinates, the same mapping doErase reaches
			// through its negated values.
			p.x = p.x-mt.insets.left+mt.scrollPane.getHValue();
			p.y = p.y-mt.insets.top+mt.scrollPane.getVValue();
        	int locnum = p.x/(1+mt.tracker.getWidth());
        	int locrow = p.y/(1+mt.tracker.getHeight());
        	// Only a 4 by 4 grid of tiles is addressed, matching the 4*locrow+locnum volume index
        	// used below.
        	if (locnum < 0 || locnum > 3 ) return;										//invalid column
        	if (locrow < 0 || locrow > 3 ) return;										//invalid row
        	if (!mt.ofileisloaded[4*locrow+locnum]) return;								//file not loaded into this spot
        	// Position inside the tile; for example x = 450 with 200-pixel tiles gives locnum 2
        	// and xpos 50.
        	int xpos = p.x % (1+mt.tracker.getWidth());
        	int ypos = p.y % (1+mt.tracker.getHeight());
			short xcoord, ycoord;
			// A nonzero first bound mirrors the axis: with boundsx[0] = 256, xpos = 10 and scale_x
			// = 2 the voxel column is (256-10-1)/2, truncated to 122 by the short cast. The volume
			// calls below take ycoord before xcoord.
			if (mt.tracker.boundsx[0] == 0) {
				xcoord = (short)(xpos /mt.tracker.scale_x);
			} else {
				xcoord = (short)((mt.tracker.boundsx[0]-xpos-1)/mt.tracker.scale_x);
			}
			if (mt.tracker.boundsy[0] == 0) {
				ycoord = (short)(ypos /mt.tracker.scale_y);
			} else {
				ycoord = (short)((mt.tracker.boundsy[0]-ypos-1)/mt.tracker.scale_y);
			}
			if (evt.isAltDown()) {
				mt.ovolume[4*locrow+locnum].resetWand();
			} else {
				if (evt.isShiftDown()) {
					mt.wandFrame.clickDisable();
					mt.ovolume[4*locrow+locnum].resetWand();
					mt.ovolume[4*locrow+locnum].trainWand(ycoord, xcoord);
					mt.wandFrame.setWandMinimum(mt.ovolume[4*locrow+locnum].getWandMin());
					mt.wandFrame.setWandMaximum(mt.ovolume[4*locrow+locnum].getWandMax());
				}
				PermanentPolygon wandPolygon = mt.ovolume[4*locrow+locnum].getWandedPermanentPolygonAt(ycoord, xcoord,mt.structureComboBox.getSelectedIndex());
				if (wandPolygon != null) {
					// The slider maximum and wand limits are refreshed from the volume only when
					// the frame reports clicks disabled, as the Shift path sets.
					if (!mt.wandFrame.isClickEnabled()) {
						mt.wandFrame.setSliderMaximum(mt.ovolume[4*locrow+locnum].getMax());
						mt.wandFrame.setWandMinimum(mt.ovolume[4*locrow+locnum].getWandMin());
						mt.wandFrame.setWandMaximum(mt.ovolume[4*locrow+locnum].getWandMax());
					}
					mt.wandFrame.setClickAttributes(locnum, locrow, xcoord, ycoord);
					
					// The new region fills the free slot, becomes the selection, and regionindex
					// advances past it.
					mt.region[mt.regionindex] = wandPolygon.getLabelledPolygon(mt.restrictDisplay,mt.structureComboBox.getSelectedIndex(),mt.tracker.getPlaneNumber(),mt.tracker,mt.insets.left,mt.insets.top);
		    		mt.selectedregionindex = mt.regionindex;
		    		mt.regionindex++;
					
		        	// Once regionindex reaches the array length, both arrays grow by 10 so a free
		        	// slot remains at regionindex for the next trace; region is sized from
		        	// permregion's length, so the two arrays must stay the same length.
		        	if (mt.regionindex == mt.permregion.length) {
		    			PermanentPolygon[] bigpermregion = new PermanentPolygon[mt.permregion.length + 10];
		    			LabelledPolygon[] bigregion = new LabelledPolygon[mt.permregion.length + 10];
		    			short k;
		    			for (k = 0; k < mt.regionindex; k++) {								//create the bigger array
							bigpermregion[k] = mt.permregion[k];
							bigregion[k] = mt.region[k];
		    			}
		    			mt.permregion = bigpermregion;
		    			mt.region = bigregion;
		        	}
		        	boolean multipleTraces = false;							//warn user about there being multiple traces for the same structure on the same plane
					// The new region's structure index is compared with every earlier non-null
					// region to detect a second trace of the same structure.
					int idx = mt.region[mt.regionindex-1].getIndex();
		        	for (short k = 0; k < mt.regionindex-1; k++) {
		        		if (mt.region[k] != null) {
		        			if (mt.region[k].getIndex() == idx) {				//i.e. there is more than one occurance of the same structure on this plane
		        				multipleTraces = true;
		        				break;
		        			}
		        		}
		        	}
					// The dialog runs on its own thread so this handler returns without waiting;
					// the checkbox writes warnAboutMultipleTraces directly.
					if (multipleTraces && mt.warnAboutMultipleTraces) {
						JPanel messagePanel = new JPanel();
						messagePanel.setLayout(new GridLayout(2,1));
						JLabel label = new JLabel("You now have more than one trace for this structure on this plane");
						JCheckBox warnCB = new JCheckBox("Don't show this message again");
				        warnCB.addActionListener(new ActionListener() {
				            public void actionPerformed(ActionEvent e) {
				            	if (((JCheckBox)e.getSource()).isSelected()) 
				            		mt.warnAboutMultipleTraces = false;
				            	else
				            		mt.warnAboutMultipleTraces = true;
				            }
				        });
				        messagePanel.add(label);
				        messagePanel.add(warnCB);
						
						RunnableErrorMessage rErrorMessage = new RunnableErrorMessage(messagePanel);
						(new Thread(rErrorMessage)).start();
					}
					mt.repaint();
		    		mt.newimage = true;
					// The wand's PermanentPolygon fills the matching permregion slot, at
					// regionindex-1 after the increment and any growth, and the contours are
					// flagged for saving.
					mt.permregion[mt.regionindex-1] = wandPolygon;
					mt.contoursNeedSaving = true;
				}
			}
		}

	}
	public void mouseEntered(MouseEvent evt) {         //sets the drawing canvas cursor whenever the mouse enters
		// The same cursor type is applied to the frame, the scroll pane and thisthisthis alike.
		mt.setCursor(Cursor.getPredefinedCursor(mt.drawingCanvasCursorType));
		mt.scrollPane.setCursor(Cursor.getPredefinedCursor(mt.drawingCanvasCursorType));
		mt.thisthisthis.setCursor(Cursor.getPredefinedCursor(mt.drawingCanvasCursorType));
	}
	public void mouseExited(MouseEvent evt) {     //abandons an in-progress trace when the mouse cursor exits the window
			if (mt.traceon == true) {
				mt.traceon = false;
				mt.crosshairs = false;
				// Sets the last segment to run from the last end point back to the genesis point,
				// then nulls the in-progress slot; newimage is set even when no trace was active.
				mt.setStartX(mt.getEndX());
				mt.setStartY(mt.getEndY());
				mt.setEndX(mt.getGenesisX());
				mt.setEndY(mt.getGenesisY());
				mt.polygondone = true;
				mt.region[mt.regionindex] = null;	     //don't process this polygon, but reuse the space
				mt.repaint();
			}
		mt.newimage = true;
	}
	
	/**
	 * Only when tracification is 3 is a red 4-pixel dot, centred on the point, painted straight
	 * onto the canvas's current Graphics rather than through paint.
	 */
	public void drawPoint(int x_orient, int y_orient) {
		if (mt.tracification == 3) {
			Graphics g = mt.drawingCanvas.getGraphics();
			g.setColor(Color.RED);
			g.fillOval(x_orient-2, y_orient-2, 4, 4);
			g.dispose();
		}
	}
    /**
     * Runnable wrapper so a message dialog can be shown from a new thread; with the one-argument
     * constructor the parent stays null, so JOptionPane uses its default frame.
     */
    class RunnableErrorMessage implements Runnable {
         Object message;
         Component component = null;

         public RunnableErrorMessage(Component component, Object message) {
              this.message = message;
              this.component = component;
         }
         
         public RunnableErrorMessage(Object message) {
        	 this.message = message;
         }

         public void run() {
              JOptionPane.showMessageDialog(component,
                        message);
         }
    }
   	/**
   	 * Shows the same multiple-traces dialog that doWand builds inline, on a separate thread.
   	 */
   	public void showWarning() {
		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new GridLayout(2,1));
		JLabel label = new JLabel("You now have more than one trace for this structure on this plane");
		JCheckBox warnCB = new JCheckBox("Don't show this message again");
        warnCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	if (((JCheckBox)e.getSource()).isSelected()) 
            		mt.warnAboutMultipleTraces = false;
            	else
            		mt.warnAboutMultipleTraces = true;
            }
        });
        messagePanel.add(label);
        messagePanel.add(warnCB);
		
		RunnableErrorMessage rErrorMessage = new RunnableErrorMessage(messagePanel);
		(new Thread(rErrorMessage)).start();
	}
}
