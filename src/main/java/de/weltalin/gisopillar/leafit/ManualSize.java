package de.weltalin.gisopillar.leafit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

/**
 * Class describing a view object for manually measuring
 * the size of an object.
 */
public class ManualSize extends View {
	// Points for drawing and processing
	private Point upperPoint;
	private Point lowerPoint;
	// Paints for styling circle and measure line
	private Paint measureLinePaint;
	private Paint circleLinePaint;
	private Paint circleFillPaint;
	private Paint measurePointPaint;
	
	/**
	 * These arrays are filled in onDraw(), so getPixelLength() always uses the endpoints of the
	 * last drawn frame. Before the first draw, both endpoints are (0, 0).
	 */
	private float upperMeasurement[] = new float[2];
	private float lowerMeasurement[] = new float[2];
	
	private float centimeters;

	
	/**
	 * Constructor of manualSize view with defined context.
	 * 
	 * @param context Context of the activity where the object is used
	 */
	public ManualSize(Context context) {
		// None of the constructors create points or paints. initView() must run before the first
		// draw or before any setter, because those all dereference upperPoint and lowerPoint.
		super(context);
	}

	/**
	 * Constructor of manualSize view with defined context and attribute set.
	 * 
	 * @param context Context of the activity where the object is used
	 */
	public ManualSize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
	/**
 	 * Constructor of manualSize view with defined context, attribute set and default style.
	 * 
	 * @param context Context of the activity where the object is used
	 */
    public ManualSize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    
    /**
     * Initializes view parameters, e.g. circle points, paints and style of drawing.
     */
	public void initView(float upperX, float upperY, float upperR, float lowerX, float lowerY, float lowerR) {
		// Parameters for circle 1
		upperPoint = new Point(upperX, upperY, upperR);
		// Parameters for circle 2
		lowerPoint = new Point(lowerX, lowerY, lowerR);
		
		// Paint for frames in circle 1 and 2
		circleLinePaint = new Paint();
		circleLinePaint.setColor(0xFF7777BB);
		circleLinePaint.setStrokeWidth(4);
		circleLinePaint.setStyle(Style.STROKE);
		// Paint for fill of circle 1 and 2
		circleFillPaint = new Paint();
		circleFillPaint.setColor(0x887777FF);
		circleFillPaint.setStrokeWidth(1);
		circleFillPaint.setStyle(Style.FILL_AND_STROKE);
		// Paint for measurement points on the circles
		measurePointPaint = new Paint();
		measurePointPaint.setColor(0x88FF8888);
		measurePointPaint.setStrokeWidth(1);
		measurePointPaint.setStyle(Style.FILL_AND_STROKE);
		// Paint for lines between circle 1 and 2 for width and length measurement
		measureLinePaint = new Paint();
		measureLinePaint.setColor(0x88FF4444);
		measureLinePaint.setStrokeWidth(4);
		measureLinePaint.setStyle(Style.STROKE);
	}
	
	/**
	 * Draws manualSize view with background and user handle.
	 * It is called every time when postInvalidate() is called.
	 * 
	 * @param canvas Canvas for drawing
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Draw circle background stroke and latter fill
		canvas.drawCircle(upperPoint.getX(), upperPoint.getY(), upperPoint.getR(), circleLinePaint);
		// The center dot has one tenth of the circle radius.
		canvas.drawCircle(upperPoint.getX(), upperPoint.getY(), upperPoint.getR() / 10, circleFillPaint);
		canvas.drawCircle(lowerPoint.getX(), lowerPoint.getY(), lowerPoint.getR(), circleLinePaint);
		canvas.drawCircle(lowerPoint.getX(), lowerPoint.getY(), lowerPoint.getR() / 10, circleFillPaint);
		
		// Calculate necessary angle, the direction from the upper to the lower center in any
		// quadrant. If the centers coincide, atan2 gives 0.
		float angle = (float) Math.atan2(lowerPoint.getY() - upperPoint.getY(), lowerPoint.getX() - upperPoint.getX());
		
		// Get points on circle for direct measurement connection
		upperMeasurement[0] = upperPoint.getX() + (float) Math.cos(angle) * upperPoint.getR();
		// Each endpoint lies on its circle towards the other center. For example, upper (0,0)
		// and lower (30,40), both with r = 10, give endpoints (6,8) and (24,32).
		upperMeasurement[1] = upperPoint.getY() + (float) Math.sin(angle) * upperPoint.getR();
		lowerMeasurement[0] = lowerPoint.getX() - (float) Math.cos(angle) * lowerPoint.getR();
		lowerMeasurement[1] = lowerPoint.getY() - (float) Math.sin(angle) * lowerPoint.getR();
		
		// Draw points for line
		canvas.drawCircle(upperMeasurement[0], upperMeasurement[1], upperPoint.getR() / 10, measurePointPaint);
		canvas.drawCircle(lowerMeasurement[0], lowerMeasurement[1], lowerPoint.getR() / 10, measurePointPaint);
		// Draw line between points on two circles
		canvas.drawLine(upperMeasurement[0], upperMeasurement[1], lowerMeasurement[0], lowerMeasurement[1], measureLinePaint);
	}
	
	
	/**
	 * Sets the value for centimeters to measure.
	 * 
	 * @param centimeters Real length in centimeters of the measured distance
	 */
	public void setCentimeters(float centimeters) {
		// Until this is set, centimeters is 0 and getPixelLength() returns 0.
		this.centimeters = centimeters;
	}
	
	/**
	 * Sets the x and y value of upper circle and triggers new drawing.
	 * 
	 * @param x
	 * @param y
	 */
	public void setUpperPoint(float x, float y) {
		upperPoint.setX(x);
		upperPoint.setY(y);
		postInvalidate();
	}
	
	/**
	 * Sets the x and y value of lower circle and triggers new drawing.
	 * 
	 * @param x
	 * @param y
	 */
	public void setLowerPoint(float x, float y) {
		lowerPoint.setX(x);
		lowerPoint.setY(y);
		postInvalidate();
	}
	
	public Point getUpperPoint() {
		return upperPoint;
	}

	public Point getLowerPoint() {
		return lowerPoint;
	}
	
	
	/**
	 * Returns the centimeters per photo pixel of the measured line.
	 */
	public double getPixelLength() {
		// Recalculate length of measurement in pixel referring to VIEWWIDTH
		float diffX = lowerMeasurement[0] - upperMeasurement[0];
		// These differences are in view pixels and are scaled to photo pixels below.
		float diffY = lowerMeasurement[1] - upperMeasurement[1];
		// Calculate difference in coordinates to real coordinates
		if (Constants.VIEWWIDTH > Constants.VIEWHEIGHT) {
			// The longer view side is taken to match PHOTOWIDTH. For example, VIEWWIDTH 1440 with
			// PHOTOWIDTH 4000 scales a 500 px line to about 1389 photo pixels.
			diffX *= (double) Constants.PHOTOWIDTH / (double) Constants.VIEWWIDTH;
			diffY *= (double) Constants.PHOTOWIDTH / (double) Constants.VIEWWIDTH;
		} else {
			diffX *= (double) Constants.PHOTOWIDTH / (double) Constants.VIEWHEIGHT;
			diffY *= (double) Constants.PHOTOWIDTH / (double) Constants.VIEWHEIGHT;
		}
		// Calculate length of measurement in pixel
		double pixellength = Math.sqrt(diffX * diffX + diffY * diffY);
		// For example, 10 cm over 1389 px gives about 0.0072 cm per pixel. Endpoints that coincide
		// give a length of 0, and the result is then infinite, or NaN when centimeters is also 0.
		return centimeters / pixellength;
	}
	
}
