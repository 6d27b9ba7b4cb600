/*
 * Writes a results file in the output format, then checks that MeasurementParser skips rows for
 * other movies, reads a " (300%)" suffix on the file name as the magnification, and reads each
 * row's angle. It also checks that random displacements of the point of interest stay within the
 * two bounds passed to getModifiedPOI.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MeasurementParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One tab-separated row whose point of interest is (40, 50) on both frames, with the same
	 * angle for both.
	 */
	static String row(String file, double angle) {
		return "user\tThu Dec 17 10:00:00 UTC 2026\t1.010\t" + file + "\t1\t40, 50\t" + angle + "\t2\t40, 50\t" + angle
			+ "\tautomatic\tmanual\t8.0\t8.0\t11.7\t11.7\t0.0\t0.0\t0.0\t0.0\t1.469102/1.341887\t1\r\n";
	}

	/** The vessel runs along (sin a, cos a): 2 at most across it, 10 along it, give or take the rounding. */
	@Test
	public void randomDisplacementMovesAcrossAndAlongDiagonalVessels() throws Exception {
		File dir = folder.getRoot();
		File results = new File(dir, "vessel_width-output.txt");
		String movie = dir + File.separator + "movie.avi";
		// The row for other.avi is skipped; findFirst matches the 45-degree row by its path plus
		// magnification suffix, and findNext finds the 135-degree row.
		Files.write(results.toPath(), (row(dir + File.separator + "other.avi", 90) + row(movie + " (300%)", 45) + row(movie, 135))
			.getBytes(StandardCharsets.UTF_8));

		MeasurementParser mp = new MeasurementParser(results.getPath());
		assertTrue(mp.findFirst(movie));
		assertEquals(300, mp.getMagnification());
		for (double angle : new double[] {45, 135}) {
			assertEquals(angle, mp.getAngle(0), 0);
			double a = Math.toRadians(angle), maxAcross = 0;
			for (int i = 0; i < 2000; i++) {
				Point p = mp.getModifiedPOI(0, 10, 2);
				double dx = p.x - 40, dy = p.y - 50;
				// Projects the offset onto (cos a, -sin a), which is perpendicular to the vessel
				// direction; the sqrt(2) slack allows for rounding to a whole-pixel Point.
				double across = Math.abs(dx * Math.cos(a) - dy * Math.sin(a));
				maxAcross = Math.max(maxAcross, across);
				assertTrue(across <= 2 + Math.sqrt(2));
				assertTrue(Math.abs(dx * Math.sin(a) + dy * Math.cos(a)) <= 10 + Math.sqrt(2));
			}
			// Proves that the across displacement is actually applied, not only bounded.
			assertTrue("at most " + maxAcross + " across", maxAcross > 1);
			if (angle == 45)
				assertTrue(mp.findNext());
		}
		// The second row has no percent suffix, so the magnification falls back to 100.
		assertEquals(100, mp.getMagnification());
		assertFalse(mp.findNext());
	}
}
