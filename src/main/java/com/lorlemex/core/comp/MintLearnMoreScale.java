/*
 * Draws the credit score scale with each band's title and score range under its colour bar, not
 * boundary numbers, and splits the view's own width among the bands rather than the screen width.
 * Bands, current band, unit text and pointer position come from the inherited setters; the current
 * band's text is drawn black and the rest gray.
 */
package com.lorlemex.core.comp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.lorlemex.core.R;
import com.lorlemex.data.dto.BandDto;

/**
 * credit score scale for Learn more screen
 * shows band names next to ranges 
 */
public class MintLearnMoreScale extends MintCreditScoreScale {

	public MintLearnMoreScale(Context context) {
		this(context, null);
	}

	public MintLearnMoreScale(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MintLearnMoreScale(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	public void onDraw(Canvas canvas) {

		if(this.bands != null) {

			int numbands = this.bands.size();
			// getWidth()/numbands is integer division, so bars are whole pixels wide and leftover
			// pixels at the right stay blank; the check avoids a division by zero for an empty
			// list.
			float eachBar = numbands > 0 ? getWidth()/numbands : 0;
			
			for (int i = 0; i < numbands; i++) {

				BandDto band = this.bands.get(i);

				if (i < numbands) {
					float barLeft = i * eachBar;
					float barRight = (i+1) * eachBar;
					barRectF.set(barLeft,0,barRight,barThickness);
					barPaint.setColor(getColor(band));
					canvas.drawRect(barRectF, barPaint);
				}

				// Reference comparison: only the same BandDto object passed as the current band is
				// highlighted.
				if (band == currentBand) {
					textPaint.setColor(getResources().getColor(R.color.mint_black));
				} else {
					textPaint.setColor(getResources().getColor(R.color.mint_gray));
				}

				String label = band.getTitle();
				textPaint.setTextAlign(Paint.Align.LEFT);
				textPaint.setTypeface(Typeface.DEFAULT_BOLD);

				float bandsX = i * eachBar;
				float bandsY = barThickness + this.barToTextPadding + textPaint.getFontSpacing();

				// draw title
				canvas.drawText(label, bandsX, bandsY, textPaint);

				// calculate score range 
				int startValue, endValue;
				// Start and end are swapped when given in descending order, so ranges print low to
				// high; equal values take the else branch and print once.
				if (band.getEndValue() > band.getStartValue()) {
					startValue = band.getStartValue();
					endValue = band.getEndValue();
				}
				else {
					startValue = band.getEndValue();
					endValue = band.getStartValue();
				}

				// calculate range score string and unit
				StringBuilder sb = new StringBuilder();
				// An end of Integer.MAX_VALUE means open-ended: 800 to MAX_VALUE prints 800+, 300
				// to 579 prints 300-579, and any unit is appended with no space.
				if (endValue == Integer.MAX_VALUE) {
					sb.append(startValue).append("+");
				}
				else if (startValue == endValue) {
					sb.append(Integer.toString(startValue));
				}
				else {
					sb.append(startValue).append("-").append(endValue);
				}
				if (unitString != null) {
					sb.append(unitString);
				}				
				String range =  sb.toString();

				// draw numeric score
				bandsY += (textPaint.getFontSpacing() + textPaint.descent());
				textPaint.setTypeface(Typeface.DEFAULT);
				// Drawn one font spacing plus descent below the title, in the regular typeface.
				canvas.drawText(range, bandsX, bandsY, textPaint);

			} // end for

			// The pointer path is rebuilt only for a position above the zero state; otherwise the
			// last path, empty at first, is drawn.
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
				canvas.drawPath(pointerPath, pointerPaint);
			}
		}

	} // end onDraw

}
