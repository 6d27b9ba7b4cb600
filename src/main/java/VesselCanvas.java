import ij.ImagePlus;
import ij.gui.ImageCanvas;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Extended version of Fijis ImageCanvas with dedicated
 * support for drawing fitted lines, vesselpoints and
 * manual assigned vessel-edges with the same
 * zoom-level and pan-offsets
 */
public class VesselCanvas extends ImageCanvas{

	protected VesselPoint[] vesselPoints;
	protected FittedLine[] fittedLines;
	protected int autoslice;

	protected int manualslice;
	protected PointD[] manualPoints;

	protected Point locate;
	protected boolean locatePre;
	protected boolean locateAutomatic;
	protected int locateslice;

	// constructor
	public VesselCanvas(ImagePlus imp){
		super(imp);
		manualPoints=new PointD[2];
		autoslice=-1;
		manualslice=-1;
		locateslice=-1;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	////// paint overview
	/////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void paint(Graphics g){
		super.paint(g);

		int currentslice=imp.getCurrentSlice();

		// draw automatic relevant lines and edge-points (on the automatic relevant slice)
		if(currentslice==autoslice){

			// lines
			g.setColor(Color.GREEN);
			int x1,y1,x2,y2;
			// The arrays are read only on autoslice, which stays -1 until setVessel supplies them.
			for(int i=0;i<fittedLines.length;i++){
				// The +0.5 moves to the pixel centre, so lines pass through the middle of each
				// pixel at any zoom.
				x1=screenXD(fittedLines[i].getStart().x+0.5);
				y1=screenYD(fittedLines[i].getStart().y+0.5);
				x2=screenXD(fittedLines[i].getEnd().x+0.5);
				y2=screenYD(fittedLines[i].getEnd().y+0.5);
				g.drawLine(x1,y1,x2,y2);
			}

			// edge-points
			g.setColor(Color.BLACK);
			for(int i=0;i<vesselPoints.length;i++){
				x1=screenXD(vesselPoints[i].getEdgePoint(0).x+0.5);
				y1=screenYD(vesselPoints[i].getEdgePoint(0).y+0.5);
				// A zero-length line draws a single pixel.
				g.drawLine(x1,y1,x1,y1);

				x1=screenXD(vesselPoints[i].getEdgePoint(1).x+0.5);
				y1=screenYD(vesselPoints[i].getEdgePoint(1).y+0.5);
				g.drawLine(x1,y1,x1,y1);
			}
		}

		// draw the manual assigned edges and the perpendiculars to the center-line
		if(currentslice==manualslice){

			g.setColor(new Color(255,64,0));

			if(manualPoints[0]!=null & manualPoints[1]!=null){
				// center-line
				int x1=screenXD(manualPoints[0].x);
				int y1=screenYD(manualPoints[0].y);
				int x2=screenXD(manualPoints[1].x);
				int y2=screenYD(manualPoints[1].y);
				g.drawLine(x1,y1,x2,y2);
				// perpendiculars
				boolean swap=false;
				double gradient;
				// The slope is taken over the longer axis so it stays within [-1, 1]. swap marks
				// it as dx/dy. For dx=10, dy=4 the slope is 0.4 with no swap; for dx=0, dy=5 it is
				// 0 with swap.
				if (Math.abs(y2-y1)<Math.abs(x2-x1))
					gradient=(double)(y2-y1)/(x2-x1);
				else {
					if (y2-y1==0) gradient=0.0;
					else { swap=true; gradient=(double)(x2-x1)/(y2-y1); }
				}
				// Perpendiculars are drawn at both ends, 12 screen pixels long.
				drawPerpendicular(g, manualPoints[0], gradient, swap, 12);
				drawPerpendicular(g, manualPoints[1], gradient, swap, 12);
			}

		}

		// mark pre-located vessel-point (on the pre-located slice)
		if(currentslice==locateslice){

			// set color dependent on automatic or manual location
			if(locateAutomatic)
				g.setColor(Color.GREEN);
			else
				g.setColor(new Color(255,64,0));
			
			// draw at current position
			g.drawOval(screenX(locate.x)-2, screenY(locate.y)-2, 4, 4);
		}

	}

	/*
	 * store vessel-points on a selected measurement-plane
	 */
	public void setVessel(int slice, VesselPoint[] points, FittedLine[] lines){
		autoslice=slice;
		vesselPoints=points;
		fittedLines=lines;
	}

	/*
	 * set a manual assigned edge on the choosen measurement-plane.
	 * return the actual calculated distance.
	 */
	public double setManualPoint(int slice, int index, PointD point){
		manualslice=slice;
		manualPoints[index]=point;
		// The distance is in image pixels and is returned only once both points are set; otherwise
		// 0. index must be 0 or 1.
		if(manualPoints[0]!=null&&manualPoints[1]!=null){
			return manualPoints[0].distance(manualPoints[1]);	
		}
		else{
			return 0.0;
		}

	}

	/*
	 * clear the array for the manual assigned edges
	 */
	public void clearManualPoints(){
		// manualslice is left as it is; paint simply finds no points to draw.
		for(int i=0;i<manualPoints.length;i++)
			manualPoints[i]=null;
	}

	/*
	 * convert a scaled point into an unscaled one,
	 * to get the location on the original image
	 */
	public PointD toOffscreen(Point p){
		return new PointD(offScreenXD(p.x), offScreenYD(p.y));
	}

	// move and zoom to a pre-located vessel-point
	public void ZoomToAndMark(Point poi, int magnification, boolean pre, boolean automatic) {

		// remember coordinates and in which manner they should be marked
		locateslice=imp.getCurrentSlice();
		locate=poi;
		locatePre=pre;
		locateAutomatic=automatic;
		
		// magnification is a percentage, so 400 becomes factor 4.
		magnification=magnification/100;
		// This is the source width visible at that factor, rounded up to fill the view. For
		// example, 501/4 gives 125, and 125*4 < 501, so the width becomes 126.
		int w = Math.round(dstWidth/magnification);
		if (w*magnification<dstWidth) w++;
		int h = Math.round(dstHeight/magnification);
		if (h*magnification<dstHeight) h++;
		Rectangle r = new Rectangle(poi.x-w/2,poi.y-h/2,w,h);
		// The rectangle is centred on poi, then shifted to lie inside the image.
		if (r.x<0) r.x = 0;
		if (r.y<0) r.y = 0;
		if (r.x+w>imageWidth) r.x = imageWidth-w;
		if (r.y+h>imageHeight) r.y = imageHeight-h;
		srcRect=r;
		setMagnification(magnification);

		// This repaints at once so the mark appears.
		Graphics g = getGraphics();
		update(g);
		g.dispose();
	}

	/**
	 * Helper method for paint
	 */
	protected void drawPerpendicular(Graphics g, PointD point, double gradient, boolean swap, int length) {
		int x1,y1,x2,y2;
		double x=screenXD(point.x);
		double y=screenYD(point.y);
		// One offset is fixed at length/2 and the other is scaled by the slope. This gives a
		// vector orthogonal to (slope, 1) when swapped, or to (1, slope) otherwise.
		if (swap) {
			x1=(int)(x+length/2+0.5);
			x2=(int)(x-length/2+0.5);
			y2=(int)(y+length/2*gradient+0.5);
			y1=(int)(y-length/2*gradient+0.5);
		}
		else {
			x1=(int)(x+length/2*gradient+0.5);
			x2=(int)(x-length/2*gradient+0.5);
			y2=(int)(y+length/2+0.5);
			y1=(int)(y-length/2+0.5);
		}
		g.drawLine(x1,y1,x2,y2);
	}	
}
