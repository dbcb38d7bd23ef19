/*
 * Feeds a bar chart with one group per month of the chart filter's date range. Each group holds a
 * business bar and a personal bar when a business SpendingGroup exists, or a lone personal bar
 * otherwise. setChartFilterSpec fixes startCal and numMonths. Every per-month getter turns a group
 * index into a Calendar through getCal and asks the chosen SpendingGroup for that month, passing
 * the month's day count. The class also builds the filter spec for one month and fits month labels
 * to the group width.
 */
package com.lorlemex.core.trends;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

import com.lorlemex.core.R;
import com.lorlemex.data.trends.SpendingGroup;
import com.lorlemex.data.trends.TrendData;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.FilterSpec;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SpendingGroupBarProvider extends TxnBarProvider {
	
	SpendingGroup sgPersonal;
	SpendingGroup sgBusiness;
	boolean netIncome;
	private static final SimpleDateFormat SDF = new SimpleDateFormat("MMM",Locale.getDefault());
	/**
	 * SDF and SDF_ONE_LETTER share a pattern but are distinct objects. getShortTitle tells them
	 * apart by identity and trims the latter's output to one lowercase letter.
	 */
	private static final SimpleDateFormat SDF_ONE_LETTER = new SimpleDateFormat("MMM",Locale.getDefault());
	private static final SimpleDateFormat SDF_WITH_YEAR = new SimpleDateFormat("MMMyy",Locale.getDefault());
	private static final SimpleDateFormat SDF_LONG = new SimpleDateFormat("MMMM yyyy",Locale.getDefault());
	/**
	 * Number of month groups, set by setChartFilterSpec; getCal rejects any index outside 0 to
	 * numMonths - 1.
	 */
	int numMonths;
	Calendar startCal;
	/**
	 * Group width for which startFmt was last chosen; getShortTitle measures again only when the
	 * width changes.
	 */
	float lastGroupWidth = 0;
	SimpleDateFormat startFmt;

	/**
	 * @param chartFilterSpec
	 * @param sgPersonal
	 * @param sgBusiness
	 * @param netIncome true to chart net income instead of expense
	 */
	public SpendingGroupBarProvider(FilterSpec chartFilterSpec, SpendingGroup sgPersonal, SpendingGroup sgBusiness, boolean netIncome) {
		this.sgPersonal = sgPersonal;
		this.sgBusiness = sgBusiness;
		this.netIncome = netIncome;
		// startCal must exist before the next call, because the override writes the range start
		// into it and counts months from it.
		this.startCal = Calendar.getInstance();
		setChartFilterSpec(chartFilterSpec); // calls our implementation
	}

	public SpendingGroupBarProvider(FilterSpec chartFilterSpec, SpendingGroup sgPersonal, boolean netIncome) {
		this(chartFilterSpec, sgPersonal, null, netIncome);
	}

	public SpendingGroupBarProvider(FilterSpec chartFilterSpec, SpendingGroup sgPersonal, SpendingGroup sgBusiness) {
		this(chartFilterSpec, sgPersonal, sgBusiness, false);
	}

	public boolean hasBusiness() {
		return sgBusiness != null;
	}
	
	public int getCount() {
		return numMonths;
	}

	@Override
	public int getGroupSize() {
		// With a business group, bar 0 is business and bar 1 is personal, matching
		// getSpendingGroup and getBarDrawable.
		return hasBusiness() ? 2 : 1;
	}

	@Override
	public int getStackCount() {
		return 1; // bars are not stacked
	}

	private Calendar getCal(int index) {
		if (index < 0 || index >= numMonths) throw new IllegalArgumentException("Index out of range: " + index + " of " + numMonths);
		// The clone leaves startCal untouched. Index 2 yields the month two after startCal, on the
		// same day where that month has it.
		Calendar cal = (Calendar) startCal.clone();
		cal.add(Calendar.MONTH, index);
		return cal;
	}

	private SpendingGroup getSpendingGroup(int barIndex) {
		return (hasBusiness() && barIndex == 0) ? sgBusiness : sgPersonal; 
	}
	
	public Date getDate(int index) {
		return getCal(index).getTime();
	}
	
	public double getAmount(int index, int barIndex) {
		// Only sgPersonal is checked, because sgBusiness is chosen only when hasBusiness is true.
		if(sgPersonal == null) {
			return 0;
		}
		Calendar c = getCal(index);
		// days is the length of that month, 28 to 31 (for example 30 for a 30-day month), and is
		// passed to the group together with c.
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		SpendingGroup sg = getSpendingGroup(barIndex);
		double amount;
		if (netIncome) {
			amount = sg.getNetIncome(c, days);
		} else {
			amount = sg.getExpense(c, days);
		}
		return amount;
	}
	
	public double getIncome(int index, int barIndex) {
		if(sgPersonal == null) {
			return 0;
		}
		Calendar c = getCal(index);
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		SpendingGroup sg = getSpendingGroup(barIndex);
		return sg.getIncome(c, days);
	}
	
	public double getExpense(int index, int barIndex) {
		if(sgPersonal == null) {
			return 0;
		}
		Calendar c = getCal(index);
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		SpendingGroup sg = getSpendingGroup(barIndex);
		return sg.getExpense(c, days);
	}

	public int getTransactionCount(int index, int barIndex) {
		if (sgPersonal == null) {
			return 0;
		}
		Calendar c = getCal(index);
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		SpendingGroup sg = getSpendingGroup(barIndex);
		return sg.getTransactionCount(c, days);
	}

	@Override
	public int getTotalTransactionCount(int index) {
		// Like the per-bar getters, this returns zero when sgPersonal is null.
		if (sgPersonal == null) {
			return 0;
		}
		Calendar c = getCal(index);
		int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		int txnCount = sgPersonal.getTransactionCount(c, days);
		if (hasBusiness()) {
			txnCount += sgBusiness.getTransactionCount(c, days);
		}
		return txnCount;
	}
	
	/**
	 * Uses each group's whole count rather than a per-month one, and skips a null group; with both
	 * groups null the sum is 0.
	 */
	public int getGrandTotalTransactionCount() {
		int txnCount = 0;
		if (sgPersonal != null) {
			txnCount += sgPersonal.getTransactionCount();
		}
		if (sgBusiness != null) {
			txnCount += sgBusiness.getTransactionCount();
		}
		return txnCount;
	}
	
	public GradientDrawable getBarDrawable(int barIndex, boolean selected) {
		int id;
		// The drawable depends only on barIndex: 0 gets the business gradients, 1 the personal
		// ones, and any other index gets null.
		switch (barIndex) {
		case 0:
			id = selected ? R.drawable.mint_bar_chart_business_sel_gradient : R.drawable.mint_bar_chart_business_unsel_gradient;
			break;
		case 1:
			id = selected ? R.drawable.mint_bar_chart_personal_sel_gradient : R.drawable.mint_bar_chart_personal_unsel_gradient;
			break;
		default:
			return null;
		}
		GradientDrawable bg = (GradientDrawable) App.getInstance().getResources().getDrawable(id);
		return bg;
	}
	
	@Override
	public FilterSpec buildFilterSpec(int index) {
		// The copy turns trend exclusion flags on and gets a one-month window. It starts inclusive
		// at the group's Calendar and ends exclusive one month later, so consecutive groups meet
		// without overlap.
		FilterSpec fs = new FilterSpec(chartFilterSpec);
		fs.setObeyTrendExclusionFlags(true);
		Calendar cal = getCal(index);
		fs.setStartOfDateRangeInclusive(cal.getTime());
		cal.add(Calendar.MONTH, 1);
		fs.setEndOfDateRangeExclusive(cal.getTime());
		return fs;
	}
	
	@Override
	public String getLongTitle(int index) {
		Date d = getDate(index);
		String str = SDF_LONG.format(d);
		return str;
	}
	
	public String getShortTitle(int index, float groupWidth, Paint paint, Rect r) {
		// The format choice is cached. If three w characters fit in the group width, three-letter
		// months are used; otherwise the first letter is used, lowercased.
		if (lastGroupWidth != groupWidth) {
			paint.getTextBounds("www", 0, 3, r);
			startFmt = (r.width() < groupWidth) ? SDF : SDF_ONE_LETTER;
			lastGroupWidth = groupWidth;
		}
		
		// are we at Jan? if so, put the year next to the month
		Calendar c = Calendar.getInstance();
		Date date = getDate(index);
		c.setTime(date);
		int m = c.get(Calendar.MONTH);
		SimpleDateFormat sdf = startFmt;
		// A January in three-letter mode tries the month plus a two-digit year.
		if (m == 0 && sdf == SDF) {
			sdf = SDF_WITH_YEAR;
		}
		
		String str = sdf.format(date);
		if (sdf == SDF_ONE_LETTER) {
			str = str.substring(0, 1).toLowerCase();
		}
		// r is left holding the bounds of the returned string, so callers can read it after the
		// call.
		paint.getTextBounds(str, 0, str.length(), r);
		// Example: with groupWidth 40 and the month-year label measuring 45, the label drops back
		// to the plain month and r is measured again.
		if (r.width() >= groupWidth && sdf == SDF_WITH_YEAR) {
			// we don't have room for the year, fall back to the month alone
			str = SDF.format(date);
			paint.getTextBounds(str, 0, str.length(), r);
		}
		return str;
	}
	
	@Override
	public void setChartFilterSpec(FilterSpec fs) {
		super.setChartFilterSpec(fs);
		startCal.setTime(fs.getStartOfDateRangeInclusive());
		Calendar endCal = Calendar.getInstance();
		Date endDate = fs.getEndOfDateRangeExclusive();
		// An open-ended range is treated as running through the current month.
		if (endDate != null) {
			endCal.setTime(endDate);
		} else {
			// no end date, so set endDate to first day of next month
			endCal.setTime(new Date());
			endCal.set(Calendar.DAY_OF_MONTH, 1);
			endCal.add(Calendar.MONTH, 1);
		}
		
		// Arguments go end first, then start.
		numMonths = TrendData.calcDiffInMonths(endCal, startCal);
	}

}
