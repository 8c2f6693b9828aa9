package de.weltalin.gisopillar.leafit;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Class includes several global functions for calculations or file operations.
 */
public class Helpers {
	
	/**
	 * Returns a nicely formatted string object containing the actual date and/or time.
	 * 
	 * @param pattern Format of the date
	 * @return Actual date and/or time as nicely formatted string
	 */
	public static String getDate(String pattern) {
		Calendar c = Calendar.getInstance();
		// The pattern is applied with the default locale. An invalid pattern throws
		// IllegalArgumentException.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(c.getTime());
	}
	

	/**
	 * Checks given values against values in constants class.
	 * Updates constants for display height and width when they do not match. 
	 * Also updates the view constants if a photo width is already known.
	 * 
	 * @param width Width of screen in pixels
	 * @param height Height of screen in pixels
	 */
	public static void checkDisplayMetrics(int width, int height) {
		// Check if display dimensions have changed
		if ((Constants.DISPLAYWIDTH != width) || (Constants.DISPLAYHEIGHT != height)) {
			// Set global values for display constants
			Constants.DISPLAYWIDTH = width;
			// The view constants are only recomputed when the display size actually changed.
			Constants.DISPLAYHEIGHT = height;
			// Update view dimensions for camera preview and photo
			if (Constants.PHOTOWIDTH != 0) {
				// A PHOTOWIDTH of 0 means no photo size is known yet. updateViewConstants()
				// divides by the photo dimensions, so it must not run in that case.
				updateViewConstants();
			}
		}	
	}
	
	
	/**
	 * Updates the view size constants for photo and camera preview after changes in dimension
	 * of picture or screen.
	 * 
	 * Note: VIEWWIDTH and VIEWHEIGHT are set equals to scaled DISPLAYWIDTH and DISPLAYHEIGHT
	 * depending on the picture dimensions. The view parameter always keep the aspect ratio of 
	 * picture or preview.
	 */
	public static void updateViewConstants() {
		// Check available dimension on screen
		if (Constants.DISPLAYWIDTH > Constants.DISPLAYHEIGHT) {
			// Work with full width of screen as long as view keeps the ratio
			if ((float) Constants.PHOTOWIDTH / Constants.PHOTOHEIGHT >= (float) Constants.DISPLAYWIDTH / Constants.DISPLAYHEIGHT) {
				// In landscape, one view side always equals the matching display side, and the
				// other is derived from the photo ratio using integer arithmetic.
				Constants.VIEWWIDTH = Constants.DISPLAYWIDTH;
				Constants.VIEWHEIGHT = (Constants.DISPLAYWIDTH * Constants.PHOTOHEIGHT / Constants.PHOTOWIDTH);
			} else {
				// For example, a 1920x1080 display with a 4000x3000 photo ends here with a view of
				// 1080 * 4000 / 3000 = 1440 by 1080.
				Constants.VIEWWIDTH = (Constants.DISPLAYHEIGHT * Constants.PHOTOWIDTH / Constants.PHOTOHEIGHT);
				Constants.VIEWHEIGHT = Constants.DISPLAYHEIGHT;
			}	
		} else {
			// Work with full height of screen as long as view keeps the ratio
			if ((float) Constants.PHOTOHEIGHT / Constants.PHOTOWIDTH <= (float) Constants.DISPLAYWIDTH / Constants.DISPLAYHEIGHT) {
				// In portrait the constants describe the photo before rotation. showPhoto() scales
				// to VIEWHEIGHT x VIEWWIDTH and then rotates by 90 degrees.
				Constants.VIEWWIDTH = (Constants.DISPLAYHEIGHT * Constants.PHOTOHEIGHT / Constants.PHOTOWIDTH);
				Constants.VIEWHEIGHT = Constants.DISPLAYHEIGHT;
			} else {
				// For example, a 1080x1920 display with a 4000x3000 photo ends here with VIEWWIDTH
				// 1080 and VIEWHEIGHT 1080 * 4000 / 3000 = 1440. After rotation, that photo is
				// shown 1080 wide and 1440 high.
				Constants.VIEWWIDTH = Constants.DISPLAYWIDTH;
				Constants.VIEWHEIGHT = (Constants.DISPLAYWIDTH * Constants.PHOTOWIDTH / Constants.PHOTOHEIGHT);
			}		
		}
	}
	
	
	/**
	 * Creates a directory for leaves pictures if not already exists.
	 * Saves path of new directory in constant if successful.
	 * 
	 * @return  Returns true if folder was successfully created or if it already existed, false otherwise.
	 */
	public static boolean createAppFolder() {
		boolean result = true;
		// Folder on external storage
		File folder = new File(Environment.getExternalStorageDirectory() + "/" + Constants.APP_NAME);
		// Create folder if it doesn't exist
		if (!folder.exists()) {
			// mkdir() creates only the last path element. If it fails, APPFOLDERPATH keeps
			// whatever value it had before.
			if (folder.mkdir()) {
				// Set global APPFOLDERPATH when folder creation was successful
				Constants.APPFOLDERPATH = folder.getPath();
			} else {
				result = false;
			}
		} else {
			// Set global folder path also when folder already existed
			Constants.APPFOLDERPATH = folder.getPath();
		}
		return result;
	}
	
	
	/**
	 * Saves photo data to a jpg file in the specified folder.
	 * Name is the date and time.
	 * 
	 * @param folderpath Folder path
	 * @param data Data of photo for storing into file
	 * 
	 * @return Filepath of the new jpg file, null if writing failed
	 */
	public static String saveDataToNewJpg(String folderpath, byte[] data) {
		// The name has a resolution of one second, so two photos saved within the same second get
		// the same path and the second replaces the first.
		String name = Helpers.getDate("yyyy-MM-dd_HH-mm-ss");
		String filepath = folderpath + "/" + name + ".jpg";
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(filepath);
			fos.write(data);
			fos.close();
			// PHOTONAME is set only after the write and close have succeeded.
			Constants.PHOTONAME = name;
		} catch (IOException e) {
			ErrorLog.addEntry("Helpers: Exception caused by saveDataToNewJpg()! Couldn't write data!");
			Log.e(Constants.APP_NAME, "Helpers: Exception caused by saveDataToNewJpg()! Couldn't write data!");
			e.printStackTrace();
			// Callers treat null as the failure signal. The reason is only logged here.
			filepath = null;
		}
		return filepath;
	}
	
	
	/**
	 * Saves bitmap to a png file in the same location as the given original file.
	 * The given ending is cut from the filepath and replaced by the new ending plus ".png".
	 * 
	 * @param bmp Bitmap for storing into file
	 * @param filepath Filepath of the original file
	 * @param end New ending appended to the filepath
	 * @param finaltype Ending that is removed from the filepath
	 * @return Filepath of new image file, null if saving failed
	 */
	public static String savePngFromExistingFile(Bitmap bmp, String filepath, String end, String finaltype) {
		// Get path without or with reduced ending
		String new_filepath = filepath.substring(0, (filepath.length() - finaltype.length()));
		// Append actual ending
		new_filepath = new_filepath + end + ".png";
		
		// Write data to png file
		FileOutputStream fos;
		// new_filepath is fixed at this point. For example, filepath "/a/x.jpg" with finaltype
		// ".jpg" and end "_mask" gives "/a/x_mask.png". A finaltype longer than filepath makes
		// substring() throw before reaching here.
		try {
			// Prepare png
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
			// Configure fileoutputstream and save png 
			fos = new FileOutputStream(new_filepath);
			fos.write(bytes.toByteArray());
			fos.close();
			bytes.close();
		} catch (IOException e) {
			ErrorLog.addEntry("Helpers: Exception caused by savePngFromExistingFile()! Couldn't save photo " + end + " to png!");
			Log.e(Constants.APP_NAME, "Helpers: Exception caused by savePngFromExistingFile()! Couldn't save photo " + end + " to png!\"");
			e.printStackTrace();
			new_filepath = null;
		}
		return new_filepath;
	}
	
	
	/**
	 * Opens a photo stored at specified filepath as a mutable bitmap with alpha channel.
	 * 
	 * @param filepath Path of photo including filename
	 * @return Photo as a bitmap
	 */
	public static Bitmap openPhoto(String filepath) {
		// Picture processing
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Make sure that bitmap can be modified
		options.inMutable = true;
		// Load picture
		Bitmap photo = BitmapFactory.decodeFile(filepath, options);
		// Creates a new alpha layer for possible fillings and editings
		if (photo != null) {
			if (!photo.hasAlpha()) {
				// The alpha channel is switched on so that later edits can write transparent
				// pixels into the mutable bitmap.
				photo.setHasAlpha(true);
			}
		}
		return photo;
	}
	

	/**
	 * Shows photo stored at specified path, scaled to the view constants.
	 * In portrait orientation the scaled photo is rotated by 90 degrees.
	 * 
	 * @param imgView View for showing the photo
	 * @param filepath Path to the photo
	 * @param orientation Orientation of the screen
	 */
	public static void showPhoto(ImageView imgView, String filepath, int orientation) {
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// A failed decode, or a zero view size, surfaces as an exception inside this try. It
			// is caught below and only logged, so the view keeps its previous image.
			try {	
				// Scale Bitmap to total screen size (height and width)
				Bitmap sbmp = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(filepath), Constants.VIEWHEIGHT, Constants.VIEWWIDTH, false);
				// Rotates picture by 90 degrees
				Matrix rotated = new Matrix();			
				// The bitmap is scaled to VIEWHEIGHT x VIEWWIDTH first, so after this quarter turn
				// it covers VIEWWIDTH x VIEWHEIGHT.
				rotated.postRotate(90);			
				// Recreates bitmap with rotating results and loads it to view
				imgView.setImageBitmap(Bitmap.createBitmap(sbmp, 0, 0, sbmp.getWidth(), sbmp.getHeight(), rotated, false));
				// Remove scaled Bitmap from memory
				sbmp.recycle();
			} catch (Exception e) {
				ErrorLog.addEntry("Helpers: Exception caused by showPhoto()! Couldn't decode filepath " + filepath + "!");
				Log.e(Constants.APP_NAME, "Helpers: Exception caused by showPhoto()! Couldn't decode filepath " + filepath + "!");
				e.printStackTrace();
			}
		} else {
			// In landscape the photo is only scaled, not rotated.
			try {
				// Set scaled photo into view
				imgView.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(filepath), 
						Constants.VIEWWIDTH, Constants.VIEWHEIGHT, false));
			} catch (Exception e) {
				ErrorLog.addEntry("Helpers: Exception caused by showPhoto()! Couldn't decode filepath " + filepath + "!");
				Log.e(Constants.APP_NAME, "Helpers: Exception caused by showPhoto()! Couldn't decode filepath " + filepath + "!");
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Deletes file at specified path.
	 * @param filepath Filepath of file to be deleted
	 * @return Returns true if file was successfully deleted, false otherwise
	 */
	public static boolean deleteFile(String filepath) {
		File file = new File(filepath);
		// Returns false without throwing if the file does not exist or cannot be removed.
		return file.delete();
	}
}
