/*
 * Provides the shared base for widget editor screens. initLayout sets the layout and DAO session,
 * then loads the existing Widget by edit_id or creates one positioned at AdsState.widgetCount.
 * Subclasses call initLayout first in onCreate, then use populateFields, saveWidget and
 * finishWithMessage. It also adds an ad view to the layout when a PurchaseEvent reports the
 * remove-ads item as false.
 */
package com.torrira.dashboardcast.widgets.editors;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.BaseActivity;
import com.torrira.dashboardcast.database.DaoSession;
import com.torrira.dashboardcast.database.Widget;
import com.torrira.dashboardcast.database.WidgetDao;
import com.torrira.dashboardcast.events.PurchaseEvent;
import com.torrira.dashboardcast.utils.AdsState;

import app.logging.ErrorReporter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditWidgetActivity extends BaseActivity {

    protected static final String TAG = EditWidgetActivity.class.getSimpleName();
    protected WidgetDao widgetDao;
    protected Widget widget;
    protected DaoSession daoSession;
    protected TextView titleView;
    protected EditText nameField;
    protected boolean editing;
    protected long editId;
    protected long widgetId;
    private LinearLayout mainLayout;

    /**
     * Must be the first call in a subclass's onCreate, because everything else depends on the
     * content view, daoSession and widget it sets. When editWidget is true the intent must carry
     * extras, or getExtras() returns null; a missing edit_id defaults to 0.
     */
    protected final void initLayout(Bundle savedInstanceState, boolean editWidget, int layoutResId, int toolbarTitleResId) {
        super.setupActivityWithResId(savedInstanceState, layoutResId, toolbarTitleResId);
        // Keeps the keyboard closed at start even though the screen opens with the name field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        ErrorReporter.log("EditWidgetActivity on create");

        this.daoSession = DashboardCastApplication.getDaoSession();
        widgetDao = this.daoSession.getWidgetDao();

        if (editWidget) {
            editId = getIntent().getExtras().getLong("edit_id", 0);
            widgetId = getIntent().getExtras().getLong("widget_id");

            widget = widgetDao.load(editId);
        } else {
            widget = new Widget();
            widget.setPosition(AdsState.widgetCount);
        }

        mainLayout = (LinearLayout) findViewById(R.id.main_layout);

        titleView = (TextView) findViewById(R.id.widget_edit_title);
        nameField = (EditText) findViewById(R.id.widget_name);
    }

    /**
     * Returns the row id from insertOrReplace, so a caller that needs the Widget's key, such as
     * the weather editor, must use this return value.
     */
    protected final Long saveWidget() {
        ErrorReporter.log("Saving widget...");
        return widgetDao.insertOrReplace(widget);
    }

    protected void populateFields() {
        nameField.setText(widget.getName());
    }

    /**
     * The intent carries the "toast-message" extra under the "finish-widget-edit" action and is
     * sent as a local broadcast before the activity finishes.
     */
    protected final void finishWithMessage(String message) {
        ErrorReporter.log("Widget saved succesfully, finishing EditWidgetActivity");
        Intent intent = new Intent("finish-widget-edit");
        intent.putExtra("toast-message", message);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
        finish();
    }

    // Listens for remove ads purchase
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onPurchaseEvent(PurchaseEvent event) {
        // Uses a reference comparison with Boolean.FALSE, and the adView == null guard stops a
        // second event from adding another ad view.
        if (event.getData(AdsState.REMOVE_ADS_SKU) == Boolean.FALSE && adView == null) {
            showAd();
            if (adView != null) {
                mainLayout.addView(adView);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.confirm, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the call in onStop, so the activity is only registered with the event bus between
        // onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
