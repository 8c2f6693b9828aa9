package de.weltalin.gisopillar.leafit;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Object Area, implements functionalities to calculate the leaf area and to
 * calculate the area from the overall lenght of a leaf.
 * 
 */
public class Area {

	private int areaPixelsLeaf;
	private int areaPixelsReference;
	private double pixelLength;
	private String newFilepath;

	/**
	 * Calculate the area of a leaf by searching for the leaf border and filling
	 * the leaf area with a predefined colour. By counting the pixels of the
	 * leaf area, the leaf area can be calculated.
	 * 
	 * @param filepath path of the photo containing the leaf border
	 * @param areaReference bottom right corner of the reference area
	 * @param methodSize 1 if a reference area is used
	 * @param debugging write detailed entries to the error log
	 * @return error string for user output
	 */
	public String calculateArea(String filepath, float[] areaReference,
			int methodSize, boolean debugging) {

		String error = null;
		Bitmap photo = Helpers.openPhoto(filepath);

		// Check if photo is loaded correctly
		if (photo == null) {
			error = "calculateArea: Couldn't load photo!";
			ErrorLog.addEntry("calculateArea: photo == null!");
			Log.e(Constants.APP_NAME, "calculateArea: photo == null!");
		} else {
			// The counters are reset on every run, so repeated calls on one instance don't add up.
			areaPixelsLeaf = 0;
			areaPixelsReference = 0;
			int[] previousPosition = new int[] { 0, 0 };
			int[] prePreviousPosition = new int[] { 0, 0 };

			// Iterate over all pixels in the photo to search fot the leaf
			// border.
			for (int h = 1; h < photo.getHeight() - 1; h++) {
				// Crossing state starts over on every row, so an outline left open on one row
				// cannot carry into the next.
				boolean insideArea = false;
				boolean alertAbove = false;
				boolean alertBelow = false;
				for (int w = 1; w < photo.getWidth() - 1; w++) {

					// IS RED OR BLUE
					if (photo.getPixel(w, h) == Constants.PATHLEAF
							|| photo.getPixel(w, h) == Constants.PATHREFERENCE) {

						if (debugging)
							ErrorLog.addEntry("Found a path pixel at " + w
									+ "/" + h + ", insideArea is " + insideArea);

						int pathColour = photo.getPixel(w, h);

						// NEXT TO RED TO RIGHT
						// if there's a pixel of the same colour to the right
						if (photo.getPixel(w + 1, h) == pathColour) {
							if (debugging)
								ErrorLog.addEntry("\tThere's a path pixel to the right");
							/*
							 * Start stepping from the left to the right, if
							 * there's a pixel left above ==> go up
							 */
							if (photo.getPixel(w - 1, h + 1) == pathColour) {
								alertAbove = true;
								// If there's a pixel left below, take that
							} else if (photo.getPixel(w - 1, h - 1) == pathColour) {
								alertBelow = true;
								// If there's a pixel directly above
							} else if (photo.getPixel(w, h + 1) == pathColour) {
								alertAbove = true;
								// Otherwise below
							} else if (photo.getPixel(w, h - 1) == pathColour) {
								alertBelow = true;
								// If the next checks are still not positive,
								// continue to the next right pixels, where
								// insideArea could
								// switch
							} else if (photo.getPixel(w + 1, h + 1) == pathColour) {
								alertAbove = true;
							} else if (photo.getPixel(w + 1, h - 1) == pathColour) {
								alertBelow = true;
							}

							// NO RED TO RIGHT
						} else {
							if (debugging)
								ErrorLog.addEntry("\tThere's no red pixel to the right");

							// If there's no road way, check the pixels above
							// and
							// below the fail
							if (checkPixels(photo, w, h - 1)
									&& checkPixels(photo, w, h + 1)) {
								if (!insideArea)
									insideArea = true;
								else
									insideArea = false;
								prePreviousPosition[0] = previousPosition[0];
								prePreviousPosition[1] = previousPosition[1];
								previousPosition[0] = w;
								previousPosition[1] = h;
								if (debugging)
									ErrorLog.addEntry("\t\tSet insideArea to "
											+ insideArea);

								// If there were no positives and there was a
								// path
								// above
							} else if (alertAbove) {
								// A run that started next to row h+1 crosses only if it leaves
								// towards row h-1. Leaving towards h+1 again is a touch, which
								// clears the alert without toggling.
								if (checkPixels(photo, w, h - 1)) {
									if (!insideArea)
										insideArea = true;
									else
										insideArea = false;
									alertAbove = false;
									prePreviousPosition[0] = previousPosition[0];
									prePreviousPosition[1] = previousPosition[1];
									previousPosition[0] = w;
									previousPosition[1] = h;
									if (debugging)
										ErrorLog.addEntry("\t\tSet insideArea to "
												+ insideArea);
								} else if (checkPixels(photo, w, h + 1)) {
									alertAbove = false;
									if (debugging)
										ErrorLog.addEntry("\t\tReset alert above");
								}
							} else if (alertBelow) {
								if (checkPixels(photo, w, h + 1)) {
									if (!insideArea)
										insideArea = true;
									else
										insideArea = false;
									alertBelow = false;
									prePreviousPosition[0] = previousPosition[0];
									prePreviousPosition[1] = previousPosition[1];
									previousPosition[0] = w;
									previousPosition[1] = h;
									if (debugging)
										ErrorLog.addEntry("\t\tSet insideArea to "
												+ insideArea);
								} else if (checkPixels(photo, w, h - 1)) {
									alertBelow = false;
									if (debugging)
										ErrorLog.addEntry("\t\tReset alert below");
								}
							}
						}
					}
					// NOT A PATH PIXEL
					else {
						// With methodSize 1, pixels strictly left of and above areaReference count
						// for the reference area and all others for the leaf. Outside, a non-path
						// pixel drops a pending alert, clearing only one flag per pixel.
						if (insideArea)
							// count area pixel and set colour
							if (methodSize == Constants.REFERENCE) {
								if (w < areaReference[0]
										&& h < areaReference[1]) {
									areaPixelsReference++;
									photo.setPixel(w, h, Constants.AREAREFERENCE);
								} else {
									areaPixelsLeaf++;
									photo.setPixel(w, h, Constants.AREALEAF);
								}
							} else {
								areaPixelsLeaf++;
								photo.setPixel(w, h, Constants.AREALEAF);
							}
						else if (alertAbove)
							alertAbove = false;
						else if (alertBelow)
							alertBelow = false;
					}
					// if inside when line end is reached, we obviously have a
					// leaf that touches the border
					if (insideArea && w >= photo.getWidth() - 2) {
						// Walk backwards as far as we were filling the area,
						// uncount those pixels and clear them again
						for (int x = w; x > previousPosition[0]; x--) {
							// insideArea restarts false on each row, so previousPosition[0] is the
							// x of this row's last toggle. Setting x to it ends the walk at the
							// first path pixel met.
							if (photo.getPixel(x, h) == Constants.PATHLEAF
									|| photo.getPixel(x, h) == Constants.PATHREFERENCE) {
								x = previousPosition[0];
							} else {
								if (methodSize == Constants.REFERENCE) {
									if (x < areaReference[0]
											&& h < areaReference[1]) {
										areaPixelsReference--;
									} else {
										areaPixelsLeaf--;
									}
								} else {
									areaPixelsLeaf--;
								}
								// 0 is fully transparent, the same value the final clearing pass
								// writes.
								photo.setPixel(x, h, 0);
							}
						}
						// Show error message
						ErrorLog.addEntry("Error calculating area: Reached end of photo at "
								+ w + "/" + h);
						ErrorLog.addEntry("\tLast position: "
								+ previousPosition[0] + "/"
								+ previousPosition[1]);
						ErrorLog.addEntry("\tFore last position: "
								+ prePreviousPosition[0] + "/"
								+ prePreviousPosition[1]);
						Log.e(Constants.APP_NAME,
								"Error calculating area: Reached end of photo at "
										+ w + "/" + h);
						// Scanning goes on after this, and the image is still saved. Only the
						// latest message is returned.
						error = "Oops, i reached the end of the photo and thought i was inside the leaf!";

					}
				}
			}
			// Clear every pixel that isn't part of the filled areas
			for (int h = 0; h < photo.getHeight(); h++) {
				for (int w = 0; w < photo.getWidth(); w++) {
					// Path pixels and the unscanned frame are cleared too, so the saved PNG holds
					// only the two fill colours. The fill constants must therefore differ from the
					// path colours.
					if (photo.getPixel(w, h) != Constants.AREALEAF
							&& photo.getPixel(w, h) != Constants.AREAREFERENCE) {
						photo.setPixel(w, h, 0);
					}
				}
			}
			newFilepath = Helpers.savePngFromExistingFile(photo, filepath,
					"area", "path.png");
			// The bitmap is unusable after recycle, so it is saved first.
			photo.recycle();
		}
		// null means the area was computed without error.
		return error;
	}

	/**
	 * Checks whether one of the three pixels around (w, h) in a row is a path
	 * pixel.
	 */
	private boolean checkPixels(Bitmap photo, int w, int h) {
		// Either path colour counts, not only the colour of the current run. Callers pass w within
		// 1..width-2, so w-1 and w+1 stay in bounds.
		for (int i = -1; i <= 1; i++) {
			if (photo.getPixel(w + i, h) == Constants.PATHLEAF
					|| photo.getPixel(w + i, h) == Constants.PATHREFERENCE) {
				return true;
			}
		}
		return false;
	}

	public void setPixelLength(double pixelLength) {
		this.pixelLength = pixelLength;
	}

	public double getAreaFromLength() {
		// Pixel count times the squared side length, e.g. 20000 pixels at 0.01 cm per pixel give 2
		// cm².
		return areaPixelsLeaf * pixelLength * pixelLength;
	}

	public double getAreaFromRefArea(float refArea) {
		// Scales the reference area by the pixel ratio, e.g. 30000 leaf and 10000 reference pixels
		// with refArea 4 give 12. The division is done in float, so zero reference pixels give
		// Infinity or NaN rather than an exception.
		return (areaPixelsLeaf * refArea) / areaPixelsReference;
	}

	public String getNewFilepath() {
		return newFilepath;
	}

}
