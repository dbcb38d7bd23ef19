/*
 * Drives the split dialog on the tablet transaction list from start to finish. Each test signs in,
 * opens an account's list, selects a row and opens the dialog through the list fragment's child
 * fragment manager. It then types a value and confirms it with the keyboard's done action. Finally
 * it checks three things: the remainder shown, what the server stored, and what TxnDao reads back
 * after the list follows the next activity. The first two tests split by amount and the third
 * switches to percent; openSplit and enter hold the open-and-type steps so the income test can
 * reopen the same split.
 */
package com.lorlemex.core.txn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorlemex.core.R;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.TxnDto;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;
import stubs.StubServer;

/** Splitting a transaction by amount, and by percent for a business user, with the remainder row. */
@RunWith(RobolectricTestRunner.class)
public class TxnSplitTest {

    /**
     * Each test assigns this first, by starting the servers itself, because stop() after every
     * test calls stop on it.
     */
    StubServer servers;

    @After
    public void stop() {
        servers.stop();
    }

    // A sandbox of its own (instrumentedPackages): MintConstants fixes phone or tablet screen names when first loaded.
    @Test
    @Config(qualifiers = "xlarge-land", instrumentedPackages = "tablet")
    public void splitByAmountKeepsTheRemainderAndComesBackWithTheNextSync() throws Exception {
        servers = AppHost.startServers();
        AppHost.signIn("demo@example.com", "Demo-pass1");
        Activity list = TxnListTest.openAccount(TxnListActivity.XLarge.class, 9003);
        TxnDetailEditTest.clickRow((ListView) list.findViewById(android.R.id.list), "Luigi's Trattoria");
        list.findViewById(R.id.tran_split).performClick();
        AppHost.settle();
        // The dialog is looked up under the list fragment's child manager by the tag "dialog", so
        // the cast only succeeds if the split action opened it there.
        SplitDialog split = (SplitDialog) ((FragmentActivity) list).getSupportFragmentManager()
                .findFragmentById(R.id.txn_list).getChildFragmentManager().findFragmentByTag("dialog");
        EditText amount = (EditText) split.getView().findViewById(R.id.split_amount);
        // Focus, then text, then IME_ACTION_DONE reproduces the keyboard; the done action is what
        // makes the dialog take the value, and settle lets the recalculation finish.
        amount.requestFocus();
        amount.setText("20.25");
        amount.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        AppHost.settle();
        // Entering 20.25 of the row's 58.25 leaves 38.00 as the remainder row: 58.25 - 20.25 =
        // 38.00.
        assertTrue(AppHost.shownTexts(split.getView()).contains("38.00"));
        split.getView().findViewById(R.id.save_button).performClick();
        AppHost.settle();
        // Reads the server's stored transactions directly: the children are those whose
        // splitParentId is 60005, in stored order, and toPlainString keeps "-38.00" with its two
        // decimals.
        List<String> children = servers.getStore().with(root -> {
            List<String> found = new ArrayList<String>();
            for (JsonElement e : root.getAsJsonArray("transactions")) {
                JsonObject t = e.getAsJsonObject();
                if (t.has("splitParentId") && t.get("splitParentId").getAsLong() == 60005) {
                    found.add(t.get("amount").getAsBigDecimal().toPlainString());
                }
            }
            return found;
        });
        // Both the typed child and the remainder are saved with the parent's negative sign, typed
        // amount first.
        assertEquals(java.util.Arrays.asList("-20.25", "-38.00"), children);
        AppHost.follow(list);
        // After follow, the DAO holds the children as fetched back from the server, not only as
        // the dialog built them.
        List<TxnDto> dtos = TxnDao.getInstance().getDtos(TxnDao.getInstance().getSplitChildren(60005L).txnRefs);
        assertEquals(2, dtos.size());
        // The children add back up to the parent: -20.25 + -38.00 = -58.25; setScale(2) is needed
        // because BigDecimal equals also compares scale.
        assertEquals(new BigDecimal("-58.25"), dtos.get(0).getAmount().add(dtos.get(1).getAmount()).setScale(2));
    }

    // A sandbox of its own (instrumentedPackages): MintConstants fixes phone or tablet screen names when first loaded.
    @Test
    @Config(qualifiers = "xlarge-land", instrumentedPackages = "tablet")
    public void splitIncomeOpensAgainWithItsAmountsAndTakesAnEditOfThousands() throws Exception {
        servers = AppHost.startServers();
        AppHost.signIn("demo@example.com", "Demo-pass1");
        Activity list = TxnListTest.openAccount(TxnListActivity.XLarge.class, 9001);
        SplitDialog split = openSplit(list, "Paycheck");
        enter(split, "1000");
        // Typing 1000 against the income's 2,450.00 shows 1,450.00 as the remainder, with a
        // thousands separator.
        assertTrue(AppHost.shownTexts(split.getView()).contains("1,450.00"));
        split.getView().findViewById(R.id.save_button).performClick();
        AppHost.settle();
        AppHost.follow(list);
        // The income's 2,450.00 comes back as its two children, and a shown value can be edited.
        split = openSplit(list, "Paycheck");
        assertTrue(AppHost.shownTexts(split.getView()).containsAll(List.of("1,000.00", "1,450.00")));
        // The shown format, with comma and decimals, is accepted as input: 2,450.00 - 1,200.00 =
        // 1,250.00.
        enter(split, "1,200.00");
        assertTrue(AppHost.shownTexts(split.getView()).contains("1,250.00"));
    }

    /**
     * Selects the row, clicks the split action, settles, and returns the dialog found under tag
     * "dialog" in the list fragment's children.
     */
    static SplitDialog openSplit(Activity list, String row) throws Exception {
        TxnDetailEditTest.clickRow((ListView) list.findViewById(android.R.id.list), row);
        list.findViewById(R.id.tran_split).performClick();
        AppHost.settle();
        return (SplitDialog) ((FragmentActivity) list).getSupportFragmentManager()
                .findFragmentById(R.id.txn_list).getChildFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * Types as a user would: focus, text, then done, which is what commits the value; settle runs
     * the work it queues.
     */
    static void enter(SplitDialog split, String typed) throws Exception {
        EditText amount = (EditText) split.getView().findViewById(R.id.split_amount);
        amount.requestFocus();
        amount.setText(typed);
        amount.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        AppHost.settle();
    }

    // A sandbox of its own (instrumentedPackages): MintConstants fixes phone or tablet screen names when first loaded.
    @Test
    @Config(qualifiers = "xlarge-land", instrumentedPackages = "tablet")
    public void businessUserSplitsByPercent() throws Exception {
        servers = AppHost.startServers();
        // signIn takes a third argument for this user, who is the business user of the class
        // comment and is offered the percent button.
        AppHost.signIn("sam@example.com", "Sam-pass22", 1);
        Activity list = TxnListTest.openAccount(TxnListActivity.XLarge.class, 9201);
        TxnDetailEditTest.clickRow((ListView) list.findViewById(android.R.id.list), "Office Supplies Co");
        list.findViewById(R.id.tran_split).performClick();
        AppHost.settle();
        SplitDialog split = (SplitDialog) ((FragmentActivity) list).getSupportFragmentManager()
                .findFragmentById(R.id.txn_list).getChildFragmentManager().findFragmentByTag("dialog");
        // Switching to percent before typing makes the same split_amount field take a percentage
        // instead of an amount.
        split.getView().findViewById(R.id.split_by_percent_button).performClick();
        EditText percent = (EditText) split.getView().findViewById(R.id.split_amount);
        percent.requestFocus();
        percent.setText("40");
        percent.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // The shown 60.00 is the remaining percent, 100 - 40, checked without a settle.
        assertTrue(AppHost.shownTexts(split.getView()).contains("60.00"));
        split.getView().findViewById(R.id.save_button).performClick();
        AppHost.settle();
        List<String> children = servers.getStore().with(root -> {
            List<String> found = new ArrayList<String>();
            for (JsonElement e : root.getAsJsonArray("transactions")) {
                JsonObject t = e.getAsJsonObject();
                if (t.has("splitParentId") && t.get("splitParentId").getAsLong() == 60201) {
                    // Each child is recorded as its amount plus the raw percent element, so one
                    // assertion checks both.
                    found.add(t.get("amount").getAsBigDecimal().toPlainString() + " " + t.get("percent"));
                }
            }
            return found;
        });
        // 40% and 60% of 245.00 are 98.00 and 147.00, stored negative like the parent together
        // with their percents.
        assertEquals(java.util.Arrays.asList("-98.00 40", "-147.00 60"), children);
        AppHost.follow(list);
        List<TxnDto> dtos = TxnDao.getInstance().getDtos(TxnDao.getInstance().getSplitChildren(60201L).txnRefs);
        assertEquals(2, dtos.size());
        // The first child read back keeps its percent flag after the sync.
        assertTrue(dtos.get(0).isPercent());
    }
}
