package com.lorlemex.core.comp;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SoundEffectConstants;
import android.widget.TextView;

import com.lorlemex.core.R;

/**
 * TextView that handles its own trimming of long text.
 * Trimmed text ends with "..." and a "see more" cue; clicking toggles
 * between the shortened and the full text.
 */
public class ExpandableTextView extends TextView {

    /**
     * At most four one-step size reductions for very long text.
     */
    private static final int MAX_REDUCTIONS = 4;
    private float fullTextSize;
    private float baseTextSize;
    private boolean showAll = false;

    private SpannableStringBuilder shortText;
    private CharSequence fullText;

    public ExpandableTextView(Context context) {
        super(context);
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setClickable(true);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // clear out our shortened version because the size has changed
        shortText = null;
        if(fullText != null) {
            maybeShortenText();
        }
    }

    public void setFullText(CharSequence text) {
        fullText = text;
        shortText = null; // new text, no shortening

        // if called while view is being inflated, then we can't shorten yet due to view size == 0
        if(getWidth() > 0) {
            maybeShortenText();
        }
    }

    private void showText() {
        // Shows the full text when expanded or when no shortening was needed.
        if(showAll || shortText == null) {
            if(fullTextSize != baseTextSize) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, fullTextSize);
            }
            super.setText(fullText, BufferType.NORMAL);
        }
        else {
            if(fullTextSize != baseTextSize) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
            }
            super.setText(shortText, BufferType.SPANNABLE);
        }
    }

    private void maybeShortenText() {
        int totalToShow = fullText.length();

        // If shortening needed, change desired text size, cut off text, and append something to indicate this.
        // we don't want the text to be too small, so enforce some limits first
        int width = getWidth();
        TextPaint p = getPaint();
        float size = p.getTextSize();
        // The first measured size becomes the base; later calls reset the paint to it before
        // measuring.
        if(baseTextSize == 0) {
            baseTextSize = size;
        } else if(baseTextSize != size) {
            p.setTextSize(baseTextSize);
        }
        fullTextSize = baseTextSize;
        float t = p.measureText(fullText, 0, totalToShow);
        if(t > width) {
            int tries = MAX_REDUCTIONS;
            // Shrinks only while text exceeds three widths, e.g. up to four steps from base size.
            while((t > width * 3) && --tries >= 0) {
                fullTextSize -= 1;
                p.setTextSize(fullTextSize);
                t = p.measureText(fullText, 0, totalToShow);
            }
            p.setTextSize(baseTextSize);
            String moreStr = getContext().getString(R.string.mint_see_more);
            float ellipse = p.measureText("..." + moreStr);
            while(true) {
                int cut = -1;
                // Cuts back to the last comma before the current end, else to two thirds of it,
                // until text plus "..." and the cue fit.
                for(int i=totalToShow - 1; i >= 0; i--) {
                    char c = fullText.charAt(i);
                    if(',' == c) {
                        cut = i;
                        break;
                    }
                }
                if(cut <= 0) {
                    cut = totalToShow * 2 / 3;
                }
                totalToShow = cut; // try a shorter one
                float sub = p.measureText(fullText, 0, totalToShow);
                if(sub + ellipse <= width || totalToShow <= 0) break;
            }

            shortText = new SpannableStringBuilder();
            shortText.append(fullText.subSequence(0, totalToShow));
            shortText.append("...");
            int moreIndex = shortText.length();
            shortText.append(moreStr);
            // The cue span starts right after "...".
            shortText.setSpan(new ForegroundColorSpan(0xFF36A2C1), moreIndex, moreIndex + moreStr.length(), 0);//FIXME color from xml
        }
        showText();
    }

    @Override
    public boolean performClick() {
        // Clicks toggle only when a shortened form exists.
        if(shortText != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            showAll = !showAll;
            showText();
        }
        return super.performClick();
    }

}
