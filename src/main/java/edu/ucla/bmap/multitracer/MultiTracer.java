/*
 * Holds up to sixteen volumes in ovolume and ofileisloaded, one tracker for the current plane
 * shared by every tile's main view, and the traces. permregion stores the traces, and its first
 * regionindex entries are in use. region is their projection onto the current plane, rebuilt by
 * rebuildRegions after the plane, orientation, zoom, structure filter or contours change. Before
 * the plane, orientation or tracing state changes, ovolume[0].out() pushes tile 0's current plane
 * into its volume, and in() then reloads the views. Menu actions go through report, which shows
 * failures as dialogs. DrawingCanvas paints the tiles four to a row, shifted by TileScrollPane's
 * bars.
 */
package edu.ucla.bmap.multitracer;

import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Polygon;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;

/**
 * The main window: a 4x4 grid of tiles, each showing the current plane of a volume with the traces
 * over it. Editing acts on the volume in tile 0; the other tiles are sources for Replace and the
 * wand. Start it with the volumes to open as arguments.
 */
public class MultiTracer extends JFrame {
	/**
	 * Tile t sits in column t%4 and row t/4, both in painting and in voxelAt.
	 */
	static final int TILES = 16;
	/**
	 * New structures take these colours in turn: structure n gets PALETTE[n % 8], so the ninth is
	 * red again.
	 */
	static final Color[] PALETTE = { Color.red, Color.green, Color.blue, Color.yellow, Color.cyan,
		Color.magenta, Color.orange, Color.pink };
	static final double[] ZOOMS = { 1, 1.5, 2, 3, 4 };

	/**
	 * Null while tile 0 is empty. Every loaded tile's view 0 shares this one object.
	 */
	PositionTracker tracker;
	/**
	 * Same indices as permregion. While traceon, region[regionindex] holds the trace being drawn.
	 * loadContours resizes both arrays to the loaded count plus 10.
	 */
	LabelledPolygon[] region = new LabelledPolygon[10];
	PermanentPolygon[] permregion = new PermanentPolygon[10];
	/**
	 * The number of stored traces, which is also the index the next trace takes.
	 */
	short regionindex = 0;
	short selectedregionindex = 0;
	DataVolumes[] ovolume = new DataVolumes[TILES];
	/**
	 * loadVolume fills the lowest free slot and closeVolume empties the highest filled one.
	 */
	boolean[] ofileisloaded = new boolean[TILES];
	/** Where tile 0's corner lies on the canvas when not scrolled. */
	Insets insets = new Insets(2, 2, 2, 2);

	boolean newimage = true, traceon, crosshairs, polygondone = true, contoursNeedSaving;
	boolean warnAboutMultipleTraces = true, restrictDisplay;
	/**
	 * tracification 3 makes paintTraces dot every vertex; 0 does not.
	 */
	int orientation, tracification, drawingCanvasCursorType = Cursor.CROSSHAIR_CURSOR;
	/**
	 * One interpolation method per view; setInterpolation sets them all alike.
	 */
	int[] selectedinterp = new int[DataVolumes.VIEWS];
	double zoom = 1;
	final MultiTracer thisthisthis = this;
	/**
	 * Mouse positions set by the tools. endX and endY end the rubber-band line and are the point
	 * orthoize looks up.
	 */
	private int genesisX, genesisY, startX, startY, endX, endY;

	/** Structure names and colours of each orientation pair. */
	String[][] structureNames = { {"structure 1"}, {"structure 1"}, {"structure 1"} };
	/**
	 * Parallel to structureNames. The row is orientation/2, so orientations 2k and 2k+1 share one
	 * list.
	 */
	Color[][] structureColors = { {PALETTE[0]}, {PALETTE[0]}, {PALETTE[0]} };
	final JComboBox<String> structureComboBox = new JComboBox<>(structureNames[0]);

	final TracingState tracingState = new TracingState();
	final WandFrame wandFrame = new WandFrame();
	final JTabbedPane scalingPane = new JTabbedPane();
	final ScalingPanel masterScalingPanel;
	final OrthoView ortho1 = new OrthoView(1), ortho2 = new OrthoView(2);
	/**
	 * Must stay declared before scrollPane, because field initializers run in order and
	 * TileScrollPane's constructor adds this canvas and listens to it.
	 */
	final DrawingCanvas drawingCanvas = new DrawingCanvas();
	final TileScrollPane scrollPane = new TileScrollPane();

	CheckboxMenuItem selectFreehandAdapter, selectTabletAdapter, selectPolygonAdapter;
	private String whichMouseAdapter = "Freehand";
	MultitracerMouseInputAdapter mouseAdapter;
	/**
	 * The key listeners installed by the current tool, kept so the next tool change can remove
	 * them.
	 */
	private KeyAdapter[] toolKeyAdapters = {};
	final EditPointMenu editPointMenu;
	String editPointMode = "No choice";
	/**
	 * File choosers open here, and choose updates it only when a choice is approved.
	 */
	File latestDirectory = new File(System.getProperty("user.dir"));

	public MultiTracer() {
		super("MultiTracer");
		// Built before the canvas is placed, since the menu adds itself to the window.
		editPointMenu = new EditPointMenu(this);
		masterScalingPanel = new ScalingPanel(this);
		scalingPane.add("Master", masterScalingPanel);

		JPanel side = new JPanel();
		side.setLayout(new BoxLayout(side, BoxLayout.Y_AXIS));
		JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
		structureComboBox.setEditable(true);
		// With an editable box, typing a name and pressing Enter also calls structureChosen.
		structureComboBox.addActionListener(e -> structureChosen());
		tools.add(new JLabel("Structure:"));
		tools.add(structureComboBox);
		MouseAdapterMenuListener buttons = new MouseAdapterMenuListener(this);
		for (String tool : new String[] { "Freehand", "Polygon" }) {
			JButton b = new JButton(tool);
			b.addActionListener(buttons);
			// These buttons never take focus, so keys keep going to the canvas for plane changes
			// and tool keys.
			b.setFocusable(false);
			tools.add(b);
		}
		side.add(tools);
		side.add(scalingPane);
		JPanel orthos = new JPanel(new FlowLayout(FlowLayout.LEFT));
		orthos.add(ortho1);
		orthos.add(ortho2);
		side.add(orthos);
		add(side, BorderLayout.EAST);
		add(scrollPane, BorderLayout.CENTER);

		setMenuBar(buildMenuBar());
		drawingCanvas.setFocusable(true);
		// Entering the canvas takes focus, so the plane keys work without a click first.
		drawingCanvas.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseEntered(java.awt.event.MouseEvent e) { drawingCanvas.requestFocusInWindow(); }
		});
		drawingCanvas.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// With no volume, setPlane(0) returns at once. At the last plane, setPlane ignores
				// the out-of-range number, so the key does nothing.
				if (e.getKeyCode() == KeyEvent.VK_PAGE_UP || e.getKeyCode() == KeyEvent.VK_UP) setPlane(tracker == null ? 0 : tracker.getPlaneNumber() + 1);
				else if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN || e.getKeyCode() == KeyEvent.VK_DOWN) setPlane(tracker == null ? 0 : tracker.getPlaneNumber() - 1);
			}
		});
		// Installs the Freehand tool, the initial whichMouseAdapter.
		setMouseAdapter();
		// Closing the window goes through quit, so unsaved contours are asked about first.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { quit(); }
		});
		setSize(1280, 960);
	}

	public static void main(String[] args) {
		MultiTracer mt = new MultiTracer();
		mt.setVisible(true);
		// Each argument is opened on its own, so several names load into separate tiles rather
		// than as one series.
		for (String name : args) mt.open(new String[] { name }, OPEN);
	}

	private MenuItem item(Menu menu, String label, ActionListener l) {
		MenuItem mi = new MenuItem(label);
		mi.addActionListener(l);
		menu.add(mi);
		return mi;
	}

	/**
	 * OPEN reads by header, IMAGEJ imports through ImageJ, and RAW imports a single raw file.
	 */
	static final int OPEN = 0, IMAGEJ = 1, RAW = 2;

	private MenuBar buildMenuBar() {
		MenuBar mb = new MenuBar();
		Menu file = new Menu("File");
		item(file, "Open...", e -> chooseAndOpen(OPEN));
		item(file, "Open 4D...", e -> {
			File[] f = choose(false, false, new ExtensionFileFilter(".hdr", "Analyze headers", false));
			if (f != null) open4D(baseName(f[0].getPath()));
		});
		item(file, "Import with ImageJ...", e -> chooseAndOpen(IMAGEJ));
		item(file, "Import Raw...", e -> chooseAndOpen(RAW));
		item(file, "Close Volume", e -> closeVolume());
		file.addSeparator();
		item(file, "Save Volume...", e -> {
			// choose is only called when tile 0 holds a volume. A null result, either that or a
			// cancel, does nothing.
			File[] f = ofileisloaded[0] ? choose(false, true, new ExtensionFileFilter(".hdr", "Analyze volumes", false)) : null;
			if (f != null) report(() -> saveVolume(new File(baseName(f[0].getPath()))));
		});
		item(file, "Save as TIFF...", e -> { if (ofileisloaded[0]) ovolume[0].saveAsTIFF(); });
		item(file, "Load Contours...", e -> {
			File[] f = ofileisloaded[0] ? choose(false, false, new ExtensionFileFilter(".contours", "Contour files", false)) : null;
			if (f != null) report(() -> loadContours(f[0]));
		});
		item(file, "Save Contours...", e -> {
			File[] f = ofileisloaded[0] ? choose(false, true, new ExtensionFileFilter(".contours", "Contour files", false)) : null;
			// .contours is appended when the chosen name lacks it.
			if (f != null) report(() -> saveContours(f[0].getPath().endsWith(".contours") ? f[0] : new File(f[0].getPath() + ".contours")));
		});
		file.addSeparator();
		item(file, "Quit", e -> quit());
		mb.add(file);

		Menu trace = new Menu("Trace");
		tracingState.items = new CheckboxMenuItem[TracingState.NAMES.length];
		for (int i = 0; i < TracingState.NAMES.length; i++) {
			final int state = i;
			tracingState.items[i] = new CheckboxMenuItem(TracingState.NAMES[i], i == 0);
			// A click that unchecks the current item still calls setState with that item, which
			// checks it again, so exactly one item stays checked.
			tracingState.items[i].addItemListener(e -> tracingState.setState(state));
			trace.add(tracingState.items[i]);
		}
		trace.addSeparator();
		item(trace, "Clear To End", e -> clear(true));
		item(trace, "Clear From Start", e -> clear(false));
		mb.add(trace);

		Menu view = new Menu("View");
		item(view, "Next Plane", e -> setPlane(tracker == null ? 0 : tracker.getPlaneNumber() + 1)).setShortcut(new MenuShortcut(KeyEvent.VK_N));
		item(view, "Previous Plane", e -> setPlane(tracker == null ? 0 : tracker.getPlaneNumber() - 1)).setShortcut(new MenuShortcut(KeyEvent.VK_P));
		item(view, "First Data Plane", e -> { if (ofileisloaded[0]) setPlane(ovolume[0].getFirstDataPlane()); });
		item(view, "Last Data Plane", e -> { if (ofileisloaded[0]) setPlane(ovolume[0].getLastDataPlane()); });
		Menu orient = new Menu("Orientation");
		for (int o = 0; o < 6; o++) {
			final int chosen = o;
			item(orient, "Orientation " + o, e -> setOrientation(chosen));
		}
		view.add(orient);
		Menu interp = new Menu("Interpolation");
		String[] methods = { "Nearest", "Trilinear", "Fourier", "Chirp" };
		for (int m = 0; m < methods.length; m++) {
			final int chosen = m;
			item(interp, methods[m], e -> setInterpolation(chosen));
		}
		view.add(interp);
		Menu zooms = new Menu("Zoom");
		// The label comes from the double, so 1 shows as "1.0x".
		for (double z : ZOOMS) item(zooms, z + "x", e -> setZoom(z));
		view.add(zooms);
		CheckboxMenuItem restrict = new CheckboxMenuItem("Restrict Display");
		// restrictDisplay and the selected structure are passed to getLabelledPolygon, so the
		// regions are rebuilt at once.
		restrict.addItemListener(e -> { restrictDisplay = e.getStateChange() == ItemEvent.SELECTED; rebuildRegions(); repaint(); });
		view.add(restrict);
		CheckboxMenuItem points = new CheckboxMenuItem("Show Trace Points");
		points.addItemListener(e -> { tracification = e.getStateChange() == ItemEvent.SELECTED ? 3 : 0; repaint(); });
		view.add(points);
		mb.add(view);

		Menu tool = new Menu("Tool");
		MouseAdapterItemListener toolListener = new MouseAdapterItemListener(this);
		selectFreehandAdapter = new CheckboxMenuItem("Freehand", true);
		selectTabletAdapter = new CheckboxMenuItem("Tablet", false);
		selectPolygonAdapter = new CheckboxMenuItem("Polygon", false);
		for (CheckboxMenuItem ci : new CheckboxMenuItem[] { selectFreehandAdapter, selectTabletAdapter, selectPolygonAdapter }) {
			ci.addItemListener(toolListener);
			tool.add(ci);
		}
		mb.add(tool);
		return mb;
	}

	/**
	 * Like Runnable, but may throw IOException, so menu lambdas can call the loading and saving
	 * methods directly.
	 */
	interface Job { void run() throws IOException; }

	/** Runs a job of the menus, showing its failure. */
	void report(Job job) {
		try {
			job.run();
		} catch (IOException | RuntimeException e) {
			// String.valueOf shows a null message as "null" rather than failing in the dialog.
			JOptionPane.showMessageDialog(this, String.valueOf(e.getMessage()), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns null on cancel. Otherwise it returns every selection when several is set, or a
	 * one-element array.
	 */
	File[] choose(boolean several, boolean save, ExtensionFileFilter filter) {
		JFileChooser fc = new JFileChooser(latestDirectory);
		fc.setMultiSelectionEnabled(several);
		if (filter != null) fc.setFileFilter(filter);
		int returned = save ? fc.showSaveDialog(this) : fc.showOpenDialog(this);
		if (returned != JFileChooser.APPROVE_OPTION) return null;
		latestDirectory = fc.getCurrentDirectory();
		return several ? fc.getSelectedFiles() : new File[] { fc.getSelectedFile() };
	}

	void chooseAndOpen(int mode) {
		// Multiple selection is allowed except for RAW, and only OPEN gets a filter.
		File[] files = choose(mode != RAW, false, mode == OPEN ? new ExtensionFileFilter(null, "Analyze or MINC", false) : null);
		if (files == null || files.length == 0) return;
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) names[i] = files[i].getPath();
		open(names, mode);
	}

	/**
	 * "a.hdr", "a.img" and "a.img.gz" all give "a"; any other name, such as "a.mnc", is returned
	 * unchanged.
	 */
	static String baseName(String name) {
		for (String ext : new String[] { ".hdr", ".img.gz", ".img" })
			if (name.endsWith(ext)) return name.substring(0, name.length() - ext.length());
		return name;
	}

	static boolean isMinc(String name) {
		return name.endsWith(".mnc") || name.endsWith(".minc");
	}

	/** Opens Analyze or MINC files (several are one series), or imports them through ImageJ. */
	void open(String[] names, int mode) {
		if (mode == OPEN) {
			for (int i = 0; i < names.length; i++) {
				// A single name without an Analyze or MINC suffix sends the whole selection
				// through ImageJ.
				if (!isMinc(names[i]) && !names[i].endsWith(".hdr") && !names[i].endsWith(".img") && !names[i].endsWith(".img.gz")) mode = IMAGEJ;
			}
		}
		final int how = mode;
		if (how == OPEN) {
			for (int i = 0; i < names.length; i++) names[i] = baseName(names[i]);
			// A single Analyze name has its header read early. A t_dim above 1 opens the 4D dialog
			// instead of a plain load.
			if (names.length == 1 && !isMinc(names[0])) {
				try {
					if (new Header2(names[0]).t_dim > 1) {
						open4D(names[0]);
						return;
					}
				} catch (IOException e) {
					// loadVolume reports it
				}
			}
		}
		// imagej is true for every non-OPEN mode, and builtma only for RAW.
		report(() -> loadVolume(names, false, 0, 0, how != OPEN, how == RAW));
	}

	/** Asks for the first and last volume of a 4D Analyze file and loads them. */
	void open4D(String base) {
		report(() -> {
			Header2 h = new Header2(base);
			NonNegativeIntegerField first = new NonNegativeIntegerField("0", 5);
			NonNegativeIntegerField last = new NonNegativeIntegerField(Integer.toString(h.t_dim - 1), 5);
			JPanel p = new JPanel(new GridLayout(2, 2));
			p.add(new JLabel("First volume (from 0):"));
			p.add(first);
			p.add(new JLabel("Last volume (up to " + (h.t_dim - 1) + "):"));
			p.add(last);
			if (JOptionPane.showConfirmDialog(this, p, "Open 4D", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
			// Text that parseInt rejects, such as an empty field, throws NumberFormatException,
			// which report shows as a RuntimeException.
			int base0 = Integer.parseInt(first.getText()), top = Integer.parseInt(last.getText());
			// With t_dim 10 the allowed volumes are 0..9, so first 3 with last 2 is refused.
			if (top < base0 || top >= h.t_dim) throw new IOException("The volumes must lie between 0 and " + (h.t_dim - 1));
			loadVolume(new String[] { base }, true, base0, top, false, false);
		});
	}

	/** Loads a volume into the next free tile; a volume for another tile must match tile 0's. */
	public DataVolumes loadVolume(String[] names, boolean has4, int base, int top, boolean imagej, boolean builtma) throws IOException {
		int t = 0;
		while (t < TILES && ofileisloaded[t]) t++;
		if (t == TILES) throw new IOException("All " + TILES + " tiles hold a volume");
		DataVolumes dv = DataVolumes.getInstance(names, has4, base, top, this, this, new File(names[0]).getName(), imagej, builtma);
		// myheader[0] is a Header2 here, so dimensions, voxel sizes and bits must all equal tile
		// 0's.
		if (t > 0 && !ovolume[0].myheader[0].matches(dv.myheader[0])) {
			// clean is called on the rejected volume before throwing, as closeVolume does for a
			// closed one.
			dv.clean();
			throw new IOException(names[0] + " does not match the dimensions and bits of the volume in tile 0");
		}
		if (t == 0) {
			// Only tile 0 creates the tracker, starting at the middle plane in the current
			// orientation and zoom. Later tiles share it.
			tracker = new PositionTracker(dv.myheader[0], dv.myheader[0].z_dim / 2, orientation, false, false, false, zoom, drawingCanvas);
		}
		ovolume[t] = dv;
		ofileisloaded[t] = true;
		setViews(t);
		// Traces belong to tile 0 only, so only its loading rebuilds them.
		if (t == 0) rebuildRegions();
		scrollPane.update();
		repaint();
		return dv;
	}

	/** Gives tile t's volume the main tracker, and tile 0's the two orthogonal views. */
	void setViews(int t) {
		ovolume[t].setTracker(0, tracker);
		ovolume[t].in(0);
		if (t == 0) {
			Header2 h = ovolume[0].myheader[0];
			for (int view = 1; view < DataVolumes.VIEWS; view++) {
				// Views 1 and 2 take the other two orientation pairs, each at its even member. For
				// example, orientation 3 is pair 1, so view 1 gets 4 and view 2 gets 0.
				int o = 2 * ((orientation / 2 + view) % 3);
				PositionTracker old = ovolume[0].tracker[view];
				// Keeps the old plane when the orientation is unchanged. Otherwise a throwaway
				// tracker gives z_dim in the new orientation, and its middle is used.
				int plane = old != null && old.orientation == o ? old.getPlaneNumber() : new PositionTracker(h, 0, o, false, false, false, 1.0, null).z_dim / 2;
				ovolume[0].setTracker(view, new PositionTracker(h, plane, o, false, false, false, 1.0, null));
				ovolume[0].in(view);
			}
			// The preferred size follows the view tracker, so the layout is redone.
			ortho1.revalidate();
			ortho2.revalidate();
		}
	}

	void closeVolume() {
		// Closes the highest-numbered loaded tile, so tile 0 closes only when it is the last one
		// left.
		int t = TILES - 1;
		while (t >= 0 && !ofileisloaded[t]) t--;
		if (t < 0) return;
		// Only closing tile 0 asks about unsaved contours, since the traces belong to it.
		if (t == 0 && contoursNeedSaving && JOptionPane.showConfirmDialog(this, "The contours have not been saved. Close anyway?", "Close Volume", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
		ovolume[t].clean();
		ovolume[t] = null;
		ofileisloaded[t] = false;
		if (t == 0) {
			tracker = null;
			traceon = false;
			// Closing tile 0 drops every trace and resets the counters.
			region = new LabelledPolygon[10];
			permregion = new PermanentPolygon[10];
			regionindex = selectedregionindex = 0;
			contoursNeedSaving = false;
		}
		scrollPane.update();
		repaint();
	}

	void quit() {
		if (contoursNeedSaving && JOptionPane.showConfirmDialog(this, "The contours have not been saved. Quit anyway?", "Quit", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
		System.exit(0);
	}

	/** Writes tile 0's volume, with the erase of the current plane, as base.hdr and base.img. */
	public void saveVolume(File base) throws IOException {
		// out first, so the current plane's erase is part of what is saved.
		ovolume[0].out();
		ovolume[0].saveFile(base, this);
	}

	public void saveContours(File f) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			// Order: version 4.0, label, an empty string, a plain Header copy (so bits are not
			// stored), names, colours, the count, the polygons, and an empty string array.
			// loadContours reads them in the same order.
			out.writeDouble(4.0);
			out.writeObject(ovolume[0].label);
			out.writeObject("");
			out.writeObject(new Header(ovolume[0].myheader[0]));
			out.writeObject(structureNames);
			out.writeObject(structureColors);
			out.writeShort(regionindex);
			out.writeObject(permregion);
			out.writeObject(new String[3][0]);
		}
		contoursNeedSaving = false;
	}

	public void loadContours(File f) throws IOException {
		try (ObjectInputStream in = new ContourObjectInputStream(new FileInputStream(f))) {
			// The version, the label and the string are read and dropped.
			in.readDouble();
			in.readObject();
			in.readObject();
			Header h = (Header) in.readObject();
			// h is a plain Header, so dimensions and voxel sizes are compared but not bits.
			if (!h.matches(ovolume[0].myheader[0])) throw new IOException("The contours were drawn on a volume of other dimensions");
			String[][] names = (String[][]) in.readObject();
			Color[][] colors = (Color[][]) in.readObject();
			short count = in.readShort();
			PermanentPolygon[] polygons = (PermanentPolygon[]) in.readObject();
			structureNames = names;
			structureColors = colors;
			regionindex = count;
			selectedregionindex = 0;
			// Leaves room for ten new traces. With a count of 3 and five stored polygons, three
			// are copied into an array of 13.
			permregion = new PermanentPolygon[count + 10];
			System.arraycopy(polygons, 0, permregion, 0, Math.min(count, polygons.length));
			// Sized like permregion, since the two share indices.
			region = new LabelledPolygon[permregion.length];
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException(f + " is not a contour file");
		}
		traceon = false;
		contoursNeedSaving = false;
		// The box is refilled before rebuildRegions, which reads its selected index.
		fillStructureBox();
		rebuildRegions();
		repaint();
	}

	/** Shows on the current plane the traces that lie on it. */
	void rebuildRegions() {
		for (int k = 0; k < region.length; k++) {
			// Entries at or beyond regionindex, empty slots, and every entry without a tracker
			// become null, so paintTraces skips them.
			region[k] = (k < regionindex && permregion[k] != null && tracker != null) ? permregion[k].getLabelledPolygon(restrictDisplay,
				structureComboBox.getSelectedIndex(), tracker.getPlaneNumber(), tracker, insets.left, insets.top) : null;
		}
		newimage = true;
	}

	void fillStructureBox() {
		structureComboBox.removeAllItems();
		for (String name : structureNames[orientation / 2]) structureComboBox.addItem(name);
		structureComboBox.setSelectedIndex(0);
	}

	/** A new name typed in the box adds a structure to the current orientation pair. */
	void structureChosen() {
		Object chosen = structureComboBox.getSelectedItem();
		if (chosen == null) return;
		// An index of -1 means typed text not in the list; blank text is ignored. setSelectedIndex
		// fires this method again, but the index is then n, so nothing is added twice.
		if (structureComboBox.getSelectedIndex() < 0 && chosen.toString().trim().length() > 0) {
			int pair = orientation / 2, n = structureNames[pair].length;
			String[] names = java.util.Arrays.copyOf(structureNames[pair], n + 1);
			Color[] colors = java.util.Arrays.copyOf(structureColors[pair], n + 1);
			names[n] = chosen.toString();
			// Structure 8 gets PALETTE[0], red.
			colors[n] = PALETTE[n % PALETTE.length];
			structureNames[pair] = names;
			structureColors[pair] = colors;
			structureComboBox.addItem(names[n]);
			structureComboBox.setSelectedIndex(n);
			contoursNeedSaving = true;
		}
		if (restrictDisplay) {
			rebuildRegions();
			repaint();
		}
	}

	/** Moves to another plane; the erase of the one left reaches the volume first. */
	void setPlane(int plane) {
		// tracker.z_dim is the plane count in the current orientation, so out-of-range planes are
		// ignored.
		if (!ofileisloaded[0] || plane < 0 || plane >= tracker.z_dim) return;
		ovolume[0].out();
		traceon = false;
		tracker.setPlaneNumber(plane);
		// Every tile shares the tracker, so every loaded tile reloads its view 0.
		for (int t = 0; t < TILES; t++) if (ofileisloaded[t]) ovolume[t].in(0);
		rebuildRegions();
		repaint();
	}

	void setOrientation(int o) {
		if (ofileisloaded[0]) ovolume[0].out();
		// Orientations 2k and 2k+1 share structures. The box is refilled only when the pair
		// changes, which keeps the selection otherwise.
		boolean pairChanged = o / 2 != orientation / 2;
		orientation = o;
		if (pairChanged) fillStructureBox();
		if (ofileisloaded[0]) {
			traceon = false;
			// The new tracker starts at the middle plane, and refreshAll hands it to every tile
			// through setViews.
			tracker = new PositionTracker(ovolume[0].myheader[0], 0, o, false, false, false, zoom, drawingCanvas);
			tracker.setPlaneNumber(tracker.z_dim / 2);
			refreshAll();
		}
	}

	void setInterpolation(int method) {
		java.util.Arrays.fill(selectedinterp, method);
		if (ofileisloaded[0]) refreshAll();
	}

	void setZoom(double z) {
		zoom = z;
		if (ofileisloaded[0]) {
			traceon = false;
			// The shared tracker is rescaled in place, and refreshAll rebuilds the images at the
			// new size.
			tracker.setScale(z);
			refreshAll();
		}
	}

	/** Rebuilds every tile's images after the tracker or interpolation changed. */
	void refreshAll() {
		// For tile 0, setViews also resets the orthogonal trackers, keeping their planes when
		// their orientation is unchanged.
		for (int t = 0; t < TILES; t++) if (ofileisloaded[t]) setViews(t);
		rebuildRegions();
		scrollPane.update();
		repaint();
	}

	/** Reads every view of every loaded volume again, as the contrasts changed. */
	public void recomputeContrast() {
		for (int t = 0; t < TILES; t++) {
			if (ofileisloaded[t]) for (int view = 0; view < DataVolumes.VIEWS; view++) ovolume[t].in(view);
		}
		repaint();
	}

	void clear(boolean toEnd) {
		if (!ofileisloaded[0]) return;
		if (toEnd) ovolume[0].clearToEnd();
		else ovolume[0].clearFromStart();
		// Reloads view 0 so the cleared plane shows.
		ovolume[0].in(0);
		repaint();
	}

	/** The voxel of tile 0's plane under the canvas point (x, y), or null outside the tiles. */
	short[] voxelAt(int x, int y) {
		// The tile pitch is one pixel more than the tracker's size. The point is shifted by the
		// inset and the scroll into grid coordinates.
		int w = tracker.getWidth() + 1, h = tracker.getHeight() + 1;
		x = x - insets.left + scrollPane.getHValue();
		y = y - insets.top + scrollPane.getVValue();
		// Outside the 4x4 grid gives null. Whether that tile is loaded is not checked.
		if (x < 0 || y < 0 || x >= 4 * w || y >= 4 * h) return null;
		x %= w;
		y %= h;
		// The last column and row of each pitch are the gap between tiles, so they give null.
		if (x >= w - 1 || y >= h - 1) return null;
		// boundsx[0] == 0 means unmirrored. With scale_x 2, canvas x 10 gives voxel 5; otherwise
		// the count runs back from boundsx[0].
		short vx = (short) (tracker.boundsx[0] == 0 ? x / tracker.scale_x : (tracker.boundsx[0] - x - 1) / tracker.scale_x);
		short vy = (short) (tracker.boundsy[0] == 0 ? y / tracker.scale_y : (tracker.boundsy[0] - y - 1) / tracker.scale_y);
		return new short[] { vx, vy, tracker.getPlaneNumber() };
	}

	/** Moves the orthogonal views through the voxel under the mouse, and graphs it for a series. */
	public void orthoize() {
		if (!ofileisloaded[0]) return;
		short[] ijk = voxelAt(getEndX(), getEndY());
		if (ijk == null) return;
		short[] pqr = new short[3];
		// Converts tile 0's view-0 voxel into the volume's own axes.
		ovolume[0].local_to_global(0, ijk, pqr);
		for (int view = 1; view < DataVolumes.VIEWS; view++) {
			PositionTracker t = ovolume[0].tracker[view];
			// axes[0] and axes[1] pick the global axes for this view's column and row, and axes[2]
			// its plane.
			int[] axes = PositionTracker.AXES[t.orientation];
			OrthoView ov = view == 1 ? ortho1 : ortho2;
			ov.crossX = pqr[axes[0]];
			ov.crossY = pqr[axes[1]];
			// The view is reloaded only when its plane changes; otherwise only the crosshairs
			// move.
			if (t.getPlaneNumber() != pqr[axes[2]]) {
				t.setPlaneNumber(pqr[axes[2]]);
				ovolume[0].in(view);
			}
			ov.repaint();
		}
		crosshairs = true;
		// Passed as plane, row, column.
		ovolume[0].showGraph(ijk[2], ijk[1], ijk[0]);
	}

	public void setWhichMouseAdapterIsChoosen(String which) {
		whichMouseAdapter = which;
	}

	/** Installs the tool chosen: the Polygon tool, or the freehand one for Freehand and Tablet. */
	public void setMouseAdapter() {
		// The old tool's listeners come off first, or both tools would receive the events.
		if (mouseAdapter != null) {
			drawingCanvas.removeMouseListener(mouseAdapter);
			drawingCanvas.removeMouseMotionListener(mouseAdapter);
		}
		for (KeyAdapter k : toolKeyAdapters) drawingCanvas.removeKeyListener(k);
		toolKeyAdapters = new KeyAdapter[0];
		// An unfinished trace is abandoned when the tool changes.
		if (traceon) {
			traceon = false;
			region[regionindex] = null;
		}
		if ("Polygon".equals(whichMouseAdapter)) {
			PolygonMouseInputAdapter polygonAdapter = new PolygonMouseInputAdapter(this);
			PolygonKeyAdapter pka = new PolygonKeyAdapter();
			polygonAdapter.setKeyAdapter(pka);
			toolKeyAdapters = new KeyAdapter[] { pka, new EditPointKeyAdapter(polygonAdapter) };
			mouseAdapter = polygonAdapter;
		}
		else {
			// Leaving the Polygon tool resets EditPointMenu.
			if (mouseAdapter instanceof PolygonMouseInputAdapter) editPointMenu.reset();
			mouseAdapter = new FreehandMouseInputAdapter(this);
		}
		for (KeyAdapter k : toolKeyAdapters) drawingCanvas.addKeyListener(k);
		drawingCanvas.addMouseListener(mouseAdapter);
		drawingCanvas.addMouseMotionListener(mouseAdapter);
	}

	/** Keeps the choice of EditPointMenu for the Polygon tool. */
	public void setEditPointMode(String mode) {
		editPointMode = mode;
	}

	public int getGenesisX() { return genesisX; }
	public int getGenesisY() { return genesisY; }
	public int getStartX() { return startX; }
	public int getStartY() { return startY; }
	public int getEndX() { return endX; }
	public int getEndY() { return endY; }
	public void setGenesisX(int x) { genesisX = x; }
	public void setGenesisY(int y) { genesisY = y; }
	public void setStartX(int x) { startX = x; }
	public void setStartY(int y) { startY = y; }
	public void setEndX(int x) { endX = x; }
	public void setEndY(int y) { endY = y; }

	/** The state of tracing: 0 off, 1 trace, 2 merge, 3 erase, 4 replace, 5 wand. */
	class TracingState {
		static final String[] NAMES = { "Off", "Trace", "Merge", "Erase", "Replace", "Wand" };
		private int state;
		CheckboxMenuItem[] items;

		public int getState() { return state; }

		public void turnOff() { setState(0); }

		public void turnOnTracing(boolean merge) { setState(merge ? 2 : 1); }

		/**
		 * Any state change abandons the trace in progress and pushes tile 0's plane into its
		 * volume.
		 */
		void setState(int s) {
			if (traceon) {
				traceon = false;
				region[regionindex] = null;
			}
			state = s;
			// the erase of the current plane reaches the volume before a Replace fills it
			if (ofileisloaded[0]) ovolume[0].out();
			if (items != null) for (int i = 0; i < items.length; i++) items[i].setState(i == s);
			// Entering the Wand state shows the wand window; leaving it does not hide it.
			if (s == 5) wandFrame.setVisible(true);
			repaint();
		}
	}

	/**
	 * The range of the magic wand. Moving a slider sets that range on the volume of the last wand
	 * click and redoes the wand there, replacing its trace.
	 */
	class WandFrame extends JFrame {
		/**
		 * Both run 0..255 until setSliderMaximum widens them.
		 */
		final JSlider minimum = new JSlider(0, 255, 0), maximum = new JSlider(0, 255, 255);
		/**
		 * setting is true while code moves a slider, so redo ignores the change events that
		 * causes.
		 */
		private boolean clickEnabled, setting;
		private int col, row, traceIndex;
		private short x, y;

		WandFrame() {
			super("Wand");
			setLayout(new GridLayout(4, 1));
			add(new JLabel("Minimum"));
			add(minimum);
			add(new JLabel("Maximum"));
			add(maximum);
			minimum.addChangeListener(e -> redo());
			maximum.addChangeListener(e -> redo());
			pack();
		}

		public void clickDisable() { clickEnabled = false; }
		public boolean isClickEnabled() { return clickEnabled; }
		public void setWandMinimum(int v) { set(minimum, v); }
		public void setWandMaximum(int v) { set(maximum, v); }

		public void setSliderMaximum(int v) {
			set(minimum, minimum.getValue(), v);
			set(maximum, maximum.getValue(), v);
		}

		private void set(JSlider s, int v) { set(s, v, s.getMaximum()); }

		private void set(JSlider s, int v, int max) {
			setting = true;
			// The maximum is set first so a value above the old maximum isn't clamped. For
			// example, 1000 can be set after the maximum grows from 255 to 4095.
			s.setMaximum(max);
			s.setValue(v);
			setting = false;
		}

		public void setClickAttributes(int col, int row, short x, short y) {
			this.col = col;
			this.row = row;
			this.x = x;
			this.y = y;
			// The click's trace will be stored at the current regionindex. redo acts only once it
			// exists, that is once traceIndex < regionindex.
			traceIndex = regionindex;
			clickEnabled = true;
		}

		void redo() {
			// The clicked tile is chosen by column and row.
			DataVolumes dv = ovolume[4 * row + col];
			if (setting || !clickEnabled || dv == null || traceIndex >= regionindex) return;
			dv.setWand(minimum.getValue(), maximum.getValue());
			// The new polygon keeps the structure index of the trace it replaces.
			PermanentPolygon p = dv.getWandedPermanentPolygonAt(y, x, permregion[traceIndex].getIndex());
			if (p == null) return;
			permregion[traceIndex] = p;
			region[traceIndex] = p.getLabelledPolygon(tracker, insets.left, insets.top);
			contoursNeedSaving = true;
			repaint();
		}
	}

	/** Shifts the canvas' tiles by its own scroll bars. */
	class TileScrollPane extends JPanel {
		final JScrollBar h = new JScrollBar(JScrollBar.HORIZONTAL), v = new JScrollBar(JScrollBar.VERTICAL);

		TileScrollPane() {
			super(new BorderLayout());
			add(drawingCanvas, BorderLayout.CENTER);
			add(h, BorderLayout.SOUTH);
			add(v, BorderLayout.EAST);
			h.addAdjustmentListener(e -> drawingCanvas.repaint());
			v.addAdjustmentListener(e -> drawingCanvas.repaint());
			drawingCanvas.addComponentListener(new java.awt.event.ComponentAdapter() {
				public void componentResized(java.awt.event.ComponentEvent e) { update(); }
			});
		}

		public int getHValue() { return h.getValue(); }
		public int getVValue() { return v.getValue(); }

		/** Sets the ranges for the tiles in use. */
		void update() {
			// At least one column and one row, so an empty grid still has a size.
			int cols = 1, rows = 1;
			for (int t = 0; t < TILES; t++) {
				if (ofileisloaded[t]) {
					cols = Math.max(cols, t % 4 + 1);
					rows = Math.max(rows, t / 4 + 1);
				}
			}
			// Content size is the used tiles at their pitch plus the insets; it is 0 with no
			// tracker.
			int w = tracker == null ? 0 : cols * (tracker.getWidth() + 1) + insets.left + insets.right;
			int ht = tracker == null ? 0 : rows * (tracker.getHeight() + 1) + insets.top + insets.bottom;
			// The value is clamped to the new range, and the maximum is never below the visible
			// amount. With content 1000 wide and a canvas 800 wide, the bar scrolls 0..200.
			h.setValues(Math.min(h.getValue(), Math.max(0, w - drawingCanvas.getWidth())), drawingCanvas.getWidth(), 0, Math.max(w, drawingCanvas.getWidth()));
			v.setValues(Math.min(v.getValue(), Math.max(0, ht - drawingCanvas.getHeight())), drawingCanvas.getHeight(), 0, Math.max(ht, drawingCanvas.getHeight()));
		}
	}

	/** Paints each tile's plane with the traces of the current plane over it. */
	class DrawingCanvas extends JComponent {
		DrawingCanvas() {
			setPreferredSize(new Dimension(4 * 257, 4 * 257));
		}

		protected void paintComponent(Graphics g) {
			g.setColor(Color.black);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (tracker == null) return;
			// The pitch leaves one pixel between tiles.
			int w = tracker.getWidth() + 1, h = tracker.getHeight() + 1;
			for (int t = 0; t < TILES; t++) {
				if (!ofileisloaded[t] || ovolume[t].getInterpImage(0) == null) continue;
				int dx = (t % 4) * w - scrollPane.getHValue(), dy = (t / 4) * h - scrollPane.getVValue();
				g.drawImage(ovolume[t].getInterpImage(0), insets.left + dx, insets.top + dy, null);
				// Traces are in tile 0's canvas coordinates, so translating draws the same traces
				// over every tile.
				g.translate(dx, dy);
				paintTraces((Graphics2D) g);
				g.translate(-dx, -dy);
			}
			// The trace in progress is drawn once, untranslated, with a line from its last point
			// to the end point.
			LabelledPolygon trace = region[regionindex];
			if (traceon && trace != null && trace.npoints > 0) {
				g.setColor(colorOf(trace.getIndex()));
				g.drawPolyline(trace.xpoints, trace.ypoints, trace.npoints);
				g.drawLine(trace.xpoints[trace.npoints - 1], trace.ypoints[trace.npoints - 1], getEndX(), getEndY());
			}
		}

		/** Draws the finished traces of the current plane in their structures' colours. */
		void paintTraces(Graphics2D g) {
			for (int k = 0; k < regionindex; k++) {
				Polygon p = region[k];
				if (p == null) continue;
				g.setColor(colorOf(region[k].getIndex()));
				g.drawPolygon(p);
				// A 4-pixel dot centred on each vertex.
				if (tracification == 3) for (int i = 0; i < p.npoints; i++) g.fillOval(p.xpoints[i] - 2, p.ypoints[i] - 2, 4, 4);
			}
		}

		/** Draws the traces at the tile's origin, as saveAsTIFF wants them. */
		public void paintTracesForOthers(Graphics2D g) {
			// Removes the insets so the traces fall at the tile's origin.
			g.translate(-insets.left, -insets.top);
			paintTraces(g);
			g.translate(insets.left, insets.top);
		}
	}

	Color colorOf(int index) {
		Color[] colors = structureColors[orientation / 2];
		// An index outside the pair's list draws white.
		return index >= 0 && index < colors.length ? colors[index] : Color.white;
	}

	/** One of the orthogonal views of tile 0's volume, with crosshairs on the point followed. */
	class OrthoView extends JComponent {
		final int view;
		int crossX = -1, crossY = -1;

		OrthoView(int view) {
			this.view = view;
		}

		PositionTracker viewTracker() {
			// Null while tile 0 is empty; painting and sizing then fall back.
			return ofileisloaded[0] ? ovolume[0].tracker[view] : null;
		}

		public Dimension getPreferredSize() {
			PositionTracker t = viewTracker();
			return t == null ? new Dimension(128, 128) : new Dimension(t.getWidth(), t.getHeight());
		}

		protected void paintComponent(Graphics g) {
			g.setColor(Color.black);
			g.fillRect(0, 0, getWidth(), getHeight());
			PositionTracker t = viewTracker();
			if (t == null || ovolume[0].getInterpImage(view) == null) return;
			g.drawImage(ovolume[0].getInterpImage(view), 0, 0, null);
			if (crosshairs && crossX >= 0) {
				// The cross lies at the voxel centre, mirrored when flipped. Unflipped with
				// scale_x 2, crossX 10 gives pixel 21.
				int cx = (int) ((t.boundsx[0] == 0 ? crossX + 0.5 : t.x_dim - crossX - 0.5) * t.scale_x);
				int cy = (int) ((t.boundsy[0] == 0 ? crossY + 0.5 : t.y_dim - crossY - 0.5) * t.scale_y);
				g.setColor(Color.green);
				g.drawLine(cx, 0, cx, t.getHeight());
				g.drawLine(0, cy, t.getWidth(), cy);
			}
		}
	}
}
