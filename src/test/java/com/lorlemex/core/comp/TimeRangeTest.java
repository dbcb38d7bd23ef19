/*
 * Checks the time-range control shown on the spending pie. Each test signs in, taps the overview's
 * spending card and follows to the pie, then opens the timeline dialog and picks a preset. One
 * test compares the shown range with the text FilterSpec builds for the same range. The other
 * checks that a custom end date survives the activity being recreated.
 */
package com.lorlemex.core.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.TimelineDialog;
import com.lorlemex.core.trends.MinSpendingPieFragment;
import com.lorlemex.core.trends.SpendingPieActivity;
import com.lorlemex.data.util.FilterSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import stubs.AppHost;
import stubs.StubServer;

/** The shared time-range control, on the spending pie opened from the overview's card. */
@RunWith(RobolectricTestRunner.class)
public class TimeRangeTest {

    private StubServer servers;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own stub servers, which tearDown stops again.
        servers = AppHost.startServers();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void aPresetFromTheTimelineSetsTheRange() throws Exception {
        FragmentActivity overview = (FragmentActivity) AppHost.signIn("demo@example.com", "Demo-pass1");
        // The card fragment is registered under its class name as tag, and a click on its root
        // view opens the pie.
        overview.getSupportFragmentManager().findFragmentByTag(MinSpendingPieFragment.class.getName()).getView().performClick();
        FragmentActivity pie = (FragmentActivity) AppHost.follow(overview);
        assertTrue(pie instanceof SpendingPieActivity);
        TextView date = (TextView) AppHost.shownView(pie, R.id.tline_date);
        // The current range text is kept so the test can prove later that the preset changed it.
        String thisMonth = date.getText().toString();

        AppHost.tap(pie, R.id.timeline);
        TimelineDialog timeline = (TimelineDialog) pie.getSupportFragmentManager().findFragmentByTag("timeline");
        ListView presets = (ListView) timeline.getDialog().findViewById(R.id.list);
        // populateItems makes the list build its rows; getChildAt returns nothing for rows that
        // were never built.
        shadowOf(presets).populateItems();
        // Seven presets are expected, with Custom last at position 6.
        assertEquals(7, presets.getCount());
        // "Last month"
        ((RadioButton) presets.getChildAt(1).findViewById(R.id.radio)).setChecked(true);
        AppHost.settle();

        // The expected text comes from FilterSpec itself with range 2, so the assertion holds
        // whatever the current month is.
        FilterSpec lastMonth = new FilterSpec();
        lastMonth.setRange(2);
        TextView shown = (TextView) AppHost.shownView(pie, R.id.spending_date);
        assertEquals(lastMonth.getDateString(false), shown.getText().toString());
        assertNotEquals(thisMonth, ((TextView) AppHost.shownView(pie, R.id.tline_date)).getText().toString());
    }

    @Test
    public void aCustomEndDayStaysWhenTheScreenTurns() throws Exception {
        FragmentActivity overview = (FragmentActivity) AppHost.signIn("demo@example.com", "Demo-pass1");
        overview.getSupportFragmentManager().findFragmentByTag(MinSpendingPieFragment.class.getName()).getView().performClick();
        FragmentActivity pie = (FragmentActivity) AppHost.follow(overview);
        AppHost.tap(pie, R.id.timeline);
        TimelineDialog timeline = (TimelineDialog) pie.getSupportFragmentManager().findFragmentByTag("timeline");
        ListView presets = (ListView) timeline.getDialog().findViewById(R.id.list);
        shadowOf(presets).populateItems();
        // "Custom", ending on the 10th
        ((RadioButton) presets.getChildAt(6).findViewById(R.id.radio)).setChecked(true);
        ((DatePicker) timeline.getDialog().findViewById(R.id.end)).updateDate(2026, Calendar.DECEMBER, 10);
        AppHost.settle();

        // recreate rebuilds the activity as a rotation would, so the dialog has to restore its own
        // state.
        pie.recreate();
        AppHost.settle();
        // The earlier timeline reference belongs to the destroyed activity, so the reopened dialog
        // is taken from ShadowDialog instead.
        DatePicker end = (DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.end);
        // The day read back must still be the 10th chosen before recreation.
        assertEquals(10, end.getDayOfMonth());
    }
}
