/*
 * Extends an ImageJ stack window with controls for measuring vessel width on the current slice. A
 * measurement is either detected automatically from the image or built from two points the user
 * places with the mouse. Button clicks arrive in actionPerformed: Pre and Post each store one
 * measurement object, Save appends the pair as a tab-separated row to a text file in the current
 * directory, and Find Next steps a parser through earlier rows and jumps to their slice and point.
 * Preprocessing (median filter, then a level stretch) rewrites the current slice's pixels in place
 * and keeps a copy so the change can be undone. The mouse handlers keep the two manual points in
 * pMM, tied to the slice they were placed on.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.StackWindow;
import ij.plugin.filter.RankFilters;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.EtchedBorder;

/*

	A class which defines and controls the graphical user interface
	A StackWindow is used by default. Note that StackWindow accepts an
	ImagePlus object in its constructor, as do the VesselCanvas and
	the RBCVessel objects below.
*/


public class VesselStackWindow extends StackWindow implements ActionListener, MouseListener, MouseMotionListener {

	protected JToggleButton bPreprocess;
	protected JButton bPre;
	protected JButton bPost;
	protected JButton bSave;
	protected JToggleButton bManual;
	protected JTextField tfPre;
	protected JTextField tfPost;
	protected JTextField tfDifference;
	protected JLabel lDifference;
	protected JLabel lStatus;
	protected JLabel lPrevious;
	protected JButton bNext;
	protected JButton bLocatePre;
	protected JButton bLocatePost;
	protected JLabel lRandom;
	protected JCheckBox cbRandom;
	protected RBCVessel pre, post;
	/**
	 * Copy of the slice's pixels taken before preprocessing; it is only meaningful while
	 * originalSlice is not -1.
	 */
	protected byte[] originalPixels;
	/**
	 * Stack slice whose pixels were preprocessed, or -1 when no undo is pending.
	 */
	protected int originalSlice = -1;
	protected VesselCanvas vc;
	protected boolean bManualMode;
	/**
	 * Index into pMM of the point being placed or dragged, or -1 when none is.
	 */
	protected int nDragging;
	/**
	 * The two manual end points, in image (offscreen) coordinates; index 0 is placed first and
	 * index 1 second.
	 */
	protected PointD pMM[];
	/**
	 * Slice the manual points belong to; a press on any other slice clears them first.
	 */
	protected int manualSlice = -1;
	protected MeasurementParser mp;
	/**
	 * Number of the last match shown by Find Next; 0 means the next press starts over with
	 * findFirst.
	 */
	protected int nCurrentSearch;
	protected VWSettings settings;

	public VesselStackWindow(ImagePlus imp, ImageCanvas ic) {
		super(imp, ic);
		ic.addMouseListener(this);
		ic.addMouseMotionListener(this);
		pMM = new PointD[2];					// used for manual measurements
		nDragging = -1;
		// The canvas must be a VesselCanvas; drawing marks and converting coordinates both go
		// through it.
		vc = (VesselCanvas) imp.getCanvas();
		// MEASUREMENT FILE NAME --------------------------------------------------------------------------------------
		String fileName = "vessel_width-output.txt";
		//------------------------------------------------------------------------------------------------------------
		String currentDir = IJ.getDirectory("current");
		// The parser reads the same file name that save() appends to, so saved rows can be found
		// again later.
		mp = new MeasurementParser(currentDir + fileName);
		nCurrentSearch = 0;
		// Must run before the settings checks below, because it creates lStatus, which they write
		// to.
		addCustomComponents();	
		settings = new VWSettings();
		if (settings.hasError()) {
			lStatus.setText("Unable to load settings, using defaults.");
			IJ.write("Unable to load settings: " + settings.getError());
		} else {
			lStatus.setText("x-calibration: " + settings.getX() + " | y-calibration: " + settings.getY() + " | median-filter-radius: " + settings.getR() + "   (edit configuration file &"
				 	+ " restart to change)");			
		}
		if (settings.wasCreated())
			IJ.showMessage("Configuration", 
				"A default configuration file was created\n"
				+ "in the ImageJ plugins folder. Edit the file\n"
				+ "and restart the plugin to change calibration\n"
				+ "or other settings. The file can be deleted to\n"
				+ "revert to default settings. Default calibration\n"
				+ "will be used for now.");
	}

	private void addCustomComponents() {

		setBackground(new Color(238, 238, 238));		// rgb for default GUI gray

		// add measurement button/text row to panel (top section)
		Panel panel = new Panel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING, 8, 4));

		bPreprocess = new JToggleButton("Preprocess");
		Dimension d = bPreprocess.getPreferredSize();
		// Each button keeps its default width and is made 4 pixels shorter than its preferred
		// height.
		bPreprocess.setPreferredSize(new Dimension(d.width, d.height - 4));
		bPreprocess.addActionListener(this);
		panel.add(bPreprocess);

		bManual = new JToggleButton("Manual");
		d = bManual.getPreferredSize();
		bManual.setPreferredSize(new Dimension(d.width, d.height - 4));
		bManual.addActionListener(this);
		panel.add(bManual);

		bPre = new JButton("Pre");
		bPre.setEnabled(false);
		d = bPre.getPreferredSize();
		bPre.setPreferredSize(new Dimension(d.width, d.height - 4));
		bPre.addActionListener(this);
		panel.add(bPre);

		tfPre = new JTextField (5);
		panel.add(tfPre);

		bPost = new JButton("Post");
		bPost.setEnabled(false);
		d = bPost.getPreferredSize();
		bPost.setPreferredSize(new Dimension(d.width, d.height - 4));
		bPost.addActionListener(this);
		panel.add(bPost);

		tfPost = new JTextField (5);
		panel.add(tfPost);

		lDifference = new JLabel("Difference:");
		panel.add(lDifference);

		tfDifference = new JTextField (3);
		panel.add(tfDifference);

		bSave = new JButton ("Save");
		d = bSave.getPreferredSize();
		bSave.setPreferredSize(new Dimension(d.width, d.height - 4));
		bSave.addActionListener(this);
		panel.add(bSave);

		add(panel);

		// add locate-measurement panel/row
		Panel locatePanel = new Panel();
		panel.setLayout(new FlowLayout(FlowLayout.LEADING, 8, 4));
		lPrevious = new JLabel("  Previous measurements: ");
		locatePanel.add(lPrevious);

		bNext = new JButton ("Find Next");
		d = bNext.getPreferredSize();
		bNext.setPreferredSize(new Dimension(d.width, d.height - 4));
		bNext.addActionListener(this);
		locatePanel.add(bNext);

		bLocatePre = new JButton ("Locate Pre");
		d = bLocatePre.getPreferredSize();
		bLocatePre.setPreferredSize(new Dimension(d.width, d.height - 4));
		bLocatePre.setEnabled(false);
		bLocatePre.addActionListener(this);
		locatePanel.add(bLocatePre);

		bLocatePost = new JButton ("Locate Post");
		d = bLocatePost.getPreferredSize();
		bLocatePost.setPreferredSize(new Dimension(d.width, d.height - 4));
		bLocatePost.setEnabled(false);
		bLocatePost.addActionListener(this);
		locatePanel.add(bLocatePost);

		lRandom = new JLabel("    Random displacement of POI ");
		locatePanel.add(lRandom);

		cbRandom = new JCheckBox();
		cbRandom.setSelected(true);
		locatePanel.add(cbRandom);

		add(locatePanel);

		// add status row (last row in panel)
		Panel statusPanel = new Panel();
		statusPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 10, 4));

		lStatus = new JLabel("Ready");
		lStatus.setPreferredSize(new Dimension(700, 20));
		lStatus.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		lStatus.setBackground(new Color(214, 227, 240));
		lStatus.setOpaque(true);
		statusPanel.add(lStatus);
		add(statusPanel);

		// Sizes the window to fit the image plus the three added rows.
		pack();
	}


	/* --- Event handling --- */

	public void actionPerformed(ActionEvent e) {
		// At most two decimals, e.g. 3.14159 is shown as 3.14.
		DecimalFormat df = new DecimalFormat();				// formatting numeric output (2 dec. max.)
		df.setMaximumFractionDigits(2);
		Object b = e.getSource();							// universally get the active button
		if (b == bPreprocess) {								// preprocess (autolevels + median filter)
			if (bPreprocess.isSelected()) {					// switched on
				double r = settings.getR();
				preProcess(r);
				lStatus.setText("Preprocessed [autolevels + median filter (r = " + r + ")]. Click again to undo changes.");
			} else {										// switched off
				undoPreprocess();
			}
			// Redraws in both cases, because both branches change pixels in place.
			imp.updateAndDraw();
		} else if (b == bPre) {	// measure 
			// Automatic mode detects from the image and its selection; manual mode uses the two
			// points placed with the mouse. The prefix (A) or (M) in the text field shows which
			// was used.
			if (!bManualMode) {
				pre = detect();
				if (pre.isValid()) {
					tfPre.setText("(A) " + df.format(pre.getMicrometerDistance()));
					updateStatus(pre);
				} else
					lStatus.setText("Unable to detect. No vessel / low contrast / extremely narrow vessel.");				
			} else {
				pre = new RBCVessel(pMM[0], pMM[1], settings.getX(), settings.getY());
				tfPre.setText("(M) " + df.format(pre.getMicrometerDistance()));
				updateStatus(pre);
			}
		} else if (b == bPost) {	// measure
			if (!bManualMode) {
				post = detect();
				if (post.isValid()) {
					tfPost.setText("(A) " + df.format(post.getMicrometerDistance()));
					updateStatus(post);
				} else
					lStatus.setText("Unable to detect. No vessel / low contrast / extremely narrow vessel.");
			} else {
				post = new RBCVessel(pMM[0], pMM[1], settings.getX(), settings.getY());
				tfPost.setText("(M) " + df.format(post.getMicrometerDistance()));
				updateStatus(post);
			}
		} else if (b == bSave) {	// save to disk
			save();
		} else if (b == bManual) {	// switch to manual mode
			if (bManualMode) {
				// Leaving manual mode clears both points and their canvas marks, so a later manual
				// session starts empty.
				for (int i = 0; i < 2; i++) {	// remove displayed points and any current values
					pMM[i] = null;
				}
				nDragging = -1;
				updateManual(-1);
				lStatus.setText("Automatic Mode");
			} else {
				lStatus.setText("Manual Mode");
			}
			// Toggled after the branch, so the branch above tests the mode that is being left.
			bManualMode = !bManualMode;
		} else if (b == bNext) {	// locate next set of measurements
			// Greedy pattern: everything from the first "(" to the last ")" is removed, e.g.
			// "a(b)c(d)e" becomes "ae".
			String avi = getTitle().replaceAll("\\(.+\\)", "");		// strip any appended data
			if (nCurrentSearch == 0) {										// first search
				if (!mp.findFirst(IJ.getDirectory("current") + avi)) {		// e.g. track.avi in same dir. as measurement file
					lStatus.setText("No matches.");
					return;
				}
				// Pre-increment, so the first match is reported as #1.
				lStatus.setText("Found measurement #" + ++nCurrentSearch);
				bLocatePre.setEnabled(true);
				bLocatePost.setEnabled(true);
				locate(0);		// move to pre
			} else {													// subsequent searches
				if (!mp.findNext()) {
					lStatus.setText("No more matches. Press the button again to restart from the beginning.");
					bLocatePre.setEnabled(false);
					bLocatePost.setEnabled(false);
					// Resetting to 0 makes the next press call findFirst again.
					nCurrentSearch = 0;
					return;
				}
				lStatus.setText("Found measurement #" + ++nCurrentSearch);
				locate(0);
			}
		} else if (b == bLocatePre) {	// locate points of interest
			locate(0);
		} else if (b == bLocatePost) {
			locate(1);
		}

	}

	// simplify locating a POI (0 = pre, 1 = post)
	protected void locate(int n) {
		// The slice is changed only when needed; the stored slice for index n is where that
		// measurement was taken.
		if (imp.getCurrentSlice() != mp.getSlice(n))
			imp.setSlice(mp.getSlice(n));
		// When the box is checked, the parser's modified point for arguments 10 and 2 is used
		// instead of the stored point, and the status text reports it as "random 10/2".
		Point p = cbRandom.isSelected() ? mp.getModifiedPOI(n, 10, 2) : mp.getPOI(n);
		// The third argument marks the point as pre (n == 0) or post; the last says whether that
		// measurement was automatic.
		vc.ZoomToAndMark(p, mp.getMagnification(), n == 0, mp.isAutomatic(n));
		String prepost = n == 0 ? "Pre" : "Post";
		String auto = mp.isAutomatic(n) ? "automatic" : "manual";
		String precise = cbRandom.isSelected() ? "random 10/2" : ("exact (" + mp.getPOI(n).x + ", " + mp.getPOI(n).y + ")");
		lStatus.setText("Located POI  [" + prepost + ", #" + nCurrentSearch + ", " + auto + ", " + precise + "]");
	}

	protected boolean save() {
		// A row needs both measurements, because every row holds pre, post and their difference.
		if (pre == null || post == null) {
			lStatus.setText("Unable to save: measure first");
			return false;
		}
		String fileName = "vessel_width-output.txt";
		String imageDir = IJ.getDirectory("current");
		// Checked before the file is opened, since opening in append mode creates the file.
		// Without this order the header would never be written.
		boolean writeHeader = !exists(imageDir + fileName);
		try {
			// The second argument true appends, so earlier rows are kept.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(imageDir + fileName, true)));
			if (writeHeader)
				out.write( "Columns: user time version file\r\n"
							+"         pre-slice pre-x, pre-y pre-angle\r\n"
							+"         post-slice post-x, post-y post-angle\r\n"
							+"         pre-method post-method pre-pixels post-pixels pre-um post-um\r\n"
							+"         post-pre (post-pre)/2 pre-delta-angle post-delta-angle\r\n"
							+"         x-calibration/y-calibration median-filter-radius\r\n\r\n");
			Calendar now = Calendar.getInstance();
			Point p1 = pre.getOrigin();
			Point p2 = post.getOrigin();
			String premethod = pre.isAutomatic() ? "automatic" : "manual";
			String postmethod = post.isAutomatic() ? "automatic" : "manual";
			// One row per save, with columns in the header's order. The directory and title are
			// joined without a tab, so the file column holds the full path. The last two numeric
			// fields are post minus pre and half of that, e.g. pre 8 and post 10 give 2 and 1.
			out.write(System.getProperty("user.name") + "\t"
				+ now.getTime() + "\t"
				+ "1.010\t"
				+ imageDir
				+ getTitle() + "\t"
				+ pre.getSlice() + "\t"
				+ p1.x + ", " + p1.y + "\t"
				+ pre.getAngle() + "\t"
				+ post.getSlice() + "\t"
				+ p2.x + ", " + p2.y + "\t"
				+ post.getAngle() + "\t"
				+ premethod + "\t"
				+ postmethod + "\t"
				+ pre.getPixelDistance() + "\t"
				+ post.getPixelDistance() + "\t"
				+ pre.getMicrometerDistance() + "\t"
				+ post.getMicrometerDistance() + "\t"
				+ (post.getMicrometerDistance() - pre.getMicrometerDistance()) + "\t"
				+ ((post.getMicrometerDistance() - pre.getMicrometerDistance()) / 2.0) + "\t"
				+ pre.getDeltaAngle() + "\t"
				+ post.getDeltaAngle() + "\t"
				+ settings.getX() + "/" + settings.getY() + "\t"
				+ settings.getR() + "\r\n"
			);
			// Closing flushes the buffered row to disk.
			out.close();
		} catch (IOException ioe) {
			lStatus.setText("Fatal error: " + ioe.toString());
			return false;
		}
		lStatus.setText("Saved to " + imageDir + fileName);
		return true;
	}

	protected boolean exists(String filename) {
		File f = new File(filename);
		return f.exists();
	}

	protected void updateStatus(RBCVessel v) {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		// The difference is shown only once both measurements exist; v is the measurement just
		// taken.
		if (pre != null && post != null) {
			double diff = post.getMicrometerDistance() - pre.getMicrometerDistance();
			tfDifference.setText(df.format(diff));
		}
		// display angle information if in automatic mode
		if (!bManualMode) {
			double delta = v.getDeltaAngle();
			// A width above 16 pixels takes priority over the angle check. Below that, an angle
			// difference under 15 degrees either way counts as parallel edges.
			if (v.getPixelDistance() > 16) {
				lStatus.setText("NOTE: Vessel width above optimum measurement range - results potentially unreliable!");
			} else if (Math.abs(delta) < 15) {
				lStatus.setText("Angle difference: " + df.format(delta) + " degrees");
			} else {
				lStatus.setText("NOTE: Non-parallel edges (angle difference: " + df.format(delta) + " degrees). Results potentially unreliable!");
			}
		} else {
			// In manual mode a width of exactly 0, e.g. both points at the same place, is reported
			// as no measurement yet.
			if (v.getMicrometerDistance() == 0) {
				lStatus.setText("Manual mode: measure first.");
			}
		}
	}

	protected RBCVessel detect() {
		// When the toggle is on, the pixels are already processed and detection runs on them as
		// they are. Otherwise they are processed for detection only and restored afterwards.
		boolean preprocessed = bPreprocess.isSelected();
		if (!preprocessed) {
			// do not show intermediate steps
			preProcess(settings.getR());
		}
		RBCVessel v = new RBCVessel(imp, settings.getX(), settings.getY());
		if (!preprocessed) {
			// restore the original pixels
			undoPreprocess();
		}
		// Redraws after any restore, so the display matches the pixels that are now in the stack.
		imp.updateAndDraw();
		return v;
	}

	protected void preProcess(double radius) {
		// The slice is recorded so undo restores the right slice even if the user has moved to
		// another one.
		originalSlice = imp.getCurrentSlice();
		ImageProcessor ip = imp.getProcessor();
		// Requires an 8-bit image, because the copy is cast to byte[].
		originalPixels = (byte[]) ip.getPixelsCopy();
		RankFilters median = new RankFilters();
		// The median filter runs before the level stretch, so the range is measured on the
		// smoothed pixels.
		median.rank(ip, radius, RankFilters.MEDIAN);
		autoLevels(ip);
	}

	protected void undoPreprocess() {
		// Nothing is pending, so a second call, or a call without preprocessing, does nothing.
		if (originalSlice==-1)
			return;
		// Keeps the toggle in step with the pixels, including when detect() undoes its own
		// temporary preprocessing.
		bPreprocess.setSelected(false);
		// Writes back into the slice that was recorded, not whichever slice is current now.
		System.arraycopy(originalPixels, 0, imp.getStack().getPixels(originalSlice), 0, originalPixels.length);
		// Marks the undo as used, so isPreprocessed() becomes false.
		originalSlice = -1;
		lStatus.setText("Ready");
	}

	public boolean isPreprocessed() {
		// True only between preProcess and undoPreprocess.
		return (originalSlice != -1);
	}

	protected void autoLevels(ImageProcessor currentIP) {
		/*
			Replacement for 'normalize': the grey range is determined
			while ignoring a margin around the image, then stretched
			over the whole image.
		*/
		int xmargin = 16;
		int ymargin = 16;
		int width = currentIP.getWidth();
		int height = currentIP.getHeight();
		byte[] adjusted = new byte[width * height];
		int max = 0;
		int min = 255;
		int pixel;
		// The range is taken only from the inner area, starting 16 pixels from the top and left
		// edges. If that area is empty, min stays 255 and max stays 0, so the next loop does
		// nothing and every value above 0 maps to 255.
		for (int y = ymargin; y < height - 2 * ymargin; y++) {
			for (int x = xmargin; x < width - 2 * xmargin; x++) {
				pixel = currentIP.get(x, y) & 0xff;
				if (pixel > max) max = pixel;
				if (pixel < min) min = pixel;
			}
		}		
		// The +1 keeps the top value below 255. For example, min 50 and max 149 give range 100, so
		// 50 maps to 0 and 149 maps to 252. Margin pixels brighter than max become white.
		int range = max - min + 1;
		// Entries below min keep Java's default of zero, so pixels darker than the measured
		// minimum become black.
		byte[] lut = new byte[256];
		for (int i = min; i <= max; i++)
			lut[i] = (byte) (255 * (i - min) / range);
		for (int i = max + 1; i < 256; i++)
			lut[i] = (byte) 255;
		int offset = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Every pixel, margins included, is mapped through the table; the mask keeps the
				// index within 0 to 255.
				adjusted[offset + x] = lut[currentIP.get(x, y) & 0xff];
			}
			offset += width;
		}
		// Overwrites the processor's own pixel array, so the image changes in place.
		System.arraycopy(adjusted, 0, currentIP.getPixels(), 0, adjusted.length);
	}

	/* --- Manual drawing methods --- */

	public void mouseClicked(MouseEvent e) {}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited (MouseEvent e) {
		// Leaving the canvas drops the point being dragged.
		nDragging = -1;
	}

	public void mousePressed(MouseEvent e) {
		if (bManualMode) {
			
			/*
			 		The following code enables moving of currently active points.
			 		Exiting the canvas deselects the current point (see mouseExited).
			 */
			
			// if we switched slices, any points from before need to be reset
			if (manualSlice != imp.getCurrentSlice())
				resetManual();
			manualSlice = imp.getCurrentSlice();

			// The first press fixes point 0 and arms point 1, so the release places the second end
			// point where the mouse is let go.
			if (pMM[0] == null) {											// reset: create first point on click
				pMM[0] = vc.toOffscreen(e.getPoint());
				updateManual(0);
				nDragging = 1;
			} else if (pMM[1] == null) {									// reset done: create second point on click
				// Point 0 exists without point 1: this press arms point 1, and the release sets
				// it.
				nDragging = 1;
			} else {														// 1st+2nd are set
				// Distances are in image pixels, since both points are converted to offscreen
				// coordinates.
				double dist0 = pMM[0].distance(vc.toOffscreen(e.getPoint()));
				double dist1 = pMM[1].distance(vc.toOffscreen(e.getPoint()));

				// A press more than 20 pixels from both points starts a new pair. For example, a
				// press 30 and 40 pixels away sets point 0 there and clears point 1.
				if (dist0 > 20 && dist1 > 20) {								// clicked too far from current points: reset
					pMM[0] = vc.toOffscreen(e.getPoint());
					updateManual(0);
					pMM[1] = null;
					updateManual(1);
					nDragging = 1;
				} else {													// drag the nearest point
					// Equal distances pick point 1.
					if (dist0 < dist1)
						nDragging = 0;
					else
						nDragging = 1;
				}

			}
		} else {
			nDragging = -1;
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (bManualMode && nDragging >= 0) {
			// The release position becomes the final position of the dragged point.
			pMM[nDragging] = vc.toOffscreen(e.getPoint());
			updateManual(nDragging);
			nDragging = -1;
		}
		// Runs in both modes; the Pre and Post buttons stay enabled only while a selection exists.
		boolean enable = (imp.getRoi() != null);		// measuring requires a selection
		bPre.setEnabled(enable);
		bPost.setEnabled(enable);
	}

	public void mouseDragged(MouseEvent e) {
		if (bManualMode && nDragging >= 0) {
			pMM[nDragging] = vc.toOffscreen(e.getPoint());
			updateManual(nDragging);
		}
	}

	public void mouseMoved(MouseEvent e) {}

	protected void updateManual(int n) {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		if (n == -1) {
			// An index of -1 clears all manual marks from the canvas.
			vc.clearManualPoints();
		} else {
			// The canvas stores the mark for this slice and returns the pixel distance. The
			// micrometer width comes from a vessel object built with the x and y calibration.
			double d = vc.setManualPoint(imp.getCurrentSlice(), n, pMM[n]);
			RBCVessel v = new RBCVessel(pMM[0], pMM[1], settings.getX(), settings.getY());
			lStatus.setText("Width: " + df.format(v.getMicrometerDistance()) + " micrometers   =   " + df.format(d) + " pixels");
		}
		imp.updateAndDraw();
	}

	protected void resetManual() {
		pMM[0] = null;
		pMM[1] = null;
		// Clears the canvas marks too, so points from the previous slice are no longer drawn.
		updateManual(-1);
	}

} // end class
