package de.weltalin.gisopillar.leafit;

import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This class helps to manage an errorlog for an app on the external storage of the device.<br>
 * If no file on the current date exists, a new file is created.<br>
 * The actual date and time are appended to the logged text.
 *
 */
public class ErrorLog
{
	/**
	 * Adds a new entry to the errorlog file. 
	 * @param text String with the text to be put out.
	 * @return boolean showing whter the operation was successfull.
	 */
	public static boolean addEntry( String text )
	{
		BufferedWriter buf;
		boolean written = false;
		// APPFOLDERPATH must be set first. mkdir creates only the last directory, so its parent
		// must exist, and if it fails nothing is logged.
		File folder = new File( Constants.APPFOLDERPATH );
		if( !folder.exists() )
		{
			if( folder.mkdir() )
			{
				Constants.APPFOLDERPATH = folder.getPath();
			}
			else
			{
				return written;
			}
		}
		String date = Helpers.getDate( "yyyy-MM-dd" );
		// One file per day. The device header is written only when that file is new.
		File logFile = new File( folder.getPath() + "/Errorlog_" + date + ".txt" );
		if( !logFile.exists() )
		{
			try
			{
				logFile.createNewFile();
		    	buf = new BufferedWriter( new FileWriter( logFile, true ) );
		    	buf.append( "Manufacturer: " + Build.MANUFACTURER + "\n" );
		    	buf.append( "Model: " + Build.MODEL + "\n" );
		    	buf.append( "Android version: " + Build.VERSION.RELEASE + "\n" );
		    	buf.append( "App version: 0.6\n" );
		    	buf.append( "Display size: " + Constants.DISPLAYWIDTH + " * " + Constants.DISPLAYHEIGHT + "\n" );
		    	// Values other than portrait and landscape write no orientation line.
		    	if( Constants.DEFAULTORIENTATION == Configuration.ORIENTATION_PORTRAIT)
		    	{
		    		buf.append( "Default orientation: Portrait\n" );
		    	}
		    	else if( Constants.DEFAULTORIENTATION == Configuration.ORIENTATION_LANDSCAPE)
		    	{
		    		buf.append( "Default orientation: Landscape\n" );
		    	}
		    	buf.append( "Photo size: " + Constants.PHOTOWIDTH + " * " + Constants.PHOTOHEIGHT + "\n" );
		    	buf.append( "View size: " + Constants.VIEWWIDTH + " * " + Constants.VIEWHEIGHT + "\n" );
		    	buf.close();
			}
			catch( IOException e )
			{
				// A failed header does not stop the entry below from being attempted.
				Log.e( Constants.APP_NAME , "ErrorLog: Error creating new log file!" );
				e.printStackTrace();
			}
		}
		date = Helpers.getDate( "yyyy-MM-dd HH:mm:ss" );
		try
		{
			// Opened in append mode, so earlier entries stay.
			buf = new BufferedWriter( new FileWriter( logFile, true ) );
			buf.append( date + ": " + text );
			buf.newLine();
			buf.close();
			// True only once the entry is written and closed.
			written = true;
	    }
	    catch( IOException e )
	    {
	    	Log.e( Constants.APP_NAME , "ErrorLog: Error creating new entry!" );
	    	e.printStackTrace();
	    }
		return written;
	}
}
