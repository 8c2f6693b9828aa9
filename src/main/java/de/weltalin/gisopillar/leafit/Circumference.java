package de.weltalin.gisopillar.leafit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

/**
 * This class is a representation of a leaf photo.<br>
 * It provides full access to the photos pixel as well as different methods of pixel manipulation and analysis to locate the path of the leaf around its circumference.
 *
 */
public class Circumference
{
	private String filepath;
	private String newFilepath;
	private Bitmap photo;
	private int[][] window;
	private double max;
	private double[][] gradients;
	private int[][] grays;
	private int[] agentStartLeaf;
	private int[] agentStartReference;

/**
 * Loads a photo from storage thus enabling the possibliity to scan for the path of a leaf whithin the phote.
 * @param filepath A String with the full path of the photo, with information about filename and filetype.
 * @return Error-String.
 */
	public String loadPhoto(String filepath)
	{
		// Returns null on success. Every other method works on the loaded bitmap, so this must run
		// first.
		String error = null;
		this.filepath = filepath;
		photo = Helpers.openPhoto( this.filepath );
		if( photo == null )
		{
			error = "edgeDetection: Couldn't load photo!";
			ErrorLog.addEntry( "edgeDetection: photo == null!" );
			Log.e( Constants.APP_NAME, "edgeDetection: photo == null!" );
		}
		return error;
	}
/**
 * This method converts the photo to grayscale and calls the method that boosts its contrast if neccessary.<br> 
 * Enabling <code>debugging</code> will save the active layer of the photo as a file.
 * @param debugging Debug-flag, set to true if you need to save the active photo-layer as a file.
 */
	public void grayScale( boolean debugging )
	{
		// Start at opposite extremes so the first pixel sets both bounds.
		int grayMin = 255, grayMax = 0;
		for( int w = 0; w < photo.getWidth(); w++ )
		{
			for( int h = 0; h < photo.getHeight(); h++ )
			{
				// The luminance weights sum to 1.0, so gray stays within 0..255 for 8-bit
				// channels.
				float red = Color.red( photo.getPixel( w, h ) ) * 0.3f;
				float green = Color.green( photo.getPixel( w, h ) ) * 0.59f;
				float blue = Color.blue( photo.getPixel( w, h ) ) * 0.11f;
				int gray = (int)( red + green + blue );
				if( gray < grayMin )
				{
					grayMin = gray;
				}
				if( gray > grayMax )
				{
					grayMax = gray;
				}
				// Writing the same value into red, green and blue lets later steps read gray from
				// the lowest byte with "& 255". Alpha is kept.
				photo.setPixel( w, h, Color.argb( Color.alpha( photo.getPixel( w, h ) ), gray, gray, gray ) );
			}
		}
		// Only stretch when the range does not already span 0..255.
		if( grayMin > 0 || grayMax < 255 )
		{
			stretchContrast( grayMin, grayMax );
		}
		if( debugging )
		{
			Helpers.savePngFromExistingFile( photo, filepath, "_gray", ".jpg" );
		}		
	}
	
	/**
	 * Maps min..max linearly onto 0..255 with integer division. For example, min 50, max 200 and
	 * pixel 125 give (75 * 255) / 150 = 127.
	 */
	private void stretchContrast( int min, int max )
	{
		for( int w = 0; w < photo.getWidth(); w++ )
		{
			for( int h = 0; h < photo.getHeight(); h++ )
			{
				// The lowest byte is blue, which equals gray after grayScale.
				int newGray = photo.getPixel( w, h ) & 255;
				newGray = ( ( newGray - min ) * 255 ) / ( max - min );
				photo.setPixel( w, h, Color.argb( Color.alpha( photo.getPixel( w, h ) ), newGray, newGray, newGray ) );
			}
		}		
	}
	
	/**
	 * Recomputes the range from the current pixels, since blurring narrows it.
	 */
	private void stretchContrast()
	{
		int min = 255, max = 0;
		for( int w = 0; w < photo.getWidth(); w++ )
		{
			for( int h = 0; h < photo.getHeight(); h++ )
			{
				if( ( photo.getPixel( w, h ) & 255 ) < min )
				{
					min = photo.getPixel( w, h ) & 255;
				}
				if( ( photo.getPixel( w, h ) & 255 ) > max )
				{
					max = photo.getPixel( w, h ) & 255;
				}
			}
		}
		if( min > 0 || max < 255 )
		{
			stretchContrast( min, max );
		}
	}
	
	/**
	 * Filters the photo with a gaussian blur, skipping neighbours whose gray value differs too much, to eliminate texture in the surfaces of objects without damaging the edges of objects.<br>
	 * The <code>run</code>-parameter is needed, because the method may be used more than once on the same photo and the savings from different runs should not be confused if debugging is enabled.
	 * @param threshold Neighbours whose gray value differs by this value or more are not blurred in.
	 * @param run Number of the call.
	 * @param debugging Debug-flag, set to true if you need to save the active photo-layer as a file.
	 */
	public void blurAndIntenseEdges( int threshold, int run, boolean debugging )
	{
		// Radius 10 gives a 21-tap kernel.
		double[] kernel = createGaussianKernel( 10 );
		// Buffers are sized from Constants, not from the bitmap, so the photo must be exactly
		// PHOTOWIDTH by PHOTOHEIGHT.
		int[] row = new int[ Constants.PHOTOWIDTH ];
		int[][] blurred = new int[ Constants.PHOTOWIDTH ][ Constants.PHOTOHEIGHT ];

		// Separable blur. The horizontal pass goes into a buffer so it reads only unblurred
		// pixels, then the vertical pass writes back to the photo.
		for( int h = 0; h < photo.getHeight(); h++ )
		{
			for( int w = 0; w < row.length; w++ )
			{
				row[w] = photo.getPixel( w, h );
			}
			for( int w = 0; w < row.length; w++ )
			{
				blurred[w][h] = blurPixel( kernel, row, w, threshold );
			}
		}
		int[] column = new int[ Constants.PHOTOHEIGHT ];
		for( int w = 0; w < photo.getWidth(); w++ )
		{
			// Copy the column, since blurPixel takes a one-dimensional array.
			System.arraycopy( blurred[w], 0, column, 0, column.length );
			for( int h = 0; h < column.length; h++ )
			{
				photo.setPixel( w, h, blurPixel( kernel, column, h, threshold ) );
			}
		}
		stretchContrast();
		if( debugging )
		{
			// The run number keeps the debug files of repeated calls apart.
			Helpers.savePngFromExistingFile( photo, filepath, "_blur" + run, ".jpg" );
		}
	}
	
	private double[] createGaussianKernel( int radius )
	{
		// Sigma equals the radius, so the outermost tap still weighs exp(-0.5), about 0.61 of the
		// centre, and the blur is close to a box.
		float SIGMA = 10f;
		double[] matrix = new double[ 2 * radius + 1 ];
		double sum = 0;
		for( int x = -radius, i = 0; x <= radius; x++, i++ )
		{
			matrix[i] = ( 1 / ( Math.sqrt( 2 * Math.PI ) * SIGMA ) ) * Math.exp( -( x * x ) / ( ( ( 2 * SIGMA ) * SIGMA ) ) );
			sum += matrix[i];
		}
		// Normalise so the weights sum to 1.
		for( int i = 0; i < matrix.length; i++ )
		{
			matrix[i] = matrix[i] / sum;
		}
		return matrix;
	}
	
	private int blurPixel( double[] kernel, int[] pixels, int pos, int threshold )
	{
		double convolved = 0;
		double kernelSum = 0;
		int convolve;
		// The centre sits at kernel.length / 2, which needs an odd-length kernel.
		for( int k = -( kernel.length / 2 ); k <= ( kernel.length / 2 ); k++ )
		{
			// Taps beyond the array ends are skipped, truncating the kernel at the borders.
			if( kernel[ kernel.length / 2 + k ] != 0 && pos + k >= 0 && pos + k < pixels.length )
			{
				convolve = pixels[ pos + k ];
				// Neighbours that differ by threshold or more are left out, keeping edges sharp.
				// The pixel itself always passes when threshold is positive.
				if( Math.abs( ( pixels[pos] & 255 ) - ( convolve & 255 ) ) < threshold )
				{
					convolved += kernel[ kernel.length / 2 + k ] * ( convolve & 255 );
					kernelSum += kernel[ kernel.length / 2 + k ];
				}
			}
		}
		// This is zero when nothing was added or every neighbour used was black. In that case the
		// pixel keeps its value.
		if( convolved == 0 )
		{
			convolved = pixels[pos] & 255;
		}
		else
		{
			// Divide by the weights actually used, so a truncated or thinned kernel does not
			// darken the pixel.
			convolved = convolved / kernelSum;
		}
		return Color.argb( Color.alpha( pixels[pos] ), (int)convolved, (int)convolved, (int)convolved);
	}
	
	/**
	 * Draws a white line between the two points on the photo to occlude any difference between the right and left half of a leaf (which prevents logical decisions of the agents).<br>
	 * The photo with the line is saved as a file.
	 * @param upperPoint ... like it says, an array of 2 floats containing X, Y of the dot above the middle line of the leaf
	 * @param lowerPoint ... like it says, an array of 2 floats containing X, Y of the dot below the middle line of the leaf.
	 */
	public void drawCut( float[] upperPoint, float[] lowerPoint )
	{
		int widthStart, widthEnd, heightStart, heightEnd;
		// Order the ends so drawing runs from the smaller y (top) to the larger.
		if( upperPoint[1] > lowerPoint[1] )
		{
			widthStart = (int)( lowerPoint[0] );
			heightStart = (int)( lowerPoint[1] );
			widthEnd = (int)( upperPoint[0] );
			heightEnd = (int)( upperPoint[1] );
		}
		else
		{
			widthStart = (int)( upperPoint[0] );
			heightStart = (int)( upperPoint[1] );
			widthEnd = (int)( lowerPoint[0] );
			heightEnd = (int)( lowerPoint[1] );
		}
		
	    // direction keeps deltaX non-negative whichever way x runs.
	    int direction;
	    if( widthStart > widthEnd )
	    {
	    	direction = -1;
	    }
	    else
	    {
	    	direction = 1;
	    }
	    int deltaX = ( widthEnd - widthStart ) * direction;
	    int deltaY = heightEnd - heightStart;
	    // Bresenham stepping along the longer axis. Along x, h advances by at most one row per
	    // column and never decreases; along y, w moves by at most one column per row.
	    int error = 2 * deltaY - deltaX;
	    photo.setPixel( widthStart, heightStart, Color.WHITE );
	    int h = heightStart;
	    if( error > 0 )
	    {
	        ++h;
	        error -= 2 * deltaX;
	    }
	    if( deltaY > deltaX )
	    {
	        error = 2 * deltaX - deltaY;
	        int w = widthStart;
	        for( int j = heightStart; j <= heightEnd; j++ )
	        {
	            // Paints a 7-pixel horizontal band, so the line must stay at least 3 pixels inside
	            // the left and right edges.
	            for( int i = w - 3; i <= w + 3; i++ )
	            {
	                photo.setPixel( i, j, Color.WHITE );
	            }
	            if( error > 0 )
	            {
	                w += direction;
	                error -= 2 * deltaY;
	            }
	            error += 2 * deltaX;
	        }
	    }
	    else if( direction > 0 )
	    {
	        for( int i = ( widthStart + 1 ); i <= widthEnd; i++ )
	        {
	            // Paints a 7-pixel vertical band. setPixel rejects coordinates outside the bitmap,
	            // so the line must stay at least 3 pixels inside the top and bottom edges.
	            for( int j = h - 3; j <= h + 3; j++ )
	            {
	                photo.setPixel( i, j, Color.WHITE );
	            }
	            error += 2 * deltaY;
	            if( error > 0 )
	            {
	                ++h;
	                error -= 2 * deltaX;
	            }
	        }
	    }
	    else
	    {
	        for( int i = ( widthStart - 1 ); i >= widthEnd; i-- )
	        {
	            for( int j = h - 3; j <= h + 3; j++ )
	            {
	            	photo.setPixel( i, j, Color.WHITE );
	            }
	            error += 2 * deltaY;
	            if( error > 0 )
	            {
	                ++h;
	                error -= 2 * deltaX;
	            }
	        }
	    }
	    // Saved on every call, not only when debugging.
	    Helpers.savePngFromExistingFile( photo, filepath, "_cutLine", ".jpg" );
	}
	
	/**
	 * This method scans the photo grayscale-layer for gradients in color distribution to find the edges of objects in the photo.<br>
	 * Then it converts this edges to grayscale again and stores the result in the active photo-layer.<br>
	 * Enabling <code>debugging</code> will save the active layer of the photo as a file.
	 * @param method Detects whether reference is a seperate object or the leaf itself.
	 * @param areaReference The view width of the reference leaf, all pixel below these values belong to the reference leaf, all other to the selected leaf
	 * @param debugging Debug-flag, set to true if you need to save the active photo-layer as a file.
	 */
	public void getGradients( int method, float[] areaReference, boolean debugging )
	{
		//falls auf mehreren Photos gerechnet werden soll, müssen die Variablen neu initialisiert werden
		window = new int[Constants.WINDOWSIZE][Constants.WINDOWSIZE];
		// Border pixels are skipped because the 3x3 window needs all neighbours, so the arrays are
		// 2 smaller and indexed with w - 1, h - 1.
		gradients = new double[Constants.PHOTOWIDTH - 2][Constants.PHOTOHEIGHT - 2];
		agentStartLeaf = new int[2];
		agentStartReference = new int[2];
		
		max = 0;
		double maxReference = 0.0, maxLeaf = 0.0;
		
		for( int w = 1; w < photo.getWidth() - 1; w++ )
		{
			for( int h = 1; h < photo.getHeight() - 1; h++ )
			{
				getWindow( photo, w, h );
				gradients[ w - 1 ][ h - 1 ] = getGradient( window );
				if( gradients[ w - 1 ][ h - 1] > max )
				{
					max = gradients[ w - 1 ][ h - 1];
				}
				// The rectangle from the origin to areaReference holds the reference, and
				// everything else is the leaf. Each agent starts at the strongest gradient in its
				// area. With strict > the first maximum wins, and with no positive gradient the
				// start stays (0, 0).
				if( w < areaReference[0] && h < areaReference[1] )
				{
					if( gradients[w - 1][h - 1] > maxReference && method == Constants.REFERENCE )
					{
						agentStartReference[0] = w;
						agentStartReference[1] = h;
						maxReference = gradients[w - 1][h - 1];
					}
				}
				else
				{
					if( gradients[w - 1][h - 1] > maxLeaf )
					{
						agentStartLeaf[0] = w;
						agentStartLeaf[1] = h;
						maxLeaf = gradients[w - 1][h - 1];
					}
				}
			}			
		}
		grays = new int[gradients.length][Constants.PHOTOHEIGHT - 2];
		// Must follow the scan, since the thresholds are shares of max.
		convertGradientsToGray();
		for( int w = 1; w < photo.getWidth() - 1; w++ )
		{
			for( int h = 1; h < photo.getHeight() - 1; h++ )
			{
				// The one-pixel border keeps its previous gray.
				photo.setPixel( w, h, Color.argb( Color.alpha( photo.getPixel( w, h ) ), grays[w - 1][h - 1], grays[w - 1][h - 1], grays[w - 1][h - 1] ) );
			}
		}
		if( debugging )
		{
			Helpers.savePngFromExistingFile( photo, filepath, "_edges", ".jpg" );
		}
	}
	
	private void getWindow( Bitmap photo, int posW, int posH )
	{
		for( int w = 0; w < window.length; w++ )
		{
			for( int h = 0; h < window.length; h++ )
			{
				// Centred on (posW, posH). With size 3 the offsets are -1..1, so the caller keeps
				// one pixel off the border.
				window[w][h] = photo.getPixel( posW - window.length / 2 + w, posH - window.length / 2 + h ) & 255;
			}
		}
	}
	
	private double getGradient( int[][] window )
	{
		int gradientX = 0, gradientY = 0;
		for( int w = 0; w < window.length; w++ )
		{
			for( int h = 0; h < window.length; h++ )
			{
				gradientX += window[w][h] * Constants.SOBELGX[w][h];
				gradientY += window[w][h] * Constants.SOBELGY[w][h];
			}
		}
		// Only the magnitude is returned, so swapping the two kernels would not change it. A step
		// from 0 to 255 gives 4 * 255 = 1020 on one axis.
		return Math.sqrt( gradientX * gradientX + gradientY * gradientY );
	}
	
	private void convertGradientsToGray()
	{
		// Above STRONG becomes white, below WEAK black, and values in between are linear. For
		// example, max 1000 gives strong 700 and weak 100, and a gradient of 400 maps to 255 * 300
		// / 600 = 127. If max is 0, every gradient falls to the last branch.
		double strong = max * Constants.STRONG;
		double weak = max * Constants.WEAK;
		double gray = 0;
		for( int w = 0; w < gradients.length; w++ )
		{
			for( int h = 0; h < gradients[w].length; h++ )
			{
				if( gradients[w][h] > strong )
				{
					gray = 255.0;
				}
				else if( gradients[w][h] > weak )
				{
					gray = 255.0 * ( gradients[w][h] - weak ) / ( strong - weak );
				}
				else
				{
					gray = 0.0;
				}
				grays[w][h] = (int)( gray );
			}
		}
	}

	/**
	 * This is the mostly empty (because just the brainwork is done in the agent classes) method which will let the agent scan and find the path around the leaf(s) for different scenarios.<br>
	 * Current scenarios are:
	 * <li>leaf and reference tself in <code>photo</code></li>
	 * <li>leaf and reference are different objects in <code>photo</code></li>
	 * All pixels that are not part of a path are cleared and the result is saved as a file.
	 * @param method Flag showing whether leaf and reference are the same or two different objects.
	 * @param debugging Debug-flag, passed on to the agent.
	 * @return Error-String.
	 */
	public String findLeaf( int method, boolean debugging )
	{
		String error = null;
		Agent agent = new Agent();
		agent.setPhoto( photo );
		// The reference is traced only if the leaf succeeded, and the first error is returned.
		if( method == Constants.REFERENCE )
		{
			error = agent.findObject( agentStartLeaf[0], agentStartLeaf[1], Constants.PATHLEAF, debugging);
			if( error == null )
			{
				error = agent.findObject( agentStartReference[0], agentStartReference[1], Constants.PATHREFERENCE, debugging);
			}
		}
		else
		{
			error = agent.findObject( agentStartLeaf[0], agentStartLeaf[1], Constants.PATHLEAF, debugging);			
		}
		// Continue on the agent's bitmap, which holds the painted paths.
		photo = agent.getPhoto();
		for( int h = 0; h < photo.getHeight(); h++ )
		{
			for( int w = 0; w < photo.getWidth(); w++ )
			{
				// This is an exact ARGB match, so path pixels must be fully opaque pure red or
				// blue.
				if( photo.getPixel( w, h ) != Constants.PATHLEAF && photo.getPixel( w, h ) != Constants.PATHREFERENCE )
				{
					photo.setPixel( w, h, Color.TRANSPARENT );
				}
			}
		}
		newFilepath = Helpers.savePngFromExistingFile( photo, filepath, "_path", ".jpg" );
		// The bitmap is recycled, so loadPhoto must be called again before any further processing.
		photo.recycle();
		return error;
	}
	
	/**
	 * Null until findLeaf has saved its result.
	 */
	public String getNewFilepath()
	{
		return newFilepath;
	}
}
