import java.awt.Point;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

/** Parses a set of measurements. It allows to specify a result file and an AVI file and offers random modifications of the data for the purpose of simulation.
 *
 * After construction, each measurement can be selected with the findFirst and findNext methods. The parser looks for the name of the AVI file and extracts the relevant data from the line of text. The following methods are available for data retrieval:
 *
 * - int getSlice(int n) gets the slice corresponding to a point
 * - Point getPOI(int n) gets a point of interest
 * - double getAngle(int n) gets an angle
 * - boolean isAutomatic(int n) returns true if the point had been detected automatically
 * - int getMagnification() gets the zoom level
 *
 * */

public class MeasurementParser
{

protected String rfn; // rfn: result file name
protected BufferedReader in;
protected String avi;
protected Random rand;
protected int[] slice;
protected Point[] poi;
protected double[] angle;
protected boolean[] automatic;
protected int magnification;

	
/** Takes the path to the file containing measurements and initializes the random number generator **/

public MeasurementParser(String resultfilename)
{
	this.rfn = resultfilename;
	
	slice = new int[2];
	poi = new Point[2];
	angle = new double[2];
	automatic = new boolean[2];
	
	rand = new Random(System.currentTimeMillis());
}


/** Takes an AVI file name. The first measurement including this name is selected. Returns true if the search was successful, otherwise false. If this method is already once called, it can be used to return to the beginning. */
	
public boolean findFirst(String avifilename)
{
	// The first character after trimming is dropped, and lines are matched on the rest.
	this.avi = avifilename.trim().substring(1);
	
	try
	{
		// Reopening the file restarts the search from its first line.
		if(in != null)
			in.close();
		
		in = new BufferedReader(new InputStreamReader(new FileInputStream(rfn)));
	}
	catch(FileNotFoundException fnfe)
	{
		in = null;
		return false;
	}
	catch(IOException ioe)
	{
		return false;
	}

	return findNext();
}


/** Searches the next measurement including the AVI file name handed over to findFirst. Returns true if another measurement could be found, otherwise false. */

public boolean findNext()
{
	String str;
	
	try
	{
	str = in.readLine();

	// A line matches if the name appears anywhere in it.
	while(str != null && str.indexOf(avi) == -1)
		str = in.readLine();

	if(str == null)
	{
		in.close();
		return false;
	}

	// Columns used: 3 zoom, 4 and 7 slices, 5 and 8 "x, y" points, 6 and 9 angles, 10 and 11 marks
	// starting with "automatic". Fewer than 12 columns, or a point without a comma, returns false.
	String[] tokens = str.split("\t");
	
	// A parse failure returns false but leaves values already read from this line stored.
	slice[0] = Integer.parseInt(tokens[4]);
	slice[1] = Integer.parseInt(tokens[7]);

	String[] poistr = tokens[5].split(",");
	// Only y is trimmed, so a space before x makes parseInt fail and the method return false.
	poi[0] = new Point(Integer.parseInt(poistr[0]), Integer.parseInt(poistr[1].trim()));
	poistr = tokens[8].split(",");
	poi[1] = new Point(Integer.parseInt(poistr[0]), Integer.parseInt(poistr[1].trim()));
	
	angle[0] = Double.parseDouble(tokens[6]);
	angle[1] = Double.parseDouble(tokens[9]);
	
	automatic[0] = tokens[10].startsWith("automatic");
	automatic[1] = tokens[11].startsWith("automatic");
	
	magnification = parseMagnification(tokens[3]);
	}
	catch(IOException ioe)
	{ return false; }
	catch(NumberFormatException nfe)
	{ return false; }
	catch(ArrayIndexOutOfBoundsException aioobe)
	{ return false; }
	
	return true;
}


/** Returns a specified slice (0, 1). */

public int getSlice(int n)
{
	// Indices other than 0 and 1 return a sentinel instead of throwing.
	if(n < 0 || n > 1)
		return -1;

	return slice[n];
}


/** Returns a specified POI (0, 1). */

public Point getPOI(int n)
{
	if(n < 0 || n > 1)
		return null;

	return poi[n];
}


/** Returns a specified vessel angle (0, 1). */

public double getAngle(int n)
{
	if(n < 0 || n > 1)
		return Double.MAX_VALUE;

	return angle[n];
}


/** Returns true if a specified line (0, 1) was automatically detected. */

public boolean isAutomatic(int n)
{
	if(n < 0 || n > 1)
		return false;

	return automatic[n];
}


/** Returns the zoom level. */

public int getMagnification()
{
	return magnification;
}


/** Returns a modified POI for simulation. Accepts the line's number (0, 1), a maximum parallel distance and a maximum perpendicular distance. */

public Point getModifiedPOI(int n, int maxParallel, int maxPerpendicular)
{
	if(n < 0 || n > 1)
		return null;

	// Converts degrees to radians. nextInt(2 * max + 1) - max is uniform in -max..max, e.g. -3..3
	// for 3; a negative max makes nextInt throw.
	double radAngle = angle[n] / 360d * 2d * Math.PI;
	int parallel = rand.nextInt(2 * maxParallel + 1) - maxParallel;
	int perpendicular = rand.nextInt(2 * maxPerpendicular + 1) - maxPerpendicular;

	Point p = new Point();
	// At angle 0 the parallel offset moves y and the perpendicular offset moves x; the int cast
	// truncates toward zero.
	p.x = poi[n].x + (int)(Math.sin(radAngle) * parallel + 
		Math.cos(radAngle) * perpendicular);
	p.y = poi[n].y + (int)(Math.cos(radAngle) * parallel -
		Math.sin(radAngle) * perpendicular);

	return p;
}


/* Reads the zoom level from a trailing "(...)" of the string, dropping its last character; defaults to 100. */

protected int parseMagnification(String s)
{
	int zoom = 100;
	
	int zindex = s.lastIndexOf(")");

	// Only a ")" as the last character is read, and the character before it is dropped, so a
	// trailing "(150x)" yields 150. Without "(", lastIndexOf gives -1 and parsing starts at 0. A
	// non-number throws NumberFormatException, which findNext turns into false.
	if(zindex == s.length() - 1)
	{
	String sub = s.substring(s.lastIndexOf("(") + 1, zindex - 1);
	zoom = Integer.parseInt(sub);
	}

	return zoom;
}

}
