/** Computes the maximum gradient, maximum height and full width at half maximum of a row of pixels. */

public class Edge
{
	
protected int[] pixels;
protected int nAvg;
protected int maxGradient;
protected int maxHeight;
protected double fwhm;
		

/** Takes an array of pixels (ordered so that the darkest pixels are first) and an averaging number for smoothing. A detection is performed immediately. */

public Edge(int[] pixels, int nAvg)
{
	this.pixels = pixels;
	maxGradient = 0;
	maxHeight = 0;
	fwhm = 0.0;
	
	// The gradient compares pixels nAvg apart, so that span is limited to a third of the row.
	// Otherwise 2 is used for rows of six or more, and 1 for shorter rows.
	if(nAvg >= 1 && nAvg <= pixels.length / 3)
		this.nAvg = nAvg;
	else
	{
	if(pixels.length >= 6)
		this.nAvg = 2;
	else
		this.nAvg = 1;
	}
	
	detect();
}


/** Returns the maximum gradient. */

public int getMaxGradient()
{
	return maxGradient;
}


/** Returns the maximum height. */

public int getMaxHeight()
{
	return maxHeight;
}


/** Returns the full width at half maximum. */

public double getFwhm()
{
	return fwhm;
}


/* Finds the bottom within the first fifth of the pixels, the top where the gradient stops rising, and interpolates the position of the half maximum. */

private void detect()
{
	int n = pixels.length;
	int bottom = 255;
	int top = 0;

	for(int i = 0, curGradient; i < n; i++)
	{
		// Only indices 0 to n/5 count toward the bottom, e.g. indices 0 to 2 for a row of 12.
		if(i <= n / 5 && pixels[i] < bottom)
			bottom = pixels[i];

		if(i >= nAvg)
		{
			curGradient = pixels[i] - pixels[i - nAvg];
	
			if(top == 0 && curGradient > maxGradient)
				maxGradient = curGradient;
	
			// The first non-rising step after a positive gradient marks the top.
			if(top == 0 && maxGradient > 0 && curGradient <= 0)
			{
				top = pixels[i];
				break;
			}
		}
	}

	if(top == 0)
		top = pixels[n - 1];

	maxHeight = top - bottom;
	
	int index, 
		halfMaximum = bottom + maxHeight / 2, 
		delta1, delta2;

	for(index = 0; pixels[index] < halfMaximum; index++)
	{ }

	if(index > 0)
	{
	delta1 = halfMaximum - pixels[index - 1];
	delta2 = pixels[index] - halfMaximum;

	// The result is an interpolated index, e.g. neighbours 10 and 20 at indices 4 and 5 with a
	// half maximum of 14 give 4 + 4/10 = 4.4.
	fwhm = (index - 1) + (double)delta1 / (double)(delta1 + delta2);
	}
	else
		fwhm = 0.0;
}

}
