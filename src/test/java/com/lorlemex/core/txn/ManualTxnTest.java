/*
 * Drives the new-transaction dialog, opened from the overview's menu, through its pages. After
 * saving, it reads the last entry the StubServer stored to check what the app sent, and in the
 * first test also what the local TxnDao holds after a follow. Each test starts its own servers and
 * signs in. The shared servers field is stopped after every test, so a test must assign it before
 * anything else can throw. newTxnDialog hands back the dialog window's decor view, where every
 * button is looked up, and lastCreated copies the final stored transaction so assertions read it
 * outside the store's with block.
 */
package com.lorlemex.core.txn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorlemex.core.R;
import com.lorlemex.data.mm.dao.TxnDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import stubs.StubServer;

/** A manual transaction through the multi-page dialog; an empty amount is caught; Cash leaves the account out. */
@RunWith(RobolectricTestRunner.class)
public class ManualTxnTest {

    StubServer servers;

    @After
    public void stop() {
        servers.stop();
    }

    @Test
    public void cashTransactionThroughTheDialogPages() throws Exception {
        servers = AppHost.startServers();
        FragmentActivity overview = (FragmentActivity) AppHost.signIn("demo@example.com", "Demo-pass1");
        View root = newTxnDialog(overview);

        // Next is pressed before any digit is keyed, so the dialog has to answer with the
        // zero-amount toast.
        root.findViewById(R.id.next).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mint_zero_amount), ShadowToast.getTextOfLatestToast());

        // The merchant picker is a separate dialog found by its tag; the typed name needs a settle
        // before the list shows a matching row to click.
        root.findViewById(R.id.location_bag).performClick();
        AppHost.settle();
        DialogFragment merchant = (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("merchant");
        ((EditText) merchant.getView().findViewById(R.id.merchant_name)).setText("Corner Kiosk");
        AppHost.settle();
        TxnDetailEditTest.clickRow((ListView) merchant.getView().findViewById(R.id.merchant_list), "Corner Kiosk");
        // The digits go in as 3, 5, 0 and the display reads -$3.50, so entry fills from the cents
        // end: 3 gives 0.03, then 0.35, then 3.50, shown as an expense.
        for (int id : new int[] { R.id.button_3, R.id.button_5, R.id.button_0 }) {
            root.findViewById(id).performClick();
        }
        assertTrue(AppHost.shownTexts(root).contains("-$3.50"));
        root.findViewById(R.id.next).performClick();
        AppHost.settle();
        // The second page names the account the transaction will be filed under, and that is the
        // id the save sends.
        assertTrue(AppHost.shownTexts(root).contains("Everyday Checking"));
        root.findViewById(R.id.save).performClick();
        AppHost.settle();
        JsonObject created = lastCreated();
        assertEquals("Corner Kiosk", created.get("description").getAsString());
        assertEquals(9001, created.get("accountId").getAsLong());
        assertEquals(-3.5, created.get("amount").getAsDouble(), 0.001);
        // Only after AppHost.follow is the local TxnDao expected to hold the row, under the id the
        // server assigned.
        AppHost.follow(overview);
        assertEquals("Corner Kiosk", TxnDao.getInstance().getDto(created.get("id").getAsLong()).getDescription());
    }

    // The dialog starts on Credit from Everyday Checking; Cash chosen instead files it under the cash account.
    @Test
    public void cashChosenAfterAnAccountGoesToTheCashAccount() throws Exception {
        servers = AppHost.startServers();
        FragmentActivity overview = (FragmentActivity) AppHost.signIn("demo@example.com", "Demo-pass1");
        View root = newTxnDialog(overview);
        root.findViewById(R.id.button_5).performClick();
        root.findViewById(R.id.tran_type_bag).performClick();
        // The payment-type controls sit beside ptype rather than inside it, so their shared parent
        // is the root searched for cash and done.
        View payment = (View) root.findViewById(R.id.ptype).getParent();
        payment.findViewById(R.id.cash).performClick();
        payment.findViewById(R.id.done).performClick();
        root.findViewById(R.id.next).performClick();
        AppHost.settle();
        root.findViewById(R.id.save).performClick();
        AppHost.settle();
        // Cash picked on the type page overrides the default account and sends the cash account id
        // instead.
        assertEquals(9004, lastCreated().get("accountId").getAsLong());
    }

    @Test
    public void amountOfAThousandOrMoreIsSentPlain() throws Exception {
        servers = AppHost.startServers();
        FragmentActivity overview = (FragmentActivity) AppHost.signIn("demo@example.com", "Demo-pass1");
        View root = newTxnDialog(overview);
        // The six digits 1 2 3 4 5 0 give 1234.50 by the same cents-first entry; the amount must
        // arrive as a plain number that parses to -1234.5, with no digit grouping.
        for (int id : new int[] { R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_5, R.id.button_0 }) {
            root.findViewById(id).performClick();
        }
        root.findViewById(R.id.next).performClick();
        AppHost.settle();
        root.findViewById(R.id.save).performClick();
        AppHost.settle();
        assertEquals(-1234.5, lastCreated().get("amount").getAsDouble(), 0.001);
    }

    /**
     * The menu click commits the dialog fragment, so the settle is needed before findFragmentByTag
     * can see it.
     */
    private static View newTxnDialog(FragmentActivity overview) throws InterruptedException {
        shadowOf(overview).clickMenuItem(R.id.menu_newtxn);
        AppHost.settle();
        DialogFragment mt = (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("mt_dialog");
        return mt.getDialog().getWindow().getDecorView();
    }

    /**
     * The newest transaction is taken to be the last array element, so this relies on the store
     * appending; deepCopy detaches it from the store's tree, and an empty array would make get(-1)
     * throw.
     */
    private JsonObject lastCreated() {
        return servers.getStore().with(rootJson -> {
            JsonArray txns = rootJson.getAsJsonArray("transactions");
            return txns.get(txns.size() - 1).getAsJsonObject().deepCopy();
        });
    }
}
