import ij.IJ;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Wrapper class for the plugin-configuration file
 */
public class VWSettings {

	/**
	 * default values for x- and y-axis-pixel-calibration
	 */
	protected double x_cal=1.469102;
	protected double y_cal=1.341887;

	/**
	 * default value for the median-filter radius
	 */
	protected int median_r=1;

	/**
	 * saving errors when reading in the config-file
	 */
	protected String error="";

	/**
	 * flag for determining if the config-file was created
	 */
	protected boolean created=false;

	/**
	 * The constructor never throws on a bad or missing file; the message is kept, and an empty
	 * message means success.
	 */
	public VWSettings(){
		error=load();
	}

	/**
	 * return if there was an error
	 * 
	 * @return error-flag, true if an error occurred, false if not
	 */
	public boolean hasError(){
		return error.length()>0;
	}

	public String getError(){
		return error;
	}

	public double getX(){
		return x_cal;
	}

	public double getY(){
		return y_cal;
	}

	public int getR(){
		return median_r;
	}

	public boolean wasCreated(){
		return created;
	}

	/**
	 * load the configuration from xml-file
	 * 
	 * @return empty String, if everything is ok, else the error message
	 */
	private String load(){
		String fileName="vessel_width-config.txt";
		String pluginDir=IJ.getDirectory("plugins");
		// The path is joined without adding a separator, so the plugins directory string must end
		// with one.
		File F=new File(pluginDir+fileName);

		// A missing file is written with the current defaults, and those defaults are also the
		// values used this run. created is set only if the write succeeds.
		boolean createDefault=!F.exists();
		if(createDefault){
			/*
			 * config file does not exist => create it with default values
			 */
			try {
				BufferedWriter out=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pluginDir+fileName,false)));
				out.write("<?xml version=\"1.0\"?>\r\n");
				out.write("<config>\r\n");
				out.write("  <x-calibration>"+x_cal+"</x-calibration>");					out.write("  <!-- width of one pixel in micrometers [0.1 - 2.5] -->\r\n");
				out.write("  <y-calibration>"+y_cal+"</y-calibration>");					out.write("  <!-- height of one pixel in micrometers [0.1 - 2.5] -->\r\n");
				out.write("  <median-filter-radius>"+median_r+"</median-filter-radius>");	out.write("  <!-- median filter radius [1|2] -->\r\n");
				out.write("</config>\r\n");
				out.close();

				created=true;
			}
			catch (IOException ioe) {
				return ioe.toString();	
			}
		}
		else{
			/*
			 * config file exists => read out parameters for filter radius and x+y-calibration
			 */

			// open file
			String config="";
			try(BufferedReader in=new BufferedReader (new InputStreamReader(new FileInputStream(pluginDir+fileName)))){

				// read out the whole file
				String str=in.readLine();
				while (str!=null){
					// Lines are joined without separators; extraction depends only on the tag
					// names, not on line breaks.
					config+=str;
					str=in.readLine();
				}	    	    
			}
			catch (IOException ioe) {
				return ioe.toString();
			}

			// parse the string to extract the values
			try{

				String param;
				param=extractParameter(config,"x-calibration");
				if(param.length()>0){
					double x=Double.parseDouble(param);
					// Both bounds are exclusive, so 0.1 and 2.5 themselves are rejected.
					// Out-of-range values silently keep the default.
					if(x>0.1 && x<2.5)
						x_cal=x;
				}

				param=extractParameter(config,"y-calibration");
				if(param.length()>0){
					double y=Double.parseDouble(param);
					if(y>0.1 && y<2.5)
						y_cal=y;
				}

				param=extractParameter(config,"median-filter-radius");
				if(param.length()>0){
					int r=Integer.parseInt(param);
					if(r==1||r==2)
						median_r=r;
				}

			}catch(NumberFormatException nfe) {
				// A non-numeric value stops parsing; values accepted before it stay applied.
				return nfe.toString();
			}

		}

		return "";
	}

	protected String extractParameter(String src, String name)
	{
		int start=src.indexOf(name);
		// The second occurrence of the name is the closing tag. For
		// "<x-calibration>1.2</x-calibration>", the +1 skips the '>' and end-2 drops the "</". A
		// missing or unclosed tag makes the bounds fail, so "" is returned.
		int end=src.indexOf(name,start+1);
		try{
			String value=src.substring(start+name.length()+1,end-2);
			return value.trim();
		}catch(IndexOutOfBoundsException ioobe){
			return "";
		}
	}

}
