/*
 * Robolectric tests for the break and RSS editors, covering what they save, their defaults, their
 * required feed URL and the finish broadcast. setUp builds a fresh EditorTestSupport before each
 * test, whose receiver records the toast text of each finish-widget-edit broadcast. Tests compare
 * that list to check whether a create or update was announced, or that nothing was. Saved rows are
 * read back through the shared DAO session and checked for the two-way link between the widget row
 * and its type row.
 */
package com.torrira.dashboardcast.widgets.editors;

import static com.torrira.dashboardcast.widgets.editors.EditorTestSupport.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.support.v7.widget.SwitchCompat;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.BreakWidget;
import com.torrira.dashboardcast.database.DaoSession;
import com.torrira.dashboardcast.database.RSSWidget;
import com.torrira.dashboardcast.database.Widget;
import com.torrira.dashboardcast.utils.AdsState;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditSimpleWidgetsTest {

    /**
     * Holds the toast strings received during the current test, in arrival order.
     */
    private EditorTestSupport support;
    private DaoSession session;

    @Before
    public void setUp() {
        support = new EditorTestSupport();
        session = DashboardCastApplication.getDaoSession();
    }

    /** A new break widget is saved at the displayed count, linked both ways, and announced. */
    @Test
    public void newBreakWidgetIsSavedLinkedAndAnnounced() {
        // AdsState.widgetCount is static and the break editor saves it as the new widget's
        // position, so setting 3 makes the saved position 3.
        AdsState.widgetCount = 3;
        EditBreakWidgetActivity editor = EditorTestSupport.startNew(EditBreakWidgetActivity.class);
        ((EditText) editor.findViewById(R.id.widget_name)).setText("Lunch");
        // Confirming must save, broadcast exactly one "Widget created" toast, and finish the
        // editor.
        confirm(editor);

        Widget widget = session.getWidgetDao().loadAll().get(0);
        BreakWidget breakWidget = session.getBreakWidgetDao().load(widget.getWidgetId());
        assertEquals("break", widget.getType());
        assertEquals("Lunch", widget.getName());
        assertEquals(3, (int) widget.getPosition());
        assertEquals(widget.getId(), breakWidget.getWidgetId());
        assertEquals(Arrays.asList("Widget created"), support.toasts);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void breakWidgetWithoutNameTakesDefault() {
        // No name is typed, so the saved name is the default "Break".
        confirm(EditorTestSupport.startNew(EditBreakWidgetActivity.class));
        assertEquals("Break", session.getWidgetDao().loadAll().get(0).getName());
    }

    /** The RSS editor saves the feed settings and the height (progress + 1). */
    @Test
    public void newRssWidgetSavesFeedSettings() {
        EditRSSWidgetActivity editor = EditorTestSupport.startNew(EditRSSWidgetActivity.class);
        ((EditText) editor.findViewById(R.id.rss_url)).setText("http://127.0.0.1/feed.xml");
        ((SwitchCompat) editor.findViewById(R.id.rss_show_images_switch)).setChecked(false);
        ((SeekBar) editor.findViewById(R.id.widget_max_height_seekbar)).setProgress(2);
        confirm(editor);

        Widget widget = session.getWidgetDao().loadAll().get(0);
        RSSWidget rss = session.getRSSWidgetDao().load(widget.getWidgetId());
        assertEquals("rss", widget.getType());
        // The name field is left empty, so the RSS default "News" is stored.
        assertEquals("News", widget.getName());
        assertEquals(3, (int) widget.getHeight());
        assertEquals("http://127.0.0.1/feed.xml", rss.getFeedUrl());
        assertFalse(rss.getShowImages());
        // The strip-tags switch is not touched, so true here is its default for a new feed.
        assertTrue(rss.getStripHtmlTags());
        assertEquals(widget.getId(), rss.getWidgetId());
    }

    @Test
    public void rssWidgetNeedsFeedUrl() {
        EditRSSWidgetActivity editor = EditorTestSupport.startNew(EditRSSWidgetActivity.class);
        // With no feed URL the confirm is refused: no rows in either table, no broadcast and the
        // editor stays open.
        confirm(editor);

        assertTrue(session.getWidgetDao().loadAll().isEmpty());
        assertTrue(session.getRSSWidgetDao().loadAll().isEmpty());
        assertTrue(support.toasts.isEmpty());
        assertFalse(editor.isFinishing());
    }

    /** The editor opens filled from the saved rows and confirm updates them in place. */
    @Test
    public void editOpensFilledAndUpdatesRows() {
        // The RSS row is inserted with no widget link to get its key, the widget row is built with
        // that key, and the RSS row is then updated to point back, giving the same two-way link
        // the editor creates.
        RSSWidget rss = new RSSWidget(null, null, "http://127.0.0.1/old.xml", true, false);
        long rssId = session.getRSSWidgetDao().insert(rss);
        Widget widget = new Widget(null, rssId, "Old news", "rss", 0, 2);
        long widgetId = session.getWidgetDao().insert(widget);
        rss.setWidgetId(widgetId);
        session.getRSSWidgetDao().update(rss);

        EditRSSWidgetActivity editor = EditorTestSupport.startEdit(EditRSSWidgetActivity.class, widgetId, rssId);
        EditText url = (EditText) editor.findViewById(R.id.rss_url);
        assertEquals("Old news", ((EditText) editor.findViewById(R.id.widget_name)).getText().toString());
        assertEquals("http://127.0.0.1/old.xml", url.getText().toString());
        // The seeded row's last flag is false, and the editor is expected to show the strip-tags
        // switch unchecked from it.
        assertFalse(((SwitchCompat) editor.findViewById(R.id.rss_strip_html_tags_switch)).isChecked());
        // Height is shown over a top value of 3, so the stored height 2 reads "2/3".
        assertEquals("2/3", ((TextView) editor.findViewById(R.id.widget_max_height_value)).getText().toString());

        url.setText("http://127.0.0.1/new.xml");
        confirm(editor);

        List<Widget> widgets = session.getWidgetDao().loadAll();
        List<RSSWidget> feeds = session.getRSSWidgetDao().loadAll();
        // One row in each table after confirming means the edit updated the seeded rows in place;
        // the untouched height stays 2 and the toast says "Widget updated".
        assertEquals(1, widgets.size());
        assertEquals(1, feeds.size());
        assertEquals("http://127.0.0.1/new.xml", feeds.get(0).getFeedUrl());
        assertEquals(2, (int) widgets.get(0).getHeight());
        assertEquals(Arrays.asList("Widget updated"), support.toasts);
    }
}
