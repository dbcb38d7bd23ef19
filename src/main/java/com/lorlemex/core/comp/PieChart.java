/*
 * Draws a ring-shaped pie chart whose sectors come from a PieProvider, lets the user spin it by
 * dragging or tapping, and reports which sector sits at the anchor side to selection listeners.
 * defineGeometry sets the center and radii whenever the size changes. createPieBitmap paints every
 * sector once, starting at 0 degrees, into a cached square bitmap. draw rotates that bitmap by
 * startAngle, writes each sector's current start and end angles back to the provider, and can lay
 * out labels. startAngle in degrees is the shared state: touch handling, adjustSectors and the
 * animator's setAngle write it, and computeCurrentSector reads it to pick the sector at the
 * anchor. Setting pieBitmap to null after a provider or geometry change makes the next draw
 * rebuild it.
 */
package com.lorlemex.core.comp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseActivity;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.util.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnDirectionClickListener, so next and previous controls turn the chart one sector at
 * a time through showNext.
 */
public class PieChart extends View implements
                                         OnDirectionClickListener {

	/**
	 * Side of the circle where the selected sector is centered; adjustSectors maps LEFT to 180,
	 * TOP to 270, RIGHT to 360 and BOTTOM to 90 degrees, measured clockwise from 3 o'clock because
	 * screen y points down.
	 */
	public static final int          ANCHOR_LEFT    = 1;
	public static final int          ANCHOR_RIGHT   = 2;
	public static final int          ANCHOR_TOP     = 3;
	public static final int          ANCHOR_BOTTOM  = 4;
	public static final double       TWO_PI         = 2 * Math.PI;
	/**
	 * DIR_OPTIMAL lets fireAnimation choose the shorter turn; DIR_CW increases startAngle and
	 * DIR_CCW decreases it.
	 */
	public static final int          DIR_OPTIMAL    = 0;
	public static final int          DIR_CW         = 1;
	public static final int          DIR_CCW        = 2;

	/**
	 * HORIZONTAL draws level leader lines out to the sides and VERTICAL draws them up or down;
	 * NONE skips label layout in draw and also changes the bottom padding in defineGeometry.
	 */
	public static final int          LABELS_HORIZONTAL = 1;
	public static final int          LABELS_VERTICAL   = 2;
	public static final int          LABELS_NONE       = 3;

	protected int                    anchor         = ANCHOR_RIGHT;
	protected boolean                shadow         = false;
	protected boolean                leftAlign      = false;

	/**
	 * Label mode read from the labels attribute; it defaults to LABELS_NONE.
	 */
	protected int                    labels         = LABELS_NONE;

	protected boolean                active         = false;
	/**
	 * Pixel offsets from attributes; defineGeometry scales the bottom one for the shadow or for
	 * landscape labels.
	 */
	protected int                    piePadTop      = 0;
	protected int                    piePadBottom   = 0;

	protected GestureDetector        gestureDetector = null;

	/**
	 * addSelectionListener keeps entries unique by equals, and setCurrentSector calls each
	 * non-null entry.
	 */
	List<PieChartSelectionListener>  selectionListenerList = new ArrayList<PieChartSelectionListener>();

	// Circle geometry
	protected Paint                  mPaint;
	/**
	 * defineGeometry sets this in screen coordinates, and createPieBitmap replaces it with
	 * bitmap-local bounds from 0 to 2 * outerRadius; the value left is from whichever ran last.
	 */
	protected RectF                  outerRect;     // Size and location of outer circle
	/**
	 * Bottom edge of the first, horizontally centered circle box in defineGeometry, taken before
	 * left alignment or the portrait shift move the center.
	 */
	private int                      effectiveHeight;
	float                            labelFont;
	/**
	 * Rotation of sector 0's start edge and of the cached bitmap. normalizeDegree and
	 * adjustSectors give values in 0..360, and during an animation the animator can pass values
	 * outside that range until onAnimationEnd folds them back.
	 */
	double                           startAngle     = 0;      // in degrees
	double                           outerRadius;             // radius of the outer circle
	double                           innerRadius;             // radius of the inner circle
	/**
	 * Offset between the finger's angle at ACTION_DOWN and startAngle, so that the grabbed point
	 * stays under the finger while dragging.
	 */
	private double                   delta;                   // Angle in gesture processing
	/**
	 * selectedSector is the index adjustSectors centers on the anchor; currentSector is the last
	 * index passed to the listeners.
	 */
	int                              selectedSector = 0;
	int                              currentSector;           // Current sector index
	protected Point                  center;                  // Pie circle center coordinates
	double                           centerY;                 // Center y
	double                           centerX;                 // Center x
	/**
	 * showNext starts an animation only while this is false.
	 */
	boolean                          inProgress     = false;
	protected boolean                isClickable    = false;
	protected boolean                enableClip     = true;

	/**
	 * touchTime is the wall-clock time in milliseconds at ACTION_DOWN, used at ACTION_UP to tell a
	 * tap from a drag; touching is true from a press inside the ring until ACTION_UP.
	 */
	private long 					 touchTime;
	private boolean 				 touching;
	/**
	 * True during a drag or a rotation animation; draw hides labels while it is set.
	 */
	protected boolean                isMoving       = false;
	/**
	 * Easing for rotation animations: slow start, fast middle, slow end.
	 */
	Interpolator                     interp         = new AccelerateDecelerateInterpolator();

	PieProvider                      pieProvider;
	protected boolean                leftChevron    = false;
	protected boolean                rightChevron   = false;

	/**
	 * Cached pie rendering in unrotated, bitmap-local coordinates; null means the next draw
	 * rebuilds it.
	 */
	Bitmap                           pieBitmap;
	Rect                             screenRect;

	/**
	 * Milliseconds for a full 360 degree turn; fireAnimation scales it by the angle, so a 90
	 * degree turn takes 500 ms.
	 */
	private static final long                   DURATION         = 2000;
	/**
	 * Eight 45 degree slices in radians; adjustLabels spaces out labels that fall in the same
	 * slice.
	 */
	private static final double[]               EVEN_DIVISIONS   = {  0,          Math.PI / 4,   Math.PI / 2,   3 * Math.PI / 4,   Math.PI,
	                                                                  5 * Math.PI / 4,           3 * Math.PI / 2, 7 * Math.PI / 4,   2 * Math.PI
	                                                               };

	/**
	 * Slice bounds moved to 0.16 pi and 0.84 pi (and their mirrors), so slices next to the
	 * horizontal axis are narrower; draw uses them only in landscape, for a second pass that moves
	 * text only.
	 */
	private static final double[]               SKEWED_DIVISIONS =  {0, .16 * Math.PI, Math.PI / 2, .84 * Math.PI, Math.PI,
		                                                              1.16 * Math.PI, 1.5 * Math.PI, 1.84 * Math.PI, 2 * Math.PI
	                                                   				};

	/**
	 * When true, draw skips labels while isMoving is set.
	 */
	private static final boolean                HIDE_LABELS_WHILE_MOVING = true;

	/**
	 * For each anchor, the (start quarter, end quarter) pairs that computeCurrentSector accepts as
	 * a sector covering that anchor, with quarter 1 = 0..90 degrees and so on clockwise; a pair
	 * with equal quarters counts only for a sector above 50 percent.
	 */
	private static final Range[]                 BOTTOM_RANGES    = {new Range(4, 3), new Range(4, 2), new Range(4, 3), new Range(4, 4), new Range(1, 2),
		                                                              new Range(1, 3), new Range(1, 4), new Range(1, 1), new Range(2, 2), new Range(3, 2), new Range(3, 3)
	                                                   				};

	private static final Range[]                 TOP_RANGES       = {new Range(4, 4), new Range(1, 1), new Range(1, 4), new Range(2, 1), new Range(2, 2),
		                                                              new Range(2, 4), new Range(3, 3), new Range(3, 4), new Range(3, 1), new Range(3, 2)
	                                                   				};

	private static final Range[]                 LEFT_RANGES      = {new Range(4, 3), new Range(4, 4), new Range(1, 3), new Range(1, 4), new Range(1, 1),
		                                                              new Range(2, 3), new Range(2, 2), new Range(2, 4), new Range(2, 1), new Range(3, 3)
	                                                   				};

	private static final Range[]                 RIGHT_RANGES     = {new Range(4, 4), new Range(4, 1), new Range(4, 2), new Range(4, 3), new Range(1, 1),
		                                                              new Range(2, 2), new Range(2, 1), new Range(3, 3), new Range(3, 1), new Range(3, 2)
	                                                   				};

	/**
	 * Receives the sector index each time setCurrentSector runs.
	 */
	public interface PieChartSelectionListener {

		public void onSelectionChanged(int sectorIndex);
	}

	/**
	 * Units as this class uses them: getPercent is 0..100, getAngle is in degrees, setStartAngle
	 * and setEndAngle receive radians, and getDividerAngle is in radians.
	 */
	public interface PieProvider {

		public int getCount();

		public double getPercent(int sectorNo);

		public double getAngle(int sectorNo);

		public void setStartAngle(int sectorNo, double angle);

		public void setEndAngle(int sectorNo, double angle);

		public int getStartColor(int sectorNo);

		public int getEndColor(int sectorNo);

		public String getTitle(int sectorNo);

		public double getDividerAngle(int sectorNo);
	}

	/**
	 * Reads styled attributes and resource dimensions and prepares the shared text and line paint.
	 * Only an active chart gets a gesture detector and a long-click listener. When attrs is
	 * present, shadow defaults to true; without attrs it stays false.
	 */
	public PieChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MintPieChart, defStyle, 0);

			anchor = a.getInt(R.styleable.MintPieChart_anchor, anchor);
			active = a.getBoolean(R.styleable.MintPieChart_active, false);
			shadow = a.getBoolean(R.styleable.MintPieChart_shadow, true);
			leftAlign = a.getBoolean(R.styleable.MintPieChart_leftAlign, false);
			labels = a.getInt(R.styleable.MintPieChart_labels, LABELS_NONE);
			piePadTop = a.getDimensionPixelOffset(R.styleable.MintPieChart_padTop, 0);
			piePadBottom = a.getDimensionPixelOffset(R.styleable.MintPieChart_padBottom, 0);
			innerCircleColor = a.getColor(R.styleable.MintPieChart_innerCircleColor, 0);

			a.recycle();
		}    // end attrs null check

		Resources res = context.getResources();
		// Cached color and dimensions used by SectorLabel and adjustLabels when placing labels.
		color666666 = res.getColor(R.color.mint_color666666);
		inspectorTop = res.getDimensionPixelSize(R.dimen.mint_pie_inspector_top);
		inspectorBottom = res.getDimensionPixelSize(R.dimen.mint_pie_inspector_bottom);
		horzShift = res.getDimensionPixelSize(R.dimen.mint_pie_horz_shift);
		vertShift = res.getDimensionPixelSize(R.dimen.mint_pie_vert_shift);
		minLineGap = res.getDimensionPixelSize(R.dimen.mint_pie_min_line_gap);
		minTextGap = res.getDimensionPixelSize(R.dimen.mint_pie_min_text_gap);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		// Width 0 draws hairline leader lines.
		mPaint.setStrokeWidth(0);
		mPaint.setStyle(Paint.Style.FILL);

		if (active) {
			// The final true tells the detector to ignore multi-touch; its listener acts only on
			// long press.
			gestureDetector = new GestureDetector(context, new GestureDetectorListener(), new Handler(), true);
			setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					// Returning false reports the long click as not consumed.
					return false;
				}
			});
		}
	}    // end constructor

	public PieChart(Context context) {
		this(context, null);
	}

	public PieChart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Restores the rotation saved by onSaveState under the same key; a missing key gives 0.
	 */
	public void onRestoreState(Bundle b) {
		startAngle = b.getDouble("start_angle", 0);
	}

	public void onSaveState(Bundle b) {
		b.putDouble("start_angle", startAngle);
	}

	public boolean isClipEnabled() {
		return enableClip;
	}

	public void setClipEnabled(boolean isClip) {
		this.enableClip = isClip;
	}

	public double getCenterY() {
		return centerY;
	}

	public double getCenterX() {
		return centerX;
	}

	/**
	 * Recomputes startAngle so the selected sector faces the new anchor; it does not request a
	 * redraw.
	 */
	public void setAnchor(int anchor) {
		this.anchor = anchor;
		// update start angle to align with anchor
		startAngle = adjustSectors();
	}

	/**
	 * Stores the raw rotation with no normalization, no listener call and no redraw.
	 */
	public void setStartAngle(int angle) {
		this.startAngle = angle;
	}

	public double getStartAngle() {
		return startAngle;
	}

	public void addSelectionListener(PieChartSelectionListener selectionListener) {
		if (!selectionListenerList.contains(selectionListener)) {
			selectionListenerList.add(selectionListener);
		}
	}

	/**
	 * @param labelsMode the labels mode to set
	 */
	public void setLabelsMode(int labelsMode) {
		this.labels = labelsMode;
	}

	public int getSelectedSectorIndex() {
		return selectedSector;
	}

	/**
	 * Notifies listeners even when newSector equals currentSector; callers check for a change
	 * first where they need one.
	 */
	private void setCurrentSector(int newSector) {
		currentSector = newSector;
		if (selectionListenerList.size() > 0) {
			for (PieChartSelectionListener listener : selectionListenerList) {
				if (listener != null) {
					listener.onSelectionChanged(newSector);
				}
			}    // end for
		}    // end selectionListenerList size check
	}

	public void enableLeft() {
		this.leftChevron = true;
	}

	public void enableRight() {
		this.rightChevron = true;
	}

	public int getEffectiveHeight() {
		return effectiveHeight;
	}

	public double getOuterRadius() {
		return this.outerRadius;
	}

	/**
	 * The provider must be non-null, because getCount is called on it. An out-of-range selection
	 * falls back to 0, the rotation is realigned to the anchor, and the cached bitmap is dropped.
	 */
	public void setProvider(PieProvider pieProvider) {
		this.pieProvider = pieProvider;
		// If selected sector doesn't fit - select first
		if (selectedSector >= pieProvider.getCount()) {
			selectedSector = 0;
		}
		// update start angle to align with anchor
		startAngle = adjustSectors();

		pieBitmap = null;
	}

	/**
	 * Computes the start angle (in degrees) that centers the selected sector
	 * on the anchor.
	 */
	private double adjustSectors() {
		return adjustSectors(selectedSector);
	}

	/**
	 * Returns 0 when there is no provider, no sector or a negative index, and clamps a too-large
	 * index to the last sector. Example with anchor RIGHT and angles 90, 180, 90, index 1: 360 -
	 * 180/2 = 270, minus sector 0's 90 gives 180, so sector 1 spans 270..450 and is centered on
	 * 360.
	 */
	private double adjustSectors(int index) {
		if (pieProvider != null && index >= pieProvider.getCount()) {
			index = pieProvider.getCount() - 1;
		}
		double angle = 0;
		if (index >= 0 && pieProvider != null && pieProvider.getCount() != 0) {
			// Angle of the sector to center
			angle = pieProvider.getAngle(index);
			double nextAngle = 0;
			switch (anchor) {
			case ANCHOR_LEFT:
				nextAngle = 180 - angle / 2;
				break;
			case ANCHOR_TOP:
				nextAngle = 270 - angle / 2;
				break;
			case ANCHOR_RIGHT:
				nextAngle = 360 - angle / 2;
				break;
			case ANCHOR_BOTTOM:
				nextAngle = 90 - angle / 2;
				break;
			}
			// Add up previous sectors angles
			if (index > 0) {
				for (int k = index - 1; k >= 0; k--) {
					nextAngle -= pieProvider.getAngle(k);
				}
			}
			// Java's % keeps the sign of the dividend, so the loop lifts negative results, for
			// example -30 to 330.
			angle = nextAngle % 360;
			while (angle < 0) {
				angle += 360;
			}
		}
		return angle;
	}

	/**
	 * Ring hit test with both bounds inclusive: only points between the hole and the outer edge
	 * count.
	 */
	protected boolean inside(MotionEvent me) {
		double xx = me.getX() - centerX;
		double yy = me.getY() - centerY;
		double zz = Math.sqrt(xx * xx + yy * yy);
		return zz <= outerRadius && zz >= innerRadius ? true : false;
	}

	/**
	 * Walks the sectors clockwise from startAngle without wrapping the running angle, and returns
	 * the first whose quarter pair is in the anchor's table, or -1. Example with anchor RIGHT,
	 * startAngle 300 and sector 0 at 120 degrees: stop 420 gives quarter 1, start gives quarter 4,
	 * and Range(4,1) matches, so 0 is returned. Needs a non-null provider.
	 */
	public int computeCurrentSector() {
		double currAngle = startAngle;
		Range[] verifyAgainst = null;
		switch (anchor) {
		case ANCHOR_TOP:
			verifyAgainst = TOP_RANGES;
			break;
		case ANCHOR_LEFT:
			verifyAgainst = LEFT_RANGES;
			break;
		case ANCHOR_RIGHT:
			verifyAgainst = RIGHT_RANGES;
			break;
		case ANCHOR_BOTTOM:
			verifyAgainst = BOTTOM_RANGES;
			break;
		}

		int n = pieProvider.getCount();
		for (int i = 0; i < n; i++) {
			double nextAngle = pieProvider.getAngle(i);
			double stopAngle = currAngle + nextAngle;
			int startQuarter = getQuarter(currAngle);
			int stopQuarter = getQuarter(stopAngle);

			Range r1 = new Range(startQuarter, stopQuarter);

			for (Range r : verifyAgainst) {
				if (r.equals(r1)) {
					// A sector that starts and ends in the same quarter covers the anchor only if
					// it wraps almost all the way round, which the check on more than 50 percent
					// stands for.
					if (r.startQuarter != r.endQuarter || pieProvider.getPercent(i) > 50) {
						return i;
					}
				}
			}
			currAngle = stopAngle;
		}

		return -1;
	}

	/**
	 * Folds the angle with %360; exact bounds belong to the lower quarter, so 90 gives 1 and 90.5
	 * gives 2.
	 */
	public int getQuarter(double nextAngle) {
		double angle = nextAngle % 360;

		return angle <= 90 ? 1 : (angle <= 180 ? 2 : (angle <= 270 ? 3 : 4));
	}

	/**
	 * Converts an atan2 result in -pi..pi to 0..360 degrees, for example -pi/2 to 270.
	 */
	protected double radToDegree(double rad) {
		double grad = 180 * rad / Math.PI;
		grad = grad % 360;
		if (grad < 0) {
			grad += 360;
		}
		return grad;
	}

	/**
	 * With y pointing down, atan2 gives angles growing clockwise from 3 o'clock, matching the
	 * sector layout.
	 */
	protected double angle(MotionEvent me) {
		double x = me.getX();
		double y = me.getY();
		double rad = Math.atan2(y - centerY, x - centerX);
		return rad;
	}

	public static double normalize(double rad) {
		// Puts rad back into 0 - 2 Math.PI
		double rad1 = rad % TWO_PI;
		return rad1 < 0 ? rad1 + TWO_PI : rad1;
	}

	public static double normalizeDegree(double degr) {
		// Puts degree back into 0 - 360
		double degr1 = degr % 360;
		return degr1 < 0 ? degr1 + 360 : degr1;
	}

	/**
	 * pi/2 and pi fall in the lower quarter, while 3 pi/2 falls in quarter 4.
	 */
	public static int getRadQuarter(double rad) {
		// Returns a one based quarter that the angle belongs to
		// angle is presumed to be within 0 and 2 pi
		return rad <= Math.PI / 2 ? 1 : (rad <= Math.PI ? 2 : (rad < 3 * Math.PI / 2 ? 3 : 4));
	}

	/**
	 * Tests whether angle lies on the arc from startAngle to endAngle, with all three normalized,
	 * choosing by quarters whether the arc wraps through 0. Example: start 7 pi/4 in quarter 4 and
	 * end pi/4 in quarter 1 give candidate > 7 pi/4 or < pi/4, so 0.1 is inside and pi is not.
	 */
	public static boolean ifAngleBetween(double angle, double startAngle, double endAngle) {
		double stAngle = normalize(startAngle);
		double enAngle = normalize(endAngle);
		double candidate = normalize(angle);
		boolean result = false;

		int stQuarter = getRadQuarter(stAngle);
		int enQuarter = getRadQuarter(enAngle);

		switch (stQuarter) {
		case 1:
			switch (enQuarter) {
			case 1:
				if (stAngle <= enAngle) {
					return candidate >= stAngle && candidate <= enAngle;
				} else {
					return candidate <= enAngle || candidate >= stAngle;
				}
			default:
				return candidate >= stAngle && candidate <= enAngle;
			}

		case 2:
			switch (enQuarter) {
			case 2:
				if (enAngle >= stAngle) {
					return candidate >= stAngle && candidate <= enAngle;
				} else {
					return candidate < stAngle && candidate > enAngle ? false : true;
				}
			default:
				if (enQuarter > stQuarter) {
					return candidate >= stAngle && candidate <= enAngle;
				} else {
					return candidate > stAngle || candidate < enAngle;
				}
			}

		case 3:
			switch (enQuarter) {
			case 3:
				if (stAngle <= enAngle) {
					return candidate >= stAngle && candidate <= enAngle;
				} else {
					return candidate < stAngle && candidate > enAngle ? false : true;
				}
			case 4:
				return candidate >= stAngle && candidate <= enAngle;
			default:
				return candidate >= stAngle || candidate <= enAngle;
			}

		case 4:
			switch (enQuarter) {
			case 4:
				if (enAngle > stAngle) {
					return candidate >= stAngle && candidate <= enAngle;
				} else {
					return candidate < stAngle && candidate > enAngle ? false : true;
				}
			default:
				return candidate > stAngle || candidate < enAngle;
			}
		}
		return result;
	}

	/**
	 * Returns -1 for touches outside the ring.
	 */
	public int getSectorIndex(MotionEvent me) {
		if (!inside(me)) {
			return -1;
		}
		double degr = radToDegree(angle(me));
		return getSectorIndex(degr);
	}

	/**
	 * Walks the sectors from startAngle, wrapping each stop at 360; a sector whose stop wrapped
	 * below its start contains degr when degr is above the start or below the stop. Example:
	 * startAngle 300 and sector 0 at 120 give stop 60, so degr 10 returns 0.
	 */
	protected int getSectorIndex(double degr) {
		if (pieProvider != null) {

			int k = 0;
			double currAngle = startAngle;
			int n = pieProvider.getCount();
			for (int i = 0; i < n; i++) {
				double nextAngle = pieProvider.getAngle(i);
				double stopAngle = currAngle + nextAngle;
				stopAngle = stopAngle % 360;
				if ((currAngle > stopAngle
				        && (degr > currAngle || degr < stopAngle))
				        || (degr >= currAngle && degr <= stopAngle)) {
					return k;
				}
				currAngle = stopAngle % 360;
				k++;
			}
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Takes the full size the parent offers, whatever the measure mode.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		defineGeometry();
	}

	/**
	 * The context must be an Activity, because of the cast. The diameter fits the smaller of the
	 * usable width and the padded height; in portrait with labels only half the width is used
	 * (0.625 on XL tablets). Example: width 1000 and padded height 900 on a phone in portrait with
	 * labels give outerRadius = 250 minus the resource pad.
	 */
	protected void defineGeometry() {
		final double oldCenterX = centerX;
		final double oldCenterY = centerY;
		final double oldOuterRadius = outerRadius;

		Activity act = (Activity)getContext();
		Resources res = act.getResources();

		boolean isPortrait = MintUtils.isPortrait(act);

		int fullWidth = getWidth();
		int width = fullWidth;
		if (isPortrait && labels != LABELS_NONE) {
			// The compound assignment casts the product back to int, so fractional pixels are
			// dropped.
			width *= DataUtils.isXLTablet() ? 0.625 : 0.5;    // Pie charts with labels take only part of the screen
		}
		int fullHeight = getHeight();
		int padTop = piePadTop;
		int padBottom = piePadBottom;
		if (isPortrait || labels == LABELS_NONE) {
			if (shadow) {
				padBottom *= 3;    // Make room for shadow
			}
		} else {
			padBottom = padBottom * 5 / 2;    // Make room for labels in landscape mode
		}
		int height =  fullHeight - (padTop + padBottom);
		// Halving happens in int arithmetic before the pad is subtracted.
		outerRadius = ((width < height ? width / 2 : height / 2)) - res.getDimensionPixelSize(R.dimen.mint_pie_outer_radius_pad);
		// The hole is 5/14 of the outer radius; an outer radius of 280 gives an inner radius of
		// 100.
		innerRadius = outerRadius * 5 / 14;

		if (outerRadius < res.getDimensionPixelSize(R.dimen.mint_pie_label_size_threshold)) {
			labelFont =  res.getDimension(R.dimen.mint_pie_small_label_text);
		} else {
			labelFont =  res.getDimension(R.dimen.mint_pie_large_label_text);
		}

		outerRect = new RectF();
		outerRect.left = (float)(fullWidth / 2 - outerRadius);
		outerRect.right = (float)(fullWidth / 2 + outerRadius);
		outerRect.top = (float)(height / 2 + padTop - outerRadius);
		outerRect.bottom = (float)(height / 2 + padTop + outerRadius);

		effectiveHeight = (int)outerRect.bottom;

		centerX = fullWidth / 2.0;
		if (!isPortrait && leftAlign) {
			centerX = outerRadius + res.getDimensionPixelSize(R.dimen.mint_trending_chart_left);
		}
		// For portrait orientation (alternative positioning when top pad is fixed)
		if (isPortrait && height > 2 * outerRadius + 20) {
			padTop = (int)(outerRadius - height / 2 + 40);
		}
		centerY = height / 2 + padTop;

		outerRect = new RectF();
		outerRect.left = (float)(centerX - outerRadius);
		outerRect.right = (float)(centerX + outerRadius);
		outerRect.top = (float)(centerY - outerRadius);
		outerRect.bottom = (float)(centerY + outerRadius);

		// The cached bitmap is dropped only when the center or the outer radius changed.
		if (oldCenterX != centerX || oldCenterY != centerY || oldOuterRadius != outerRadius) {
			pieBitmap = null;
		}
	}    // end defineGeometry

	/**
	 * Acts only for an active chart with data. A press inside the ring records the grab offset and
	 * time; moves inside it rotate the chart and update the selection live; release after a short
	 * press turns the touched sector to the anchor, while release after a drag snaps the selected
	 * sector there. Down or move events outside the ring return false at once.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean eventProcessed = false;
		if (active && pieProvider != null && pieProvider.getCount() != 0) {
			int eventAction = event.getActionMasked();

			switch (eventAction) {
			case MotionEvent.ACTION_DOWN:
				if (inside(event)) {
					// Example: a press at 100 degrees while startAngle is 30 stores 70; moving the
					// finger to 150 then sets startAngle to 80.
					delta = radToDegree(angle(event)) - startAngle;
					touchTime = new Date().getTime();
					touching = true;
				} else {
					return eventProcessed;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (touching) {
					long time = new Date().getTime();

					// Presses shorter than the system tap timeout count as taps.
					if ((time - touchTime) < ViewConfiguration.getTapTimeout()) {
						moveToSector(event);
					} else {
						Context context = getContext();
						// Spin tracing only happens when the host is a MintBaseActivity.
						if (context instanceof MintBaseActivity) {
							((MintBaseActivity)context).tracePageDetails("pie_spin");
						}

						double nextAngle = adjustSectors();
						// Within 0.01 degree no animation is started; clearing isMoving and
						// redrawing brings the labels back.
						if (Math.abs(startAngle - nextAngle) < 0.01) {
							isMoving = false;
							invalidate();
						} else {
							fireAnimation(nextAngle, 0);
						}
					}    // end else
					touching = false;
				}
				break;

			case MotionEvent.ACTION_MOVE:

				if (touching && inside(event)) {
					isMoving = true;
					final double currentRotationAngle = radToDegree(angle(event));
					// computeCurrentSector runs before startAngle is updated below, so it uses the
					// rotation from the previous move event.
					final int sector = computeCurrentSector();
					if (sector >= 0) {
						selectedSector = sector;
					}
					if (selectedSector >= 0 && selectedSector != currentSector) {
						setCurrentSector(selectedSector);
					}
					startAngle = normalizeDegree(currentRotationAngle - delta);
					invalidate();
				} else {
					return eventProcessed;
				}
				break;
			}    // end switch
			// The return is true only while a touch that began inside the ring is active;
			// ACTION_UP has just reset touching, so it returns false.
			eventProcessed = touching;
		}    // if not active, or no data -- treat as unconsumed.
		return eventProcessed;
	}

	/**
	 * An angle that lands on no sector only clears isMoving and redraws.
	 */
	public void moveToSector(MotionEvent me) {
		double degr = radToDegree(angle(me));
		int index = getSectorIndex(degr);
		if (index == -1) {
			isMoving = false;
			invalidate();
		} else {
			moveToSector(index);
		}
	}

	/**
	 * Selects the sector and animates it to the anchor along the shorter way, or just redraws when
	 * it is already there.
	 */
	public void moveToSector(int index) {
		selectedSector = index;

		double nextAngle = adjustSectors();
		if (Math.abs(startAngle - nextAngle) < 0.01) {
			isMoving = false;
			invalidate();
		} else {
			fireAnimation(nextAngle, 0);
		}
	}

	/**
	 * Example with DIR_OPTIMAL, startAngle 350 and target 10: clockwise is 370 - 350 = 20 and
	 * counter-clockwise is 10 - 350 = -340, so it turns clockwise to 370 over 2000 * 20 / 360 =
	 * 111 ms. A forced direction can make a turn of almost 360 degrees.
	 */
	private void fireAnimation(double nextAngle, int dir) {
		final long duration;
		double delta;

		if (dir == DIR_OPTIMAL) {
			double angle1 = nextAngle;
			if (angle1 < startAngle) {
				angle1 += 360;
			}
			double beta1 = angle1 - startAngle;
			double angle2 = nextAngle;
			if (angle2 > startAngle) {
				angle2 -= 360;
			}
			double beta2 = angle2 - startAngle;
			// An exact tie, such as 180 degrees either way, goes clockwise.
			if (Math.abs(beta1) <= Math.abs(beta2)) {
				dir = DIR_CW;
			} else {
				dir = DIR_CCW;
			}
		}

		if (dir == DIR_CW) {
			if (nextAngle < startAngle) {
				nextAngle += 360;
			}
		} else {
			if (nextAngle > startAngle) {
				nextAngle -= 360;
			}
		}

		delta = nextAngle - startAngle;
		duration = (long)((DURATION) * Math.abs(delta) / 360);
		// ObjectAnimator drives the "angle" property through setAngle(float) on each frame.
		final ObjectAnimator anim = ObjectAnimator.ofFloat(this,
		                                                   "angle",
		                                                   new float[] {(float)startAngle, (float)(startAngle + delta)});
		anim.setDuration(duration);
		anim.setInterpolator(interp);
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The animator can leave startAngle at, say, 370; it is folded back to 10 before
				// the final sector is reported.
				startAngle %= 360;
				while (startAngle < 0)
					startAngle += 360;
				int newSector = computeCurrentSector();
				if (newSector != -1) {
					setCurrentSector(newSector);
				}
				startAngle %= 360;
				isMoving = false;
				invalidate();
			}
		});

		// Set before start so that labels are hidden from the first frame.
		isMoving = true;
		anim.start();
	}

	/**
	 * Called by the animator with values that may be outside 0..360; getQuarter folds them with
	 * %360. Listeners hear only of real changes.
	 */
	public void setAngle(float nextAngle) {
		startAngle = nextAngle;
		// Compute new current sector
		final int newSector = computeCurrentSector();
		if (newSector != -1 && newSector != currentSector) {
			setCurrentSector(newSector);
		}
		invalidate();
	}

	/**
	 * Jumps straight to the sector without animation and notifies listeners even if it was already
	 * selected; it does not request a redraw.
	 */
	public void selectSector(int index) {
		if (index < 0 || pieProvider == null || pieProvider.getCount() == 0) {
			return; // forget it
		}
		selectedSector = index;

		// update start angle to align with anchor
		startAngle = adjustSectors();

		setCurrentSector(index);
	}

	// ---------------------------------------------
	// Rendering functionality

	@Override
	public void draw(Canvas canvas) {

		// Views under 150 px tall, or with no data, draw nothing.
		if (getHeight() < 150) {
			return; // too small to render
		}
		int size = pieProvider == null ? 0 : pieProvider.getCount();
		if (size == 0) {
			return;
		}

		Activity activity = (Activity)getContext();

		// Render pie
		if (pieBitmap == null) {
			createPieBitmap();
		}
		Matrix matrix = new Matrix();
		// The bitmap is square, so its width serves as both pivot coordinates; rotating about its
		// center and then translating puts that center on (centerX, centerY).
		matrix.postRotate((float)startAngle, pieBitmap.getWidth() / 2, pieBitmap.getWidth() / 2);
		matrix.postTranslate((float)centerX - pieBitmap.getWidth() / 2, (float)centerY - pieBitmap.getWidth() / 2);
		canvas.drawBitmap(pieBitmap, matrix, null);

		// Compute sector angle
		double currAngle = startAngle;
		// Publishes each sector's current span in radians to the provider; for example, startAngle
		// 90 and sector 0 at 25 percent give start pi/2 and end pi.
		for (int k = 0; k < size; k++) {
			double percent = pieProvider.getPercent(k);
			double nextAngle = currAngle + (percent / 100) * 360;
			double startRad = Math.PI * currAngle / 180;
			pieProvider.setStartAngle(k, startRad);
			pieProvider.setEndAngle(k, startRad + TWO_PI * percent / 100);
			currAngle = nextAngle;
		}

		// Render shadow if required
		if (shadow) {
			// The shadow image is stretched into a 25 px strip, as wide as the diameter, 30 px
			// below the circle.
			BitmapDrawable bd = (BitmapDrawable)activity.getResources().getDrawable(R.drawable.mint_drop_shadow);
			Bitmap bmp = bd.getBitmap();
			Rect dest = new Rect();
			dest.top = (int)(centerY + outerRadius + 30);
			dest.bottom = dest.top + 25;
			dest.left = (int)(centerX - outerRadius);
			dest.right = (int)(centerX + outerRadius);
			canvas.drawBitmap(bmp, null, dest, null);
		}    // end shadow

		// Render labels
		if (isMoving && HIDE_LABELS_WHILE_MOVING || labels == LABELS_NONE) {
			return; // no labels while changing slices
		}

		// Compute labels
		mPaint.setColor(color666666);
		Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		mPaint.setTypeface(typeface);
		mPaint.setTextSize(labelFont);
		Paint.FontMetrics metrics = mPaint.getFontMetrics();
		ArrayList<SectorLabel> allLabels = new ArrayList<SectorLabel>();
		for (int k = 0; k < size; k++) {
			SectorLabel sLabel = new SectorLabel(k, metrics);
			allLabels.add(sLabel);

		}

		// Sorted by divider angle, so getSubList can cut contiguous angular ranges.
		Collections.sort(allLabels);

		boolean isPortrait = MintUtils.isPortrait(activity);
		// In portrait the first pass spaces both lines and text by 45 degree slices; in landscape
		// it spaces lines only, and a second pass over the skewed slices spaces text.
		adjustLabels(allLabels, EVEN_DIVISIONS, true, isPortrait);
		if (!isPortrait) {
			adjustLabels(allLabels, SKEWED_DIVISIONS, false, true);
		}

		for (SectorLabel sLabel : allLabels) {
			sLabel.draw(canvas);
		}

	}    // end draw

	/**
	 * Sectors are painted clockwise from 0 degrees in provider order, each sweeping percent * 3.6
	 * degrees. Rotation happens only at draw time, so this runs again only after data or geometry
	 * changes.
	 */
	private void createPieBitmap() {
		pieBitmap = Bitmap.createBitmap((int)(2 * outerRadius), (int)(2 * outerRadius), Bitmap.Config.ARGB_8888);
		Canvas backCan = new Canvas(pieBitmap);

		RectF outerOval1 = new RectF();
		outerOval1.top = 0;
		outerOval1.bottom = (int)(2 * outerRadius);
		outerOval1.left = 0;
		outerOval1.right = (int)(2 * outerRadius);

		Rect screenRect1 = new Rect();
		screenRect1.left = 0;
		screenRect1.right = (int)(2 * outerRadius);
		screenRect1.top = 0;
		screenRect1.bottom = (int)(2 * outerRadius);

		outerRect = new RectF();
		outerRect.left = screenRect1.left;
		outerRect.right = screenRect1.right;
		outerRect.top = screenRect1.top;
		outerRect.bottom = screenRect1.bottom;

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Clipping out the inner circle leaves the hole transparent instead of painted.
		if (useClip) {
			Path clip = new Path();
			clip.addCircle((float)outerRadius, (float)outerRadius,
					(float)(this.innerRadius), Path.Direction.CW);
			backCan.clipPath(clip,Region.Op.DIFFERENCE);
		} 

		// Start angle
		double currAngle_1 = 0;

		int n = pieProvider.getCount();
		for (int i = 0; i < n; i++) {
			double percent_1 = pieProvider.getPercent(i);
			double nextAngle_1 = currAngle_1 + percent_1 / 100 * 360;
			double sweepAngle = nextAngle_1 - currAngle_1;
			int sColor = pieProvider.getStartColor(i);
			int eColor = pieProvider.getEndColor(i);

			if (sColor != eColor) {
				float r = (float)outerRadius;
				// The gradient is centered in the bitmap with the outer radius, running from the
				// end color at the center to the start color at the rim.
				paint.setShader(new RadialGradient(r, r, r, eColor, sColor, Shader.TileMode.MIRROR));
			} else {
				paint.setShader(null);
				paint.setColor(sColor);

			}
			// Sector arc (angles grow clockwise since the y axis points down)
			ArcShape arc = new ArcShape((float)currAngle_1, (float)sweepAngle);
			arc.resize(2 * (float)outerRadius, 2 * (float)outerRadius);
			arc.draw(backCan, paint);
			currAngle_1 = nextAngle_1;
		}

		// Without the clip, the hole is painted over the sectors in innerCircleColor, if the
		// radius is over 1 px.
		if (!useClip && innerRadius > 1) {
			drawInnerCircle(2 * (float)outerRadius, backCan);
		}
	}

	/**
	 * Filled in the constructor from attributes and resources and read during drawing and label
	 * layout.
	 */
	int innerCircleColor;
	int color666666;
	int inspectorTop;
	int inspectorBottom;
	int horzShift;
	int vertShift;
	int minLineGap;
	int minTextGap;

	/**
	 * Chooses between clipping the hole out and painting innerCircleColor over it.
	 */
	boolean 			 useClip = false; 

	private void drawInnerCircle(float diam, Canvas clip) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(innerCircleColor);
		clip.drawCircle(diam / 2, diam / 2, (float)innerRadius, paint);
	}

	/*
	 * Arranges titles so they don't overlap
	 * They may overlap when sectors are squished - too many sectors in small
	 * space
	 */
	private void adjustLabels(ArrayList<SectorLabel> allLabels,
	                          double[] divisions, boolean adjustLines,
	                          boolean adjustText) {

		// Inside each of the eight slices it walks labels in order and keeps each at least
		// minLineGap from the previous leader line (x for vertical lines, y for horizontal) and
		// minTextGap from the previous text top. It compares against the previous label's adjusted
		// position, so the spacing cascades: three labels at the same y with a 10 px gap end up 10
		// px apart from each other.
		boolean verticalLines = labels == LABELS_VERTICAL;

		Collections.sort(allLabels);

		for (int div = 0; div < 8; div++) {
			List<SectorLabel> subList = getSubList(allLabels, divisions[div], divisions[div + 1]);
			int n = subList == null ? 0 : subList.size();
			if (n < 2) {
				continue;
			}
			// Sorted from top to bottom. Order is flipped in the odd divisions
			boolean flipped = (div & 1) != 0;

			// Reversing the subList view reorders the backing allLabels; the sort at the top of
			// each call restores angle order before the next pass.
			if (flipped) {
				Collections.reverse(subList);
			}    // end flipped adjustment
			SectorLabel sLabel = subList.get(0);
			int prevLabelX = (int)sLabel.xLine1;
			int prevLabelY = (int)sLabel.yLine1;
			int prevLabelTop = sLabel.bound.top;
			for (int ind = 1; ind < n; ind++) {
				sLabel = subList.get(ind);
				int currLabelX = (int)sLabel.xLine1;
				int currLabelY = (int)sLabel.yLine1;
				int currLabelTop = sLabel.bound.top;
				if (adjustLines) {
					// Check for too close
					if (verticalLines) {
						if (Math.abs(prevLabelX - currLabelX) < minLineGap) {
							// Left-half labels, with angles between pi/2 and 3 pi/2, move right
							// and the others move left.
							currLabelX = prevLabelX + (sLabel.isLeft ? 1 : -1) * minLineGap;
							sLabel.adjustLineX(currLabelX);
						}
					} else {
						// Horizontal alignment
						if (Math.abs(prevLabelY - currLabelY) < minLineGap) {
							// Upper-half labels move down and lower-half ones move up.
							currLabelY = prevLabelY + (sLabel.isTop ? 1 : -1) * minLineGap;
							sLabel.adjustLineY(currLabelY);
						}
					}
				}
				if (adjustText) {
					// Keep titles at least minTextGap apart from the previous one
					if (Math.abs(prevLabelTop - currLabelTop) < minTextGap) {
						// The shift sign depends on both the side of the circle and whether the
						// slice was reversed.
						currLabelTop = prevLabelTop +
						               (sLabel.isLeft ^ flipped ? -1 : 1) *
						               minTextGap;
						sLabel.adjustText(sLabel.bound.left, currLabelTop);
					}    // <<< too close
				}    // <<< adjust gap
				 // Mark next position
				prevLabelX = currLabelX;
				prevLabelY = currLabelY;
				prevLabelTop = currLabelTop;
			}    // end for
		}    // end for
	}    // end adjustLabels

	/**
	 * allLabels must be sorted by angle. Returns a view from the first label with angle >=
	 * lastAngle up to, but not including, the first later one with angle >= firstAngle, or null
	 * when none reaches lastAngle. Example: angles 0.2, 1.0, 1.7 with bounds pi/4 and pi/2 give
	 * just the 1.0 label.
	 */
	private List<SectorLabel> getSubList(List<SectorLabel> allLabels, double lastAngle, double firstAngle) {
		int n = allLabels.size();
		int i = 0;
		int i0 = -1;
		for (i = 0; i < n; i++) {
			SectorLabel sLabel = allLabels.get(i);
			double angle = sLabel.angle;
			if (i0 < 0) {
				if (angle >= lastAngle) {
					i0 = i;
				}
			} else {
				if (angle >= firstAngle) {
					break;
				}    // end if
			}    // end if
		}    // end for
		return i0 < 0 ? null : allLabels.subList(i0, i);
	}

	@Override
	public void onNextClicked() {
		// Next turns clockwise and previous turns counter-clockwise, before showNext's anchor
		// swap.
		showNext(DIR_CW);
	}

	@Override
	public void onPreviousClicked() {
		showNext(DIR_CCW);
	}

	/**
	 * Because sectors are laid out clockwise, turning clockwise brings the lower-index neighbour
	 * to the anchor, so CW steps the index down and CCW steps it up, wrapping at both ends; for
	 * example, size 4, index 3 and CCW give 0. Left and top anchors swap the direction first.
	 * Nothing happens with fewer than two sectors.
	 */
	public void showNext(int dir) {
		if (pieProvider == null) {
			return;
		}

		int size = pieProvider.getCount();
		if (size <= 1) {
			return;
		}
		if (anchor == ANCHOR_LEFT || anchor == ANCHOR_TOP) {
			dir = dir == DIR_CCW ? DIR_CW : DIR_CCW;
		}

		int indx;
		// If current selected available - access next
		if (dir == DIR_CCW) {
			indx = selectedSector;
			indx++;
			if (indx == size) {
				indx = 0;
			}
		} else {
			indx = selectedSector;
			indx--;
			if (indx < 0) {
				indx = size - 1;
			}
		}
		double nextAngle = adjustSectors(indx);
		if (!inProgress) {
			fireAnimation(nextAngle, dir);
			// The selection changes right away, while listeners hear about it when the animation
			// ends.
			selectedSector = indx;
		}

	}

	/**
	 * For one sector, the constructor computes in screen coordinates a leader line from near the
	 * ring out to a text anchor, plus the text bounds beside it.
	 */
	class SectorLabel implements Comparable<SectorLabel> {

		String               title;
		Rect                 bound;
		int                  bwidth;
		int                  bheight;
		/**
		 * angle is the divider in radians in 0..2 pi; eighth is its 45 degree slice, 0..7.
		 */
		double               angle;
		double               cosAngle, sinAngle;
		float                xLine0, yLine0, xLine1, yLine1;
		int                  eighth;
		Paint.FontMetrics    metrics;
		boolean 	         isLeft = false;
		boolean              isTop = false;

		SectorLabel(int sectorNo, Paint.FontMetrics metrics) {
			bound = new Rect();
			this.metrics = metrics;
			title = pieProvider.getTitle(sectorNo);
			if (title == null) {
				title = " ";
			} else {
				title = title.toUpperCase(Locale.getDefault());
			}
			mPaint.getTextBounds(title, 0, title.length(), bound);
			bwidth = bound.width();
			bheight = bound.height();
			angle = pieProvider.getDividerAngle(sectorNo);
			// get it between 0 and 2 pi
			angle = normalize(angle - ((int)(angle / TWO_PI) * TWO_PI));
			cosAngle = Math.cos(angle);
			sinAngle = Math.sin(angle);
			// Example: 3 pi/4 gives eighth 3 and quarter 1, so the label is on the left and in the
			// lower half.
			eighth = (int)(angle / TWO_PI * 8);    // Ranges from 0 .. 7

			int quarter = eighth >> 1;
			isLeft = quarter > 0 && quarter < 3;
			isTop = quarter > 1;

			boolean hor = labels == LABELS_HORIZONTAL;
			// The line starts at |sin| (horizontal) or |cos| (vertical) of the radius, never below
			// 0.8; a horizontal label at angle 0 starts at 0.8 R and one at pi/2 starts at R.
			double len = Math.max(0.8, Math.abs(hor ? sinAngle : cosAngle));    // shortest is 0.8 of the radius
			double rad = len * outerRadius;
			xLine0 = (float)(centerX + cosAngle * rad);
			yLine0 = (float)(centerY + sinAngle * rad);

			// The line runs level out to the circle's edge at that height plus horzShift scaled by
			// |sin|, with extra reach above 0.9; at |sin| = 1 the chord is 0 and the reach is 4 *
			// horzShift.
			if (hor) {
				double sinA = Math.abs(sinAngle);
				double ydelta = yLine0 - centerY;
				double dlx = Math.sqrt(outerRadius * outerRadius - ydelta * ydelta);
				dlx += horzShift + horzShift * sinA;
				if (sinA > 0.9) {
					dlx += horzShift * 20 * (sinA - 0.9);
				}
				if (isLeft) {
					dlx = -dlx;
				}
				xLine1 = (float)(centerX + dlx);
				yLine1 = yLine0;
			} else {
				xLine1 = xLine0;
				double xDelta = xLine0 - centerX;
				// The vertical case mirrors the horizontal one; right-half labels are also kept at
				// least inspectorTop or inspectorBottom away from the center.
				double dly = Math.sqrt(outerRadius * outerRadius - xDelta * xDelta);
				dly += vertShift + vertShift * Math.abs(cosAngle);
				if (!isLeft) {
					dly = Math.max(dly, isTop ? inspectorTop : inspectorBottom);
				}
				if (isTop) {
					dly = -dly;
				}
				yLine1 = (float)(centerY + dly);
			}

			// The text sits 5 px beyond the line end, on the outer side.
			if (!isLeft) {
				bound.left = (int)xLine1 + 5;
				bound.right = bound.left + bwidth;
			} else {
				// for left adjust the right border
				bound.right = (int)(xLine1 - 5);
				bound.left = bound.right - bwidth;
			}
			// Android's ascent is negative, so this adds half its size; draw uses bound.top as the
			// text baseline, so the line end lands mid-text.
			bound.top = (int)(yLine1 - metrics.ascent / 2);
			bound.bottom = bound.top + bheight;
		}

		/**
		 * Moving both ends keeps the line vertical; the text bounds are not moved here.
		 */
		public void adjustLineX(float xLine1) {
			this.xLine1 = xLine1;
			this.xLine0 = xLine1;
		}

		/**
		 * Moving both ends keeps the line horizontal; the text bounds are not moved here.
		 */
		public void adjustLineY(float yLine1) {
			this.yLine1 = yLine1;
			this.yLine0 = yLine1;
		}

		/**
		 * Moves the text and then derives yLine1 back from the new top with the constructor's
		 * ascent formula; horizontal labels also move yLine0 so their line stays level.
		 */
		public void adjustText(int left, int top) {
			int old_top = bound.top;
			bound.offsetTo(left, top);
			if (old_top != top) {
				yLine1 = (int)(metrics.ascent / 2) + top;
				// For hor xLine0 == xLine1
				if (labels == LABELS_HORIZONTAL) {
					yLine0 = this.yLine1;
				}
			}
		}

		/**
		 * If the text crosses a 5 px margin, the title is cut one character at a time with a ".."
		 * suffix until it fits, and text past the left edge is pinned to it. The shared paint's
		 * color is saved and restored.
		 */
		public void draw(Canvas canvas) {
			String text = title;
			int left = bound.left;
			int right = bound.right;
			final int LEFT_EDGE = 5;
			final int RIGHT_EDGE = getWidth() - 5;
			boolean adjustLeft = left < LEFT_EDGE;
			if (adjustLeft || right > RIGHT_EDGE) {
				int widthAllowed = Math.min(RIGHT_EDGE, right) - Math.max(LEFT_EDGE, left);
				Rect tbound = new Rect();
				for (int k = title.length(); k > 0; k--) {
					text = title.substring(0, k) + "..";
					mPaint.getTextBounds(text, 0, text.length(), tbound);
					if (tbound.right - tbound.left < widthAllowed) {
						if (adjustLeft) {
							left = LEFT_EDGE;
						}    // edge adjustment
						break;
					}
				}
			}    // end overlapping edges

			int tmp = mPaint.getColor();
			mPaint.setColor(0xFFBFC4C2);
			canvas.drawLine(xLine0, yLine0, xLine1, yLine1, mPaint);
			mPaint.setColor(0xFF999999);
			canvas.drawText(text, left, bound.top, mPaint);
			mPaint.setColor(tmp);
		}

		@Override
		public int compareTo(SectorLabel sLabel) {
			// Orders labels by divider angle, as Collections.sort in draw and adjustLabels needs.
			return this.angle < sLabel.angle ? -1 : (this.angle > sLabel.angle ? 1 : 0);
		}
	}    // end SectorLabel

	/**
	 * Only long press acts, turning the pressed sector to the anchor; every other callback returns
	 * false.
	 */
	class GestureDetectorListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}


		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}


		@Override
		public void onLongPress(MotionEvent e) {
			moveToSector(e);
		}


		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}


		@Override
		public void onShowPress(MotionEvent e) {

		}


		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}    // end GestureDetectorListener

}
