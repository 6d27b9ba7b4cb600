import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageWindow;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.awt.Toolkit;
import java.text.DecimalFormat;

/** Provides an easy interface for storing a RBC Vessel's diameter and angle. In addition to that, it will automatically detect the vessel if it is initialized with an ImagePlus object.
 *
 * The vessel detection works by determining the edges of the vessel. The ImagePlus object passed must have a ROI selected, whose location is the point the detection is based on; without a ROI the detection fails.
 *
 * Running the detection is initiated by constructing this class with an ImagePlus object. It writes progress information with IJ.write and sets the result in the properties accessible through the getter methods. Those properties specify the distance (in pixels and micrometers) between the edges and the angle of the vessel in degrees. Numbers are formatted to no more than two decimal places in the output.
 *
 * Example - manual assignment:
 * PointD p1 = new PointD(0, 0);
 * PointD p2 = new PointD(10, 10);
 *
 * RBCVessel vessel = new RBCVessel(p1, p2, xcal, ycal);
 * */

public class RBCVessel
{

protected double xCoefficient, yCoefficient;
protected ImagePlus imp;
protected VesselCanvas vc;
protected boolean valid;

protected Point origin;
protected int slice;

protected boolean automatic;
protected double p_distance;
protected double um_distance;
protected double angle;
protected double delta_angle;

protected DecimalFormat df;


/** Takes a reference to an ImagePlus object and starts the automatic detection process. The current ImageWindow must have an underlying VesselCanvas. If the detection is successful, isValid will return true afterwards. */

public RBCVessel(ImagePlus imp, double xcal, double ycal)
{
	this.imp = imp;
	
	xCoefficient = xcal;
	yCoefficient = ycal;
	
	ImageWindow iw = WindowManager.getCurrentWindow();
	// The current window's canvas must be a VesselCanvas or the cast throws ClassCastException.
	vc = (VesselCanvas)iw.getCanvas();
	
	df = new DecimalFormat();
	df.setMaximumFractionDigits(2);
	
	valid = detect();
}


/** Takes two points, which represent two edges of a vasculature. The manual operation mode can be used if the automatic detection fails. No validation is performed beyond checking for null points. */

public RBCVessel(PointD p1, PointD p2, double xcal, double ycal)
{
	xCoefficient = xcal;
	yCoefficient = ycal;
	
	if(!(p1 == null || p2 == null))
	{
		valid = true;
	
		// The midpoint is rounded half up, e.g. (0, 0) and (3, 5) give (2, 3).
		origin = new Point((int)((p1.x + p2.x) / 2d + .5d),
									(int)((p1.y + p2.y) / 2d + .5d));
		// The slice comes from the current ImageJ image, not from the points.
		slice = IJ.getImage().getCurrentSlice();
		automatic = false;
		p_distance = p1.distance(p2);
		um_distance = pixelsToMicrometers(p1, p2, xCoefficient, yCoefficient);
		
		double dx = p2.x - p1.x; // trigonometry wants this reversed for the textbook cartesian coordinate system but imagej's upper left origin "flips" it twice which yields the correct display system (no further transformation necessary)
		double dy = p2.y - p1.y;
		
		if(dx == 0)
		{
			// Coincident points give angle 0.
			if(dy == 0)
				angle = 0;
			else
				angle = 90;
		}
		else
		{
			// The result lies in 0..180, e.g. (0, 0) to (10, 10) gives -45 + 180 = 135, and (0, 0)
			// to (10, -10) gives 45.
			angle = -Math.atan(dy / dx) * 360 / (2 * Math.PI);
			
			if(angle < 0)
				angle += 180;
		}
	}
	else
	{
		// angle keeps its default of 0 here.
		valid = false;
		origin = new Point(0, 0);
		slice = 0;
		automatic = false;
		p_distance = 0;
		um_distance = 0;
	}
	
	delta_angle = 0;
}


/** Returns the distance in pixels */

public double getPixelDistance()
{
	return p_distance;
}


/** Returns the distance in micrometers. */

public double getMicrometerDistance()
{
	return um_distance;
}


/** Returns the delta angle indicating how tilted one edge is compared to the other. This value should not exceed an absolute value of maybe 15 degrees. */

public double getDeltaAngle()
{
	return delta_angle;
}


/** Returns the origin of the detection (and also of the ROI selected). This is not always set, depending on the constructor used. */

public Point getOrigin()
{
	return origin;
}


/** Returns the current slice this process was run on. This is not always set, depending on the constructor used. */

public int getSlice()
{
	return slice;
}


/** Specifies whether the detection was automatic. If it was, then manual corrections may be necessary. */

public boolean isAutomatic()
{
	return automatic;
}


/** Returns the angle of this point of the vessel */

public double getAngle()
{
	return angle;
}


/** Returns whether the corresponding RBC point was properly set. This can fail if there is no ROI or the ROI is not suited for automatic detection, or if a manual point is missing */

public boolean isValid()
{
	return valid;
}



/**
 * Fails when there is no ROI or findEdges throws; origin and slice are already set in the latter
 * case.
 */
private boolean detect()
{
	ImageProcessor ip = imp.getProcessor();
	Roi roi = imp.getRoi();

	if(roi == null)
		return false;

	// The ROI's top-left corner, not its centre, is the detection point.
	origin = roi.getBounds().getLocation();
	slice = imp.getCurrentSlice();
	
	// l is the first ray length in pixels and avg the gradient span. Seven points are placed: the
	// centre at index 3 plus three on each side.
	int l = 12;
	int avg = 2;
	int nPoints = 7;

	VesselPoint[] pt = new VesselPoint[nPoints];
	
	// find edges for all points
	
	try
	{
	// calculate center and perpendicular point
	
	pt[nPoints / 2] = findEdges(ip, origin.x, origin.y, l, avg);
	
	Point[] pts = new Point[nPoints];

	// Each point starts from its neighbour nearer the centre, so index 3 + i needs 3 + i - 1 to be
	// filled first.
	for(int i = 1; i <= nPoints  / 2; i++)
	{		
	// down first
	pts[nPoints / 2 + i] = pt[nPoints/ 2 + (i - 1)].getAdjacentCenterPoint(true);
	
	// up first
	pts[nPoints / 2 - i] = pt[nPoints / 2 - (i - 1)].getAdjacentCenterPoint(false);
	
	// now find corresponding edges
	pt[nPoints / 2 + i] = validateDirection(
								findEdges(ip, pts[nPoints / 2 + i].x, pts[nPoints / 2 + i].y, l, avg),
								pt[nPoints / 2 + (i - 1)]);

	pt[nPoints / 2 - i] = validateDirection(
								findEdges(ip, pts[nPoints / 2 - i].x, pts[nPoints / 2 - i].y, l, avg),
								pt[nPoints / 2 - (i - 1)]);
	}
	}
	catch(Exception e)
	{ return false; }

	
	// fit lines
	
	PointD[][] edgept = new PointD[2][];
	for(int i = 0; i < 2; i++)
		edgept[i] = new PointD[nPoints];
	
	for(int i = 0; i < nPoints; i++)
	{
		edgept[0][i] = pt[i].getEdgePoint(0);
		edgept[1][i] = pt[i].getEdgePoint(1);
	}
	
	FittedLine[] line = new FittedLine[2];
	
	IJ.write("\n");
	
	for(int i = 0; i < 2; i++)
	{
		line[i] = new FittedLine(edgept[i]);

		Point s = line[i].getStart().toPoint();
		IJ.write("START: " + s.x + ", " + s.y + "    ");
		Point e = line[i].getEnd().toPoint();
		IJ.write("END: " + e.x + ", " + e.y + "\n");

		IJ.write("a: " + df.format(line[i].getGradient()) + 
			"  b: " + df.format(line[i].getConstant()) + "\n");
		IJ.write("N: " + line[i].getN() + "  Residual: " + 
			df.format(line[i].getResidual()) + "\n");
		
		if(line[i].isSwapped())
			IJ.write("Swapped\n");
	}
	
	
	// The canvas gets the points and lines before the angle and distance are computed.
	vc.setVessel(imp.getCurrentSlice(), pt, line);
	

	// The mean angle is line 0 minus half the folded difference, e.g. 100 and 80 give 90, while
	// 175 and 5 give 175 + 5 = 180.
	delta_angle = line[0].getAngleDifference(line[1]);
	angle = line[0].getAngle() - delta_angle / 2d;
	IJ.write("Delta angle: " + df.format(delta_angle) + 
					 "    Avg angle: " + df.format(angle) + "\n");

	if(Math.abs(delta_angle) > 15)
		IJ.write("NOTE: Non-parallel edges!\n");

		
	// The width averages the four endpoint-to-opposite-line distances, so neither line's fit
	// dominates.
	p_distance = line[0].minDistanceTo(line[1].getStart()) +
				line[0].minDistanceTo(line[1].getEnd()) +
				line[1].minDistanceTo(line[0].getStart()) +
				line[1].minDistanceTo(line[0].getEnd());
	p_distance /= 4d;
	
	// The distance is measured across the vessel: the fitted angle is 0 for a vertical vessel, so
	// (cos angle, sin angle) already points across it. Each axis uses its own scale; with equal
	// scales c this is p_distance * c.
	um_distance = pixelsToMicrometers(p_distance, angle, xCoefficient, yCoefficient);

	IJ.write("Avg distance: " + df.format(um_distance) + 
					 " micrometers    (" + df.format(p_distance) + 
					 " pixels)\n");
					 

	automatic = true;

	return true;
}



protected VesselPoint findEdges(ImageProcessor ip, int x, int y, int l, int avg)
	throws Exception
{
	IJ.write("\nPoint of Interest (POI): " + x + ", " + y + "\n");

	// Sixteen ray steps around a square: index i + 8 points the opposite way and i + 4 a quarter
	// turn away, e.g. 0 is (1, 0) and 4 is (0, 1).
	double[] x_coordinates = new double[] {1, 1, 1, 0.5,	0, -0.5, -1, -1, -1, -1, -1, -0.5,	0, 0.5, 1, 1};
	double[] y_coordinates = new double[] {0, 0.5, 1, 1, 1, 1, 1, 0.5, 0, -0.5, -1, -1, -1, -1, -1, -0.5};
	
	int[][] pixels = new int[16][];
	Edge[][] e = new Edge[2][];
	for(int i = 0; i < 2; i++)
		e[i] = new Edge[16];

	int[] maxAnisotropy = new int[2];
	int[] maxDirection = new int[2];
	double[] width = new double[2];
	
	int nValid = 0;
	
	for(int iter = 0; iter < 2; iter++)
	{
		for(int i = 0; i < 16; i++)
		{
			// In the second iteration l is the rounded first width, so all sixteen rays are
			// sampled again.
			pixels[i] = getPixels(ip, x, y, l, x_coordinates[i], y_coordinates[i]);
			e[iter][i] = new Edge(pixels[i], avg);
		}
		
		IJ.write("iteration: " + (iter + 1) + "\n");
		for(int i = 0 ; i < 8; i++) // gradients
			IJ.write("gradient: " + e[iter][i].getMaxGradient() + " + " + e[iter][i + 8].getMaxGradient() + " = " + (e[iter][i].getMaxGradient() + e[iter][i + 8].getMaxGradient()) + 
															 "     " + "width: " + df.format(e[iter][i].getFwhm()) + " + " + df.format(e[iter][i + 8].getFwhm()) + " = " + df.format(e[iter][i].getFwhm() + e[iter][i + 8].getFwhm()) + "\n");
	
		// check for maximum anisotropy
	
		maxAnisotropy[iter] = 0;
		maxDirection[iter] = -1;
		width[iter] = 0;
	
		for(int i = 0; i < 8; i++)
		{
			// gradients along a direction minus gradients along its perpendicular
			
			int anisotropy = e[iter][i].getMaxGradient() + e[iter][i + 8].getMaxGradient() -
											 e[iter][i + 4].getMaxGradient() - e[iter][(i + 12) % 16].getMaxGradient();
	
			// Only a positive anisotropy sets a direction. If none does, maxDirection stays -1,
			// but checkValidity then fails, so -1 is never used as an index.
			if(anisotropy > maxAnisotropy[iter])
			{
				maxAnisotropy[iter] = anisotropy;
				maxDirection[iter] = i;
				width[iter] = e[iter][i].getFwhm() + e[iter][i + 8].getFwhm();
			}
		}
	
		IJ.write("Anisotropy: " + maxAnisotropy[iter] + "  Direction: " + maxDirection[iter] + "  Width: " + df.format(width[iter]) + "\n");
	
		// check fail conditions:
		//		* bail if anisotropy is less or equal than 5
		//		* bail if width is less than 2 pixels => too small
	
		if(!checkValidity(maxAnisotropy[iter], width[iter]))
		{
			// Only a failed first iteration aborts; a failed second one leaves the first selected.
			if(iter == 0)
			{
				IJ.write("Failed to trigger detection tresholds (width < 2 or anisotropy <= 5)\n\n");
	
				Toolkit.getDefaultToolkit().beep();
				throw new Exception();
			}
		}
		else
			nValid++;

		// after the second run, select the better iteration
		
		if(iter == 1)
		{
			int bestIter = 0;

			// nValid counts valid iterations; ties favour the second.
			if(nValid > 1) // both iterations found optimum width & anisotropy; choose one with better anisotropy
				bestIter = (maxAnisotropy[iter] >= maxAnisotropy[iter - 1]) ? 1 : 0;

			IJ.write("Selected iteration: " + (bestIter + 1) + " (anisotropy: " + maxAnisotropy[bestIter] + ", width: " + df.format(width[bestIter]) + ")\n");
	
			// return the object
			// for the last iteration, set the point
	
			int i1 = maxDirection[bestIter], i2 = (i1 + 8) % 16;
	
			// Edge points lie fwhm steps along each ray, e.g. fwhm 3.4 in direction (1, 0.5) gives
			// an offset of (3.4, 1.7).
			PointD p1 = new PointD(x + e[bestIter][i1].getFwhm() * x_coordinates[i1],
						 y + e[bestIter][i1].getFwhm() * y_coordinates[i1]);
			PointD p2 = new PointD(x + e[bestIter][i2].getFwhm() * x_coordinates[i2],
						 y + e[bestIter][i2].getFwhm() * y_coordinates[i2]);
	
			return new VesselPoint(x, y, e[bestIter][i1], 
											e[bestIter][i2], p1, p2, i1);
		}

		// E.g. a width of 7.6 gives 8. Width is at least 2 here, and Edge falls back to nAvg 1 for
		// rows shorter than 6.
		l = (int)(width[iter] + .5d); // set pixel length for second run to the rounded width (in pixels)
	}

	// unreachable
	return null;
}


protected boolean checkValidity(int anisotropy, double width)
{
	if(width < 2 || anisotropy <= 5)
		return false;

	return true;
}

	
protected int[] getPixels(ImageProcessor ip, int x, int y, 
	int length, double xincrement, double yincrement)
{
	int[] pixels = new int[length];
	
	// Offsets are truncated, so a 0.5 step revisits pixels: 0, 0, 1, 1, 2.
	for(int i = 0; i < length; i++)
		pixels[i] = ip.get(x + (int)(i * xincrement), y + (int)(i * yincrement));

	return pixels;
}


/**
 * The angle is in degrees; x and y components are scaled separately before recombining.
 */
private double pixelsToMicrometers(double pixels, double angle, double xc, double yc)
{
	angle = (2 * Math.PI) * angle / 360d;
	
	double dx = pixels * Math.cos(angle);
	double dy = pixels * Math.sin(angle);
	
	dx *= xc;
	dy *= yc;
	
	return Math.sqrt(dx * dx + dy * dy);
}


private double pixelsToMicrometers(PointD p1, PointD p2, double xc, double yc)
{
	double dx = p2.x - p1.x;
	double dy = p2.y - p1.y;
	
	dx *= xc;
	dy *= yc;

	return Math.sqrt(dx * dx + dy * dy);
}


protected VesselPoint validateDirection(VesselPoint p, VesselPoint reference)
{
	if(p == null)
		return null;
	
	// The direction difference wraps around 16 steps, e.g. 1 and 15 give 14, folded to 2. More
	// than 4 steps (90 degrees) apart turns p by 180 degrees to match the reference.
	int deltaDir = Math.abs(p.getDirection() - reference.getDirection());

	if(deltaDir > 8)
		deltaDir = 16 - deltaDir;

	if(deltaDir > 4)
	{
	p.swap180();
	IJ.write("SWAP 180 degrees - new dir: " + p.getDirection() + "\n");
	}

	return p;
}

}
