/*
 * Turns amounts, dates, elapsed times and distances into display or exchange strings, and parses
 * currency and date strings back. Currency and distance patterns sit in shared DecimalFormat
 * constants, month-name patterns in shared US-locale SimpleDateFormat constants, and other date
 * patterns are built per call. The relative-time methods measure from now, using Calendar fields
 * or fixed millisecond spans. The time, distance and rounded-currency methods reach App for string
 * resources or rounding. The mobile API methods force '.' decimals through Locale.ENGLISH.
 */
package com.lorlemex.data.util;

import android.content.Context;

import com.lorlemex.data.R;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MintFormatUtils {

    /**
     * No mandatory integer digit, so 0.5 gives "$.50" and 0 gives "$.00"; a negative value gets a
     * leading minus, as in "-$1,234.50".
     */
    private static final DecimalFormat FMT_CURRENCY = new DecimalFormat("$###,###.00");
    /**
     * Same as FMT_CURRENCY but with a forced ones digit, so 0.5 gives "$0.50".
     */
    private static final DecimalFormat FMT_CURRENCY_ZERO = new DecimalFormat("$###,##0.00");
    /**
     * No fraction digits, so DecimalFormat rounds any cents half-even: 12.5 gives "$12".
     */
    private static final DecimalFormat FMT_CURRENCY_NO_CENTS = new DecimalFormat("$###,###");
    private static final DecimalFormat FMT_CURRENCY_NO_CENTS_NO_SIGN = new DecimalFormat("###,###");
    private static final DecimalFormat FMT_MILES = new DecimalFormat("###,##0.0");
    /**
     * FMT_KM and FMT_M are the very instances FMT_MILES and FMT_FEET, so all four share one
     * grouped, one-decimal pattern.
     */
    private static final DecimalFormat FMT_KM = FMT_MILES;
    private static final DecimalFormat FMT_FEET = new DecimalFormat("###,##0.0");
    private static final DecimalFormat FMT_M = FMT_FEET;

    // Fallback formats for mobile api values
    private static final DecimalFormat FMT_AMT_MOBILE = new DecimalFormat("#0.00");
    private static final DecimalFormat FMT_LOC_MOBILE = new DecimalFormat("#0.0000");

    /**
     * Shared Locale.US formatters keep month names English whatever the device locale.
     */
    private static SimpleDateFormat SDF_MMMMYYYY =
            new SimpleDateFormat("MMMM yyyy", Locale.US);
    private static SimpleDateFormat SDF_MMMYYYY =
            new SimpleDateFormat("MMM yyyy", Locale.US);
    private static SimpleDateFormat SDF_MMMDYYYY =
            new SimpleDateFormat("MMM d, yyyy", Locale.US);
    private static SimpleDateFormat SDF_MMM =
            new SimpleDateFormat("MMM", Locale.US);
    private static SimpleDateFormat SDF_MMMM =
            new SimpleDateFormat("MMMM", Locale.US);
    private static SimpleDateFormat SDF_MMMD =
            new SimpleDateFormat("MMM d", Locale.US);
    private static SimpleDateFormat SDF_MMMMD =
            new SimpleDateFormat("MMMM d", Locale.US);

    private static final double FEET_IN_METER = 3.28083990;
    private static final double FEET_IN_MILE = 5280;
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    /**
     * Fixed spans, not calendar units: MONTH is 30 days and YEAR 365, used as thresholds and
     * divisors in formatTimeDifference.
     */
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;

    public static String formatCurrency(double d) {
        return FMT_CURRENCY.format(d);
    }

    /**
     * Needs FMT_CURRENCY's "$" prefix: "$1,234.50" gives 1234.5, while "1234.50" throws
     * ParseException and yields 0, as does any unparseable text. Text after the number is ignored.
     */
    public static double parseCurrency(String s) {
        double result = 0;
        try {
            Number num = FMT_CURRENCY.parse(s);
            result = num.doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    public static String formatCurrencyWithLeadZero(double d) {
        return FMT_CURRENCY_ZERO.format(d);
    }

    public static String formatCurrencyNoCents(double d, int context) {
        // The value passes through App.getDelegate().round with the caller's context before the
        // pattern drops the cents.
        d = App.getDelegate().round(d, context);
        return FMT_CURRENCY_NO_CENTS.format(d);
    }

    public static String formatCurrencyNoCentsNoDollarSign(double d, int context) {
        // Same rounding step as formatCurrencyNoCents, then grouped digits without "$": 1234 gives
        // "1,234".
        d = App.getDelegate().round(d, context);
        return FMT_CURRENCY_NO_CENTS_NO_SIGN.format(d);
    }

    /**
     * This overload skips the delegate rounding: 1234567 gives "$1,234,567".
     */
    public static String formatCurrencyNoCents(long n) {
        return FMT_CURRENCY_NO_CENTS.format(n);
    }

    /**
     * Re-pads a month-day-year string: "3-7-2012" parses with M-d-yyyy and returns "03-07-2012".
     * Unparseable input throws ParseException to the caller.
     */
    public static String formatDateForCM(String dbDate) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("M-d-yyyy", Locale.US);
        java.util.Date date = sdf.parse(dbDate);
        sdf = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
        return sdf.format(date);
    }

    /**
     * Converts a yyyy-MM-dd or yyyyMMdd string to the caller's pattern, e.g. "20120525" with "MMM
     * d" gives "May 25".
     */
    public static String formatDateForCM(String dbDate, String fmt) {

        // This can be null for empty or unparseable input, and then null is returned.
        Date d = parseDateFromString(dbDate);
        if (d == null)
            return null;

        SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
        return sdf.format(d);
    }

    /**
     * Null in, null out; otherwise the compact form parseDateFromString reads back, e.g.
     * "20120525".
     */
    public static String formatDateForDB(Date d) {
        if (d == null)
            return null;
        else
            return new SimpleDateFormat("yyyyMMdd", Locale.US).format(d);
    }

    /**
     * Unpadded fields joined by '|': May 5, 2012 gives "2012|5|5".
     */
    public static String formatDateForOmniture(Date date) {
        return new SimpleDateFormat("yyyy|M|d", Locale.US).format(date);
    }

    /**
     * Picks the pattern by the presence of '-': "2012-05-25" uses yyyy-MM-dd and "20120525" uses
     * yyyyMMdd. dbDate must be non-null, since contains runs before the two-argument method's null
     * check.
     */
    public static Date parseDateFromString(String dbDate) {
        if (dbDate.contains("-")) {
            return parseDateFromString(dbDate, "yyyy-MM-dd");
        }
        return parseDateFromString(dbDate, "yyyyMMdd");
    }

    /**
     * Returns null for null, blank or unparseable input; a parse failure prints its stack trace
     * instead of throwing. Parsing starts at the beginning and ignores trailing text.
     */
    public static Date parseDateFromString(String dbDate, String format) {
        Date d = null;

        if ((dbDate != null) && !(dbDate.trim().equals(""))) {

            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);

            try {
                d = sdf.parse(dbDate);
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return d;
    }

    public static String formatDateForTxnView(Date d) {
        return new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(d);
    }

    /**
     * Format date to: May 25, 2012
     */
    public static String formatDateForTxnView_3(Date d) {
        return SDF_MMMDYYYY.format(d);
    }

    public static String formatDateForTxn(Date d) {
        return SDF_MMMMD.format(d);
    }

    /* This function formats date to full month */
    public static String formatDateFullMonth(Date date) {
        return SDF_MMMM.format(date);
    }

    /**
     * Formats date to reflect difference from now: today, yesterday, x days ago, x weeks ago
     */
    public static String formatDateDifference(long timeInMilliseconds) {
        // Counts whole 24-hour spans back from now, truncated: 47 hours ago is 1, "Yesterday". A
        // future time gives 0 or less, so "Today".
        Calendar currentCal = Calendar.getInstance();
        String dateDiffString = "Today";
        long numDays = (currentCal.getTimeInMillis() - timeInMilliseconds) / DAY;
        if (numDays <= 0) {
            dateDiffString = "Today";
        } else if (numDays == 1) {
            dateDiffString = "Yesterday";
        } else if (numDays > 1 && numDays < 7) {
            dateDiffString = numDays + " days ago";
        } else {
            // From 7 days on, whole weeks, truncated: 10 days gives "A week ago" and 20 days "2
            // weeks ago".
            numDays = numDays / 7;
            dateDiffString = numDays == 1 ? "A week ago" : numDays + " weeks ago";
        }
        return dateDiffString;
    }

    /*
     * Picks a relative time text by the elapsed time: minute(s), hour(s),
     * day(s), week(s), month(s) or year(s); plural texts get the count.
     */
    public static String formatTimeDifference(long timeInSeconds) {
        int resId = 0;
        long divisor = 0;
        long now = Calendar.getInstance().getTimeInMillis();
        // Input is seconds, diff milliseconds. A future time makes diff negative and lands in the
        // single-minute branch.
        double diff = now - (timeInSeconds * 1000);
        // Each singular branch spans one to two units and leaves divisor at 0, so its text carries
        // no count; 90 minutes hits the single-hour text.
        if (diff < (2 * MINUTE)) {
            resId = R.string.mint_time_diff_minute;
        } else if (diff < HOUR) {
            resId = R.string.mint_time_diff_minutes;
            divisor = MINUTE;
        } else if (diff < (2 * HOUR)) {
            resId = R.string.mint_time_diff_hour;
        } else if (diff < DAY) {
            resId = R.string.mint_time_diff_hours;
            divisor = HOUR;
        } else if (diff < (2 * DAY)) {
            resId = R.string.mint_time_diff_day;
        } else if (diff < WEEK) {
            resId = R.string.mint_time_diff_days;
            divisor = DAY;
        } else if (diff < (2 * WEEK)) {
            resId = R.string.mint_time_diff_week;
        } else if (diff < MONTH) {
            resId = R.string.mint_time_diff_weeks;
            divisor = WEEK;
        } else if (diff < (2 * MONTH)) {
            resId = R.string.mint_time_diff_month;
        } else if (diff < YEAR) {
            resId = R.string.mint_time_diff_months;
            divisor = MONTH;
        } else if (diff < (2 * YEAR)) {
            resId = R.string.mint_time_diff_year;
        } else {
            resId = R.string.mint_time_diff_years;
            divisor = YEAR;
        }
        String txt = App.getInstance().getString(resId);
        if (divisor != 0) {
            // Plural texts get the truncated count as argument {0}: 5 h 30 min divided by HOUR
            // gives 5.
            txt = MessageFormat.format(txt, (int) (diff / divisor));
        }
        return txt;
    }

    /**
     * Input is inclusive start date and exclusive end date, but this method
     * presumes it's inclusive on both ends, and subtracts a day from the input.
     *
     * @param startIncl inclusive
     * @param endExcl   exclusive
     * @return date range
     */
    public static String formatDateRange(Calendar startIncl, Calendar endExcl, boolean squeeze) {
        Date startDate = startIncl.getTime();
        int startY = startIncl.get(Calendar.YEAR);
        int startM = startIncl.get(Calendar.MONTH);
        int startD = startIncl.get(Calendar.DAY_OF_MONTH);

        endExcl.add(Calendar.DAY_OF_YEAR, -1); // subtract day from exclusive end date
        int endY = endExcl.get(Calendar.YEAR);
        int endM = endExcl.get(Calendar.MONTH);
        int endD = endExcl.get(Calendar.DAY_OF_MONTH);
        int endDofM = endExcl.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Captured while endExcl still holds the inclusive last day, so restoring the day below
        // leaves it unchanged.
        Date endDate = endExcl.getTime();
        endExcl.add(Calendar.DAY_OF_YEAR, 1); // add day back to calendar: do not mutate caller's instance

        // If first of month and last day of month, don't require day-of-month as part of (first?) date format
        boolean isFirstDofM = (startD == 1);
        boolean isLastDofM = (endDofM == endD);
        // Day numbers are dropped only for a range starting on a 1st and ending on its month's
        // last day; squeeze only chooses short over full month names, while day formats are always
        // "MMM d".
        boolean reqDOfM = !isFirstDofM | !isLastDofM;
        SimpleDateFormat fmtNoYear = (reqDOfM ? SDF_MMMD : (squeeze ? SDF_MMM : SDF_MMMM));
        SimpleDateFormat fmtYear = (reqDOfM ? SDF_MMMDYYYY : (squeeze ? SDF_MMMYYYY : SDF_MMMMYYYY));
        StringBuilder sb = new StringBuilder();
        // Without squeeze: Jan 1 to Feb 1 2012 gives "January 2012"; Jan 15 to Mar 1 2012 gives
        // "Jan 15 - Feb 29, 2012"; Dec 1 2011 to Feb 1 2012 gives "December 2011 - January 2012".
        if (endY != startY) {
            // different years
            sb.append(fmtYear.format(startDate)).append(" - ").append(fmtYear.format(endDate));
        } else if (endM != startM) {
            // different months
            sb.append(fmtNoYear.format(startDate)).append(" - ").append(fmtYear.format(endDate));
        } else if (reqDOfM) {
            // same month, but non-full date
            sb.append(fmtNoYear.format(startDate)).append(" - ").append(fmtYear.format(endDate));
        } else {
            // same month
            sb.append(fmtYear.format(startDate));
        }
        return sb.toString();
    }

    public static String convertDateToYears(long timeInMillis, boolean showAbbreviated) {
        long now = System.currentTimeMillis();
        Calendar sCal = Calendar.getInstance();
        sCal.setTimeInMillis(timeInMillis);
        Calendar eCal = Calendar.getInstance();
        eCal.setTimeInMillis(now);
        // Months by year and month fields only, ignoring days: Jan 31 to Feb 1 already counts as
        // 1.
        int diff = 12 * (eCal.get(Calendar.YEAR) - sCal.get(Calendar.YEAR))
                + eCal.get(Calendar.MONTH) - sCal.get(Calendar.MONTH);
        String date;
        if (diff < 1) {
            // if it's less than a full calendar month, show number of days instead
            int numDays = (int) ((now - timeInMillis) / DAY);
            date = numDays + (numDays == 1 ? " day" : " days");
        } else {
            date = convertMonthsToYears(diff, showAbbreviated);
        }
        return date;
    }

    public static String convertMonthsToYears(int diff, boolean showAbbreviated) {
        // Example: 14 gives 1 year and 2 months, "1 yr 2 mos" when abbreviated.
        int years = diff / 12;
        int months = diff % 12;

        // abbreviate only when both years and months are shown
        showAbbreviated = showAbbreviated && !(years == 0 || months == 0);

        String yearText, yearsText, monthText, monthsText;
        if (showAbbreviated) {
            yearText = " yr ";
            yearsText = " yrs ";
            monthText = " mo";
            monthsText = " mos";
        } else {
            yearText = " year ";
            yearsText = " years ";
            monthText = " month";
            monthsText = " months";
        }

        StringBuilder sb = new StringBuilder();
        // 0 gives "0 month". With months 0 the year label keeps its trailing space, so 24 gives "2
        // years ". A negative diff makes both parts non-positive, so nothing is appended and the
        // result is empty.
        if (years == 0 && months == 0) {
            sb.append("0 month");
        } else {
            if (years > 1) {
                sb.append(Integer.toString(years)).append(yearsText);
            } else if (years > 0) {
                sb.append(Integer.toString(years)).append(yearText);
            }
            if (months > 1) {
                sb.append(Integer.toString(months)).append(monthsText);
            } else if (months > 0) {
                sb.append(Integer.toString(months)).append(monthText);
            }
        }

        return sb.toString();
    }

    public static String metersToEnglishUnits(double meters) {
        Context ctx = App.getInstance();
        // Under FEET_IN_MILE the value stays in feet, otherwise miles: 1000 m gives "3,280.8" ft
        // and 2000 m "1.2" mi, each put as {0} into its string resource.
        double ft = meters * FEET_IN_METER;
        return ft < FEET_IN_MILE ?
                MessageFormat.format(ctx.getString(R.string.mint_distance_ft), FMT_FEET.format(ft)) :
                MessageFormat.format(ctx.getString(R.string.mint_distance_mi), FMT_MILES.format(ft / FEET_IN_MILE));
    }

    public static CharSequence distanceToMetricUnits(double meters) {
        Context ctx = App.getInstance();
        // Under 1000 m the value stays in meters, otherwise kilometers: 1500 gives "1.5" km.
        return meters < 1e3 ?
                MessageFormat.format(ctx.getString(R.string.mint_distance_meters), FMT_M.format(meters)) :
                MessageFormat.format(ctx.getString(R.string.mint_distance_km), FMT_KM.format(meters / 1e3));
    }

    /**
     * Formats an amount based on Mintapi requirements.
     * The output is non-localized.
     *
     * @param amount Input Amount
     * @return formatted amount.
     */
    public static String formatAmountForMobileAPI(double amount) {
        String output;
        // Locale.ENGLISH fixes '.' as the decimal mark whatever the device locale. The pattern
        // is FMT_AMT_MOBILE's: two fixed decimals without grouping.
        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        DecimalFormat myFormatter;

        // The fallback uses FMT_AMT_MOBILE, whose symbols come from the default locale. Example:
        // 1234.5 gives "1234.50".
        if (nf instanceof DecimalFormat) {
            myFormatter = (DecimalFormat) nf;
            myFormatter.applyPattern(FMT_AMT_MOBILE.toPattern());
        } else {
            myFormatter = FMT_AMT_MOBILE;
        }

        output = myFormatter.format(amount);

        return output;
    }

    /**
     * Formats an location based on Mintapi requirements.
     * The output is non-localized.
     *
     * @param location Input location
     * @return formatted location.
     */
    public static String formatLocationForMobileAPI(double location) {

        NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
        DecimalFormat myFormatter;

        // Only the fallback applies FMT_LOC_MOBILE's four-decimal pattern; an English
        // DecimalFormat is used with its own default grouping and fraction settings.
        if (nf instanceof DecimalFormat) {
            myFormatter = (DecimalFormat) nf;
        } else {
            myFormatter = FMT_LOC_MOBILE;
        }

        return myFormatter.format(location);
    }

}
