/*
 * Base class for the widget cards. It stores the hosting activity, the widget id and the shared
 * CastManager, and inflates the layout each subclass passes in. onMessage and onDisconnect do
 * nothing here and are overridden by the subclasses.
 */
package com.torrira.dashboardcast.widgets.cards;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.view.ViewGroup;

import com.torrira.dashboardcast.utils.CastManager;

import org.json.JSONObject;

public class WidgetCard {

    protected long widgetId;

    protected CastManager controller;

    protected CardView cardView = null;

    protected Activity activity;

    public WidgetCard(Activity activity, long widgetId, ViewGroup containerLayout, int elementLayout) {
        super();

        this.activity = activity;
        this.widgetId = widgetId;
        controller = CastManager.getInstance();

        // Passing false inflates the card with the container's layout params without attaching it,
        // so the caller must add getCardView() to the container itself.
        cardView = (CardView) activity.getLayoutInflater().inflate(elementLayout,
                containerLayout, false);

    }

    public final long getWidgetId() {
        return widgetId;
    }

    public final CardView getCardView() {
        return cardView;
    }

    public void onMessage(JSONObject message) {}

    public void onDisconnect() {}

}
