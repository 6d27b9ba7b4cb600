import ij.ImagePlus;
import ij.ImageStack;

/** A subclass of ImagePlus that holds a reference back to its VesselStackWindow */

public class ImagePlusVW extends ImagePlus
{

protected VesselStackWindow vsw;
	
	
public ImagePlusVW(String title, ImageStack stack)
{
	super(title, stack);
}
	
	
public void setVSW(VesselStackWindow vsw)
{
	this.vsw = vsw;
}
	

/* undo the preprocessing and reset the manual markers of the window before the slice changes */

@Override
public synchronized void setSlice(int index)
{
	// vsw stays null until setVSW is called; until then only the superclass runs.
	if(vsw != null)
	{
	vsw.undoPreprocess();
	vsw.resetManual();
	}

	super.setSlice(index);
}

}
