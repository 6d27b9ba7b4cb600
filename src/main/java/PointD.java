import java.awt.Point;
import java.awt.geom.Point2D;

/** A point with double coordinates, which can be rounded to a java.awt.Point. */

public class PointD extends Point2D.Double
{

public PointD()
{
	super();
}


public PointD(double x, double y)
{
	super(x, y);
}


/** Returns the point rounded half up, e.g. (2.5, 3.4) gives (3, 3). */

public Point toPoint()
{
	return new Point((int)(x + .5d), (int)(y + .5d));
}

}
