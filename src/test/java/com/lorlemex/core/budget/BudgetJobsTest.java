/*
 * Tests the budget screens reached from the overview's budget card: the grouped list, creating,
 * editing and deleting budgets in BudgetEditorDialog, and how server values come back in a sync.
 * openBudgets signs in before every test, checks the card's amount and opens BudgetViewerActivity,
 * keeping it and its budget_viewer fragment in fields. Tests act by clicks followed by
 * AppHost.settle. They then compare the server store through stored, the list's row texts and,
 * after refresh, BudgetCatDao.
 */
package com.lorlemex.core.budget;

import static stubs.AppHost.find;
import static stubs.AppHost.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorlemex.core.R;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.mm.dao.BudgetCatDao;
import com.lorlemex.data.mm.dto.BudgetCatDto;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.util.DataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubs.AppHost;
import stubs.StubServer;

/** Budgets from the overview card, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class BudgetJobsTest {

    /**
     * Category ids of the demo data; GROCERIES sits under FOOD, which already has a budget.
     */
    private static final long AUTO = 100, ENTERTAINMENT = 400, FOOD = 600, GROCERIES = 604;

    private StubServer servers;
    /**
     * Both set by openBudgets, so each test starts on the open viewer.
     */
    private BudgetViewerActivity budgets;
    private BudgetViewerFragment viewer;

    @Before
    public void openBudgets() throws Exception {
        servers = AppHost.startServers();
        FragmentActivity overview = (FragmentActivity) AppHost.signIn("demo@example.com", "Demo-pass1");
        Fragment card = find(overview, MinBudgetFragment.class);
        assertTrue(AppHost.shownTexts(card.getView()).contains("$223"));
        card.getView().performClick();
        budgets = (BudgetViewerActivity) AppHost.follow(overview);
        viewer = (BudgetViewerFragment) budgets.getSupportFragmentManager().findFragmentByTag("budget_viewer");
    }

    @After
    public void stop() {
        servers.stop();
    }

    private ListView budgetList() {
        return (ListView) viewer.getView().findViewById(R.id.budget_list);
    }

    /** The budget amount the server holds for a category of the demo data set, or null. */
    private String stored(long categoryId) {
        // The first matching row's amount is read in its string form ("250" after typing 250), and
        // null means the store holds no budget for the category, which is how deletes are checked.
        return servers.getStore().with(root -> {
            for (JsonElement e : root.getAsJsonArray("budgets")) {
                JsonObject b = e.getAsJsonObject();
                if (b.get("userId").getAsLong() == 1001 && b.get("categoryId").getAsLong() == categoryId) {
                    return b.get("budgetAmount").getAsString();
                }
            }
            return null;
        });
    }

    /** The sync as the system runs it: the refresh the app asks MintService for. */
    private void refresh() throws Exception {
        // The sync starts here, and follow lets it finish before callers read BudgetCatDao.
        DataUtils.initiateRefresh();
        AppHost.follow(budgets);
    }

    private BudgetEditorDialog editor() {
        return (BudgetEditorDialog) budgets.getSupportFragmentManager().findFragmentByTag("budget_editor");
    }

    /** Taps the row's edit button of the budget of a category. */
    private BudgetEditorDialog editRow(long categoryId) throws Exception {
        // Every row whose item is that category's BudgetCatDto gets its edit button clicked, on a
        // view built from the adapter; the editor is then looked up by its budget_editor tag,
        // giving null if no row matched.
        ListView list = budgetList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof BudgetCatDto && ((BudgetCatDto) item).getCategoryId() == categoryId) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.budget_row_edit).performClick();
            }
        }
        AppHost.settle();
        return editor();
    }

    /** Deletes the budget of a category from its row's editor. */
    private void deleteRow(long categoryId) throws Exception {
        // Delete asks for confirmation in an alert, and its positive button confirms.
        editRow(categoryId).getView().findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    private void typeAmount(BudgetEditorDialog editor, String amount) throws Exception {
        // Tapping the value opens SetBudgetDialog, which is found by its class name as the tag;
        // Done there hands the amount back to the editor, and callers still press the editor's
        // done_button to save.
        editor.getView().findViewById(R.id.value_subgroup).performClick();
        AppHost.settle();
        Fragment set = budgets.getSupportFragmentManager().findFragmentByTag(BudgetEditorDialog.SetBudgetDialog.class.getName());
        ((EditText) set.getView().findViewById(R.id.new_value)).setText(amount);
        set.getView().findViewById(R.id.done).performClick();
        AppHost.settle();
    }

    @Test
    public void listGroupsBudgetsUnderTopLevelCategoriesAndARowOpensItsTransactions() {
        List<String> rows = rows(budgetList());
        // rows.toString() is the failure message, so a mismatch prints every row. Top-level
        // categories appear as upper-case banners, "$281 of $400" is FOOD's bar and "$347 of $570"
        // a total that includes it.
        assertTrue(rows.toString(), rows.containsAll(List.of("$347 of $570", "AUTO & TRANSPORT", "ENTERTAINMENT", "FOOD & DINING",
                "$281 of $400", "$4", "over ")));
        // A row opens the budget's transactions of the month.
        ListView list = budgetList();
        // Clicking budget_row_root of FOOD's row, rather than its edit button, starts the
        // transaction list with the category name as breadcrumbs and a filter of category 600.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof BudgetCatDto && ((BudgetCatDto) item).getCategoryId() == FOOD) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.budget_row_root).performClick();
            }
        }
        // Robolectric records the started intent instead of opening the activity, so its target
        // and extras are read here.
        Intent txns = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MintConstants.ACTIVITY_TXN_LIST, txns.getComponent().getClassName());
        assertEquals("Food & Dining", txns.getStringExtra("breadCrumbs"));
        assertTrue(txns.getStringExtra("filter_spec").contains("\"categoriesIncluded\":[600]"));
    }

    @Test
    public void createPicksAnUnbudgetedCategoryWithSpendingAndSavesTheTypedAmount() throws Exception {
        // add_budget opens the category picker, tagged budget_category, before any editor.
        viewer.getView().findViewById(R.id.add_budget).performClick();
        AppHost.settle();
        ListView categories = ((BudgetCategoryDialog) budgets.getSupportFragmentManager().findFragmentByTag("budget_category")).categoryLV;
        List<String> offered = rows(categories);
        // Unbudgeted spending first: Rent and Utilities, not Groceries (its parent has a budget).
        assertEquals(List.of("Unbudgeted spending", "Rent in Home", "$1,450", "Utilities in Bills & Utilities", "$96", "All categories"),
                offered.subList(0, 6));
        // Groceries is found by id among all categories, below the unbudgeted section.
        int groceries = -1;
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            Object item = categories.getAdapter().getItem(i);
            if (item instanceof CategoryDto && ((CategoryDto) item).getId() == GROCERIES) {
                groceries = i;
            }
        }
        shadowOf(categories).performItemClick(groceries);
        AppHost.settle();
        BudgetEditorDialog editor = editor();
        typeAmount(editor, "250");
        editor.getView().findViewById(R.id.done_button).performClick();
        AppHost.settle();

        // The server keeps the typed 250 and the new row shows at once; after a sync,
        // BudgetCatDao's Groceries amount is expected to be 217, not the 250 held on the server.
        assertEquals("250", stored(GROCERIES));
        assertTrue(rows(budgetList()).contains("Groceries"));
        refresh();
        assertEquals(217, BudgetCatDao.getInstance().getBudgetMap().get(GROCERIES).getAmount().intValue());
    }

    @Test
    public void editChangesTheAmountAndDeleteRemovesTheBudget() throws Exception {
        BudgetEditorDialog editor = editRow(FOOD);
        typeAmount(editor, "450");
        editor.getView().findViewById(R.id.done_button).performClick();
        AppHost.settle();
        assertEquals("450", stored(FOOD));
        // Spending is unchanged at $281 while the budget rises from 400 to 450.
        assertTrue(rows(budgetList()).contains("$281 of $450"));

        // After the FOOD delete the store holds no FOOD budget and its banner leaves the list.
        deleteRow(FOOD);
        assertNull(stored(FOOD));
        assertTrue(!rows(budgetList()).contains("FOOD & DINING"));
        // With the last budget gone no category banner is left.
        deleteRow(AUTO);
        deleteRow(ENTERTAINMENT);
        // Once AUTO, ENTERTAINMENT and FOOD are all deleted, the list has no rows at all, and a
        // sync brings no FOOD budget back.
        assertEquals(List.of(), rows(budgetList()));
        refresh();
        assertNull(BudgetCatDao.getInstance().getBudgetMap().get(FOOD));
    }

    @Test
    public void aBudgetWithCentsKeepsThemInTheBars() throws Exception {
        // Set elsewhere with cents (the web takes them).
        servers.getStore().with(root -> {
            // budgets[0] is FOOD's 400 budget. At 400.9 the bar shows $401, the total that
            // includes it 570.9, shown as $571, and 400.9 less about $281 spent leaves about
            // 119.9, shown as $120.
            root.getAsJsonArray("budgets").get(0).getAsJsonObject().addProperty("budgetAmount", 400.9);
            return null;
        });
        refresh();
        List<String> rows = rows(budgetList());
        assertTrue(rows.toString(), rows.containsAll(List.of("$347 of $571", "$281 of $401", "$120")));
    }

    @Test
    public void editorOpensTheMonthsTransactionsAndTheSpendingChart() throws Exception {
        BudgetEditorDialog editor = editRow(FOOD);
        editor.getView().findViewById(R.id.txn_button).performClick();
        Intent txns = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MintConstants.ACTIVITY_TXN_LIST, txns.getComponent().getClassName());
        assertEquals("Food & Dining", txns.getStringExtra("breadCrumbs"));
        editor.getView().findViewById(R.id.chart_button).performClick();
        Intent chart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MintConstants.ACTIVITY_SPENDING_OVER_TIME, chart.getComponent().getClassName());
        AppHost.launch(com.lorlemex.core.trends.SpendingOverTimeActivity.class, chart);
    }

    @Test
    public void draggingTheValueDownTheChartSavesTheLowerAmount() throws Exception {
        BudgetEditorDialog editor = editRow(FOOD);
        // The user looks at the chart a moment (its layout and animation settle), then drags.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The drag goes to the value group of the editor that FOOD's row opened.
        View value = editor.getView().findViewById(R.id.value_subgroup);
        long t = SystemClock.uptimeMillis();
        // A touch down at y = 10, two moves to y = 60 and a release there, 10 ms apart, make a 50
        // px downward drag.
        value.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        value.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 60, 0));
        value.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 60, 0));
        value.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 60, 0));
        // The amount shown after the drag is read before saving, and the saved value must lie
        // between 0 and the old 400 and equal the shown text as "$" plus the whole number.
        String shown = AppHost.shownTexts(editor.getView().findViewById(R.id.value_group)).get(0);
        editor.getView().findViewById(R.id.done_button).performClick();
        AppHost.settle();
        int amount = Integer.parseInt(stored(FOOD));
        assertTrue(amount > 0 && amount < 400);
        assertEquals("$" + amount, shown);
    }

    @Test
    public void aDeleteTheServerRefusesKeepsTheBudgetAndSaysSo() throws Exception {
        BudgetEditorDialog editor = editRow(FOOD);
        // Meanwhile the budget went away on the server (another device deleted it).
        servers.getStore().with(root -> {
            // Removing budgets[0], FOOD's, while its editor is open makes the server refuse the
            // delete, so the budget error toast shows and the FOOD banner stays.
            root.getAsJsonArray("budgets").remove(0);
            return null;
        });
        editor.getView().findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals(budgets.getString(R.string.mint_error_budget), ShadowToast.getTextOfLatestToast());
        assertTrue(rows(budgetList()).contains("FOOD & DINING"));
    }
}
