import ij.IJ;
import ij.ImageStack;
import ij.io.OpenDialog;
import ij.plugin.AVI_Reader;
import ij.plugin.PlugIn;

/** The plug-in that ImageJ starts from Plugins > Vessel Width: opens an AVI movie in a VesselStackWindow. */

public class Vessel_Width implements PlugIn
{

/** Takes the movie's path as arg, or as "open=" in the macro options; otherwise asks for it. */

public void run(String arg)
{
	OpenDialog od = new OpenDialog("Open AVI movie", arg);
	String fileName = od.getFileName();
	if(fileName == null)
		return;

	// Save and Find Next read and write vessel_width-output.txt in ImageJ's current directory.
	OpenDialog.setDefaultDirectory(od.getDirectory());

	// All frames in memory as 8-bit grey, since preprocessing works on the frame's byte array.
	AVI_Reader reader = new AVI_Reader();
	ImageStack stack = reader.makeStack(od.getPath(), 1, 0, false, true, false);
	if(stack == null)
	{
		IJ.error("Vessel Width", reader.getErrorText());
		return;
	}

	ImagePlusVW imp = new ImagePlusVW(fileName, stack);
	VesselCanvas canvas = new VesselCanvas(imp);
	VesselStackWindow window = new VesselStackWindow(imp, canvas);
	imp.setVSW(window);
}

}
