package de.weltalin.gisopillar.leafit;

/**
 * This class holds global constants in order to ensure  the consistency of the application.
 *
 */
public class Constants
{
	/**
	 * Clockwise order, starting upward.
	 */
	public static final char[] DIRECTIONS = { 'u', 'r', 'd', 'l'};
	
	/**
	 * Circumference.findLeaf keeps only pixels equal to these values, so both must stay fully
	 * opaque and distinct.
	 */
	public static final int PATHLEAF = 0xFFFF0000;	//path of the leaf is colored in red (in '0xFFRRGGBB' representation)
	public static final int PATHREFERENCE = 0xFF0000FF;	//path of the references is colored in blue (in '0xFFRRGGBB' representation)
	
	/**
	 * Alpha 0x40 draws the areas at about a quarter opacity.
	 */
	public static final int AREALEAF = 0x40FF4444;
	public static final int AREAREFERENCE = 0x404444FF;
	
	public static final int MAXVIEWWEIGHT = 0x0A;
	public static final int AGENTVIEWWIDTH = 0x05;
	public static final int AGENTVIEWHEIGHT = 0x03;
	/**
	 * Must match the 3x3 Sobel matrices. Circumference also skips exactly one border pixel.
	 */
	public static final int WINDOWSIZE = 3;
	
	public static final int BLURTHRESHOLDLOW = 30;
	public static final int BLURTHRESHOLDHIGH = 45;
	
	public static final int[][] SOBELGX = new int[][]{ { -1, 0, 1}, { -2, 0, 2}, { -1, 0, 1} };	//weight matrix for X to determine gradients in luminiscence with the sobel operator
	public static final int[][] SOBELGY = new int[][]{ { -1, -2, -1}, { 0, 0, 0}, { 1, 2, 1} };	//weight matrix for Y to determine gradients in luminiscence with the sobel operator
	/**
	 * STRONG must exceed WEAK, or the linear band in convertGradientsToGray divides by zero or
	 * inverts.
	 */
	public static final float STRONG = 0.7f ;	//share of the max gradient within the photo above which an edge is strong
	public static final float WEAK = 0.1f;	//share of the max gradient within the photo below which no edge is drawn
	
	public static final int NONDESTRUCTIVE = 2;
	public static final int REFERENCE = 1;
	
	/**
	 * Not final; these are set at runtime. The sizes stay 0 until then, and Circumference
	 * allocates its arrays from them.
	 */
	public static String APP_NAME;
	public static String PHOTONAME;
	
	public static String FOLDERPATH;
	public static String APPFOLDERPATH;	//To store the applications errorlog.
	
	public static int PHOTOWIDTH = 0, PHOTOHEIGHT = 0;
	public static int VIEWWIDTH = 0, VIEWHEIGHT = 0;
	public static int DISPLAYWIDTH = 0, DISPLAYHEIGHT = 0;
	public static int DEFAULTORIENTATION = 0;
}
