package com.lorlemex.core.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.BandDto;

import java.util.List;

/**
 * View class that draws multiple color bands on top and
 * band boundary numbers below the color bands. A pointer
 * can be drawn on top of these color bands; it is not
 * visible by default.
 *
 * XML attributes: bar thickness, text size, bar to text padding,
 * show pointer, number of text lines.
 */
public class MintCreditScoreScale extends View {

	
	/**
	 * Off-screen sentinel: calcPointerX returns it for out-of-range scores and onDraw then skips
	 * rebuilding the pointer path.
	 */
	protected static final float ZERO_STATE_POINTER_X = -100; // default value to indicate pointer position is 'zero' status
	protected float pointerX = ZERO_STATE_POINTER_X;
	
	protected int textSize = 30;
	protected float barThickness = 40;
	protected float barToTextPadding = 5;
	protected boolean showPointer;

	protected Paint barPaint;
	protected Paint textPaint;

	private float screenWidth;

	protected RectF barRectF;

	protected int height;

	protected String unitString;

	protected Path pointerPath;
	protected Paint pointerPaint;

	//the list containing all the focus colors and corresponding text
	protected List<BandDto> bands;
	
	//currentBand defines which colors are used for all bars
	protected BandDto currentBand;

	public MintCreditScoreScale(Context context) {
		this(context, null);
	}

	public MintCreditScoreScale(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MintCreditScoreScale(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int numLines = 1;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CreditScoreScale, defStyle, 0);
			try {
				// styleable indices: bar thickness, text size, bar to text padding, show pointer, number of lines
				textSize = a.getDimensionPixelSize(1, 30);
				barThickness = a.getDimensionPixelSize(0, 40);
				barToTextPadding = a.getDimensionPixelSize(2, 5);
				showPointer = a.getBoolean(3, false);
				numLines = a.getInt(4, 1);
			} catch (Exception E) {
				Log.e("com.lorlemex.core", "MintCreditScoreScale failure:\n" + E);

			}
			a.recycle();
		}

		screenWidth = MintUtils.getScreenWidth();

		// rect used to draw each of the bars
		barRectF = new RectF();
		pointerPath = new Path();

		// Bar Rectangle paint
		barPaint = new Paint();
		barPaint.setAntiAlias(true);

		// "score" text paint
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
		textPaint.setColor(getResources().getColor(R.color.mint_gray));

		// calculate view height based on bar + padding + # of lines text 
		float lineHeight = textPaint.getFontSpacing();
		lineHeight += (2 * textPaint.descent());
		// The added 1 covers the float-to-int truncation so the bottom line of text is not cut
		// off.
		height = (int)(barThickness + barToTextPadding + (numLines * lineHeight)) + 1;

		pointerPaint = new Paint();
		pointerPaint.setAntiAlias(true);
		pointerPaint.setColor(getResources().getColor(R.color.mint_white));
		pointerPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * setup creditscore bands
	 * @param _bands          credit score bands
	 */
	public void setBands(List<BandDto> _bands) {
		setBands(_bands, null);
	}

	/**
	 * setup creditscore bands and focus range
	 * @param _bands          credit score bands
	 * @param _currentBand    user's current credit score band
	 */
	public void setBands(List<BandDto> _bands, BandDto _currentBand) {
		setBands(_bands, _currentBand, null);
	}

	/**
	 * setup creditscore bands and focus range
	 * @param _bands          credit score bands
	 * @param _currentBand    user's current credit score band
	 * @param _unitString     textual unit describing the scores
	 */
	public void setBands(List<BandDto> _bands, BandDto _currentBand, String _unitString) {
		bands = _bands;
		currentBand = _currentBand;
		unitString = _unitString;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(bands != null) {
			int numbands = bands.size();
			// Bands share the screen width equally, not this view's width, whatever their score
			// ranges.
			float eachBar = screenWidth/numbands;

			for (int i = 0; i < numbands; i++) {
				
				if (i < numbands) {
					float barLeft = i * eachBar;
					float barRight = (i+1) * eachBar;
					barRectF.set(barLeft,0,barRight,barThickness);
					barPaint.setColor(getColor(bands.get(i)));
					canvas.drawRect(barRectF, barPaint);
				}
	
				// at each band boundary except the first, show the previous band's end value
				int scorebands = bands.get(i).getStartValue();
	
				// Labels are drawn at each band's left edge except the first; the number shown is
				// the previous band's end value.
				if (scorebands != bands.get(0).getStartValue()) {
					float bandsX = i * eachBar;
					float bandsY = barThickness + barToTextPadding + textPaint.getFontSpacing();
					String textToShow = String.valueOf(bands.get(i-1).getEndValue());
					
					// set alignment of text based on location of current text
					textPaint.setTextAlign(getNumberAlignment(scorebands));
	
					// draw value
					canvas.drawText(textToShow, bandsX, bandsY, textPaint);
	
				}
				
			} // end for
	
			if(showPointer) {
				// update pointer if position exceeds our trigger value
				if(pointerX > ZERO_STATE_POINTER_X) {
					int pointerBase = getResources().getDimensionPixelSize(R.dimen.mint_credit_score_pointer_base);
					int pointerHt = getResources().getDimensionPixelSize(R.dimen.mint_credit_score_pointer_ht);
					pointerPath.reset();
					pointerPath.moveTo(pointerX, 0);
					pointerPath.lineTo(pointerX + pointerBase / 2, 0);
					pointerPath.lineTo(pointerX, pointerHt);
					pointerPath.lineTo(pointerX -pointerBase / 2, 0);
					pointerPath.close();
				}
				// With the sentinel in place the path keeps its last shape, or stays empty if it
				// was never set.
				canvas.drawPath(pointerPath, pointerPaint);
			}
		}
	}

	/**
	 * sets the measured height to the one computed from the bar,
	 * the padding and the number of text lines.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width is the one measured by the superclass, and height comes from the constructor.
		setMeasuredDimension(getMeasuredWidth(), height);
	}

	/**
	 * sets the pointer position on screen and update our view
	 *
	 * @param x  The left of the pointer
	 */
	public void setPointerX(float x) {
		pointerX = x;
		invalidate();
	}

	/**
	 * calculates the pointer position on screen
	 *
	 * @param cScore  The actual score we want translated to the position on screen
	 * @return float value representing left of pointer
	 */
	public float calcPointerX(int cScore) {
		// Requires bands to be set and non-empty; scores outside the whole range get the sentinel.
		if(cScore < bands.get(0).getStartValue() || cScore > bands.get(bands.size() - 1).getEndValue()) {
			return ZERO_STATE_POINTER_X;
		} else {
			float barWidth = screenWidth / bands.size();
			for (int i = 0; i < bands.size(); i++) {
				int startVal = bands.get(i).getStartValue();
				int endVal = bands.get(i).getEndValue();
				if(startVal <= cScore && cScore <= endVal) {
					// Linear within the band; e.g. width 100 per band, band 1 covering 600-700,
					// score 650 maps to 150.
					return (i * barWidth) + ((float) (cScore - startVal) * (barWidth / (float) (endVal - startVal)));
				}
			}
		}
		return -100;
	}

	/**
	 * getNumberAlignment is used to determine how the band numbers will be aligned
	 * under the color bar top graph.
	 */
	private Paint.Align getNumberAlignment(int marker) {
		// If we are checking for the first band
		if (marker == bands.get(0).getStartValue()) {
			// Align Left
			return Paint.Align.LEFT;
		} else if (marker == bands.get(bands.size() - 1).getEndValue()) { // Else if we are checking for the final condition
			// Align right
			return Paint.Align.RIGHT;
		} else { // Else the condition is in the middle
			// Align center
			return Paint.Align.CENTER;
		}

	}


	/**
	 * Returns the color for a band; bands other than the
	 * current score band are muted when a current band is set.
	 * @param band   band to color
	 *
	 */
	public int getColor(BandDto band) {

		if(band == null) {
			return getResources().getColor(R.color.mint_black);
		} else if(currentBand == null) {

			return Color.parseColor(band.getColor());

		} else {
			// Compared by reference: only the same object as currentBand keeps its full color.
			if (band == currentBand) {
				return Color.parseColor(band.getColor());
			} else {
				return Color.parseColor(band.getColorMuted());
			}
		}
	}

}
