/*
 * Draws a spirit-level overlay: a roll bar, a pitch bar, and a bubble with crosshairs where the
 * two levels cross. setPitchAndRoll turns angles into pixel positions in pitchLevel and rollLevel
 * and asks for a redraw. onDraw then decides whether the view is rotated against
 * Constants.DEFAULTORIENTATION, recomputes all bar geometry from the measured size, and draws the
 * meters and the bubble from those shared fields. The geometry is rebuilt on every draw, so a size
 * or orientation change needs no extra call.
 */
package de.weltalin.gisopillar.leafit;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/*
 * BubbleLevel draws the graphic on the Screen to support the user
 * in doing vertical photos
 */

public class BubbleLevel extends View {
 
	// Positions of the pitch and roll levels in view coordinates
	// Values to draw on Canvas
	private float pitchLevel, rollLevel;
	/**
	 * Pitch bar bounds and midpoints in view pixels, rewritten by setDrawingCoordinates on every
	 * onDraw and read only by the draw methods.
	 */
	private float pitchLeft, pitchTop, pitchRight, pitchBottom;
	private float pitchMiddleWidth, pitchMiddleHeight;
	private float rollLeft, rollTop, rollRight, rollBottom;
	private float rollMiddleWidth, rollMiddleHeight;
	private float bubbleRadius;
	
	/**
	 * Set at the start of each onDraw; when true, the roll bar and the pitch bar swap screen axes
	 * and the bubble's x and y come from the other level.
	 */
	private boolean rotated;
	
	/**
	 * Every paint is STROKE style, so the bars, ticks and circles are outlines only.
	 */
	private Paint backgroundPaint, levelPaint, circlePaint, circleBckgPaint;
 
	/**
	 * Constructors
	 */
	
	public BubbleLevel(Context context) {
		super(context);
		// Every constructor ends here, so the paints exist before the first onDraw.
		initView();
	}
 
	public BubbleLevel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
 
	public BubbleLevel(Context context, AttributeSet ats, int defaultStyle) {
		super(context, ats, defaultStyle);
		initView();
	}
 
	/*
	 * Config Paint's
	 */
	
	protected void initView() {
		//  Make our paints for drawing various levels
		backgroundPaint = new Paint();
		backgroundPaint.setColor(0x888888CC);
		backgroundPaint.setStrokeWidth(4.0f);
		backgroundPaint.setStyle(Paint.Style.STROKE);
 
		levelPaint = new Paint();
		levelPaint.setColor(0x88BBBBFF);
		levelPaint.setStrokeWidth(6.0f);
		levelPaint.setStyle(Paint.Style.STROKE);
 
		circlePaint = new Paint();
		circlePaint.setColor(0x88BB6644);
		circlePaint.setStrokeWidth(2.0f);
		circlePaint.setStyle(Paint.Style.STROKE);
		
		circleBckgPaint = new Paint();
		circleBckgPaint.setColor(0x88FFAA88);
		circleBckgPaint.setStrokeWidth(4.0f);
		circleBckgPaint.setStyle(Paint.Style.STROKE);
		
		// Constructors init to 0 but just in case
		pitchLevel = 0;
		rollLevel = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rotated when width > height with a portrait DEFAULTORIENTATION, or width < height with a
		// landscape one. A square view is never rotated.
		if (getMeasuredWidth() > getMeasuredHeight() && Constants.DEFAULTORIENTATION == Configuration.ORIENTATION_PORTRAIT 
				|| getMeasuredWidth() < getMeasuredHeight() && Constants.DEFAULTORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
			rotated = true;
		}
		else {
			rotated = false;
		}
		
		// This must run before the zero-level defaults below, because they read the middle fields
		// it sets.
		setDrawingCoordinates();
		// A level of exactly 0 is read as unset and placed in the middle of its bar, which runs
		// along the other screen axis when rotated.
		if(rollLevel == 0) rollLevel = rotated ? rollMiddleHeight : rollMiddleWidth;
		if(pitchLevel == 0) pitchLevel = rotated ? pitchMiddleWidth : pitchMiddleHeight;
		drawRollMeter(canvas);
		drawPitchMeter(canvas);
		drawBubble(canvas);	
	}
	
	/**
	 * Set coordinates of drawings
	 */
	private void setDrawingCoordinates() {
		if (!rotated) {
			// getMeasuredWidth and getMeasuredHeight return ints, so these divide as integers. For
			// example, 1080x1920 gives a roll bar from 270 to 810 at heights 5 to 101, and a pitch
			// bar from 979 to 1075 wide, spanning 480 to 1440.
			rollLeft = getMeasuredWidth()/4;
			rollTop = 5;
			rollRight = getMeasuredWidth()*3/4;
			rollBottom = getMeasuredHeight()/20 + 5;
			rollMiddleWidth = getMeasuredWidth()/2;
			rollMiddleHeight = (rollTop + rollBottom)/2;
			pitchLeft = getMeasuredWidth()-5-getMeasuredHeight()/20; 
			pitchTop = getMeasuredHeight()/4;
			pitchRight = getMeasuredWidth()-5;
			pitchBottom = getMeasuredHeight()*3/4;
			pitchMiddleWidth = (pitchLeft+pitchRight)/2;
			pitchMiddleHeight = getMeasuredHeight()/2;
		}
		else {
			// When rotated, the roll bar stands upright at the right edge and the pitch bar lies
			// across the top.
			rollLeft = getMeasuredWidth()-5-getMeasuredWidth()/20; 
			rollTop = getMeasuredHeight()/4;
			rollRight = getMeasuredWidth()-5;
			rollBottom = getMeasuredHeight()*3/4;
			rollMiddleWidth = (rollLeft + rollRight)/2;
			rollMiddleHeight = getMeasuredHeight()/2;
			pitchLeft = getMeasuredWidth()/4;
			pitchTop = 5;
			pitchRight = getMeasuredWidth()*3/4;
			pitchBottom = getMeasuredWidth()/20 + 5;
			pitchMiddleWidth = getMeasuredWidth()/2;
			pitchMiddleHeight = (pitchTop + pitchBottom)/2;
		}
		// The radius is an eighth of one side. For example, a portrait default, unrotated, 1080
		// wide gives a radius of 135.
		if (!rotated && Constants.DEFAULTORIENTATION == Configuration.ORIENTATION_PORTRAIT 
				|| rotated && Constants.DEFAULTORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
			bubbleRadius = getMeasuredWidth()/8;
		}
		else {
			bubbleRadius = getMeasuredHeight()/8;
		}
	}

	/**
	 * Draw roll meter
	 * @param canvas
	 */
	private void drawRollMeter(Canvas canvas) {
		if (!rotated) {
			// The unrotated roll bar is horizontal: a centre line, two end ticks, a middle tick,
			// and the level as a vertical tick at x = rollLevel.
			canvas.drawLine(rollLeft, rollMiddleHeight, rollRight, rollMiddleHeight, backgroundPaint);
			canvas.drawLine(rollLeft, rollTop, rollLeft, rollBottom, backgroundPaint);
			canvas.drawLine(rollRight, rollTop, rollRight, rollBottom, backgroundPaint);
			canvas.drawLine(rollMiddleWidth, rollTop, rollMiddleWidth, rollBottom, backgroundPaint);	
			canvas.drawLine(rollLevel, rollTop, rollLevel, rollBottom, levelPaint);
		}
		else {
			// The rotated roll bar is vertical, so the level becomes a horizontal line at y =
			// rollLevel.
			canvas.drawLine(rollMiddleWidth, rollTop, rollMiddleWidth, rollBottom, backgroundPaint);	
			canvas.drawLine(rollLeft, rollTop, rollRight, rollTop, backgroundPaint);
			canvas.drawLine(rollLeft, rollBottom, rollRight, rollBottom, backgroundPaint);
			canvas.drawLine(rollLeft, rollMiddleHeight, rollRight, rollMiddleHeight, backgroundPaint);
			canvas.drawLine(rollLeft, rollLevel, rollRight, rollLevel, levelPaint);
		}
	}
	
	/**
	 * Draw pitch meter
	 * @param canvas
	 */
	private void drawPitchMeter(Canvas canvas) {
		if (!rotated) {
			// The unrotated pitch bar is vertical, with the level drawn as a horizontal line at y
			// = pitchLevel.
			canvas.drawLine(pitchMiddleWidth, pitchTop, pitchMiddleWidth, pitchBottom, backgroundPaint);
			canvas.drawLine(pitchLeft, pitchTop, pitchRight, pitchTop, backgroundPaint);
			canvas.drawLine(pitchLeft, pitchBottom, pitchRight, pitchBottom, backgroundPaint);
			canvas.drawLine(pitchLeft, pitchMiddleHeight, pitchRight, pitchMiddleHeight, backgroundPaint);
			canvas.drawLine(pitchLeft, pitchLevel, pitchRight, pitchLevel, levelPaint);
		}
		else {
			canvas.drawLine(pitchLeft, pitchMiddleHeight, pitchRight, pitchMiddleHeight, backgroundPaint);
			canvas.drawLine(pitchLeft, pitchTop, pitchLeft, pitchBottom, backgroundPaint);
			canvas.drawLine(pitchRight, pitchTop, pitchRight, pitchBottom, backgroundPaint);
			canvas.drawLine(pitchMiddleWidth, pitchTop, pitchMiddleWidth, pitchBottom, backgroundPaint);		
			canvas.drawLine(pitchLevel, pitchTop, pitchLevel, pitchBottom, levelPaint);
		}
	}
	
	/**
	 * Draw bubble
	 * @param canvas
	 */
	private void drawBubble(Canvas canvas) {
		if (!rotated) {
			// Each shape is drawn twice, first with the wider background paint (4) and then with
			// the thinner circle paint (2), giving an edged ring and crosshair arms of half the
			// radius.
			canvas.drawCircle(rollLevel, pitchLevel, bubbleRadius, circleBckgPaint);
			canvas.drawCircle(rollLevel, pitchLevel, bubbleRadius, circlePaint);
			canvas.drawLine(rollLevel-bubbleRadius/2, pitchLevel, rollLevel+bubbleRadius/2, pitchLevel, circleBckgPaint);
			canvas.drawLine(rollLevel, pitchLevel-bubbleRadius/2, rollLevel, pitchLevel+bubbleRadius/2, circleBckgPaint);	
			canvas.drawLine(rollLevel-bubbleRadius/2, pitchLevel, rollLevel+bubbleRadius/2, pitchLevel, circlePaint);
			canvas.drawLine(rollLevel, pitchLevel-bubbleRadius/2, rollLevel, pitchLevel+bubbleRadius/2, circlePaint);	
		}
		else {
			// Rotated, pitch drives x and roll drives y, matching the swapped bars.
			canvas.drawCircle(pitchLevel, rollLevel, bubbleRadius, circleBckgPaint);
			canvas.drawCircle(pitchLevel, rollLevel, bubbleRadius, circlePaint);
			canvas.drawLine(pitchLevel-bubbleRadius/2, rollLevel, pitchLevel+bubbleRadius/2, rollLevel, circleBckgPaint);
			canvas.drawLine(pitchLevel, rollLevel-bubbleRadius/2, pitchLevel, rollLevel+bubbleRadius/2, circleBckgPaint);	
			canvas.drawLine(pitchLevel-bubbleRadius/2, rollLevel, pitchLevel+bubbleRadius/2, rollLevel, circlePaint);
			canvas.drawLine(pitchLevel, rollLevel-bubbleRadius/2, pitchLevel, rollLevel+bubbleRadius/2, circlePaint);	
		}
	} 
	
	/**
	 * Set the level positions from pitch and roll in radians
	 * @param pitch
	 * @param roll
	 */
	public void setPitchAndRoll(float pitch, float roll) {
		// Map pitch from -PI/4..PI/4 and roll from -PI/2..PI/2 onto the view
		if (getMeasuredWidth() < getMeasuredHeight() && Constants.DEFAULTORIENTATION == Configuration.ORIENTATION_PORTRAIT
				|| getMeasuredWidth() > getMeasuredHeight() && Constants.DEFAULTORIENTATION == Configuration.ORIENTATION_LANDSCAPE) {
			// The 90 degrees of pitch span the full height, and the 180 degrees of roll span the
			// full width with the direction reversed. For example, height 1920 and pitch 0 give
			// 960, the middle. Width 1080 gives 540 for roll 0 and 0 for roll PI/2. Angles outside
			// these ranges give positions outside the view, since nothing is clamped.
			pitchLevel = getMeasuredHeight() * (pitch + (float) Math.PI/4) / ((float) Math.PI/2);
			rollLevel = getMeasuredWidth() * ((float) Math.PI/2 - roll) / ((float) Math.PI);
		}
		else {
			// Here width and height swap roles and roll is not reversed, so roll -PI/2 maps to 0
			// and PI/2 to the full height.
			pitchLevel = getMeasuredWidth() * (pitch + (float) Math.PI/4) / ((float) Math.PI/2);
			rollLevel = getMeasuredHeight() * (roll + (float) Math.PI/2) / ((float) Math.PI);
		}
		// postInvalidate only schedules onDraw, and it may be called from outside the UI thread.
		postInvalidate(); // Force a redraw
	}
	

}
