/*
 * Covers the transaction list on phones and on tablets, the deleting of transactions, and the
 * search that opens a filtered list, against stub servers that are started and signed in to before
 * each test. The static helpers openAccount, shown and rows turn a screen into a flat list of its
 * texts, so each test can check what it shows by plain string lookups; TxnCardsTest reuses rows.
 * The tablet tests run with the xlarge-land qualifiers, and there a clicked row opens the detail
 * pane inside the list activity itself. The delete tests check that the transaction is gone from
 * the local TxnDao and that deletedOnServer finds it marked in the server's store.
 */
package com.lorlemex.core.txn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.BudgetCatDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.TxnRef;
import com.lorlemex.data.util.FilterSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;
import stubs.StubServer;

/** The transaction list on phones and tablets, deletes, and the search that opens the list. */
@RunWith(RobolectricTestRunner.class)
public class TxnListTest {

    StubServer servers;
    Activity overview;

    @Before
    public void start() throws Exception {
        servers = AppHost.startServers();
        overview = AppHost.signIn("demo@example.com", "Demo-pass1");
    }

    @After
    public void stop() {
        servers.stop();
    }

    static Activity openAccount(Class<? extends Activity> cls, long accountId) throws Exception {
        // Launches cls through AppHost.launch with only an accountId extra, so the list shows that
        // one account.
        return AppHost.launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("accountId", accountId));
    }

    static List<String> shown(Activity activity) {
        return AppHost.shownTexts(activity.getWindow().getDecorView());
    }

    /** The texts of every row of the list, not only those on screen. */
    static List<String> rows(Activity activity) {
        // Each position's view is asked for fresh, with a null view to recycle, so rows scrolled
        // off screen are counted too. Banners are included in adapter order, so a banner's text
        // comes right before the texts of its first row.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.addAll(AppHost.shownTexts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    @Test
    public void phoneListGroupsByDateAndTheBalanceBarTogglesPending() throws Exception {
        // On account 9001 pending transactions are hidden at first, so Loopback Coffee is absent
        // and each date banner comes directly before its first row.
        Activity list = openAccount(TxnListActivity.class, 9001);
        assertTrue(shown(list).contains("$2,481.36"));
        List<String> texts = rows(list);
        assertEquals(texts.indexOf("DEC 12, 2026") + 1, texts.indexOf("Paycheck"));
        assertTrue(texts.contains("NOV 3, 2026"));
        assertFalse(texts.contains("Loopback Coffee"));

        // Clicking the balance bar shows the pending transactions. The header balance drops by
        // $50.00, from $2,481.36 to $2,431.36, and a PENDING banner now comes directly before
        // Loopback Coffee.
        list.findViewById(R.id.balance_bar_root).performClick();
        assertTrue(shown(list).contains("$2,431.36"));
        texts = rows(list);
        assertEquals(texts.indexOf("PENDING") + 1, texts.indexOf("Loopback Coffee"));

        TxnDetailEditTest.clickRow((ListView) list.findViewById(android.R.id.list), "City Power & Light");
        Activity detail = AppHost.follow(list);
        assertTrue(detail instanceof TxnDetailPhoneActivity);
        assertTrue(shown(detail).contains("City Power & Light"));
    }

    @Test
    public void aPostedTransactionWithoutADateIsListedUnderItsOwnBanner() {
        // The adapter is built directly around a single transaction reference whose date is null,
        // without going through the list screen.
        TxnListAdapter adapter = new TxnListAdapter(overview,
                java.util.Collections.singletonList(new TxnRef(60003L, null, false)), true, null, false);
        // The empty pending group's banner and placeholder, then the undated group's banner and row.
        assertEquals(4, adapter.getCount());
        // Position 3 is the last of the four entries, the undated row, and its item id is the
        // transaction's own id.
        assertEquals(60003L, adapter.getItemId(3));
    }

    @Test
    public void categoryAndMerchantExtrasFilterTheList() throws Exception {
        // A categoryId extra alone, with no account, limits the rows to that category: Shell shows
        // twice and Green Market not at all.
        Activity category = AppHost.launch(TxnListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TxnListActivity.class).putExtra("categoryId", 101L));
        List<String> texts = rows(category);
        assertEquals(2, java.util.Collections.frequency(texts, "Shell"));
        assertFalse(texts.contains("Green Market"));
        // A merchantName extra filters by merchant instead, so no Shell row is left.
        Activity merchant = AppHost.launch(TxnListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TxnListActivity.class).putExtra("merchantName", "Paycheck"));
        texts = rows(merchant);
        // Two rows, each showing Paycheck as merchant and as category.
        assertEquals(4, java.util.Collections.frequency(texts, "Paycheck"));
        assertFalse(texts.contains("Shell"));
    }

    // A sandbox of its own (instrumentedPackages): MintConstants fixes phone or tablet screen names when first loaded.
    @Test
    @Config(qualifiers = "xlarge-land", instrumentedPackages = "tablet")
    public void tabletRowOpensTheDetailPaneWithBudgetAndShowAll() throws Exception {
        // On a tablet the row click opens the detail pane in the same activity, so shown(list)
        // also holds the pane's date, budget and show-all texts.
        Activity list = openAccount(TxnListActivity.XLarge.class, 9003);
        TxnDetailEditTest.clickRow((ListView) list.findViewById(android.R.id.list), "Green Market");
        List<String> texts = shown(list);
        assertTrue(texts.contains("December 12, 2026"));
        assertTrue(texts.contains("Left over"));
        assertTrue(texts.contains("Show all \"Groceries\" (5)"));
        // Food & Dining's budget was set elsewhere to just what the month has spent: nothing left, none over.
        double spent = BudgetCatDao.getInstance().getBudgetMap().get(600L).getAmount().doubleValue();
        // The spent amount is written over the first budget's amount in the server store. After
        // the refresh and the follow below, the pane must show $0 next to "Left over".
        servers.getStore().with(root -> {
            root.getAsJsonArray("budgets").get(0).getAsJsonObject().addProperty("budgetAmount", spent);
            return null;
        });
        MintUtils.initiateRefresh(list);
        // Waits for the screen that the refresh started before reading the texts again.
        AppHost.follow(list);
        assertTrue(shown(list).containsAll(List.of("$0", "Left over")));

        list.findViewById(R.id.show_all).performClick();
        // The show-all click starts an activity whose filter_spec extra is a FilterSpec in JSON;
        // only category 604 must be included.
        Intent next = shadowOf(list).getNextStartedActivity();
        FilterSpec spec = new Gson().fromJson(next.getStringExtra("filter_spec"), FilterSpec.class);
        assertArrayEquals(new long[] { 604 }, spec.getCategoriesIncluded());
        Activity all = AppHost.launch(TxnListActivity.XLarge.class, next);
        // Launching that intent must list exactly the five Groceries rows counted in the "(5)"
        // label.
        assertEquals(5, java.util.Collections.frequency(rows(all), "Groceries"));
        // Its header spans the listed days.
        assertTrue(shown(all).toString(), shown(all).contains("Oct 20 - Dec 12, 2026"));
    }

    // A sandbox of its own (instrumentedPackages): MintConstants fixes phone or tablet screen names when first loaded.
    @Test
    @Config(qualifiers = "xlarge-land", instrumentedPackages = "tablet")
    public void tabletTimeRangeBarRequeriesTheList() throws Exception {
        Activity list = openAccount(TxnListActivity.XLarge.class, 9003);
        // Opens the time-range picker; settle lets the dialog fragment tagged "timeline" be added
        // before it is looked up.
        list.findViewById(R.id.timeline).performClick();
        AppHost.settle();
        android.support.v4.app.DialogFragment timeline = (android.support.v4.app.DialogFragment)
                ((FragmentActivity) list).getSupportFragmentManager().findFragmentByTag("timeline");
        ListView ranges = (ListView) timeline.getView().findViewById(R.id.list);
        // Only the range rows already laid out as child views are searched, unlike rows(); the
        // radio of the "Last month" row is clicked.
        for (int i = 0; i < ranges.getChildCount(); i++) {
            if (AppHost.shownTexts(ranges.getChildAt(i)).contains("Last month")) {
                ranges.getChildAt(i).findViewById(R.id.radio).performClick();
            }
        }
        AppHost.settle();
        List<String> texts = rows(list);
        // The requeried list must now hold November's rows and no December 12 banner.
        assertTrue(texts.containsAll(java.util.Arrays.asList("NOV 28, 2026", "Shell", "Bookworm")));
        assertFalse(texts.contains("DEC 12, 2026"));
    }

    // A sandbox of its own (instrumentedPackages): MintConstants fixes phone or tablet screen names when first loaded.
    @Test
    @Config(qualifiers = "xlarge-land", instrumentedPackages = "tablet")
    public void tabletDeleteOfAManualTransactionLeavesTheListAndTheServer() throws Exception {
        Activity list = openAccount(TxnListActivity.XLarge.class, 9004);
        // The manual transaction is selected first, so the delete control acts on that row's
        // detail pane.
        TxnDetailEditTest.clickRow((ListView) list.findViewById(android.R.id.list), "Farmers Market");
        list.findViewById(R.id.tran_delete).performClick();
        AppHost.settle();
        // The delete waits for the positive button of the confirm dialog; each settle lets the
        // dialog, and then the delete, finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertFalse(rows(list).contains("Farmers Market"));
        assertFalse(shown(list).contains("Farmers Market"));
        // Once deleted, the transaction is gone both from the local DAO and, through
        // deletedOnServer, from the server side.
        assertNull(TxnDao.getInstance().getDto(60008L));
        assertTrue(deletedOnServer(60008));
    }

    @Test
    public void phoneDeleteOfAPendingTransactionFromItsDetail() throws Exception {
        Activity detail = AppHost.launch(TxnDetailPhoneActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TxnDetailPhoneActivity.class).putExtra("txnId", 60001L));
        // The menu item with id 150 on the phone detail screen brings up the confirm dialog.
        // Confirming finishes the detail screen.
        shadowOf(detail).clickMenuItem(150);
        AppHost.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(detail.isFinishing());
        assertNull(TxnDao.getInstance().getDto(60001L));
        assertTrue(deletedOnServer(60001));
    }

    /**
     * Scans the store's transactions for the id. It returns true only when that entry exists and
     * has deleted set to true, and false when the id is missing or has no deleted flag.
     */
    boolean deletedOnServer(long id) {
        return servers.getStore().with(root -> {
            for (com.google.gson.JsonElement e : root.getAsJsonArray("transactions")) {
                if (e.getAsJsonObject().get("id").getAsLong() == id) {
                    return e.getAsJsonObject().has("deleted") && e.getAsJsonObject().get("deleted").getAsBoolean();
                }
            }
            return false;
        });
    }

    @Test
    public void searchResultOpensTheFilteredList() throws Exception {
        // The search menu item adds a dialog fragment tagged "search". Typing "green" and settling
        // fills its result list, whose matching row opens the list.
        shadowOf(overview).clickMenuItem(R.id.menu_search);
        AppHost.settle();
        MintSearchDialog search = (MintSearchDialog) ((FragmentActivity) overview).getSupportFragmentManager().findFragmentByTag("search");
        ((EditText) search.getView().findViewById(R.id.search)).setText("green");
        AppHost.settle();
        TxnDetailEditTest.clickRow((ListView) search.getView().findViewById(R.id.list), "Green Market");
        Activity list = AppHost.follow(overview);
        List<String> texts = rows(list);
        // The opened list holds only that merchant's rows, four of them, and no Shell.
        assertEquals(4, java.util.Collections.frequency(texts, "Green Market"));
        assertFalse(texts.contains("Shell"));
    }
}
