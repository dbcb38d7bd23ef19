package com.lorlemex.core.comp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.lorlemex.core.R;
import com.lorlemex.data.util.MintFormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BarChart extends View implements OnDirectionClickListener
{
	private boolean active;						// whether this chart is active
	protected Paint paint;						// used for drawing - shared for speed
	private int yLabelWidth;					// width of area left of actual chart where y labels go
	private float yLineInterval;				// interval in pixels between y-lines
	private float yZero;						// y pixel equivalent of 0
	private int yLines = DEFAULT_Y_LINES;		// number of y-axis lines to show
	private long yLineValueStep;                // amount in dollars between y lines
	private long minLineValue;					// lowest y-line value, may be negative (multiple of yLineValueStep)
	private long maxLineValue;					// highest y-line value (multiple of yLineValueStep)
	private int chartPadRight;					// extra padding to right of chart
	private float yLineThickness;				// thickness of chart y axis lines
	private float xLabelPosShift;				// how far below positive x axis to draw label
	private float xLabelNegShift;				// how far above negative x axis to draw label
	private float xGroupWidth;					// Width of x axis bar groups
	private float xMinGroupWidth;				// Minimum x axis bar group width
	private float scrollShift;					// Number of pixels to scroll by (<=0)
	private float scrollShiftMin;				// Minimum scroll shift at current zoom level
	private float scrollOvershoot;				// How much to support overshoot at chart edges
	private float barCorner;					// Corner radius of bars
	private float minBarCorner;					// Minimum bar corner radius
	private float groupedBarGap;				// Distance between grouped bars
	private float minGroupedBarGap;				// Minimum distance between grouped bars
	private float minBarThickness;				// Minimum x axis bar width
	private double manualMaxValue;              // Currently set manual max value
	private int selectedGroup = -1;				// Currently selected group (-1 if none)
	private int pendingIndex = -1;              // pending index for setSelectedGroup
	private float inspectorX;					// X position of inspector line (in pixels)
	private boolean allowNegativeBars = true;	// Whether to allow bars below y=0
	private boolean showYLines = true;			// Whether to show horizontal grid lines
	private boolean showSelectedBar = true;		// Whether to show selected bar differently
	private boolean needToComputeGeometry = true;// Set true when data needs to be translated to chart coordinates
	private double groupMaxValue;               // Maximum bar value
	private double groupMinValue;               // Minimum bar value
	private boolean allowZoom = true;
	private List<ChartSelectionListener> selectionListenerList = new ArrayList<>();
	private BarProvider barProvider;

	private static final float BAR_MARGIN_SINGLE = 0.2f;	// Percent margin for single bars
	private static final float BAR_MARGIN_GROUP = 0.15f;	// Percent margin for groups
	private static final int DEFAULT_Y_LINES = 8;	// Default number of y lines
	private static final double MIN_MANUAL_MAX = 10.0;		// Default minimum max y value

	private int firstGroup = 0;					// Leftmost visible group index
	private int visibleGroups;					// Number of visible groups
	private Rect barRect = new Rect();
	private Rect labelRect = new Rect();
	private float[] cornerRadii = new float[8];

	private Interpolator interp;
	private ObjectAnimator maxValueAnimator;
	private long animationStartTime;			// Start time of animation
	private static final long MIN_MAX_DURATION = 500;	// Minimum duration of animation for max value
	private boolean animating;

	private int labelColor;
	private int gridColor;
    private int axisColor;
	
	/**
	 * The per-group methods are final and forward to the single-index abstract versions. Single
	 * bars are drawn with built-in gradients, so getBarDrawable is never needed.
	 */
	public abstract class SingleBarProvider implements BarProvider
	{
		@Override
		public final int getGroupSize()
		{
			return 1;
		}

		@Override
		public final int getStackCount()
		{
			return 1;
		}

		@Override
		public final double getAmount(int groupIndex, int barIndex)
		{
			return getAmount(groupIndex);
		}

		public abstract double getAmount(int groupIndex);

		@Override
		public final double getIncome(int groupIndex, int barIndex)
		{
			return getIncome(groupIndex);
		}

		public abstract double getIncome(int groupIndex);

		@Override
		public final double getExpense(int groupIndex, int barIndex)
		{
			return getExpense(groupIndex);
		}

		public abstract double getExpense(int groupIndex);

		@Override
		public final int getTransactionCount(int groupIndex, int barIndex)
		{
			return getTotalTransactionCount(groupIndex);
		}

		@Override
		public final GradientDrawable getBarDrawable(int barIndex,
				boolean isSelected)
		{
			// unused for single bars
			return null;
		}
	}

	/**
	 * Chart data provider.  You can either return data per chart-selected
	 * granularity (e.g. month) or you can return multiple bars / stacks per
	 * group.
	 */
	public interface BarProvider
	{
		/**
		 * @return the number of x axis data groups, one per group-by entry
		 */
		public int getCount();

		/**
		 * @return the number of individual bars per group, or 1 for a single bar
		 */
		public int getGroupSize();

		/**
		 * @return the number of stacked bars per group, or 1 for a single bar
		 */
		public int getStackCount();
		
		/**
		 * @param groupIndex group index
		 * @param barIndex bar index
		 * @return the amount per group, could be negative, 0 if none
		 */
		public double getAmount(int groupIndex, int barIndex);

		/**
		 * @param groupIndex group index
		 * @param barIndex bar index
		 * @return unsigned positive income, 0 if none
		 */
		public double getIncome(int groupIndex, int barIndex);

		/**
		 * @param groupIndex group index
		 * @param barIndex bar index
		 * @return unsigned positive expense (always a positive number), 0 if none
		 */
		public double getExpense(int groupIndex, int barIndex);
		
		/**
		 * @param groupIndex group index
		 * @param barIndex bar index
		 * @return number of transactions for the month
		 */
		public int getTransactionCount(int groupIndex, int barIndex);

		/**
		 * @param groupIndex group index
		 * @return number of transactions for the month (total)
		 */
		public int getTotalTransactionCount(int groupIndex);
		
		/**
		 * @return the display date for the grouping 
		 */
		public Date getDate(int groupIndex);

		/**
		 * @param groupIndex group index
		 * @return brief title of group (e.g. abbreviated month)
		 */
		public String getShortTitle(int groupIndex, float groupWidth,
				Paint paint, Rect out);

		/**
		 * @param groupIndex group index
		 * @return full title of group (e.g. full month name)
		 */
		public String getLongTitle(int groupIndex);

		/**
		 * @param isSelected selected state
		 * @param barIndex bar index
		 * @return bar drawable
		 */
		public GradientDrawable getBarDrawable(int barIndex, boolean isSelected);
	}

	/**
	 * Let users of this chart to hook selection changes
	 */
	public interface ChartSelectionListener
	{
		void onPositionChanged(float newPosition);
		void onGroupChanged(int newGroupIndex);
	}

	/**
	 * Allows the class using the bar chart to set the bar chart click listener
	 * for how to handle interactions between the controller (the class drawing
	 * the screen with the bar chart) and the chart on the screen.
	 */
	public interface BarChartClickListener
	{
		/**
		 * Called when the group on the chart was clicked
		 *
		 * @param groupIndex the group in the chart selected
		 */
		void onGroupClicked(int groupIndex, double clickedOnValue);

		/**
		 * Called when the axis on the chart was clicked
		 *
		 * @param clickedOnValue the value selected
		 */
		void onAxisClicked(double clickedOnValue);
	}

	public interface BarChartChangedListener
	{
		/**
		 * Called when the chart geometry has changed. This is the earliest time when
		 * calling {@link BarChart#valueToY(double)} on the chart is guaranteed to be correct.
		 */
		void onGeometryChanged();
	}

	//The listener that will be notified of clicks to this chart
	private BarChartClickListener clickListener;

	//The listener on changes to specific parts of the chart
	private BarChartChangedListener changedListener;

	public BarChart(Context context)
	{
		this(context, null);
	}
	
	public BarChart(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Dimensions are loaded from resources before the styled attributes are read, so any XML
	 * attribute overrides the resource default rather than the other way round.
	 */
	public BarChart(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		loadResources();
		if (attrs != null)
		{
			// Attributes are read by position in the MintBarChart styleable array, so the indices
			// 0 to 6 must follow the order the attributes are declared there; reordering that
			// declaration silently swaps these settings.
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.MintBarChart, defStyle, 0);
			yLabelWidth = a.getDimensionPixelSize(0, yLabelWidth);
			chartPadRight = a.getDimensionPixelSize(1, 0);
			yLines = a.getInt(2, yLines);
			allowNegativeBars = a.getBoolean(3, allowNegativeBars);
			showYLines = a.getBoolean(4, showYLines);
			showSelectedBar = a.getBoolean(5, showSelectedBar);
			allowZoom = a.getBoolean(6, allowZoom);
			a.recycle();
		}

		Resources res = getContext().getResources();
		paint = new Paint();
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(res.getDimensionPixelSize(R.dimen.mint_bar_chart_label_text));
		active = true;
		
		interp = new AccelerateDecelerateInterpolator();
		// The listener registers itself as this view's touch listener in its own constructor, so
		// the reference does not need to be stored here.
		new BarChartGestureListener(context, this);
	}

	private void loadResources()
	{
		Resources res = getContext().getResources();
		yLabelWidth = res
				.getDimensionPixelSize(R.dimen.mint_bar_chart_y_label_width);
		yLineThickness = res
				.getDimensionPixelSize(R.dimen.mint_bar_chart_y_line_thickness);
		xLabelPosShift = res
				.getDimensionPixelSize(R.dimen.mint_bar_chart_x_label_pos_shift);
		xLabelNegShift = res
				.getDimensionPixelSize(R.dimen.mint_bar_chart_x_label_neg_shift);
		scrollOvershoot = res
				.getDimensionPixelSize(R.dimen.mint_bar_chart_scroll_overshoot);
		minBarThickness = res
				.getDimensionPixelSize(R.dimen.mint_bar_chart_min_bar_thickness);
		minBarCorner = res
				.getDimensionPixelSize(R.dimen.mint_bar_chart_min_bar_corner);
		minGroupedBarGap = res
				.getDimensionPixelSize(R.dimen.mint_bar_chart_min_grouped_bar_gap);
		labelColor = res.getColor(R.color.mint_bar_chart_labels);
		gridColor = res.getColor(R.color.mint_bar_chart_grid);
		axisColor = res.getColor(R.color.mint_bar_chart_axis);
	}

	/**
	 * Set the data provider for the chart
	 * 
	 * @param provider the provider
	 */
	public void setBarProvider(BarProvider provider)
	{
		barProvider = provider;
	}

	public int getNumGroups()
	{
		return barProvider == null ? 0 : barProvider.getCount();
	}

	public float getGroupWidth()
	{
		return xGroupWidth;
	}
	
	/**
	 * Sets whether this chart is active. This essentially sets whether it receives touch events
	 * 
	 * @param active if true, this chart is active
	 */
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	/**
	 * @return whether this chart is active
	 */
	public boolean isActive()
	{
		return active;
	}

	/**
	 * Enables/disables zooming
	 *
	 * @param allowZoom the value to set
	 */
	public void setAllowZoom(boolean allowZoom)
	{
		this.allowZoom = allowZoom;
	}

	/**
	 * @return whether zooming is allowed
	 */
	public boolean isAllowZoom()
	{
		return allowZoom;
	}

	/**
	 * Sets whether bars less than 0 allowed.
	 *
	 * @param allowNegativeBars the value to set
	 */
	public void setAllowNegativeBars(boolean allowNegativeBars)
	{
		this.allowNegativeBars = allowNegativeBars;
	}

	/**
	 * Sets the desired number of y-axis lines.  Actual number may be more if a positive
	 * value exceeds yLines.
	 * 
	 * @param yLines the number of desired y-axis lines
	 */
	public void setYLines(int yLines)
	{
		this.yLines = yLines;
	}

	/**
	 * Returns the current percent-margin for bars.  This is dependent on
	 * whether there are multiple bars in each group or not.
	 */
	public float getBarMarginPercent()
	{
		return (barProvider != null && barProvider.getGroupSize() > 1) ?
				BAR_MARGIN_GROUP : BAR_MARGIN_SINGLE;
	}

	/**
 	 * Recomputes the bar margin for the current zoom level.
 	 * @return the pixel size of each bar margin
 	 */
	public float getBarMargin()
	{
		return xGroupWidth * getBarMarginPercent();
	}

	public float getGroupedBarWidth()
	{
		// A null provider returns 0 so that layout queries work before data is set.
		if (barProvider == null)
			return 0;
		// Example: a group width of 100 with a 0.15 margin leaves a span of 70. With two bars and
		// a gap of 4, each bar is (70 - 4) / 2 = 33.
		float sideMargin = getBarMarginPercent();
		float span = xGroupWidth * (1f - sideMargin - sideMargin);
		int groupSize = barProvider.getGroupSize();
		if (groupSize != 1)
		{
			span -= (groupSize - 1) * groupedBarGap;
			span /= groupSize;
		}
		return span;
	}

	public boolean isVisible(int groupIndex)
	{
		return getNumGroups() > 0 && groupIndex >= firstGroup && groupIndex < firstGroup + visibleGroups;
	}

	public double getAmount(int groupIndex, int barIndex)
	{
		// With negative bars disabled, values below zero are drawn, scaled and labelled as zero.
		double amount = barProvider.getAmount(groupIndex, barIndex);
		if (!allowNegativeBars && amount < 0)
			amount = 0;
		return amount;
	}

	/**
	 * @return the total max amount for the given group
	 */
	public double getAmount(int groupIndex)
	{
		// A grouped bar's height is the largest member, because all bars share one baseline. A
		// stack's height is the sum, because the segments sit on top of each other.
		int groupSize = barProvider.getGroupSize();
		if (groupSize > 1)
		{
			double amount = 0;
			for (int groupOfs = 0; groupOfs < groupSize; ++groupOfs)
			{
				double singleAmount = getAmount(groupIndex, groupOfs);

				// there is a max for a group since there's only a single base line,
				// so regardless of whether they are positive or negative, the
				// combined bar cannot be bigger than largest individual amount
				// so we don't need to take into account minimum amounts
				if (amount < singleAmount)
					amount = singleAmount;
			}
			return amount;
		}
		else
		{
			int stackCount = barProvider.getStackCount();
			if (stackCount > 1)
			{
				// stacks are just like single bars where we sum them up together
				double amount = 0;
				for (int groupOfs = 0; groupOfs < stackCount; ++groupOfs)
					amount += getAmount(groupIndex, groupOfs);
				return amount;
			}

			// no bars or stacks
			return getAmount(groupIndex, 0);
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Pixel dimensions can change with the configuration, so they are reloaded here. The top
		// margin is also reset from resources.
		loadResources();
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp instanceof ViewGroup.MarginLayoutParams)
		{
			((ViewGroup.MarginLayoutParams) lp).topMargin = getResources()
					.getDimensionPixelSize(R.dimen.mint_spending_chart_top);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (getNumGroups() > 0)
		{
			// The geometry depends on height and width, so a resize must recompute it. With no
			// groups it stays pending until data exists.
			needToComputeGeometry = true;
			computeGeometry();
		}
	}

    /**
     * @return total width of chart (includes non-bar area)
     */
    int getChartWidth()
    {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

	/**
	 * @return total width of the bar area
	 */
	int getAllBarsWidth()
	{
		return getChartWidth() - yLabelWidth - chartPadRight;
	}

	/**
	 * This method will reset the bars and recompute the geometry. Typically This would
	 * be called when the data provider has changed and there was a change to the data.
	 * Without calling this method, the chart would be drawn with the geometry previously
	 * specified.
     */
	public void resetBars()
	{
		int oldNumGroups = getNumGroups();
		int oldVisibleGroups = visibleGroups;
		int oldFirstGroup = firstGroup;
		// With no data there is no geometry to compute and the selection is left untouched.
		if(getNumGroups() == 0)
            return;
		// Zeroing the width forces computeGeometry to refit the group width and scroll to the last
		// groups.
		xGroupWidth = 0;
		needToComputeGeometry = true;
		computeGeometry();

		// recompute selected group
		int newSelGroup = selectedGroup;
		// A pending index set by setPendingIndex wins once and is then cleared.
		if (pendingIndex >= 0)
		{
			// use preset pending index
			newSelGroup = pendingIndex;
			pendingIndex = -1;
		}
		else if (oldNumGroups < 1 || oldFirstGroup != firstGroup
				|| oldVisibleGroups != visibleGroups)
		{
			// select last visible group
			newSelGroup = firstGroup + visibleGroups - 1;
		}
		setSelectedGroup(newSelGroup);
	}

	/**
	 * Computes the geometry of data to chart coordinates, called when resized or data changes
	 */
	private void computeGeometry()
	{
		// Make sure we have everything set up so far
		int numGroups = getNumGroups();
		if (numGroups == 0)
			return;
		int viewHeight = getHeight();
		// Before the first layout the height is zero. Returning here leaves needToComputeGeometry
		// set, so onDraw retries later.
		if (viewHeight == 0)
			return;

		// first find min & max y values by iterating over data (excluding manual max value)
		groupMaxValue = 0;
		groupMinValue = 0;
		int groupSize = barProvider.getGroupSize();
		// Only bars 0 to groupSize - 1 are scanned. For stacked or single providers the group
		// total is used.
		for (int group = 0; group < numGroups; ++group)
		{
			for (int groupOfs = 0; groupOfs < groupSize; ++groupOfs)
			{
				double amount = groupSize > 1 ? getAmount(group, groupOfs) : getAmount(group);
				if (amount > groupMaxValue)
					groupMaxValue = amount;
				if (amount < groupMinValue)
					groupMinValue = amount;
			}
		}

		// now find max y value given manual value and given max negative
		double rawMaxValue = Math.max(groupMaxValue, manualMaxValue);
		rawMaxValue *= 1.1; // put a 10% margin on top
		double rawMinValue = groupMinValue * 1.1; // put a 10% margin on bottom

		// compute approximate y line step by dividing up range by number of lines we want
		// if min is less than 0, then the range includes 0, so there are effectively 1 less
		// lines we can display
		int allocatedYLines = yLines + (rawMinValue < 0 ? 2 : 1);
		double approxYStep = (rawMaxValue - rawMinValue) / allocatedYLines;

		// get approximate y line step down to it the range 1-10
		int tens = 0;
		while (approxYStep > 10)
		{
			++tens;
			approxYStep /= 10;
		}

		// now bring y step to either 1, 2, 4, 5, 8 or 10
		if (approxYStep < 1)
			yLineValueStep = 1;
		else if (approxYStep < 2)
			yLineValueStep = 2;
		else if (approxYStep < 4)
			yLineValueStep = 4;
		else if (approxYStep < 5)
			yLineValueStep = 5;
		else if (approxYStep < 8)
			yLineValueStep = 8;
		else
			yLineValueStep = 10;

		// now scale up to the appropriate power of 10
		for (int i = 0; i < tens; ++i)
			yLineValueStep *= 10;

		// Now we can finally can compute min and max for the lines
		maxLineValue = ((long) (rawMaxValue / yLineValueStep) + 1) * yLineValueStep;
		// Truncation moves toward zero on negatives, so subtracting one step keeps the lowest line
		// below the raw minimum. For example, -330 with a step of 200 gives -400.
		minLineValue = rawMinValue < 0 ? ((long) (rawMinValue / yLineValueStep) - 1)
				* yLineValueStep
				: 0;
		// This can exceed yLines because each step is rounded up to a 1, 2, 4, 5, 8 or 10
		// multiple.
		int actualYLines = (int) ((maxLineValue - minLineValue) / yLineValueStep) + 1;

		// Need to take padding into account when displaying chart
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		int chartHeight = viewHeight - paddingTop - paddingBottom;

		// If there are no negative values, leave room below the axis for the x labels
		if (minLineValue >= 0)
			chartHeight -= 2 * Math.round(xLabelPosShift); // 2 == spaces of text label

		// Divide all the height we have at our disposal amongst the required number of lines and remember the interval
		yLineInterval = (float) chartHeight / (actualYLines - 1);

		// Finally, remember the 0 position
		yZero = paddingTop + chartHeight + // If no negative values, yZero is at the bottom
				(int) (minLineValue / yLineValueStep * yLineInterval);

		// A zero group width means either the first layout or a call to resetBars. Only then is
		// the width refitted to the data and the view scrolled to the last groups; otherwise the
		// current zoom width is kept.
		boolean doGroupWidth;
		if (xGroupWidth == 0)
		{
			doGroupWidth = true;
		}
		else
		{
			doGroupWidth = false;
		}

		int barWidthsWidth = getAllBarsWidth();

		if (doGroupWidth)
		{
			//First, divvy up the width while keeping track of the minimum divvy
			float margin = getBarMarginPercent();
			// The minimum width is two margin fractions plus the minimum bar widths and gaps. The
			// margin terms are fractions rather than pixels.
			xMinGroupWidth = (margin + margin)
					+ (minBarThickness * groupSize)
					+ (minGroupedBarGap * (groupSize - 1));
			xGroupWidth = Math.max(xMinGroupWidth, barWidthsWidth / (float) numGroups);
		}

		// Get final actual number of visible groups
		visibleGroups = Math.min(numGroups, (int)(barWidthsWidth / xGroupWidth));

		// Now recompute group width from the actual number of visible groups to divvy whole width
		xGroupWidth = barWidthsWidth / (float) visibleGroups;

		// Recompute things relative to what is visible and total
		if (doGroupWidth)
		{
			// On a refit the view scrolls to the end, so the most recent groups are visible.
			firstGroup = numGroups - visibleGroups;
			if (selectedGroup < 0)
				selectedGroup = numGroups - 1;
		}

		// scrollShift is zero or negative; the left edge of group firstGroup lines up with the
		// start of the bar area.
		scrollShift = -firstGroup * xGroupWidth;
		scrollShiftMin = scrollShift;
		computeScaledGeometry();

		// Notify the listener
		if (changedListener != null)
			changedListener.onGeometryChanged();

		invalidate();
		needToComputeGeometry = false;
	}

	/**
	 * Computes things that need to be rescaled when zooming
	 */
	private void computeScaledGeometry()
	{
		// 0 at minimum zoom, grows as we zoom in
		float factor = (xGroupWidth / xMinGroupWidth - 1);

		// As we zoom in, ensure bar corner to grows 1/3 as fast as group width
		barCorner = minBarCorner * ((factor / 3) + 1);
		groupedBarGap = minGroupedBarGap * ((factor / 1.5f) + 1);
	}

	/**
	 * Sets the rounding corners for a bar (rounds positive bars on top,
	 * negative ones on bottom)
	 */
	private void setCorners(GradientDrawable gd, double amount)
	{
		if (amount < 0)
		{
			cornerRadii[0] = cornerRadii[1] = cornerRadii[2] = cornerRadii[3] = 0;
			cornerRadii[7] = cornerRadii[6] = cornerRadii[5] = cornerRadii[4] = barCorner;
		}
		else
		{
			cornerRadii[7] = cornerRadii[6] = cornerRadii[5] = cornerRadii[4] = 0;
			cornerRadii[0] = cornerRadii[1] = cornerRadii[2] = cornerRadii[3] = barCorner;
		}
		gd.setCornerRadii(cornerRadii);
	}

	/**
	 * Returns the chart group index corresponding to the screen X coordinate
	 * in pixels.  Takes into account current scrolling and label area.
	 * 
	 * @param screenX the horizontal screen X position in pixels
	 * @return the 0-based group index where 0 is the index of the first visible group,
	 * 			or -1 if the position precedes the first index.
	 */
	public int xToIndex(float screenX)
	{
		// The result is offset by the scroll, so with scrollShift equal to -firstGroup times
		// xGroupWidth, the group index is counted from the first group in the data. Any point left
		// of the bar area, including the y label column, gives -1.
		float index = (screenX - getPaddingLeft() - yLabelWidth - scrollShift) / xGroupWidth;
		return index < 0 ? -1 : (int) index;
	}

	/**
	 * Returns the screen Y coordinate equivalent to the given numeric
	 * chart value
	 * 
	 * @param value y-axis equivalent in numeric units
	 * @return screen Y coordinate in pixels
	 */
	public float valueToY(double value)
	{
		// compute y position using rounding on steps, so they don't snap to touching each other
		float y = yZero - Math.round(value / yLineValueStep * yLineInterval);
		return y;
	}
	
	/**
	 * Returns the numeric chart value that corresponds to the given screen Y coordinate
	 * 
	 * @param screenY screen Y coordinate in pixels
	 * @return numeric y-axis coordinate in numeric units
	 */
	public double yToValue(float screenY)
	{
		// This is the inverse of valueToY without the rounding, so the result need not be a whole
		// value.
		return ((yZero - screenY) * yLineValueStep / yLineInterval);
	}

	/**
	 * @return the maximum group amount
	 */
	public double getGroupMaxValue()
	{
		return groupMaxValue;
	}

	/**
	 * @return the manual max value
	 */
	public double getManualMaxValue()
	{
		return manualMaxValue;
	}

	/**
	 * @return the larger of the maximum group amount and the manual max value
	 */
	public double getActualMaxValue()
	{
		return Math.max(groupMaxValue, manualMaxValue);
	}

	/**
	 * Sets the max y-axis value to use for y-axis geometry
	 * for the longest bar.
	 * 
	 * @param newManualMaxValue new maximum
	 */
	public void setManualMaxValueFloat(float newManualMaxValue)
	{
		// This setter is found by ObjectAnimator through the property name "manualMaxValueFloat",
		// so renaming it breaks the animation. Unlike setManualMaxValue, it does not clamp to
		// MIN_MANUAL_MAX.
		manualMaxValue = newManualMaxValue;
		needToComputeGeometry = true;
		computeGeometry();
	}

	/**
	 * Sets the max y-axis value to use for y-axis geometry
	 * for the longest bar.  The value is never less than {@link #MIN_MANUAL_MAX}.
	 * 
	 * @param newManualMaxValue new maximum
	 */
	public void setManualMaxValue(double newManualMaxValue)
	{
		manualMaxValue = Math.max(MIN_MANUAL_MAX, newManualMaxValue);
		needToComputeGeometry = true;
		computeGeometry();
	}

	/**
	 * Sets the max y-axis value to use for y-axis geometry
	 * for the longest bar.  Animates the change if required to make the max
	 * larger to emphasize the bars.
	 * 
	 * @param newManualMaxValue new maximum
	 * @return true if animating
	 */
	public boolean animateManualMaxValue(final double newManualMaxValue)
	{
		// save some cycles if we're already animating
		if (maxValueAnimator != null && maxValueAnimator.isRunning())
			return false;

		// make sure it's not too quick
		long currentTime = System.currentTimeMillis();
		// Another animation may only start 1500 ms after the previous one started.
		if (currentTime - animationStartTime < (MIN_MAX_DURATION * 3))
			return false;

		// get the new max if different
		double clampedManualMax = newManualMaxValue < MIN_MANUAL_MAX ?
				MIN_MANUAL_MAX : newManualMaxValue;
		double oldMax = Math.max(groupMaxValue, manualMaxValue);
		double newMax = Math.max(groupMaxValue, clampedManualMax);
		if (oldMax == newMax)
			return false;

		// recompute newManualMaxValue taking into account groupMaxValue so we can emphasize bars
		// if the value grows too much, otherwise bars become infinitesimal
		double newManualMaxValue2;
		// When the max grows, it grows to at least 1.5 times the old max. Example: an old max of
		// 100 and a requested 110 animate to 150.
		if (newMax > oldMax)
		{
			newManualMaxValue2 = Math.max(clampedManualMax,
					oldMax * 1.5);
		}
		else
		{
			newManualMaxValue2 = clampedManualMax;
		}

		animating = true;
		// Each animation frame calls setManualMaxValueFloat, which recomputes the full geometry.
		maxValueAnimator = ObjectAnimator.ofFloat(this, "manualMaxValueFloat",
				(float) manualMaxValue, (float) newManualMaxValue2);
		maxValueAnimator.setDuration(MIN_MAX_DURATION);
		maxValueAnimator.setInterpolator(interp);
		maxValueAnimator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// The listener is told about the final geometry only once, at the end, rather than
				// on every frame.
				animating = false;
				if (changedListener != null)
					changedListener.onGeometryChanged();
			}
		});
		maxValueAnimator.start();
		animationStartTime = currentTime;
		return true;
	}

	public boolean isAnimating()
	{
		return animating;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Make sure we have everything set up so far
		int numGroups = getNumGroups();
		if (numGroups == 0 || getWidth() == 0)
			return;

		// This catches geometry that could not be computed earlier because the height was zero.
		if (needToComputeGeometry)
			computeGeometry();

		// Need to take padding into account when displaying stuff below
		int paddingTop = getPaddingTop();
		int viewHeight = getHeight();
		int paddingBottom = getPaddingBottom();
		int chartHeight = viewHeight - paddingTop - paddingBottom;

		int paddingLeft = getPaddingLeft();
		int chartWidth = getWidth() - paddingLeft - getPaddingRight();

		// Draw y-axis labels
		Paint.FontMetrics fm = paint.getFontMetrics();
		paint.setStyle(Paint.Style.FILL);
		float yLineX = paddingLeft;
		// The loop is exact because both line bounds are multiples of yLineValueStep.
		for (long lineValue = minLineValue; lineValue <= maxLineValue; lineValue += yLineValueStep)
		{
			// Draw y line at correct interval recorded when computeGeometry was done
			float y = valueToY(lineValue);
			
			// draw label
			paint.setColor(labelColor);
			paint.setStrokeWidth(0);
			canvas.drawText(MintFormatUtils.formatCurrencyNoCents(lineValue),
				yLineX, y - fm.descent - 4,
				paint);

			// The zero line is skipped here because the axis line is drawn over it after the bars.
			if (showYLines && lineValue != 0)
			{
				// draw grid line, but not if going through y=0
				paint.setStrokeWidth(yLineThickness);
				paint.setColor(gridColor);
				canvas.drawLine(yLineX, y, yLineX + chartWidth, y, paint);
			}
		}

		// Now draw the groups
		paint.setColor(labelColor);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		GradientDrawable gd;

		// Clip to the width of the chart portion
		int allBarsWidth = chartWidth - yLabelWidth - chartPadRight;
		int allBarsStart = paddingLeft + yLabelWidth;
		int allBarsEnd = allBarsStart + allBarsWidth;

		// Starting x position includes apply scroll shift
		float xStart = allBarsStart + scrollShift;

		// Get the margin and figure out positions, then draw the bars
		float barMargin = getBarMargin();
		int groupSize = barProvider.getGroupSize();
		int stackCount = barProvider.getStackCount();
		int groupedBarWidth = (int) getGroupedBarWidth();
		
		// Get resources into local vars so the bar drawing inside the loop runs as fast as possible.
		Resources res = getResources();
		// Clipping keeps scrolled or overshooting bars out of the y label column and the right
		// padding.
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		canvas.clipRect(allBarsStart, paddingTop, allBarsEnd, paddingTop + chartHeight);
		for (int i = 0; i < numGroups; ++i)
		{
			// Cull bars that are outside the visible area
			float x = xStart + i * xGroupWidth;
			float barRight = x + xGroupWidth;
			// Groups entirely outside the bar area are skipped. Groups that partly overlap are
			// drawn and then clipped.
			if (barRight <= allBarsStart || x >= allBarsEnd)
				continue;
			boolean selectedBar = showSelectedBar && i == selectedGroup;
			barRect.left = (int) (x + barMargin);
			barRect.right = (int) (barRight - barMargin);

			// The label position uses only bar 0's sign, even for grouped or stacked bars.
			double amount = getAmount(i, 0);
			if (groupSize > 1)
			{
				barRect.bottom = (int) yZero;
				for (int j = 0; j < groupSize; ++j)
				{
					// For grouped bars, iterate and draw multiple bars
					double barAmount = getAmount(i, j);
					// For negative amounts barHeight is negative, so subtracting it places the
					// bottom below yZero.
					int barHeight = Math.round((float) (barAmount / yLineValueStep) * yLineInterval);
					if (barAmount >= 0)
					{
						// Draw positive bar up from axis line to top
						barRect.bottom = (int) yZero;
						barRect.top = barRect.bottom - barHeight;
					}
					else
					{
						// Draw negative bar down as though top were axis
						barRect.top = (int) yZero;
						barRect.bottom = barRect.top - barHeight;
					}
					
					barRect.right = barRect.left + groupedBarWidth;
					gd = barProvider.getBarDrawable(j, selectedBar);
					setCorners(gd, barAmount);
					gd.setBounds(barRect);
					gd.draw(canvas);
					// Each grouped bar moves right by its width plus the gap, starting from the
					// left margin of the group.
					barRect.left += groupedBarWidth + groupedBarGap;
				}
			}
			else if (stackCount > 1)
			{
				// For stacked bars, iterate and draw multiple bars
				barRect.top = (int) yZero;
				for (int j = 0; j < stackCount; ++j)
				{
					double barAmount = getAmount(i, j);
					int barHeight = Math.round((float) (barAmount / yLineValueStep) * yLineInterval);
					barRect.bottom = barRect.top;
					barRect.top -= barHeight;
					gd = barProvider.getBarDrawable(j, selectedBar);
					setCorners(gd, barAmount);
					gd.setBounds(barRect);
					gd.draw(canvas);
				}
			}
			else
			{
				// For single bars. positioning depends on whether it's a positive/negative number;
				// the height is kept as a float
				float barHeight = (float) (amount / yLineValueStep) * yLineInterval;
				if (amount >= 0)
				{
					// Draw positive bar up from axis line to top
					barRect.bottom = (int) yZero;
					barRect.top = (int) (barRect.bottom - barHeight);
					// Bar colour depends only on sign here: non-negative amounts use the expense
					// gradients and negative amounts use the income gradients.
					gd = (GradientDrawable) res.getDrawable(selectedBar ?
							R.drawable.mint_bar_chart_expense_sel_gradient :
							R.drawable.mint_bar_chart_expense_unsel_gradient);
				}
				else
				{
					// Draw negative bar down as though top were axis
					barRect.top = (int) yZero;
					barRect.bottom = (int) (barRect.top - barHeight);
					gd = (GradientDrawable) res.getDrawable(selectedBar ?
							R.drawable.mint_bar_chart_income_sel_gradient :
							R.drawable.mint_bar_chart_income_unsel_gradient);
				}
				setCorners(gd, amount);
				gd.setBounds(barRect);
				gd.draw(canvas);
			}

			// Draw bar label centered under bar
			String label = barProvider.getShortTitle(i, xGroupWidth, paint, labelRect);
			// Centres the label between the left and right edges of the group.
			float labelX = (x + barRight - labelRect.width()) / 2;
			// Labels go below the axis for non-negative amounts and above it for negative ones,
			// away from the bar.
			float labelY = amount >= 0 ? yZero + xLabelPosShift
					: yZero - xLabelNegShift;
			paint.setStrokeWidth(0);
			canvas.drawText(label, labelX, labelY, paint);
		}
		canvas.restore();

		// Now draw the axis line
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(yLineThickness);
		paint.setColor(showYLines ? axisColor : gridColor);
		// The axis is drawn after the bars and outside the clip, so it covers the bar bases across
		// the full chart width.
		canvas.drawLine(paddingLeft, yZero, paddingLeft + chartWidth, yZero, paint);
	}

	// Zooms the chart
	void zoom(float x1, float x2, float downDx, float downPivotX, float oldGroupWidth)
	{
		float dx = Math.abs(x2 - x1);
		float pivotX = (x1 + x2) / 2;
		int xMin = getPaddingLeft() + yLabelWidth;
		int viewWidth = getAllBarsWidth();

		// Scale zoom accordingly
		float scale = dx / downDx;
		xGroupWidth = Math.min(viewWidth, Math.max(xMinGroupWidth, oldGroupWidth * scale));
		float barMargin = getBarMargin();

		// get position of finger relative to old scrollShift
		float oldScrollShit = -(firstGroup * oldGroupWidth);
		// This is the fractional group that was under the pinch centre at touch-down. The new
		// shift keeps that same group under the current pinch centre.
		float positionIndex = (downPivotX - xMin - oldScrollShit) / oldGroupWidth;
		float tentativeScrollShift = pivotX - xMin - xGroupWidth * positionIndex;
		int numGroups = getNumGroups();
		// The most negative shift that still shows the last group, plus its margins.
		scrollShiftMin = viewWidth - (xGroupWidth * numGroups) - 2 * barMargin;
		scrollShift = Math.max(scrollShiftMin, Math.min(0, tentativeScrollShift));

		int newGroupIndex = xToIndex(inspectorX);
		// The upper clamp is numGroups; setSelectedGroup then clamps further to numGroups - 1.
		newGroupIndex = Math.max(0, Math.min(numGroups, newGroupIndex));
		if (newGroupIndex != selectedGroup)
			setSelectedGroup(newGroupIndex);

		computeScaledGeometry();
		invalidate();
	}
	
	// Scrolls the chart
	void scroll(float dx)
	{
		// The shift may overshoot either end by scrollOvershoot while dragging. snapToBar pulls it
		// back when the finger lifts.
		scrollShift = Math.min(scrollOvershoot,
				Math.max(scrollShiftMin - scrollOvershoot, scrollShift - dx));

		// Update the selection display
		int newGroupIndex = xToIndex(inspectorX + dx);
		newGroupIndex = Math.max(0, Math.min(getNumGroups(), newGroupIndex));
		if (newGroupIndex != selectedGroup)
			setSelectedGroup(newGroupIndex);

		invalidate();
	}

	/**
	 * Respond to a click on the graph
	 *
	 * @param x x-position in pixels of the click
	 * @param y y-position in pixels of the click
	 */
	void click(float x, float y)
	{
		// Clicking also has effect on "Inspector" display. Group index can be off left or right edge.
		double clickedOnValue = yToValue(y);
		int rawGroupIndex = xToIndex(x);
		// Taps outside the visible window select the nearest visible group. The raw index is kept
		// so that taps on the y label column can be reported as axis clicks.
		int groupIndex = Math.max(firstGroup, Math.min(firstGroup + visibleGroups - 1, rawGroupIndex));
		if (groupIndex >= 0)
		{
			setSelectedGroup(groupIndex);
			// Notify the group that was clicked, if it was clicked
			if (clickListener != null && rawGroupIndex >= 0)
				clickListener.onGroupClicked(groupIndex, clickedOnValue);
		}

		if (clickListener != null && rawGroupIndex < 0)
		{
			//if get negative index, then they clicked on the axis of the chart
			clickListener.onAxisClicked(clickedOnValue);
		}
	}

	/**
	 * Sets the chart click listener that this class calls onGroupClicked and onAxisClicked on
	 *
	 * @param clickListener the listener that is called on click events on the chart
	 */
	public void setChartClickListener(BarChartClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

   /**
    * Sets pending selection index for next invocation of selectedGroup
    */
	public void setPendingIndex(int pendingIndex)
	{
		this.pendingIndex = pendingIndex;
	}

	// Sets the selected the group
	private void setSelectedGroup(int groupIndex)
	{
		int numGroups = getNumGroups();

		// Clamp to the valid group range
		if (groupIndex < 0)
			groupIndex = 0;
		else if (groupIndex >= numGroups)
			groupIndex = numGroups - 1;

		// Update display if it changed
		if (groupIndex != selectedGroup)
			invalidate();
		// The new index is stored before listeners run, so they read the updated selection.
		selectedGroup = groupIndex;

		// Get rectangle of selected group to determine where to draw
		// inspector line.
		Rect rect = getGroupRect(groupIndex, null);
		// The inspector line moves only when the group is visible.
		if (rect != null)
			setInspectorX((rect.left + rect.right) / 2f);

		// notify the listeners
		if (selectionListenerList.size() > 0)
		{
			for (ChartSelectionListener listener : selectionListenerList)
			{
				if (listener != null)
					listener.onGroupChanged(selectedGroup);
			}
		}
	}

	// Sets the x-position of the inspector line
	void setInspectorX(float xpos)
	{
		if (xpos != inspectorX)
		{
			inspectorX = xpos;
			
			// notify the listeners
			if (selectionListenerList.size() > 0)
			{
				for (ChartSelectionListener listener : selectionListenerList)
				{
					if (listener != null)
						listener.onPositionChanged(xpos);
				}
			}
		}
	}

	// Snaps to the nearest bar
	void snapToBar()
	{
		// Remember old
		int numGroups = getNumGroups();
		int viewWidth = getAllBarsWidth();
		
		// Keep at least one visible group so the divisor below is never zero
		visibleGroups = Math.min(numGroups, Math.max(1, Math.round(viewWidth / xGroupWidth)));

		// Get snapped position in terms of total number of groups
		firstGroup = Math.min(numGroups - visibleGroups,
			Math.max(0, Math.round(-scrollShift / xGroupWidth)));
		xGroupWidth = viewWidth / (float) visibleGroups;

		// Adjust scroll and scroll limit
		scrollShift = -firstGroup * xGroupWidth;
		// This matches the shift of the last full window: firstGroup equal to numGroups -
		// visibleGroups times the width, negated.
		scrollShiftMin = viewWidth - xGroupWidth * numGroups;
		computeScaledGeometry();

		// If selected bar is out of view, pull it back in
		if (selectedGroup < firstGroup)
			selectedGroup = firstGroup;
		else if (selectedGroup >= firstGroup + visibleGroups)
			selectedGroup = firstGroup + visibleGroups - 1;
 		setSelectedGroup(selectedGroup);
		
		invalidate();
	}

	/**
	 * Returns rectangle bounding the given group index or null if invalid.  If passed in
	 * rect is not null, then no allocated.
	 * 
	 * @param groupIndex group index of interest
	 * @param rect optional rect to use to return result
	 * @return either passed in or new rect taht is the bar containing the group
	 */
	Rect getGroupRect(int groupIndex, Rect rect)
	{
		// Groups outside the visible window return null.
		if (!isVisible(groupIndex))
			return null;

		if (rect == null)
			rect = new Rect();

		// Positive bar extends up from the axis line
		double amount = getAmount(groupIndex);
		float barHeight = (float) (amount / yLineValueStep) * yLineInterval;
		if (amount >= 0)
		{
			rect.top = (int) (yZero - barHeight);
			rect.bottom = (int) yZero;
		}
		else
		{
			// Negative bar extends down as though top were axis
			rect.top = (int) yZero;
			rect.bottom = (int) (yZero - barHeight);
		}

		// Compute x positions from group index
		int index = groupIndex - firstGroup;
		// x positions ignore scrollShift and assume it equals -firstGroup times xGroupWidth, which
		// holds after computeGeometry and snapToBar.
		rect.left = getPaddingLeft() + yLabelWidth + (int) (index * xGroupWidth);
		rect.right = rect.left + (int) xGroupWidth;
		return rect;
	}

	// Raw selection of the group
	private void select(int groupIndex)
	{
		// Update display if it changed
		if (groupIndex == selectedGroup)
			return;
		setSelectedGroup(groupIndex);
	}

	// Callback, go to next group
	@Override
	public void onNextClicked()
	{
		int numGroups = getNumGroups();
		if (numGroups > 0 && selectedGroup < numGroups - 1)
			select(selectedGroup + 1);
	}

	// Callback, go to previous group
	@Override
	public void onPreviousClicked()
	{
		int numGroups = getNumGroups();
		if (numGroups > 0 && selectedGroup > 0)
			select(selectedGroup - 1);
	}

	// Handles mouse touch gestures
	static class BarChartGestureListener implements GestureDetector.OnGestureListener,
			View.OnTouchListener
	{
		private static final int MODE_NONE = 0;
		private static final int MODE_TOUCH = 1;
		private static final int MODE_SCROLL = 2;
		private static final int MODE_ZOOM = 3;

		private BarChart barChart;
		private ViewConfiguration viewConfig;
		private GestureDetector gestureDetector;
		private int mode = MODE_NONE;
		private float downX;
		private float downDx;
		private float downPivotX;
		private float oldGroupWidth;
		
		public BarChartGestureListener(Context context, BarChart barChart)
		{
			this.barChart = barChart;
			viewConfig = ViewConfiguration.get(context);
			gestureDetector = new GestureDetector(context, this);
			barChart.setOnTouchListener(this);
		}

		@Override
		public boolean onTouch(View view, MotionEvent e)
		{
			if (barChart.isActive() && barChart.getNumGroups() != 0)
			{
				// Masking strips the pointer index, so the second-finger down and up events match
				// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
				switch (e.getAction() & MotionEvent.ACTION_MASK)
				{
				case MotionEvent.ACTION_DOWN:
					if (mode == MODE_NONE)
					{
						// Wait to see if it's a scroll or a click
						mode = MODE_TOUCH;
						downX = e.getX();
					}
					break;
				case MotionEvent.ACTION_UP:
					if (mode == MODE_SCROLL)
					{
						barChart.snapToBar();
						mode = MODE_NONE;
					}
					else if (mode == MODE_TOUCH)
						mode = MODE_NONE;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					if (mode == MODE_ZOOM)
					{
						barChart.snapToBar();
						mode = MODE_NONE;	
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// The pinch baseline is captured once, when the second finger lands. Zoom
					// moves are then scaled relative to it.
					if (barChart.isAllowZoom() && mode != MODE_ZOOM)
					{
						// Zooming is two pointers
						mode = MODE_ZOOM;
						float x1 = e.getX(0);
						float x2 = e.getX(1);
						downDx = Math.abs(x1 - x2);
						downPivotX = (x1 + x2) / 2;
						oldGroupWidth = barChart.getGroupWidth();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (barChart.isAllowZoom())
					{
						if (mode == MODE_TOUCH)
						{
							// Puts it into scroll mode when we have enough data
							if (Math.abs(e.getX() - downX) > viewConfig.getScaledTouchSlop())
								mode = MODE_SCROLL;
						}
						else if (mode == MODE_ZOOM)
						{
							float x1 = e.getX(0);
							float x2 = e.getX(1);
							barChart.zoom(x1, x2, downDx, downPivotX, oldGroupWidth);
						}
					}
					break;
				} 
				// Events are also passed to the GestureDetector, which turns them into onScroll
				// and onSingleTapUp callbacks.
				return gestureDetector.onTouchEvent(e);
			}
			else
			{
				return false;
			}
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			return barChart.isActive();
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY)
		{
			return barChart.isAllowZoom();
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY)
		{
			// Scrolling is turned off together with zooming.
			if (!barChart.isAllowZoom())
				return false;

			if (mode == MODE_SCROLL)
				barChart.scroll(distanceX);
			return barChart.isActive();
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			// Select the group under the tap
			float x = e.getX();
			float y = e.getY();
			barChart.click(x, y);
			return barChart.isActive();
		}
	}

	/**
	 * @param listener the listener that the bar chart fires changes of the specified type to
	 */
	public void setChartListener(BarChartChangedListener listener)
	{
		changedListener = listener;
		// A listener added after the geometry exists is notified immediately, so valueToY is
		// usable in its callback.
		if (!needToComputeGeometry && changedListener != null)
			changedListener.onGeometryChanged();
	}

	/**
	 * Allows a chart selection listener to listen to chart/group/bar selections.
	 */
	public void addSelectionListener(ChartSelectionListener listener)
	{
		// Adding the same listener twice registers it only once.
		if (!selectionListenerList.contains(listener))
			selectionListenerList.add(listener);
	}
}
