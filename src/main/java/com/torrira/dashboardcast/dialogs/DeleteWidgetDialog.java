/*
 * Asks the user to confirm deleting a dashboard widget. On Yes, it removes the generic widget row
 * by widgetId and the type-specific row by typedWidgetId through the DAO session, and the widget
 * type string picks which table the second delete hits. Whether the dialog ends through Yes, No or
 * cancel, it sends a local "dialog-complete" broadcast carrying the widget type, so listeners can
 * react whatever the choice.
 */
package com.torrira.dashboardcast.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.DaoSession;
import com.torrira.dashboardcast.database.WidgetDao;

public final class DeleteWidgetDialog extends DialogFragment {

    private long widgetId;
    private long typedWidgetId;
    private String widgetType;
    private WidgetDao widgetDao;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are read when the dialog is built, so "widgetid", "typedwidgetid" and
        // "widget_type" must be set before it is shown; a missing long comes back as 0.
        widgetId = getArguments().getLong("widgetid");
        typedWidgetId = getArguments().getLong("typedwidgetid");
        widgetType = getArguments().getString("widget_type");


        final DaoSession session = DashboardCastApplication.getDaoSession();
        widgetDao = session.getWidgetDao();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.delete_dialog_message))
                .setTitle(getResources().getString(R.string.delete_dialog_title))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int id) {
                        // The generic row is deleted first and unconditionally; a type string not
                        // matched below deletes only this row.
                        widgetDao.deleteByKey(widgetId);
                        if (widgetType.equals("clock")) {
                            session.getClockWidgetDao().deleteByKey(typedWidgetId);
                        } else if (widgetType.equals("weather")) {
                            session.getWeatherWidgetDao().deleteByKey(typedWidgetId);
                        } else if (widgetType.equals("rss")) {
                            session.getRSSWidgetDao().deleteByKey(typedWidgetId);
                        } else if (widgetType.equals("calendar")) {
                            session.getCalendarWidgetDao().deleteByKey(typedWidgetId);
                        } else if (widgetType.equals("stocks")) {
                            session.getStocksWidgetDao().deleteByKey(typedWidgetId);
                        } else if (widgetType.equals("audio")) {
                            session.getAudioWidgetDao().deleteByKey(typedWidgetId);
                        } else if (widgetType.equals("map")) {
                            session.getMapWidgetDao().deleteByKey(typedWidgetId);
                        } else if (widgetType.equals("break")) {
                            session.getBreakWidgetDao().deleteByKey(typedWidgetId);
                        } else if (widgetType.equals("note")) {
                            session.getNoteWidgetDao().deleteByKey(typedWidgetId);
                        }
                        // The broadcast goes out after the deletes, so a receiver that reloads
                        // sees the rows already gone.
                        notifyDialogComplete();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int id) {
                        notifyDialogComplete();
                    }
                });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or a touch outside also ends the dialog, so cancelling sends the same
        // completion broadcast as the buttons.
        notifyDialogComplete();
    }

    private void notifyDialogComplete() {
        Intent intent = new Intent("dialog-complete");
        intent.putExtra("widget_type", widgetType);
        // Sent through LocalBroadcastManager, so only receivers registered in this app process for
        // "dialog-complete" get it.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
