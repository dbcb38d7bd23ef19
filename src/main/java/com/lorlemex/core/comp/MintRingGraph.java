package com.lorlemex.core.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lorlemex.core.R;

/**
 * 
 * View that draws a ring graph with a percentage label. The chart is sized according
 * to the view bounds and centered vertically in the view.
 */
public class MintRingGraph extends View {

	/**
	 * Pixel defaults, used when the attribute is absent.
	 */
	private final static int DEFAULT_TEXTSIZE = 30;
	private final static float DEFAULT_RING_SCALE_MAX = 100f;
	private final static int DEFAULT_RING_THICKNESS = 20;
	
	/**
	 * Android angles run clockwise from 3 o'clock, so 270 degrees points straight up.
	 */
	private final static int START_ANGLE = 270;	// Start at 12 o'clock
	
	private int arcColor;
	private int arcLength = 0;
	
	private float textSize = DEFAULT_TEXTSIZE;
	private float ringMax = DEFAULT_RING_SCALE_MAX;
	private float ringThickness = DEFAULT_RING_THICKNESS;
	
	private Rect canvasBounds;
	private Paint textPaint, ringPaint;
	
	
	/**
	 * Constructor. Used when creating the ring graph dynamically i.e. NOT declaratively via 
	 * inflating layout.xml.
	 * 
	 * @param context Ring Graph context.
	 */
	public MintRingGraph(Context context) {
		this(context, null);
	}
	

	/**
	 * Constructor. Used when inflating a layout.xml containing the Ring Graph tag.
	 * 
	 * @param context	Ring Graph context.
	 * @param attrs		The attributes specified for the View.
	 */
	public MintRingGraph(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	
	public MintRingGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
      
        // Make sure we have custom attributes and read them
        if (attrs != null) {  
        	// Read by index: 0 is text size, 1 is ring thickness, 2 is the scale maximum. The
        	// order must match the RingGraph styleable.
        	TypedArray typedArray = context.obtainStyledAttributes(attrs,  R.styleable.RingGraph, defStyle, 0);
        	
        	try {
        		this.textSize = (float)typedArray
        			.getDimensionPixelSize(0, DEFAULT_TEXTSIZE);
        		
        		this.ringMax = typedArray
        			.getFloat(2, DEFAULT_RING_SCALE_MAX);
        		
        		this.ringThickness = typedArray
        			.getDimensionPixelSize(1, DEFAULT_RING_THICKNESS);
        	}
        	catch (Exception e) {
        		Log.e("com.lorlemex.core", "MintRingGraph failure:\n" + e);
        	}
        			
            // Recycled even if a read fails. Fields that were not read keep their defaults.
            typedArray.recycle();
        }
		
        this.canvasBounds = new Rect();
        this.ringPaint = new Paint();
        this.ringPaint.setAntiAlias(true);
        this.ringPaint.setStyle(Paint.Style.FILL);

        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
	}


	@Override
	public void draw(Canvas canvas) {
		getDrawingRect(this.canvasBounds);
		
		float rectLeft = (float)this.canvasBounds.left;
		float rectTop = (float)this.canvasBounds.top;
		float canvasCtrX = this.canvasBounds.exactCenterX();
		float canvasCtrY = this.canvasBounds.exactCenterY();

		// Leave a little horizontal padding when the width limits the chart size.
		float density = getResources().getDisplayMetrics().density;
		// Dividing the pixel dimension by density turns it back into a dp-sized number of pixels.
		// At density 2, 16px of resource gives 8px of padding.
		float xPadding = getResources().getDimension(R.dimen.mint_credit_util_ring_x_padding)/density;
		// The smaller half-dimension sets the radius, and padding is only taken off when width is
		// the limit. For example, a 300x200 view gives a radius of 100.
		float bmpRadius = (canvasCtrX <= canvasCtrY)
			? canvasCtrX - xPadding
			: canvasCtrY;
			
		// Bitmap will be of square dimension and will be centered vertically in the view.
		float bmpDim = bmpRadius * 2f;		
		float bmpCtrX = bmpRadius;
		float bmpCtrY = bmpRadius;
		
		// This allocates a new bitmap on every draw. A radius of 0 or less makes a 0-sized bitmap,
		// and createBitmap throws on that.
		Bitmap chart = Bitmap.createBitmap((int)bmpDim, (int)bmpDim, Bitmap.Config.ARGB_8888);
		Canvas ringCanvas = new Canvas(chart);		
	       
		// Draw the background light-gray circle on the chart bitmap.
		ringPaint.setColor(getResources().getColor(R.color.mint_light_gray));
		ringCanvas.drawCircle(bmpCtrX, bmpCtrY, bmpRadius,  ringPaint);
		
		// Get the sweep angle for the current percentage of the ring graph
		// then draw a pie chart percentage wedge arc.
		float sweepAngle = ((float)arcLength / ringMax) * 360f;
		ringPaint.setColor(this.arcColor);
		// The wedge is drawn as a filled pie (useCenter true). The center circle drawn next
		// hollows it into a ring.
		ringCanvas.drawArc(
			new RectF(rectLeft, rectTop, bmpDim, bmpDim), 
			START_ANGLE, 
			sweepAngle, 
			true, 
			ringPaint);
		
		// Draw the center circle on the chart bitmap.
		float innerRadius = bmpRadius - (float)this.ringThickness;
		ringPaint.setColor(getResources().getColor(R.color.mint_white));		
		ringCanvas.drawCircle(bmpCtrX, bmpCtrY, innerRadius, ringPaint);
		
		// Draw text, centered vertically on the ring center.
		this.textPaint.setColor(this.arcColor);
        this.textPaint.setTextSize(textSize);
        ringCanvas.drawText(
	            this.arcLength + "%",
                bmpCtrX,
                bmpCtrY - (textPaint.ascent() + textPaint.descent()) / 2,
                this.textPaint);
        
        // Center the bitmap vertically in the view.
		canvas.drawBitmap(
			chart, 
			rectLeft, 
			(float)this.canvasBounds.exactCenterY() - bmpRadius + rectTop, 
			null);
	}

	
	/**
	 * Set the length of the arc of the ring graph, relative to the ring maximum.
	 * 
	 * @param arcLength
	 */
	public void setArcLength(int arcLength) {
		this.arcLength = arcLength;
		invalidate();
	}
	
	/**
	 * Set the color of the arc and the label of the ring graph.
	 * 
	 * @param arcColor The color value.
	 */
	public void setArcColor(int arcColor) {
		this.arcColor = arcColor;
		invalidate();
	}
}
