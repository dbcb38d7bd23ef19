/*
 * Draws a progress-style bar: a channel image with a fill image inside it sized to a clamped
 * fraction, plus optional shadow images, an optional details text and, for horizontal bars, a
 * today marker placed by how far through the current month the date is. Settings come from XML
 * attributes or setters. onMeasure applies sizes and visibilities to the inflated child views
 * while isFirst is set, and onLayout calls drawFilledBar, which picks drawables and hands the fill
 * length to a Controller. The Controller either runs at once through post or is driven by an
 * ObjectAnimator, and each of its updates requests layout again.
 */
package com.lorlemex.core.comp;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;

import java.util.Calendar;
import java.util.Date;

public class FilledBar extends RelativeLayout {
  public static final int COLOR_NONE   = 0;
  public static final int COLOR_RED    = 1;
  public static final int COLOR_ORANGE = 2;
  public static final int COLOR_GREEN  = 3;
  public static final int COLOR_GREY   = 4;
  public static final int COLOR_STRIPE = 5;
  
  /**
   * Fill and channel drawables indexed by the COLOR_ constants; slot 0 is a placeholder for
   * COLOR_NONE.
   */
  private static final int[] FILL_COLOR_IDS = {
    0,
    R.drawable.mint_filled_bar_red,
    R.drawable.mint_filled_bar_orange,
    R.drawable.mint_filled_bar_green,
    R.drawable.mint_filled_bar_grey,
    R.drawable.mint_filled_bar_stripe,
  };
  
  /**
   * Shadow drawables by the same index; the stripe fill reuses the grey shadow.
   */
  private static final int[] SHADOW_COLOR_IDS = {
    0,
    R.drawable.mint_filled_bar_red_shadow,
    R.drawable.mint_filled_bar_orange_shadow,
    R.drawable.mint_filled_bar_green_shadow,
    R.drawable.mint_filled_bar_grey_shadow,
    R.drawable.mint_filled_bar_grey_shadow,
  };
  
  /**
   * Exclusive upper bound for the color setters; with six entries, valid values run from 0 to 5.
   */
  private static final int COLOR_COUNT = FILL_COLOR_IDS.length; // all arrays MUST be same length

  /**
   * Fill animation length in milliseconds, and the default start delay before it begins.
   */
  static final int FILL_DURATION = 1000;
  static final long ANIM_DELAY = 250;
  
  // bar properties
  protected int barThickness = -1;
  /**
   * Extra height added to the today line above the bar thickness when today text is shown.
   */
  protected int todayVgap = 0;
  protected boolean showShadow = true;
  protected boolean showTodayGroup = true;
  protected boolean showTodayText = true;
  protected boolean showDetails = true;
  /**
   * Vertical bars must keep the shadow, today and details flags off; see checkVertical.
   */
  protected boolean vertical = false;
  protected int channelColor = COLOR_GREY; 
  protected int fillColor = COLOR_NONE;
  protected float fillPercent = 0;
  
  // sub views 
  ImageView channelView;
  ImageView fillShadowView;
  ImageView fillView;
  TextView detailsTV;
  View todayGroup;

  // animation
  protected boolean isFirst = true;
  /**
   * isFirst makes onMeasure rebuild child layout parameters and lets drawFilledBar run; dirty, set
   * by reset, only lets drawFilledBar run again. drawFilledBar clears both once a fill is drawn.
   */
  protected boolean dirty = true;
  /**
   * Consumed by drawFilledBar: it is cleared after the first drawn fill, so later redraws jump to
   * the final state unless setAnimate(true) is called again.
   */
  protected boolean animate = true;
  /**
   * Holds the pending fill targets; cleared when the animation ends or on reset.
   */
  protected Controller controller = null;
  protected Animator animator;
  protected long animationDelay = ANIM_DELAY;
  
  public FilledBar(Context context) {
    this(context, null);
  }
  
  public FilledBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  public FilledBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    if (attrs != null) { 
      // Attributes are read by index 0 to 8 of the styleable, in the order used below.
      TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MintFilledBar, defStyle, 0);
      // Retrieve the values from the TypedArray and store into fields of this class.
      vertical = ta.getBoolean(0, vertical);
      barThickness = ta.getDimensionPixelSize(1, barThickness);
      // A vertical bar ignores the shadow, today and details attributes and forces them off so
      // checkVertical holds.
      if (vertical) {
        showDetails = showTodayText = showTodayGroup = showShadow = false;
      } else {
        todayVgap = ta.getDimensionPixelSize(2, todayVgap);
        showShadow = ta.getBoolean(3, showShadow);
        showTodayGroup = ta.getBoolean(4, showTodayGroup);
        showTodayText =  ta.getBoolean(5, showTodayText);
        showDetails = ta.getBoolean(6, showDetails);
      }
      channelColor = ta.getInt(7, channelColor);
      fillColor = ta.getInt(8, fillColor);
  
      // When done
      ta.recycle();
    }
    // The layout resource id passes through CoreDelegate before the children are inflated and
    // attached to this view; onMeasure later finds them by id.
    int layoutId = CoreDelegate.getInstance().convertResourceId(R.layout.mint_filled_bar);
    LayoutInflater.from(getContext()).inflate(layoutId, this, true);
  }
  
  /**
   * Called by the setters after a flag changes, so order matters: to switch to vertical, clear
   * shadow and today first, otherwise setVertical(true) throws, and the field keeps the new value
   * even so.
   */
  protected void checkVertical() {
    if (vertical && (showShadow || showTodayGroup || showTodayText || showDetails)) {
      throw new IllegalStateException("shadow, today, and details not allowed with vertical bars");
    }
  }
  
  public boolean isVertical() {
    return vertical;
  }
  
  public void setVertical(boolean vertical) {
    this.vertical = vertical;
    checkVertical();
  }
  
  /**
   * True only when shadows are enabled and both shadow views exist in the inflated layout.
   */
  public boolean shouldShowShadow() {
    return showShadow && findViewById(R.id.fill_shadow) != null && findViewById(R.id.channel_shadow) != null;
  }

  public void setShowShadow(boolean shadowVisible) {
    this.showShadow = shadowVisible;
    checkVertical();
  }

  /**
   * Showing today text implies showing the today group, e.g. (false, true) leaves both flags true.
   */
  public void setShowToday(boolean todayVisible, boolean todayTextVisible) {
    showTodayGroup = todayVisible || todayTextVisible;
    showTodayText = todayTextVisible;
    checkVertical();
  }
  
  public boolean shouldShowDetails() {
    return showDetails;
  }
  
  public void setShowDetails(boolean detailsVisible) {
    this.showDetails = detailsVisible;
  }

  public void setDetailsTV(TextView detailsTV) {
    this.detailsTV = detailsTV;
  }
  
  /**
   * Uses a view given through setDetailsTV, else looks up the details child once. Hides it when
   * details are off or the text is null or empty.
   */
  public void setDetailsText(CharSequence text) {
    if (detailsTV == null) {
      detailsTV = (TextView) findViewById(R.id.details);
    }
    if (!showDetails) {
      detailsTV.setVisibility(GONE);
    } else if (TextUtils.isEmpty(text)) {
      detailsTV.setVisibility(GONE);
    } else {
      detailsTV.setText(text);
      detailsTV.setVisibility(VISIBLE);
    }
  }
  
  public void setAnimate(boolean animate) {
    this.animate = animate;
  }
  
  /**
   * Marks the bar for redraw and drops any running animation; the layout request reaches
   * drawFilledBar through onLayout.
   */
  public void reset() {
    dirty = true;
    if (animator != null) {
      animator.cancel();
      animator = null;
    }
    controller = null;
    requestLayout();
  }
  
  public int getChannelColor() {
    return channelColor;
  }

  public void setChannelColor(int channelColor) {
    // Accepts only 1 to 5; 0 (COLOR_NONE) and out-of-range values leave the color unchanged.
    if (channelColor > 0 && channelColor < COLOR_COUNT) {
      this.channelColor = channelColor;
    }
  }
  
  public int getFillColor() {
    return fillColor;
  }

  public void setFillColor(int fillColor) {
    // Accepts 0 to 5; COLOR_NONE makes drawFilledBar skip the fill.
    if (fillColor >= 0 && fillColor < COLOR_COUNT) {
      this.fillColor = fillColor;
    }
  }
  
  public float getFillPercent() {
    return fillPercent;
  }

  public void setFillPercent(float fillPercent) {
    // Clamped to 0..1, e.g. 1.7 becomes 1 and -0.2 becomes 0.
    this.fillPercent = Math.max(0, Math.min(1, fillPercent));
  }
  
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Child layout parameters are rebuilt only while isFirst is set, that is until the first fill
    // is drawn or after a configuration change.
    if (isFirst) {
      Resources res = getContext().getResources();
      channelView = (ImageView) findViewById(R.id.channel);
      View channelShadowView = findViewById(R.id.channel_shadow);
      fillView = (ImageView) findViewById(R.id.fill);
      fillShadowView = (ImageView) findViewById(R.id.fill_shadow);
      todayGroup = findViewById(R.id.todayGroup);
  
      LayoutParams channelParams = (LayoutParams) channelView.getLayoutParams();
      LayoutParams fillParams = (LayoutParams) fillView.getLayoutParams();
      
      int cid = channelView.getId();
      // The fill sits on the channel's left and bottom edges, so a horizontal fill grows rightward
      // and a vertical one upward.
      fillParams.addRule(ALIGN_LEFT, cid);
      fillParams.addRule(ALIGN_BOTTOM, cid);
      
      // A positive attribute thickness wins; otherwise the dimension resource is used.
      int thickness = barThickness > 0 ? 
                           barThickness : res.getDimensionPixelSize(R.dimen.mint_filled_bar_thickness);
      if (vertical) {
        fillParams.width = thickness;
        channelParams.width = thickness;
        channelParams.height = LayoutParams.MATCH_PARENT;
      } else {
        channelParams.width = LayoutParams.MATCH_PARENT;
        fillParams.height = thickness;
        channelParams.height = thickness;
        
        // Side margins on the channel leave room for the today text.
        if (showTodayGroup && showTodayText) {
          int margin = getContext().getResources().getDimensionPixelSize(R.dimen.mint_filled_bar_hmargin);
          channelParams.rightMargin = margin;
          channelParams.leftMargin = margin;
        }
        
        if (shouldShowShadow()) {
          LayoutParams shadowParams = (LayoutParams) channelShadowView.getLayoutParams();
          LayoutParams fillShadowParams = (LayoutParams) fillShadowView.getLayoutParams();
          shadowParams.height = fillShadowParams.height = fillParams.height;
          channelShadowView.setLayoutParams(shadowParams);
          fillShadowView.setLayoutParams(fillShadowParams);   
          channelShadowView.setVisibility(VISIBLE);
          fillShadowView.setVisibility(VISIBLE);
        }
        
        if (showTodayGroup) {
          todayGroup.setVisibility(View.VISIBLE);
          View todayLine = findViewById(R.id.todayLine);
          android.view.ViewGroup.LayoutParams params = todayLine.getLayoutParams();
          // The today line spans the bar thickness plus todayVgap when its text is shown.
          params.height = fillParams.height + (showTodayText ? todayVgap : 0);
          findViewById(R.id.todayText).setVisibility(showTodayText ? View.VISIBLE : View.GONE);
        }
      }
      
      channelView.setLayoutParams(channelParams);
      fillView.setLayoutParams(fillParams);

      // Runs for vertical bars too, hiding any shadow views the layout declares.
      if (!shouldShowShadow()) {
        if (channelShadowView != null) {
          channelShadowView.setVisibility(View.GONE);
        }
        if (fillShadowView != null) {
          fillShadowView.setVisibility(View.GONE);
        }
      }
      if (!showTodayGroup) {
        todayGroup.setVisibility(View.GONE);
      }
    }
    
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
  
  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // The fill is re-laid so its top sits fillParams.height above its current bottom, keeping a
    // vertical fill anchored at the bottom as its height changes.
    if (vertical) {
      LayoutParams fillParams = (LayoutParams) fillView.getLayoutParams();
      int fillBottom = fillView.getBottom();
      fillView.layout(fillView.getLeft(), fillBottom - fillParams.height, fillView.getRight(), fillBottom);
    }
    drawFilledBar();
  }

  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    isFirst = true;
  }
  
  private void drawFilledBar() {
    // With COLOR_NONE the flags stay set, so each layout pass repeats this block until a fill
    // color is set.
    if ((isFirst || dirty) && (getWidth() != 0)) { // don't draw the fill bar until laid out
      int color = getChannelColor();
      channelView.setImageResource(FILL_COLOR_IDS[color ]);
      
      color = getFillColor();
      if (color != FilledBar.COLOR_NONE) {
        fillView.setImageResource(FILL_COLOR_IDS[color]);
        if (shouldShowShadow()) {
          fillShadowView.setImageResource(SHADOW_COLOR_IDS[color]);
        }
        // Fill length in pixels along the bar's axis, e.g. a 300 px channel at 0.4 gives 120.
        int fillLength = (int) ((vertical ? channelView.getHeight() : channelView.getWidth()) * getFillPercent());
        animateBar(channelView.getLeft(), fillLength);
        // Clearing the flags before the Controller's requestLayout keeps the resulting layout pass
        // from starting another animation.
        isFirst = false;
        dirty = false;
        // reset animate after use
        animate = false;
      }
    }   
  }
  

  private void animateBar(int channelStartPosition, int fillLength) {
    int todayStart = 0, todayEnd = 0;
    if (showTodayGroup) { 
      Calendar cal = Calendar.getInstance();
      cal.setTime(new Date());
      float day = cal.get(Calendar.DAY_OF_MONTH);
      float days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
      // Example: on day 16 of a 31-day month p = 15/30 = 0.5; day 1 gives 0.
      float p = (day - 1) / (days - 1); // - 1day as day=1 should be translateX=0
      // Keeps from running over top/bottom area
      int todayGroupWidth = (todayGroup.getWidth() + 3) / 2;
      int barEndPadding = getContext().getResources().getDimensionPixelSize(R.dimen.mint_filled_bar_radius);
      todayStart = channelStartPosition + (barEndPadding * 3 / 2);
      int todayTop = Math.max (todayStart, todayGroupWidth);
      todayEnd = getWidth() - todayTop;
      // Worked example: group width 20 gives half-width 11; channel left 10 and radius 8 give
      // todayStart 22; todayTop = max(22, 11) = 22; with view width 300 todayEnd is first 278,
      // then todayStart = 12 and todayEnd = 12 + round(256 * 0.5) = 140, so the marker's left
      // margin moves from 12 to 140.
      todayStart = todayTop - (todayGroupWidth - 1);
      todayEnd = todayStart + Math.round((todayEnd - todayTop) * p);
    }
    
    // Without the today group both positions stay 0.
    controller = new Controller(fillLength, todayStart, todayEnd);  
    if (animate) {
      // Places the marker at its start position before the delayed animation begins.
      LayoutParams tgParams = (LayoutParams) todayGroup.getLayoutParams();
      tgParams.leftMargin = todayStart;
      // ObjectAnimator finds Controller.setPercent by the property name percent and calls it with
      // values from 0 to 1.
      animator = ObjectAnimator.ofFloat(controller, "percent", 0, 1);
      animator.setStartDelay(animationDelay);
      animator.setDuration(FILL_DURATION);
      animator.setInterpolator(new AccelerateDecelerateInterpolator());
      animator.addListener(new Animator.AnimatorListener() {
        
        @Override
        public void onAnimationStart(Animator animation) {}
        
        @Override
        public void onAnimationRepeat(Animator animation) {}
        
        @Override
        public void onAnimationEnd(Animator finishAnimation) {
          // force the final state once the animation has ended
          animator.cancel();
          if (controller != null) {
            post(controller); 
            controller = null;
          }
        }
        
        @Override
        public void onAnimationCancel(Animator animation) {}
      });
      animator.start();
    } else {
      // Without animation the final state is applied from the view's message queue, after the
      // current layout pass.
      post(controller);
    } 
  }  
  
  /**
   * Maps a 0..1 progress to fill size, shadow width and today marker margin; it and setPercent are
   * public so ObjectAnimator can reach the setter by name.
   */
  public class Controller implements Runnable {
    float fillLength;
    int todayStart, todayEnd;
    Controller(float fillLength, int todayStart, int todayEnd) {
      this.fillLength = fillLength;
      this.todayStart = todayStart;
      this.todayEnd = todayEnd;
    }
    
    // jumps straight to the final state
    @Override
    public void run() {
      setPercent(1);
    }
    
    // called by animator
    public void setPercent(float percent) {
      // Example: fillLength 120 at percent 0.5 gives 60 px; the marker moves the same fraction of
      // the way from todayStart to todayEnd.
      int fillWidth = (int) (fillLength * percent);
      if (showTodayGroup) {
        LayoutParams tgParams = (LayoutParams) todayGroup.getLayoutParams();
        tgParams.leftMargin = todayStart + Math.round((todayEnd - todayStart) * percent);
        todayGroup.setLayoutParams(tgParams);
      }
      LayoutParams fillParams = (LayoutParams) fillView.getLayoutParams();
      // The fill size goes to height for vertical bars and width otherwise; only horizontal bars
      // have a shadow that tracks it.
      if (vertical) {
        fillParams.height = fillWidth;
      } else {
        fillParams.width = fillWidth;
      }
      fillView.setLayoutParams(fillParams);
      fillView.setVisibility(View.VISIBLE);
      if (!vertical && shouldShowShadow()) {
        LayoutParams param = (LayoutParams) fillShadowView.getLayoutParams();
        param.width = fillWidth;
        fillShadowView.setLayoutParams(param);
        fillShadowView.setVisibility(View.VISIBLE);
      }
      // Each step requests layout; drawFilledBar then does nothing because its flags are already
      // cleared.
      requestLayout();
    }
  }
}
