package de.weltalin.gisopillar.leafit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle to display and move a point in an image.
 * 
 */
public class ReferenceArea extends View {
	/**
	 * point is null until initView runs, so initView must come before drawing, setPoint or the
	 * getters.
	 */
	private Point point;	
	private Paint linePaint;
	private Paint fillPaint;
	
	/**
	 * Constructor, calls View super.
	 * 
	 * @param context Application info.
	 */
	public ReferenceArea(Context context) {
		super(context);
	}
	
	/**
	 * Constructor for XML, calls View super.
	 * 
	 * @param context Application info.
	 * @param attrs AttributeSet
	 */
	public ReferenceArea(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Constructor for XML, calls View super.
	 * 
	 * @param context Application info.
	 * @param attrs AttributeSet
	 * @param defStyle int
	 */
	public ReferenceArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Initialize the defined area (create a point with radius r and two paints).
	 * 
	 * @param x X-coordinate of the center of the area.
	 * @param y Y-coordinate of the center of the area.
	 * @param r Radius of the point (defined area).
	 */
	public void initView(float x, float y, float r) {
		point = new Point(x, y, r);
		
		linePaint = new Paint();
		linePaint.setColor(0x882222FF);
		linePaint.setStrokeWidth(4);
		linePaint.setStyle(Paint.Style.STROKE);
		
		fillPaint = new Paint();
		fillPaint.setColor(0x882222FF);
		fillPaint.setStrokeWidth(1);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
	/**
	 * Draw the point and lines to x- and y-axis.
	 * 
	 * Uses X- and Y-coordinate of the point, the radius and the display size.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(point.getX(), point.getY(), point.getR(), linePaint); // draw the point (not filled)
		// The filled center dot is one tenth of the outer radius.
		canvas.drawCircle(point.getX(), point.getY(), point.getR()/10, fillPaint); // draw the point (filled)
		
		// In landscape, the lines run up to the top edge and left to (DISPLAYWIDTH - VIEWWIDTH) /
		// 2. In portrait, they run up to (DISPLAYHEIGHT - VIEWHEIGHT) / 2 and right to VIEWWIDTH.
		if (Constants.DISPLAYWIDTH > Constants.DISPLAYHEIGHT) {
			canvas.drawLine(point.getX(), 0, point.getX(), (point.getY()-point.getR()), linePaint);
			canvas.drawLine((point.getX()-point.getR()), point.getY(), ((Constants.DISPLAYWIDTH-Constants.VIEWWIDTH)/2), point.getY(), linePaint);
		} else {
			canvas.drawLine(point.getX(), ((Constants.DISPLAYHEIGHT-Constants.VIEWHEIGHT)/2), point.getX(), (point.getY()-point.getR()), linePaint);
			canvas.drawLine((point.getX()+point.getR()), point.getY(), Constants.VIEWWIDTH, point.getY(), linePaint);
		}
	}
	
	/**
	 * Set the coordinates of the point and draw it.
	 * 
	 * @param x The new x-coordinate of the point.
	 * @param y The new y-coordinate of the point.
	 */
	public void setPoint(float x, float y) {
		point.setX(x);
		point.setY(y);
		
		// postInvalidate lets this be called from threads other than the UI thread.
		this.postInvalidate();
	}
	
	/**
	 * Getter for the point object.
	 * 
	 * @return point The point the user defined (x- and y-coordinate).
	 */
	public Point getPoint() {
		return point;
	}
	
	/**
	 * Calculates the width of the user defined area in photo pixels from the point position.
	 * 
	 * @return The real width of the user defined area.
	 */
	public float getAreaWidth() {
		// Landscape scales x by the photo-to-display ratio. For example, x = 960 on a 1920-wide
		// display with a 960-wide photo gives 480. Portrait uses y and the display height instead.
		if (Constants.DISPLAYWIDTH > Constants.DISPLAYHEIGHT) {
			return (((point.getX())*Constants.PHOTOWIDTH)/Constants.DISPLAYWIDTH);
		} else {
			return (((point.getY())*Constants.PHOTOWIDTH)/Constants.DISPLAYHEIGHT);
		}
	}
	
	/**
	 * Calculates the height of the user defined area in photo pixels from the point position.
	 * 
	 * @return The real height of the user defined area.
	 */
	public float getAreaHeight() {
		if (Constants.DISPLAYWIDTH > Constants.DISPLAYHEIGHT) {
			return (((point.getY())*Constants.PHOTOHEIGHT)/Constants.DISPLAYHEIGHT);
		} else {
			// In portrait, the distance is measured from the right display edge. For example, x =
			// 540 on a 1080-wide display with a 720-high photo gives 360.
			return (((Constants.DISPLAYWIDTH-point.getX())*Constants.PHOTOHEIGHT)/Constants.DISPLAYWIDTH);
		}
	}
}
