package de.weltalin.gisopillar.leafit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Class describing a view object for showing a focus area of an auto focus
 */
public class Focus extends View {
	// Rect describing focus area
	private Rect focusFrame;
	// Paints for styling the frame and the cross in the focus area
	private Paint focusFrameBckgPaint;
	private Paint focusFramePaint;
	private Paint focusCrossBckgPaint;
	private Paint focusCrossPaint;
	
	
	/**
	 * Constructor of focus view with defined context.
	 * 
	 * @param context Context of the activity where the object is used
	 */
	public Focus(Context context) {
		// Every constructor ends in initView(), so the paints exist however the view is created,
		// whether from code or from a layout.
		super(context);
		initView();
	}

	/**
	 * Constructor of focus view with defined context and attribute set.
	 * 
	 * @param context Context of the activity where the object is used
	 */
	public Focus(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    
	/**
 	 * Constructor of focus view with defined context, attribute set and default style.
	 * 
	 * @param context Context of the activity where the object is used
	 */
    public Focus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
    
    /**
     * Initializes view parameters, e.g. paints and style of drawing.
     */
	protected void initView() {
		// Paint for frame of focus area
		focusFramePaint = new Paint();
		// Colors are ARGB with alpha 0x88, so frame and cross stay semi-transparent over the
		// preview. Each element gets a 4 px background stroke drawn first and a 2 px stroke drawn
		// on top, which leaves a 1 px outline on each side.
		focusFramePaint.setColor(0x88444488);
		focusFramePaint.setStrokeWidth(2);
		focusFramePaint.setStyle(Style.STROKE);
		// Paint for frame background of focus area
		focusFrameBckgPaint = new Paint();
		focusFrameBckgPaint.setColor(0x888888CC);
		focusFrameBckgPaint.setStrokeWidth(4);
		focusFrameBckgPaint.setStyle(Style.STROKE);
		// Paint for cross of focus area
		focusCrossPaint = new Paint();
		focusCrossPaint.setColor(0x88222266);
		focusCrossPaint.setStrokeWidth(2);
		focusCrossPaint.setStyle(Style.STROKE);
		// Paint for cross background of focus area
		focusCrossBckgPaint = new Paint();
		focusCrossBckgPaint.setColor(0x886666AA);
		focusCrossBckgPaint.setStrokeWidth(4);
		focusCrossBckgPaint.setStyle(Style.STROKE);
	}
	
	/**
	 * Draws focus area view with background and frame depending 
	 * on the currently shown focus area rect.
	 * It is called every time when postInvalidate() is called.
	 * 
	 * @param canvas Canvas for drawing
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// focusFrame stays null until setFocus() is called, so nothing is drawn before the first
		// focus area is known.
		if (focusFrame != null) {
			// Draw Frame Background
			canvas.drawRect(focusFrame, focusFrameBckgPaint);
			// Draw Frame
			canvas.drawRect(focusFrame, focusFramePaint);
			// Draw Cross Background
			canvas.drawLine(focusFrame.left + focusFrame.width() / 4, focusFrame.top + focusFrame.height() / 2,
					focusFrame.right - focusFrame.width() / 4, focusFrame.bottom - focusFrame.height() / 2, focusCrossBckgPaint);
			// Vertical bar of the cross at the horizontal center, covering the middle half of the
			// height. For example, a frame from top 100 to bottom 500 gives a bar from 200 to 400.
			// The horizontal bar above does the same across the width.
			canvas.drawLine(focusFrame.left + focusFrame.width() / 2, focusFrame.top + focusFrame.height() / 4,
					focusFrame.right - focusFrame.width() / 2, focusFrame.bottom - focusFrame.height() / 4, focusCrossBckgPaint);
			// Draw Cross
			canvas.drawLine(focusFrame.left + focusFrame.width() / 4, focusFrame.top + focusFrame.height() / 2,
					focusFrame.right - focusFrame.width() / 4, focusFrame.bottom - focusFrame.height() / 2, focusCrossPaint);
			// The cross is drawn after its background so the thinner line lies on top of the wider
			// one.
			canvas.drawLine(focusFrame.left + focusFrame.width() / 2, focusFrame.top + focusFrame.height() / 4,
					focusFrame.right - focusFrame.width() / 2, focusFrame.bottom - focusFrame.height() / 4, focusCrossPaint);
		}
	}
	
	/**
	 * Calculates Rect of focus area depending on given preview width and height.
	 * 
	 * @param width Width of photo preview
	 * @param height Height of photo preview
	 * @return Focus area rect
	 */
	public Rect calculateFocusArea(int width, int height) {
		Rect frame;
		// Get Rect in camera coordinates keeping the aspect ratio of the preview
		if (width < height) {
			// The result is in camera focus area coordinates, where -1000..1000 spans the preview
			// on both axes. One axis gets a half-extent of 250 and the other is scaled by the
			// preview ratio, truncated by integer division. For example, 480x640 gives (-250,
			// -187, 250, 187).
			frame = new Rect(-250, -(width * 250 / height), 250, width * 250 / height);
		} else {
			frame = new Rect(-(height * 250 / width), -250, height * 250 / width, 250);
		}
		// setFocus() maps such a rect back to view pixels with (v + 1000) * size / 2000. For
		// example, (-250, -187, 250, 187) on a 1080x1440 view becomes (405, 585, 675, 854).
		return frame;
	}
	
	/**
	 * Calculate Rect of focus frame of focus area and set it to corresponding var.
	 * Triggers re-drawing of view afterwards.
	 * 
	 * @param rect Rect of focus area in camera coordinates
	 * @param width Width of view
	 * @param height Height of view
	 */
	public void setFocus(Rect rect, int width, int height) {

		// Calculate Rect in Frame Coordinates
		focusFrame = new Rect((rect.left + 1000) * width / 2000, (rect.top + 1000) * height / 2000,
				(rect.right + 1000) * width / 2000, (rect.bottom + 1000) * height / 2000);

		// Trigger redraw of this view
		postInvalidate();
	}

}
