/** Fits a line to a set of 2D points with the Linear Least Squares Fit algorithm, using the Multiple Local Least Squares approach to discard outliers.
 *
 * This class allows to calculate the minimum distance to all the points used for fitting the line.
 *
 * The algorithm checks if there is a subset of the fitted points with a residual which is sufficiently smaller than that of the entire set. This works well in case of obvious outliers which are few in number as compared to the number of points belonging to the line.
 * */

public class FittedLine
{
	
protected PointD[] points;
protected int n;
protected boolean swapped;
protected double a, b;
protected double residual;


/** Takes an array of points. At least two non-colocalized points are required. A fit is performed immediately.
*/

public FittedLine(PointD[] pts)
{
	points = pts;
	n = pts.length;
	swapped = false;
	residual = -1.0;
	fit();
}


/** Returns the total residual, the sum of the perpendicular distances of the fitted points to the line. If no residual is stored, it is calculated first.
 * @see #calcResidual(PointD[])
 */

public double getResidual()
{
	// -1.0 marks a residual that has not been stored; fit() always replaces it.
	if(residual == -1.0)
		return calcResidual(points);

	return residual;
}


/** Returns whether the line is swapped or not. A swapped line is expressed as x = a * y + b instead of y = a * x + b, which suits nearly vertical lines; a vertical line then has a = 0.
 */

public boolean isSwapped()
{
	return swapped;
}


/** Returns the slope a. Note that if the return value of isSwapped() is true, the slope refers to x = a * y + b, so that a vertical line gives a = 0.
 */

public double getGradient()
{
	return a;
}


/** Returns the constant b of the fitted line expression.
 */

public double getConstant()
{
	return b;
}


/** Returns the number of points the line fit is based upon. Note that this number may be smaller than the number of points passed to the constructor, as outliers are discarded.
 * @see #getResidual()
 */

public int getN()
{
	return n;
}


/** Calculates the minimum distance to a point. If the fit is swapped, the swapped expression x = a * y + b is used, otherwise the common line expression y = a * x + b allows to compute the distance.
 */

public double minDistanceTo(PointD p)
{
	// Distance is |a*x - y + b| / sqrt(a*a + 1), with x and y exchanged when swapped, e.g. a = 0,
	// b = 2 and point (5, 5) give 3.
	double denominator = Math.sqrt(a * a + 1);

	if(!swapped)
	{
		return Math.abs(a * p.x - p.y + b) / denominator;
	}
	else
	{
		return Math.abs(p.x - a * p.y - b) / denominator;
	}
}


/** Returns the angle of the line in degrees, ranging from 0 to 180.
 */

public double getAngle()
{
	double angle;

	// An angle of 0 is vertical and 90 is horizontal, e.g. an unswapped a = 1 gives 45.
	if(swapped)
		angle = Math.atan(a);
	else
		angle = Math.PI / 2 - Math.atan(a); // (-pi/2, pi/2) to (pi, 0)

	angle *= 180d / Math.PI;

	if(angle < 0)
		angle += 180;

	return angle;
}


/** Returns the difference angle, which is the amount the current line would have to be rotated so that it matched line l (as closely as possible). The difference angle may be up to +/-90 degrees.
 */

public double getAngleDifference(FittedLine l)
{
	double diff = getAngle() - l.getAngle();

	// Folds the difference into -90..90, e.g. 170 - 10 = 160 becomes -20.
	if(Math.abs(diff) > 90)
	{
		if(diff < 0)
			diff = 180 + diff;
		else
			diff = diff - 180;
	}

	return diff;
}


/** Returns the point on the line at the fitted point with the smallest x coordinate (y coordinate, if swapped).
 */

public PointD getStart()
{
	PointD p = new PointD();
	double min = Double.MAX_VALUE;
	int minindex = 0;
	
	for(int i = 0; i < n; i++)
	{
		if(!swapped)
		{
			if(points[i].x < min)
			{
				min = points[i].x;
				minindex = i;
			}
		}
		else
		{
			if(points[i].y < min)
			{
				min = points[i].y;
				minindex = i;
			}
		}
	}
	
	// The returned point lies on the line, not on the fitted point.
	if(!swapped)
	{
		p.x = points[minindex].x;
		p.y = a * p.x + b;
	}
	else
	{
		p.y = points[minindex].y;
		p.x = a * p.y + b;
	}

	return p;
}


/** Returns the point on the line at the fitted point with the largest x coordinate (y coordinate, if swapped).
 */

public PointD getEnd()
{
	PointD p = new PointD();
	double max = 0;
	int maxindex = 0;
	
	for(int i = 0; i < n; i++)
	{
		if(!swapped)
		{
			if(points[i].x > max)
			{
				max = points[i].x;
				maxindex = i;
			}
		}
		else
		{
			if(points[i].y > max)
			{
				max = points[i].y;
				maxindex = i;
			}
		}
	}
	
	if(!swapped)
	{
		p.x = points[maxindex].x;
		p.y = a * p.x + b;
	}
	else
	{
		p.y = points[maxindex].y;
		p.x = a * p.y + b;
	}

	return p;
}
			

/* Multiple Local Least Squares: Any point is checked if leaving it out of the fitting process creates a fit which yields a residual which is smaller by more than a factor of 2. If that is the case, then that point is discarded. The process is repeated while this condition holds, at most until half of the points are discarded or two points remain. The algorithm stops earlier if the residual is zero. */

private void fit()
{
	residual = llsf(points);
	
	if(residual == 0)
		return;

	int originaln = n;
	double minresidual = Double.MAX_VALUE, r;
	int minindex = -1;
	
	// At most half of the points are dropped, e.g. 10 points stop at 5.
	while(n > originaln / 2 && n > 2)
	{
		for(int i = 0; i < n; i++)
		{
			// Each trial fit overwrites a, b and swapped, so the fit is recomputed after the loop.
			r = llsf(createSubSet(points, i));
			
			if(r < minresidual)
			{
				minresidual = r;
				minindex = i;
			}
		}
		
		// A point is only dropped when leaving it out at least halves the residual.
		if(minresidual < residual / 2)
		{
			points = createSubSet(points, minindex);
			n = points.length;
			residual = llsf(points);
		}
		else
			break;
	}
	
	residual = llsf(points);
}


/* Returns a copy of p without the point at index omit. */

protected PointD[] createSubSet(PointD[] p, int omit)
{
	PointD[] omitted = new PointD[p.length - 1];
	int index = 0;
	
	for(int i = 0; i < p.length; i++)
	{
		if(i != omit)
			omitted[index++] = p[i];
	}
	
	return omitted;
}


/* Fits y = a * x + b and x = a * y + b, keeps the one with the smaller residual and returns that residual. */

protected double llsf(PointD[] pts)
{
	double sigmax = 0, sigmax2 = 0, sigmay = 0, sigmay2 = 0, sigmaxy = 0;

	for(int i = 0; i < pts.length; i++)
	{
		sigmax += pts[i].x;
		sigmax2 += pts[i].x * pts[i].x;
		sigmay += pts[i].y;
		sigmay2 += pts[i].y * pts[i].y;
		sigmaxy += pts[i].x * pts[i].y;
	}
	
	// n * sum(x²) equals (sum x)² only when all x are equal. A zero denominatorx therefore means a
	// vertical set that needs the swapped form, and both denominators zero means all points
	// coincide.
	double numerator = sigmay * sigmax - pts.length * sigmaxy;
	double denominatorx = sigmax * sigmax - pts.length * sigmax2;
	double denominatory = sigmay * sigmay - pts.length * sigmay2;
	
	if(denominatorx == 0 && denominatory == 0)
	{
		swapped = false;
		a = 0;
		b = 0;
	}
	else if(denominatorx == 0)
	{
		swapped = true;
		a = numerator / denominatory;
		b = (sigmay * sigmaxy - sigmax * sigmay2) / denominatory;
	}
	else
	{
		if(denominatory != 0)
		{
			double r1, temp_a, temp_b, r2;

			swapped = false;
			a = numerator / denominatorx;
			b = (sigmax * sigmaxy - sigmay * sigmax2) / denominatorx;
			
			r1 = calcResidual(pts);
			
			temp_a = a;
			temp_b = b;
			swapped = true;
			a = numerator / denominatory;
			b = (sigmay * sigmaxy - sigmax * sigmay2) / denominatory;
			
			r2 = calcResidual(pts);
			
			// On equal residuals the swapped form is kept.
			if(r1 < r2)
			{
				swapped = false;
				a = temp_a;
				b = temp_b;
				return r1;
			}
			else
			{
				swapped = true;
				return r2;
			}
		}
		else
		{
			swapped = false;
			a = numerator / denominatorx;
			b = (sigmax * sigmaxy - sigmay * sigmax2) / denominatorx;
		}
	}
	
	return calcResidual(pts);
}


/**
 * Sums the distances of the given points to the line, so each trial line is scored against the
 * points it was fitted to.
 */
protected double calcResidual(PointD[] pts)
{
	double r = 0;

	for(int i = 0; i < pts.length; i++)
		r += minDistanceTo(pts[i]);

	return r;
}

}
