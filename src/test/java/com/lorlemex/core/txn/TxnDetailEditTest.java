/*
 * Opens the phone detail of the DINNER transaction and edits it through dialogs found by their
 * fragment tags. Each test then checks the StubServer's stored row and, after a refresh, the local
 * TxnDao and the screen. Every edit follows the same order: tap a detail row, settle, fetch the
 * dialog by tag, change its widgets, and press done or pick a list row. DINNER and clickRow are
 * static because the other transaction test classes use them too.
 */
package com.lorlemex.core.txn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorlemex.core.R;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.TxnDto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import stubs.AppHost;
import stubs.StubServer;

/** The phone detail screen and its edit dialogs, kept by the server across the next sync. */
@RunWith(RobolectricTestRunner.class)
public class TxnDetailEditTest {

    /**
     * The id must match a transaction already in the StubServer's seeded store; MerchantMapTest
     * edits the same row.
     */
    static final long DINNER = 60005;

    StubServer servers;
    FragmentActivity detail;

    @Before
    public void openDetail() throws Exception {
        servers = AppHost.startServers();
        AppHost.signIn("demo@example.com", "Demo-pass1");
        // The intent names the detail screen by the class name in MintConstants, while launch is
        // given the class to build.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), MintConstants.ACTIVITY_TXN_DETAILS);
        intent.putExtra("txnId", DINNER);
        detail = (FragmentActivity) AppHost.launch(TxnDetailPhoneActivity.class, intent);
    }

    @After
    public void stop() {
        servers.stop();
    }

    /** Taps the detail row, then returns the edit dialog it opened under its tag. */
    DialogFragment open(int row, String tag) throws Exception {
        // The click commits the dialog fragment asynchronously, so the settle must run before the
        // tag lookup.
        detail.findViewById(row).performClick();
        AppHost.settle();
        DialogFragment dialog = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag(tag);
        // A non-null view means the dialog was shown and built its layout, not just added.
        assertTrue(tag + " shown", dialog != null && dialog.getView() != null);
        return dialog;
    }

    /**
     * Pressing done saves the dialog's edit; the settle lets that request finish before the store
     * is read.
     */
    void done(DialogFragment dialog) throws Exception {
        dialog.getView().findViewById(R.id.done).performClick();
        AppHost.settle();
    }

    /** Taps the first row of the list that shows the text. */
    static void clickRow(ListView list, String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convert view inflates a fresh row for each index, so rows off screen
            // are checked. The match is a substring of the joined texts, so "Fast Food" also
            // matches a longer row text.
            if (AppHost.shownTexts(list.getAdapter().getView(i, null, list)).toString().contains(text)) {
                shadowOf(list).performItemClick(i);
                AppHost.settle();
                return;
            }
        }
        // The error is thrown only when no row matches.
        throw new AssertionError("No row shows " + text);
    }

    /**
     * Returns a detached copy of the stored row with that id, or null when none has it.
     */
    JsonObject stored(long id) {
        return servers.getStore().with(root -> {
            for (com.google.gson.JsonElement e : root.getAsJsonArray("transactions")) {
                if (e.getAsJsonObject().get("id").getAsLong() == id) {
                    return e.getAsJsonObject().deepCopy();
                }
            }
            return null;
        });
    }

    /** A pull to refresh: the next sync of the signed-in app. */
    void sync() throws Exception {
        // The refresh alone only starts the sync; follow lets it run through before TxnDao is
        // read.
        MintUtils.initiateRefresh(detail);
        AppHost.follow(detail);
    }

    @Test
    public void detailShowsTheTransaction() {
        assertTrue(AppHost.shownTexts(detail.getWindow().getDecorView()).containsAll(
                Arrays.asList("Luigi's Trattoria", "Restaurants", "Anniversary dinner")));
    }

    @Test
    public void notesAndTagsAreSavedAndKeptAfterTheNextSync() throws Exception {
        DialogFragment notes = open(R.id.notes_row, "notes");
        ((EditText) notes.getView().findViewById(R.id.txnEditNote)).setText("Table by the window");
        done(notes);
        DialogFragment tags = open(R.id.tags_row, "tags");
        ViewGroup tagList = (ViewGroup) tags.getView().findViewById(R.id.tag_list);
        for (int i = 0; i < tagList.getChildCount(); i++) {
            if (AppHost.shownTexts(tagList.getChildAt(i)).contains("Tax deductible")) {
                tagList.getChildAt(i).performClick();
            }
        }
        done(tags);
        assertEquals("Table by the window", stored(DINNER).get("userNote").getAsString());
        // Only the tag count is checked, not which ids.
        assertEquals(2, stored(DINNER).getAsJsonArray("tagIds").size());
        sync();
        TxnDto txn = TxnDao.getInstance().getDto(DINNER);
        assertEquals("Table by the window", txn.getUserNote());
        assertEquals(2, txn.getTagIds().length);
        assertTrue(AppHost.shownTexts(detail.getWindow().getDecorView()).contains("Table by the window"));
    }

    @Test
    public void categoryMerchantAndDateAreSavedAndKeptAfterTheNextSync() throws Exception {
        DialogFragment category = open(R.id.category_row, "category");
        ((EditText) category.getView().findViewById(R.id.search)).setText("Fast Food");
        AppHost.settle();
        clickRow((ListView) category.getView().findViewById(R.id.category_list), "Fast Food");

        DialogFragment merchant = open(R.id.merchant_row, "merchant");
        ((EditText) merchant.getView().findViewById(R.id.merchant_name)).setText("Luigi's Pizza");
        AppHost.settle();
        clickRow((ListView) merchant.getView().findViewById(R.id.merchant_list), "Luigi's Pizza");

        DialogFragment date = open(R.id.date_row, "tran_date");
        ((DatePicker) date.getView().findViewById(R.id.picker)).updateDate(2026, 11, 7);
        done(date);

        // The category is not checked on the server row, only in TxnDao after the sync, by name.
        JsonObject row = stored(DINNER);
        assertEquals("Luigi's Pizza", row.get("description").getAsString());
        assertEquals("2026-12-07", row.get("datePosted").getAsString());
        sync();
        TxnDto txn = TxnDao.getInstance().getDto(DINNER);
        assertEquals("Luigi's Pizza", txn.getDescription());
        assertEquals("Fast Food", txn.getCategoryName());
        // A fixed Locale.US format keeps the comparison independent of the machine's locale.
        assertEquals("2026-12-07", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(txn.getDatePosted()));
    }
}
