/*
 * Checks FittedLine on seven-point sets: one far-off point is dropped so six remain and the fit is
 * exact, a vertical run is fitted with x and y swapped, and angles come in degrees with
 * differences folded into plus or minus 90.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FittedLineTest {

	/**
	 * Pairs consecutive values into points, so points(0, 0, 1, 1) gives (0,0) and (1,1); an odd
	 * trailing value is dropped by the integer division.
	 */
	static PointD[] points(double... xy) {
		PointD[] p = new PointD[xy.length / 2];
		for (int i = 0; i < p.length; i++)
			p[i] = new PointD(xy[2 * i], xy[2 * i + 1]);
		return p;
	}

	@Test
	public void anObviousOutlierIsDiscarded() {
		FittedLine diagonal = new FittedLine(points(0, 0, 1, 1, 2, 2, 3, 8, 4, 4, 5, 5, 6, 6));
		assertEquals(6, diagonal.getN());
		assertEquals(1, diagonal.getGradient(), 1e-9);
		assertEquals(0, diagonal.getConstant(), 1e-9);
		assertEquals(0, diagonal.getResidual(), 1e-9);

		FittedLine vertical = new FittedLine(points(10, 0, 10, 1, 10, 2, 13, 3, 10, 4, 10, 5, 10, 6));
		assertEquals(6, vertical.getN());
		assertTrue(vertical.isSwapped());
		assertEquals(10, vertical.getConstant(), 1e-9);
		assertEquals(0, vertical.getAngle(), 1e-9);
	}

	@Test
	public void angleDifferenceFoldsIntoNinetyDegreesEitherWay() {
		double t = Math.tan(Math.toRadians(10));
		FittedLine leftward = new FittedLine(points(20, 0, 20 - t, 1, 20 - 2 * t, 2, 20 - 3 * t, 3));
		FittedLine rightward = new FittedLine(points(20, 0, 20 + t, 1, 20 + 2 * t, 2, 20 + 3 * t, 3));
		assertEquals(170, leftward.getAngle(), 1e-6);
		// Leftward lies at 170 degrees and rightward at 10, so the raw 160 folds to -20, and the
		// reverse order gives +20.
		assertEquals(-20, leftward.getAngleDifference(rightward), 1e-6);
		assertEquals(20, rightward.getAngleDifference(leftward), 1e-6);
		assertEquals(90, new FittedLine(points(0, 5, 1, 5, 2, 5)).getAngle(), 1e-9);
	}
}
