package de.weltalin.gisopillar.leafit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

/**
 * This class draws the cuttingline-guide and measuring points for a leaf represented by <code>Point.java</code>.<br>
 * It also allows to move the points. 
 *
 */
public class CutLine extends View
{
	/**
	 * Null until initView runs, so the view must not be drawn before that.
	 */
	private Point upperPoint;
	private Point lowerPoint;
	/**
	 * Recomputed on every onDraw, so the measurement getters reflect the last drawn state.
	 */
	private float[] upperMeasurement = new float[2];
	private float[] lowerMeasurement = new float[2];
	private Paint circleLinePaint;
	private Paint circleFillPaint;
	private Paint measureLinePaint;
	private Paint measurePointPaint;
	
	/**
	 * Use <code>initView()</code> for initializations!
	 * @param context
	 */
	public CutLine( Context context )
	{
		super( context );
	}
	/**
	 * Use <code>initView()</code> for initializations!
	 * @param context
	 * @param attrs
	 */
	public CutLine( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}
	/**
	 * Use <code>initView()</code> for initializations!
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public CutLine( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle);
	}
	/**
	 * Initializes cuttinglayer.
	 * Creates the upper and lower point and the paints used for drawing.
	 * @param upperPointX : float
	 * @param upperPointY : float
	 * @param upperPointR : float
	 * @param lowerPointX : float
	 * @param lowerPointY : float
	 * @param lowerPointR : float
	 */
	public void initView( float upperPointX, float upperPointY, float upperPointR, float lowerPointX, float lowerPointY, float lowerPointR )
	{
		upperPoint = new Point( upperPointX, upperPointY, upperPointR );
		lowerPoint = new Point( lowerPointX, lowerPointY, lowerPointR );
		circleLinePaint = new Paint();
		circleLinePaint.setColor( 0xFF77BB77 );
		circleLinePaint.setStrokeWidth( 4 );
		circleLinePaint.setStyle( Style.STROKE );
		circleFillPaint = new Paint();
		circleFillPaint.setColor( 0x8877FF77 );
		circleFillPaint.setStrokeWidth( 1 );
		circleFillPaint.setStyle( Style.FILL_AND_STROKE );
		measurePointPaint = new Paint();
		measurePointPaint.setColor( 0x88FF8888 );
		measurePointPaint.setStrokeWidth( 1 );
		measurePointPaint.setStyle( Style.FILL_AND_STROKE );
		measureLinePaint = new Paint();
		measureLinePaint.setColor( 0x88FF4444 );
		measureLinePaint.setStrokeWidth( 5 );
		measureLinePaint.setStyle( Style.STROKE );
	}
	
	@Override
	protected void onDraw( Canvas canvas )
	{
		canvas.drawCircle( upperPoint.getX(), upperPoint.getY(), upperPoint.getR(), circleLinePaint );
		// Inner dots use a tenth of the circle radius.
		canvas.drawCircle( upperPoint.getX(), upperPoint.getY(), upperPoint.getR() / 10, circleFillPaint );
		canvas.drawCircle( lowerPoint.getX(), lowerPoint.getY(), lowerPoint.getR(), circleLinePaint );
		canvas.drawCircle( lowerPoint.getX(), lowerPoint.getY(), lowerPoint.getR() / 10, circleFillPaint );
		// atan of the slope. Equal x values give ±Infinity and so ±π/2, and coinciding centres
		// give NaN. Because atan stays within ±π/2, cos is never negative.
		float angle = (float)Math.atan( ( lowerPoint.getY() - upperPoint.getY() ) / ( lowerPoint.getX() - upperPoint.getX() ) );
		// Each measurement point sits on its circle's rim: the upper one right of and below its
		// centre, the lower one left of and above. For example, upper (100, 100) r 20 and lower
		// (130, 140) r 20 give an angle of about 0.93, an upper point at (112, 116) and a lower
		// point at (118, 124).
		upperMeasurement[0] = upperPoint.getX() + (float)Math.cos( angle ) * upperPoint.getR();
		upperMeasurement[1] = upperPoint.getY() + (float)Math.abs( Math.sin( angle ) * upperPoint.getR() );
		lowerMeasurement[0] = lowerPoint.getX() - (float)Math.cos( angle ) * lowerPoint.getR();
		lowerMeasurement[1] = lowerPoint.getY() - (float)Math.abs( Math.sin( angle ) * lowerPoint.getR() );
		canvas.drawCircle( upperMeasurement[0], upperMeasurement[1], upperPoint.getR() / 10, measurePointPaint );
		canvas.drawCircle( lowerMeasurement[0], lowerMeasurement[1], lowerPoint.getR() / 10, measurePointPaint );
		canvas.drawLine( upperMeasurement[0], upperMeasurement[1], lowerMeasurement[0], lowerMeasurement[1], measureLinePaint );
	}
	
	/**
	 * Moves the cutting line upper point and redraws the view.
	 * @param x
	 * @param y
	 */
	public void setUpperPoint( float x, float y )
	{
		upperPoint.setX(x);
		upperPoint.setY(y);
		// postInvalidate may be called off the UI thread. The redraw recomputes the measurement
		// points.
		postInvalidate();
	}
	/**
	 * Moves the cutting line lower point and redraws the view.
	 * @param x
	 * @param y
	 */
	public void setLowerPoint( float x, float y )
	{
		lowerPoint.setX(x);
		lowerPoint.setY(y);
		postInvalidate();
	}
	/**
	 * Returns the upper point as a Point.java-object if needed.
	 * @return
	 */
	public Point getUpperPoint()
	{
		return upperPoint;
	}
	/**
	 * Returns the lower point as a Point.java-object if needed.
	 * @return
	 */
	public Point getLowerPoint()
	{
		return lowerPoint;
	}
	
	public float getUpperMeasurementX()
	{
		// Converts view coordinates to photo pixels. In landscape the view is centred, so half the
		// spare width is removed and the rest is scaled by PHOTOWIDTH / VIEWWIDTH. For example,
		// display 1280, view 1200, photo 2400 and x 640 give (640 - 40) * 2 = 1200. In portrait
		// the photo is shown rotated, so screen y maps to photo x.
		if( Constants.DISPLAYWIDTH > Constants.DISPLAYHEIGHT )
		{
			return ( upperMeasurement[0] - ( Constants.DISPLAYWIDTH - Constants.VIEWWIDTH ) / 2 ) * ( (float)Constants.PHOTOWIDTH / (float)Constants.VIEWWIDTH );
		}
		else
		{
			return ( upperMeasurement[1] - ( Constants.DISPLAYHEIGHT - Constants.VIEWHEIGHT ) / 2 ) * ( (float)Constants.PHOTOWIDTH / (float)Constants.VIEWHEIGHT );
		}
	}
	public float getUpperMeasurementY()
	{
		if( Constants.DISPLAYWIDTH > Constants.DISPLAYHEIGHT )
		{
			return ( upperMeasurement[1] - ( Constants.DISPLAYHEIGHT - Constants.VIEWHEIGHT ) / 2 ) * ( (float)Constants.PHOTOHEIGHT / (float)Constants.VIEWHEIGHT );
		}
		else
		{
			// In portrait, screen x runs against photo y, hence the subtraction from PHOTOHEIGHT.
			return Constants.PHOTOHEIGHT - ( upperMeasurement[0] - ( Constants.DISPLAYWIDTH - Constants.VIEWWIDTH ) / 2 ) * ( (float)Constants.PHOTOHEIGHT / (float)Constants.VIEWWIDTH );
		}
	}
	public float getLowerMeasurementX()
	{
		if( Constants.DISPLAYWIDTH > Constants.DISPLAYHEIGHT )
		{
			return ( lowerMeasurement[0] - ( Constants.DISPLAYWIDTH - Constants.VIEWWIDTH ) / 2 ) * ( (float)Constants.PHOTOWIDTH / (float)Constants.VIEWWIDTH );
		}
		else
		{
			return ( lowerMeasurement[1] - ( Constants.DISPLAYHEIGHT - Constants.VIEWHEIGHT ) / 2 ) * ( (float)Constants.PHOTOWIDTH / (float)Constants.VIEWHEIGHT );
		}
	}
	public float getLowerMeasurementY()
	{
		if( Constants.DISPLAYWIDTH > Constants.DISPLAYHEIGHT )
		{
			return ( lowerMeasurement[1] - ( Constants.DISPLAYHEIGHT - Constants.VIEWHEIGHT ) / 2 ) * ( (float)Constants.PHOTOHEIGHT / (float)Constants.VIEWHEIGHT );
		}
		else
		{
			return Constants.PHOTOHEIGHT - ( lowerMeasurement[0] - ( Constants.DISPLAYWIDTH - Constants.VIEWWIDTH ) / 2 ) * ( (float)Constants.PHOTOHEIGHT / (float)Constants.VIEWWIDTH );
		}
	}
}
