/*
 * Tests share one hidden ImageJ instance, started once with an empty temporary plugins directory
 * where the config file lives, and a daemon thread that records the title of every dialog and
 * closes it. Each test writes an uncompressed AVI into a temporary folder, opens it through the
 * plug-in, and drives buttons and canvas mouse events on the event thread. It reads the results
 * from the status label, text fields and output file. The images are closed after each test so
 * that WindowManager's current image is the one just opened.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.plugin.filter.AVI_Writer;
import ij.plugin.filter.GaussianBlur;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The plug-in's jobs, run as ImageJ runs them: Vessel_Width opens movies that the tests write, then buttons and mouse events drive its window. */
public class VesselWidthTest {

	/**
	 * Default calibrations in micrometers per pixel, horizontal and vertical: an 8-pixel
	 * horizontal width reads 8 × 1.469102 = 11.75 micrometers, and the output row stores them as
	 * "X/Y".
	 */
	static final double X_CAL = 1.469102, Y_CAL = 1.341887;
	/**
	 * Tests that delete this file make the next open write the defaults and show the
	 * "Configuration" dialog.
	 */
	static File config;
	/**
	 * Synchronized because the closer thread appends while test threads clear and read it.
	 */
	static final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startImageJ() throws Exception {
		// A fresh directory, so no config file left by other runs is read; the property is set
		// before ImageJ is constructed so that IJ.getDirectory("plugins") returns it.
		File plugins = new File(Files.createTempDirectory("imagej").toFile(), "plugins");
		plugins.mkdir();
		System.setProperty("plugins.dir", plugins.getPath());
		new ImageJ(ImageJ.NO_SHOW);
		config = new File(IJ.getDirectory("plugins"), "vessel_width-config.txt");
		// With the point tool, a click leaves a point selection, which automatic measurement uses.
		IJ.setTool("point");
		// answers the modal messages (the first run's "Configuration") as a user would, by closing them
		Thread closer = new Thread(() -> {
			// Never ends; setDaemon lets the JVM exit anyway.
			while (true) {
				for (Window w : Window.getWindows())
					if (w instanceof Dialog && w.isShowing()) {
						dialogs.add(((Dialog) w).getTitle());
						w.dispose();
					}
				IJ.wait(50);
			}
		});
		closer.setDaemon(true);
		closer.start();
	}

	@After
	public void closeImages() {
		// getIDList returns null when no image is open.
		int[] ids = WindowManager.getIDList();
		for (int i = 0; ids != null && i < ids.length; i++)
			WindowManager.getImage(ids[i]).close();
	}

	/* --- movies and input --- */

	static ByteProcessor plain(int background) {
		// 128×128 matches the stack size used in movie().
		ByteProcessor ip = new ByteProcessor(128, 128);
		ip.setValue(background);
		ip.fill();
		return ip;
	}

	/** A dark band (40) on a bright background (200), blurred by 1 pixel. */
	static ByteProcessor band(int x, int y, int width, int height) {
		ByteProcessor ip = plain(200);
		ip.setValue(40);
		ip.setRoi(x, y, width, height);
		ip.fill();
		ip.resetRoi();
		new GaussianBlur().blurGaussian(ip, 1);
		return ip;
	}

	static ByteProcessor vertical() {
		// Dark columns 60 to 67, eight pixels wide, centred on x 64, which is the point saved in
		// the output rows.
		return band(60, 0, 8, 128);
	}

	String movie(String name, ImageProcessor... frames) throws Exception {
		ImageStack stack = new ImageStack(128, 128);
		for (ImageProcessor ip : frames)
			stack.addSlice(ip);
		String path = new File(folder.getRoot(), name).getPath();
		// Written uncompressed so the reader gets back the exact grey values, such as the 100
		// checked in the start test.
		new AVI_Writer().writeImage(new ImagePlus(name, stack), path, AVI_Writer.NO_COMPRESSION, 0);
		return path;
	}

	static VesselStackWindow open(String path) {
		// The path is passed as the plug-in argument, so no file dialog opens.
		IJ.runPlugIn("Vessel_Width", path);
		return (VesselStackWindow) WindowManager.getCurrentImage().getWindow();
	}

	static void press(AbstractButton b) throws Exception {
		// invokeAndWait returns only after the button's listeners have run, so the assertions that
		// follow see their result.
		EventQueue.invokeAndWait(b::doClick);
	}

	static void mouse(VesselStackWindow w, int id, int x, int y) throws Exception {
		ImageCanvas c = w.getCanvas();
		// Press and drag events carry the button-1-down modifier; the release has none, as with a
		// real mouse.
		int mask = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
		// screenX and screenY convert image pixels to canvas coordinates, so callers work in image
		// pixels at any zoom.
		MouseEvent e = new MouseEvent(c, id, System.currentTimeMillis(), mask, c.screenX(x), c.screenY(y), 1, false, MouseEvent.BUTTON1);
		EventQueue.invokeAndWait(() -> c.dispatchEvent(e));
	}

	/** A click with ImageJ's point tool: the image then holds a selection there. */
	static void click(VesselStackWindow w, int x, int y) throws Exception {
		mouse(w, MouseEvent.MOUSE_PRESSED, x, y);
		mouse(w, MouseEvent.MOUSE_RELEASED, x, y);
	}

	static void drag(VesselStackWindow w, int x1, int y1, int x2, int y2) throws Exception {
		mouse(w, MouseEvent.MOUSE_PRESSED, x1, y1);
		mouse(w, MouseEvent.MOUSE_DRAGGED, x2, y2);
		mouse(w, MouseEvent.MOUSE_RELEASED, x2, y2);
	}

	static String status(VesselStackWindow w) {
		return w.lStatus.getText();
	}

	static double number(String field) {
		// Strips the four-character "(A) " or "(M) " prefix.
		return Double.parseDouble(field.substring(4));
	}

	/* --- the jobs --- */

	@Test
	public void startOpensTheMovieInAVesselWindow() throws Exception {
		String path = movie("start.avi", vertical(), plain(100));
		VesselStackWindow w = open(path);
		ImagePlus imp = w.getImagePlus();
		assertEquals("start.avi", imp.getTitle());
		assertEquals(2, imp.getStackSize());
		assertFalse(imp.getStack().isVirtual());
		assertEquals(ImagePlus.GRAY8, imp.getType());
		assertEquals(100, imp.getStack().getProcessor(2).get(5, 5));
		// Opening a movie makes its folder ImageJ's current directory, where the output file goes.
		assertEquals(folder.getRoot().getPath() + File.separator, IJ.getDirectory("current"));
		assertTrue(status(w), status(w).startsWith("x-calibration: " + X_CAL + " | y-calibration: " + Y_CAL + " | median-filter-radius: 1"));
	}

	@Test
	public void settingsAreWrittenReadAndRejected() throws Exception {
		String path = movie("settings.avi", vertical());
		try {
			config.delete();
			dialogs.clear();
			VesselStackWindow w = open(path);
			String written = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
			assertTrue(written, written.contains("<x-calibration>1.469102</x-calibration>")
				&& written.contains("<y-calibration>1.341887</y-calibration>")
				&& written.contains("<median-filter-radius>1</median-filter-radius>"));
			assertTrue(dialogs.contains("Configuration"));
			w.close();

			// in range: used; out of range (y): the default stays
			Files.write(config.toPath(), written.replace("1.469102", "0.5").replace("1.341887", "2.5")
				.replace(">1<", ">2<").getBytes(StandardCharsets.UTF_8));
			w = open(path);
			assertTrue(status(w), status(w).startsWith("x-calibration: 0.5 | y-calibration: " + Y_CAL + " | median-filter-radius: 2"));
			press(w.bManual);
			// A 10-pixel horizontal drag at x-calibration 0.5 gives 5 micrometers.
			drag(w, 20, 30, 30, 30);
			assertEquals("Width: 5 micrometers   =   10 pixels", status(w));
			w.close();

			// A non-numeric value makes the whole load fail.
			Files.write(config.toPath(), written.replace("1.469102", "wide").getBytes(StandardCharsets.UTF_8));
			w = open(path);
			assertEquals("Unable to load settings, using defaults.", status(w));
		} finally {
			config.delete();
		}
	}

	@Test
	public void manualMeasurement() throws Exception {
		VesselStackWindow w = open(movie("manual.avi", vertical()));
		press(w.bManual);
		drag(w, 60, 40, 68, 40);
		assertEquals("Width: 11.75 micrometers   =   8 pixels", status(w));
		assertTrue(w.bPre.isEnabled());
		press(w.bPre);
		assertEquals("(M) 11.75", w.tfPre.getText());

		// Leaving manual mode clears the manual points, so after re-entering it Pre has nothing to
		// take.
		press(w.bManual);
		assertEquals("Automatic Mode", status(w));
		assertNull(w.pMM[0]);
		assertNull(w.vc.manualPoints[1]);
		press(w.bManual);
		press(w.bPre);
		assertEquals("Manual mode: measure first.", status(w));
	}

	/** Manual Pre on frame 1 and Post on frame 2, as a user measures before and after. */
	static void measurePrePost(VesselStackWindow w) throws Exception {
		press(w.bManual);
		drag(w, 60, 40, 68, 40);
		press(w.bPre);
		w.getImagePlus().setSlice(2);
		// Twelve pixels across on frame 2, centred at (64, 50).
		drag(w, 58, 50, 70, 50);
		press(w.bPost);
	}

	@Test
	public void saveAppendsARowPerSave() throws Exception {
		VesselStackWindow w = open(movie("save.avi", vertical(), vertical()));
		File output = new File(folder.getRoot(), "vessel_width-output.txt");
		// Saving before any measurement must not create the file.
		press(w.bSave);
		assertEquals("Unable to save: measure first", status(w));
		assertFalse(output.exists());

		measurePrePost(w);
		press(w.bSave);
		press(w.bSave);
		assertEquals("Saved to " + output.getPath(), status(w));
		String[] lines = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).split("\r\n");
		// Index 0 starts a header block that ends with the empty line at index 6; each save then
		// adds one row, at 7 and 8.
		assertEquals(9, lines.length);
		assertEquals("Columns: user time version file", lines[0]);
		assertEquals("", lines[6]);
		String[] row = lines[8].split("\t");
		// The two rows differ only in the second field, the time.
		assertEquals(lines[7].replace(lines[7].split("\t")[1], row[1]), lines[8]);
		assertEquals(output.getParent() + File.separator + "save.avi", row[3]);
		assertEquals("1", row[4]);
		// Midpoint of the drag from (60, 40) to (68, 40).
		assertEquals("64, 40", row[5]);
		assertEquals("2", row[7]);
		assertEquals("manual", row[10]);
		assertEquals(8 * X_CAL, Double.parseDouble(row[14]), 1e-9);
		assertEquals(12 * X_CAL, Double.parseDouble(row[15]), 1e-9);
		assertEquals(X_CAL + "/" + Y_CAL, row[20]);
	}

	@Test
	public void previousMeasurementsAreFoundAndLocated() throws Exception {
		String other = movie("other.avi", vertical());
		VesselStackWindow w = open(movie("found.avi", vertical(), vertical(), vertical()));
		measurePrePost(w);
		press(w.bSave);
		// Moves away so that locating must switch back to frame 1.
		w.getImagePlus().setSlice(3);

		press(w.bNext);
		assertEquals(1, w.getImagePlus().getCurrentSlice());
		// With random displacement on, the located point varies, so only the prefix is checked.
		assertTrue(status(w), status(w).startsWith("Located POI  [Pre, #1, manual, random 10/2]"));
		w.cbRandom.setSelected(false);
		press(w.bLocatePost);
		assertEquals(2, w.getImagePlus().getCurrentSlice());
		// With random off, the exact saved Post point is restored on frame 2.
		assertEquals(new Point(64, 50), w.vc.locate);
		assertEquals("Located POI  [Post, #1, manual, exact (64, 50)]", status(w));

		// Only one row was saved, so the next search fails and the Locate buttons are disabled;
		// pressing Next again starts over from the first row.
		press(w.bNext);
		assertTrue(status(w).startsWith("No more matches."));
		assertFalse(w.bLocatePre.isEnabled());
		press(w.bNext);
		assertTrue(status(w).startsWith("Located POI  [Pre, #1,"));

		w = open(other);
		press(w.bNext);
		// The output file has no row for other.avi.
		assertEquals("No matches.", status(w));
	}

	@Test
	public void frameChangeClearsManualPoints() throws Exception {
		VesselStackWindow w = open(movie("frames.avi", vertical(), vertical()));
		press(w.bManual);
		drag(w, 60, 40, 68, 40);
		w.getImagePlus().setSlice(2);
		assertNull(w.pMM[0]);
		assertNull(w.pMM[1]);
		assertNull(w.vc.manualPoints[0]);
	}

	@Test
	public void automaticMeasurementUsesTheAxisAcrossTheVessel() throws Exception {
		VesselStackWindow w = open(movie("auto.avi", vertical(), band(0, 60, 128, 12), plain(200)));
		ImagePlus imp = w.getImagePlus();
		// A copy of frame 1, to show that automatic measurement leaves the frame's pixels
		// unchanged.
		byte[] before = ((byte[]) imp.getStack().getPixels(1)).clone();
		click(w, 63, 62);
		press(w.bPre);
		assertTrue(w.tfPre.getText(), w.tfPre.getText().startsWith("(A) "));
		assertEquals(8 * X_CAL, number(w.tfPre.getText()), 0.1);
		assertArrayEquals(before, (byte[]) imp.getStack().getPixels(1));

		imp.setSlice(2);
		// Frame 2's band is horizontal and 12 pixels high, so the width is measured vertically
		// with the y-calibration.
		click(w, 40, 65);
		press(w.bPost);
		assertEquals(12 * Y_CAL, number(w.tfPost.getText()), 0.1);
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		assertEquals(df.format(w.post.getMicrometerDistance() - w.pre.getMicrometerDistance()), w.tfDifference.getText());

		imp.setSlice(3);
		// A plain frame has no edges to detect.
		click(w, 40, 40);
		press(w.bPre);
		assertEquals("Unable to detect. No vessel / low contrast / extremely narrow vessel.", status(w));
	}

	@Test
	public void preprocessFiltersStretchesAndUndoes() throws Exception {
		// Background 180 with an 80-valued band over columns 40 to 59, one 250 pixel inside the
		// band, and a 230 strip over columns 0 to 3.
		ByteProcessor noisy = plain(180);
		noisy.setValue(80);
		noisy.setRoi(40, 0, 20, 128);
		noisy.fill();
		noisy.set(50, 50, 250);
		noisy.setValue(230);
		noisy.setRoi(0, 0, 4, 128);
		noisy.fill();
		VesselStackWindow w = open(movie("pre.avi", noisy, plain(180)));
		ImagePlus imp = w.getImagePlus();

		// The first press filters and stretches: the lone 250 pixel disappears into the band and
		// reads 0, the background reads 252, and the strip reads 255.
		press(w.bPreprocess);
		assertEquals(0, imp.getProcessor().get(50, 50));
		assertEquals(252, imp.getProcessor().get(10, 10));
		assertEquals(255, imp.getProcessor().get(1, 10));
		// A second press puts back the original pixels.
		press(w.bPreprocess);
		assertEquals(250, imp.getProcessor().get(50, 50));
		assertEquals(180, imp.getProcessor().get(10, 10));

		// Preprocessing is left on; a frame change turns the toggle off and restores frame 1.
		press(w.bPreprocess);
		imp.setSlice(2);
		assertFalse(w.bPreprocess.isSelected());
		assertEquals(250, imp.getStack().getProcessor(1).get(50, 50));
		assertEquals(80, imp.getStack().getProcessor(1).get(45, 50));
	}

	@Test
	public void tiltedEdgesAreNonParallelEitherWay() throws Exception {
		ByteProcessor tilted = plain(200);
		for (int y = 0; y < 128; y++)
			for (int x = 56; x < 64 + (y - 64) * Math.tan(Math.toRadians(25)); x++)
				tilted.set(x, y, 40);
		new GaussianBlur().blurGaussian(tilted, 1);
		ImageProcessor mirrored = tilted.duplicate();
		// Mirroring tilts the edge the other way; the click at 127 - 60 hits the mirrored point.
		mirrored.flipHorizontal();
		VesselStackWindow w = open(movie("tilted.avi", tilted, mirrored));

		click(w, 60, 64);
		press(w.bPre);
		assertTrue(status(w), status(w).startsWith("NOTE: Non-parallel edges"));
		w.getImagePlus().setSlice(2);
		click(w, 127 - 60, 64);
		press(w.bPre);
		assertTrue(status(w), status(w).startsWith("NOTE: Non-parallel edges"));
	}
}
