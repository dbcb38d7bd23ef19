/*
 * Signs in on a large-screen configuration and checks the tablet overview: the chart fragments
 * placed in its hero carousel, the card fragments in its main container, and a balance shown among
 * the cards. It also checks that deep links to screens the tablet lacks are routed by the external
 * filter activity to the tablet overview. fragmentsIn reads fragment classes by container id, so
 * the order of placement is compared too.
 */
package com.lorlemex.core.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.lorlemex.core.R;
import com.lorlemex.core.account.MinBalancesFragment;
import com.lorlemex.core.budget.MinBudgetFragment;
import com.lorlemex.core.comp.MintCarousel;
import com.lorlemex.core.trends.MinNetIncomeOverTimeFragment;
import com.lorlemex.core.trends.MinSpendingOverTimeFragment;
import com.lorlemex.core.trends.MinSpendingPieFragment;
import com.lorlemex.core.txn.MinIconFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AppHost;
import stubs.StubServer;

/**
 * The overview on a large screen. MintConstants fixes its phone or tablet screen names when it
 * loads, so these tests run in a sandbox of their own (the extra instrumented package only keys
 * it apart from the phone tests' sandbox).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large", instrumentedPackages = "tablet")
public class TabletOverviewTest {

    private StubServer servers;

    @Before
    public void setUp() throws Exception {
        servers = AppHost.startServers();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /**
     * Keeps the classes of fragments whose container id is parent, in the order the support
     * fragment manager lists them; fragments in other containers are skipped.
     */
    private static List<Class<?>> fragmentsIn(Activity activity, int parent) {
        List<Class<?>> found = new ArrayList<Class<?>>();
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == parent) {
                found.add(fragment.getClass());
            }
        }
        return found;
    }

    @Test
    public void showsTheChartCarouselAndTheCards() throws Exception {
        Activity overview = AppHost.signIn("demo@example.com", "Demo-pass1");
        assertTrue(overview instanceof TabletOverviewActivity);
        assertEquals(Arrays.asList(MinSpendingPieFragment.class, MinSpendingOverTimeFragment.class,
                MinNetIncomeOverTimeFragment.class), fragmentsIn(overview, R.id.hero));
        // Three child views, matching the three chart fragments above.
        assertEquals(3, ((MintCarousel) overview.findViewById(R.id.hero)).getChildCount());
        assertEquals(Arrays.asList(MinBudgetFragment.class, MinBalancesFragment.Tablet.class, MinIconFragment.class),
                fragmentsIn(overview, R.id.fragment_parent));
        List<String> texts = AppHost.shownTexts(overview.findViewById(R.id.fragment_parent));
        assertTrue(texts.toString(), texts.contains("$10,684.48"));
    }

    @Test
    public void phoneOnlyLinksOpenTheOverview() throws Exception {
        AppHost.signIn("demo@example.com", "Demo-pass1");
        for (String path : new String[] { "alerts", "trends", "cash-flow", "advice" }) {
            // setup runs create through resume, so the filter activity has routed the link before
            // the next started activity is read.
            Robolectric.buildActivity(MintExternalFilterActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("mint://" + path))).setup();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The path is the failure message, naming the link that went astray.
            assertEquals(path, TabletOverviewActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
