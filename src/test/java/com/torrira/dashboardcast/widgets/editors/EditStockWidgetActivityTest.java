/*
 * Robolectric tests for the stock editor and the AddStockActivity search screen it starts. setUp
 * points ApiClient's Yahoo base URL at a local StockLookupServer and clears the cached yahooApi.
 * tearDown stops that server and resets AddStockActivity.taskRunner to the shared client's
 * httpClient, because one test swaps it out. Helpers find the SearchView in the action bar, type a
 * query and poll until results appear, build the search screen from the intent the editor
 * recorded, and click a result row. Tests then check the listed symbols, what reaches the editor's
 * list and what is saved.
 */
package com.torrira.dashboardcast.widgets.editors;

import static com.torrira.dashboardcast.widgets.editors.EditorTestSupport.confirm;
import static com.torrira.dashboardcast.widgets.editors.EditorTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.DaoSession;
import com.torrira.dashboardcast.database.StocksWidget;
import com.torrira.dashboardcast.database.Widget;
import com.torrira.dashboardcast.retrofit.ApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import localservers.StockLookupServer;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditStockWidgetActivityTest {

    private final DaoSession session = DashboardCastApplication.getDaoSession();

    @Before
    public void setUp() throws Exception {
        ApiClient.yahooBaseUrl = StockLookupServer.start();
        // Reset together with the base URL, so the lookups in this test go through the freshly set
        // address.
        ApiClient.getInstance().yahooApi = null;
    }

    @After
    public void tearDown() {
        StockLookupServer.stop();
        // Undoes the single-thread client that earlierReplyDoesNotReplaceTheCurrentSearch
        // installs, so later tests use the shared client again.
        AddStockActivity.taskRunner = ApiClient.getInstance().httpClient;
    }

    /**
     * Depth-first search in child order that returns the first SearchView found; a leaf that is
     * not a SearchView, or a tree with none, gives null.
     */
    private static SearchView findSearchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = findSearchView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into the search screen the editor started and returns the symbols listed. */
    private static List<String> search(AddStockActivity search, String text) throws Exception {
        ListView results = (ListView) search.findViewById(R.id.search_results_list);
        // Submit is false, so this exercises search-as-you-type rather than a submitted query.
        findSearchView(search.findViewById(R.id.actionBar)).setQuery(text, false);
        // Polls up to 300 times with 10 ms sleeps, about 3 seconds, draining the main looper each
        // pass so a reply handed back from a network thread can show the list. If the list never
        // appears the loop just ends and whatever the adapter holds is read.
        for (int i = 0; i < 300 && results.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        List<String> symbols = new ArrayList<String>();
        ListAdapter adapter = results.getAdapter();
        // Each row view is built from the adapter to read its text1 label, since the rows are not
        // laid out on screen.
        for (int i = 0; i < adapter.getCount(); i++) {
            symbols.add(((TextView) adapter.getView(i, null, results).findViewById(android.R.id.text1)).getText().toString());
        }
        return symbols;
    }

    private static AddStockActivity openSearch(EditStockWidgetActivity editor) {
        editor.findViewById(R.id.add_stock_button).performClick();
        // Robolectric only records the intent the editor started, so the search screen is built
        // from it, keeping any extras the editor put on it.
        Intent started = shadowOf(editor).getNextStartedActivity();
        AddStockActivity search = Robolectric.buildActivity(AddStockActivity.class, started).setup().get();
        idle();
        return search;
    }

    private static void pick(AddStockActivity search, int row) {
        ListView results = (ListView) search.findViewById(R.id.search_results_list);
        // Position and id are both passed as the row index.
        results.performItemClick(results.getAdapter().getView(row, null, results), row, row);
        idle();
    }

    /** A symbol found by search-as-you-type is added to the editor and saved. */
    @Test
    public void searchedSymbolIsAddedAndSaved() throws Exception {
        EditStockWidgetActivity editor = EditorTestSupport.startNew(EditStockWidgetActivity.class);
        AddStockActivity search = openSearch(editor);
        List<String> found = search(search, "ac");
        // "ac" is expected to return these four symbols in this order.
        assertEquals("[ACME, ACMB, ACRN, ACIX]", found.toString());
        pick(search, 0);
        // Picking a row closes the search screen and adds one entry to the editor's list.
        assertTrue(search.isFinishing());
        assertEquals(1, ((ListView) editor.findViewById(R.id.subsrcibed_stocks_list)).getAdapter().getCount());
        confirm(editor);

        Widget widget = session.getWidgetDao().loadAll().get(0);
        StocksWidget stocks = session.getStocksWidgetDao().load(widget.getWidgetId());
        assertEquals("stocks", widget.getType());
        // A single symbol is stored with no separator.
        assertEquals("ACME", stocks.getStockSymbols());
        assertEquals(widget.getId(), stocks.getWidgetId());
    }

    /** The look-up filters by symbol and name words; no match offers the typed text as a manual row. */
    @Test
    public void searchFiltersAndOffersManualEntry() throws Exception {
        EditStockWidgetActivity editor = EditorTestSupport.startNew(EditStockWidgetActivity.class);
        AddStockActivity search = openSearch(editor);
        // "star" finds NOVA, whose symbol does not contain the text, so the match comes from a
        // word of the company name.
        assertEquals("[NOVA]", search(search, "star").toString());
        // "ZZZQ" matches nothing, so the typed text is offered as the only row and the no-results
        // text is shown.
        assertEquals("[ZZZQ]", search(search, "ZZZQ").toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_results_text).getVisibility());
        pick(search, 0);
        confirm(editor);
        assertEquals("ZZZQ", session.getStocksWidgetDao().loadAll().get(0).getStockSymbols());
    }

    /** A reply for earlier text that lands before its cancel has run does not replace the current search. */
    @Test
    public void earlierReplyDoesNotReplaceTheCurrentSearch() throws Exception {
        AddStockActivity search = openSearch(EditorTestSupport.startNew(EditStockWidgetActivity.class));
        final CountDownLatch cancels = new CountDownLatch(1);
        // A client on a single-thread dispatcher, whose one thread is first filled by a task that
        // waits on the latch. Any later work given to that executor is stuck until the latch is
        // released at the end.
        AddStockActivity.taskRunner = new OkHttpClient.Builder().dispatcher(new Dispatcher(Executors.newSingleThreadExecutor())).build();
        AddStockActivity.taskRunner.dispatcher().executorService().execute(() -> {
            try { cancels.await(); } catch (InterruptedException e) { }
        });
        SearchView field = findSearchView(search.findViewById(R.id.actionBar));
        // After typing "ac" the loop waits up to 300 × 10 ms for a task to be queued on the main
        // looper.
        field.setQuery("ac", false);
        idle();
        for (int i = 0; i < 300 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // "wolf" is typed, then only that one queued task is run while the executor thread is
        // still held.
        field.setQuery("wolf", false);
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The progress bar still showing and the list still hidden mean the task queued after "ac"
        // did not put its results on screen for the "wolf" search.
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_progress).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.search_results_list).getVisibility());
        // Frees the blocked executor thread so it does not stay waiting after the test.
        cancels.countDown();
    }

    /** An editor closed while its picker was left without a choice takes no later symbol. */
    @Test
    public void closedEditorTakesNoLaterSymbol() throws Exception {
        // This editor is built directly so it can be destroyed after it opened the search screen
        // without any pick.
        ActivityController<EditStockWidgetActivity> closed = Robolectric.buildActivity(EditStockWidgetActivity.class,
                new Intent().putExtra("edit", false)).setup();
        openSearch(closed.get());
        closed.destroy();
        AddStockActivity search = openSearch(EditorTestSupport.startNew(EditStockWidgetActivity.class));
        // A second editor's search then picks WOLF; the destroyed editor's list must still have no
        // adapter, so the pick did not reach it.
        search(search, "wolf");
        pick(search, 0);
        assertNull(((ListView) closed.get().findViewById(R.id.subsrcibed_stocks_list)).getAdapter());
    }

    /** Removing asks first, and a widget left with no stock is not saved. */
    @Test
    public void editRemovesStockAndNeedsOne() {
        StocksWidget stocks = new StocksWidget();
        // Two symbols are stored joined by "|".
        stocks.setStockSymbols("ACME|BOLT");
        long stocksId = session.getStocksWidgetDao().insert(stocks);
        long widgetId = session.getWidgetDao().insert(new Widget(null, stocksId, "Shares", "stocks", 0, 1));

        EditStockWidgetActivity editor = EditorTestSupport.startEdit(EditStockWidgetActivity.class, widgetId, stocksId);
        ListView list = (ListView) editor.findViewById(R.id.subsrcibed_stocks_list);
        assertEquals(2, list.getAdapter().getCount());
        // Each pass taps the first row and accepts the confirm dialog with its positive button;
        // two passes empty the list.
        for (int i = 0; i < 2; i++) {
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                    .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        // With no stocks left, confirming keeps the editor open and the stored "ACME|BOLT" is
        // unchanged.
        confirm(editor);
        assertFalse(editor.isFinishing());
        assertEquals("ACME|BOLT", session.getStocksWidgetDao().load(stocksId).getStockSymbols());
    }

    /** Stocks added to a new widget survive the screen being recreated. */
    @Test
    public void newWidgetKeepsStocksAcrossRecreation() throws Exception {
        // Built directly so the controller can recreate the activity later.
        ActivityController<EditStockWidgetActivity> controller = Robolectric.buildActivity(EditStockWidgetActivity.class,
                new Intent().putExtra("edit", false)).setup();
        AddStockActivity search = openSearch(controller.get());
        search(search, "wolf");
        pick(search, 0);
        // recreate replaces the activity instance, so controller.get() now returns the new screen,
        // which must still hold WOLF when it is confirmed.
        controller.recreate();
        idle();
        confirm(controller.get());
        assertEquals("WOLF", session.getStocksWidgetDao().loadAll().get(0).getStockSymbols());
    }
}
