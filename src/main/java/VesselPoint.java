import java.awt.Point;

/**
 * Wrapper class to store a point and some attributes of a vessel
 */
public class VesselPoint {

	/**
	 * Array with unit-vectors for the edge-masks
	 */
	protected double x_coordinates[] =
		{1.0, 1.0, 1.0, 0.5, 0.0, -0.5, -1.0, -1.0,
				-1.0, -1.0, -1.0, -0.5,  0.0, 0.5, 1.0, 1.0};
	/**
	 * There are 16 direction indices, always used modulo 16. Index 0 points along +x, 4 along +y,
	 * 8 along -x. The entries lie on a square, not on a unit circle.
	 */
	protected double y_coordinates[] =
				{0.0, 0.5, 1.0, 1.0, 1.0,  1.0,  1.0,  0.5, 
				0.0, -0.5, -1.0, -1.0, -1.0, -1.0, -1.0, -0.5};


	/**
	 * a vesselpoint is centered around 2 neighbouring pixels
	 */
	protected Point origin;

	/**
	 * a vesselpoint has two edges (starting on each of the centering pixels)
	 */
	protected Edge[] edges;

	/**
	 * every edge has an edgepoint
	 */
	protected PointD[] edgePoints; // two edge points

	/**
	 * the direction of this vesselpoint
	 */
	protected int direction;


	// Constructor
	public VesselPoint(int x, int y, Edge edge1, Edge edge2, PointD point1, PointD point2, int dir){

		origin=new Point(x,y); // point between two pixels

		edges=new Edge[2];
		edges[0]=edge1;
		edges[1]=edge2;

		edgePoints=new PointD[2];
		edgePoints[0]=point1;
		edgePoints[1]=point2;

		direction=dir;
	}


	public Point getOrigin(){
		return origin;
	}
	public Edge getEdge(int n){
		// Indices other than 0 and 1 return null instead of throwing.
		if(n<0||n>1)
			return null;
		else
			return edges[n];
	}
	public PointD getEdgePoint(int n){
		if(n<0||n>1)
			return null;
		else
			return edgePoints[n];
	}

	public PointD getCenterPoint(){
		return new PointD((edgePoints[0].x+edgePoints[1].x)/2.0,(edgePoints[0].y+edgePoints[1].y)/2.0);
	}

	public int getDirection(){
		return direction;
	}

	// calculate one adjacent pixel near the vessel with given direction
	public Point getAdjacentCenterPoint(boolean dir){
		int vesseldirection;
		if(dir)
			vesseldirection=(direction+4)%16;
		else
			vesseldirection=(direction+12)%16;
		
		Point pt=getCenterPoint().toPoint();
		pt.x=(int)(pt.x+x_coordinates[vesseldirection]);
		pt.y=(int)(pt.y+y_coordinates[vesseldirection]);
		return pt;
	}


	// rotation of 180 degrees to get the second part of the calculation-line
	public int swap180(){
		// Adding 8 is a half turn. Edges and edge points are swapped as well, so index 0 stays
		// matched with the new direction.
		direction=(direction+8)%16;

		Edge etemp=edges[1];
		edges[1]=edges[0];
		edges[0]=etemp;

		PointD ptemp=edgePoints[1];
		edgePoints[1]=edgePoints[0];
		edgePoints[0]=ptemp;

		return direction;
	}



}
