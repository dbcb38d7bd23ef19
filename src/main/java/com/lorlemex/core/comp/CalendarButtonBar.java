/*
 * Binds the timeline button, the date label and the calendar button in a fragment's layout to one
 * TimelineDialog. It holds the current range, with an inclusive start and an exclusive end, and
 * shows it in the date label. A click on any of the three opens the dialog, or passes the range to
 * a dialog already attached under its tag. Ranges come from either setRange overload or from a
 * FilterSpec, and each of these re-renders the label.
 */
package com.lorlemex.core.comp;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.TimelineDialog;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.util.FilterSpec;
import com.lorlemex.data.util.MintFormatUtils;

import java.util.Calendar;
import java.util.Date;

public class CalendarButtonBar implements TimeRangeProvider, View.OnClickListener {

    private Fragment fragment;
    private TextView dateView;
    /**
     * This is the inclusive start of the range, and endExcl is the exclusive end; both are null
     * until a range is set.
     */
    Calendar startIncl;
    Calendar endExcl;
    private TimelineDialog dialog;

    private static final String TIMELINE_TAG = "timeline";
    private int filterSpecRange;

    public CalendarButtonBar(Fragment fragment) {
        this(fragment, fragment.getView());
    }

    public CalendarButtonBar(Fragment fragment, View rootView) {
        // The fragment becomes the dialog's target fragment, and construction fails early unless
        // it is a TimeRangeListener.
        if(!(fragment instanceof TimeRangeListener)) {
            throw new IllegalArgumentException("Fragment must be TimeRangeListener");
        }

        this.fragment = fragment;

        View timelineButton = rootView.findViewById(R.id.timeline);
        dateView = (TextView) rootView.findViewById(R.id.tline_date);
        View calendarButton = rootView.findViewById(R.id.calendar);

        timelineButton.setOnClickListener(this);
        dateView.setOnClickListener(this);
        calendarButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The tag lookup reuses a dialog that is already attached instead of showing a second one.
        dialog = (TimelineDialog) fragment.getFragmentManager().findFragmentByTag(TIMELINE_TAG);
        if (dialog == null) {
            dialog = new TimelineDialog();
            dialog.setTargetFragment(fragment, 0);
            dialog.setTimeRange(startIncl, endExcl, filterSpecRange);
            dialog.show(fragment.getFragmentManager(), TIMELINE_TAG);
        } else {
            dialog.setTimeRange(startIncl, endExcl, filterSpecRange);
        }
    }

    public void showDate(String title) {
        // A null title falls back to the formatted current range.
        if(title == null) {
            title = MintFormatUtils.formatDateRange(startIncl, endExcl, false);
        }
        dateView.setText(title);
    }

    public void setFilterSpecRange(int range) {
        filterSpecRange = range;
    }

    @Override
    public void setRange(Calendar startInclusive, int length, int timeUnit) {
        // The caller's Calendar object is kept by reference, not copied.
        startIncl = startInclusive;
        // The end is a new Calendar copied from the start and then advanced by length units, so
        // the start itself is not moved.
        endExcl = Calendar.getInstance();
        endExcl.setTimeInMillis(startIncl.getTimeInMillis());
        MintUtils.addTime(endExcl, length, timeUnit);
        showDate(null);
    }

    @Override
    public void setRange(Calendar startInclusive, Calendar endExclusive) {
        startIncl = startInclusive;
        endExcl = endExclusive;
        showDate(null);
    }

    @Override
    public Calendar getStart(Calendar startInclusive) {
        // The range is copied into the caller's Calendar, or into a new one when null is passed.
        // If no range is set yet, the returned Calendar keeps its own time.
        if(startInclusive == null) {
            startInclusive = Calendar.getInstance();
        }
        if(startIncl != null) {
            startInclusive.setTimeInMillis(startIncl.getTimeInMillis());
        }
        return startInclusive;
    }

    @Override
    public Calendar getEnd(Calendar endExclusive) {
        if(endExclusive == null) {
            endExclusive = Calendar.getInstance();
        }
        if(endExcl != null) {
            endExclusive.setTimeInMillis(endExcl.getTimeInMillis());
        }
        return endExclusive;
    }

    @Override
    public int getTimeUnit() {
        return 0;
    }

    public void setRangeFromFilterSpec(FilterSpec filterSpec) {
        if(startIncl == null) {
            startIncl = Calendar.getInstance();
        }
        startIncl.setTime(filterSpec.getStartOfDateRangeInclusive());
        if(endExcl == null) {
            endExcl = Calendar.getInstance();
        }

        Date end = filterSpec.getEndOfDateRangeExclusive();
        // A filter spec with no end date ends the range at the current time.
        if(end == null) {
            end = new Date();
        }
        endExcl.setTime(end);
        filterSpecRange = filterSpec.getRange();
        setFilterSpecRange(filterSpecRange);
        showDate(null);

    }
}
