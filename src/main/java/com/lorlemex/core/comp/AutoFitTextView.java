/*
 * Keeps a single-line TextView's text within its width. Every text change, width change or size
 * request runs refitText, which starts at maxTextSize and steps down one pixel at a time until the
 * text fits or minTextSize is reached. testPaint also serves as the sign that construction has
 * finished.
 */
package com.lorlemex.core.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.lorlemex.core.R;

/**
 * One-line TextView that shrinks its text to fit its width, between the min_text_size and
 * max_text_size attributes. Without max_text_size the size given in the layout, or the last size
 * set, is the largest.
 */
public class AutoFitTextView extends TextView {

    private float minTextSize;
    private float maxTextSize;
    /** Null while the TextView constructor runs, so no fitting happens before the sizes are read. */
    private Paint testPaint;

    public AutoFitTextView(Context context) {
        this(context, null);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // By default the largest size is the layout's text size and the smallest is half of it;
        // attribute index 0 is read as the minimum and index 1 as the maximum.
        maxTextSize = getTextSize();
        minTextSize = maxTextSize / 2;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MintAutoTVTextSize, defStyle, 0);
            minTextSize = a.getDimension(0, minTextSize);
            maxTextSize = a.getDimension(1, maxTextSize);
            a.recycle();
        }
        // Created last, so calls made by the TextView constructor meet the null guards and set the
        // size unchanged.
        testPaint = new Paint();
        setSingleLine();
    }

    @Override
    public void setTextSize(int unit, float size) {
        if (testPaint == null) {
            super.setTextSize(unit, size);
            return;
        }
        // A request sets the largest size in pixels (20sp at scale 2 gives 40), and the text is
        // then refitted, perhaps smaller.
        maxTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        refitText(getText().toString(), getWidth());
    }

    private void refitText(String text, int viewWidth) {
        if (testPaint == null) {
            return;
        }
        float size = maxTextSize;
        int available = viewWidth - getPaddingLeft() - getPaddingRight();
        // A view that is not laid out yet (width 0) gets the largest size without measuring;
        // onSizeChanged refits once the width is known.
        if (available > 0) {
            testPaint.set(getPaint());
            testPaint.setTextSize(size);
            while (size > minTextSize && testPaint.measureText(text) > available) {
                // Going from 40px down to a 20px minimum takes at most 20 measurements.
                size = Math.max(minTextSize, size - 1);
                testPaint.setTextSize(size);
            }
        }
        // super is called so the override above does not replace maxTextSize with the fitted size.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refitText(getText().toString(), w);
        }
    }
}
