/*
 * Lets the user pick a remote-playback media route from those the shared CastManager reports, and
 * hands the choice back to the target fragment through onActivityResult. onCreateDialog turns
 * Wi-Fi on if it is off, builds the view and fills the list. populateDevices runs again whenever a
 * "cast-device-added" event arrives over EventBus while the fragment is started. The adapter and
 * CastItemClickListener read and update selectedIndex, selectedRoute, routes and adapter as rows
 * are drawn and tapped. A delayed runnable, posted on resume and removed on pause, swaps the
 * spinner for an error message if no route has turned up after 25 seconds.
 */
package com.torrira.dashboardcast.dialogs;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.adapter.ListAdapterUtils;
import com.torrira.dashboardcast.events.Event;
import com.torrira.dashboardcast.utils.CastManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class CastDeviceDialog extends DialogFragment {

    private LinearLayout loadingView;
    ListView deviceList;
    private TextView emptyView;
    private CastManager castManager;
    /**
     * Holds only the listed remote-playback routes, in row order, so a tapped row position indexes
     * straight into it.
     */
    List<MediaRouter.RouteInfo> routes;
    /**
     * Set only by a row tap; while it is null, OK reports that no device was chosen.
     */
    MediaRouter.RouteInfo selectedRoute;

    ArrayAdapter<String> adapter;
    /**
     * Starts at 0, so the first row is drawn as checked before any tap even though selectedRoute
     * is still null.
     */
    int selectedIndex = 0;
    int previousIndex = selectedIndex;
    private final Handler handler = new Handler();
    // Shows the error view if no cast device has been found by the time this runs.
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Only the no-devices case changes the views; if routes arrived in time, the list is
            // already showing.
            if (routes.size() <= 0) {
                loadingView.setVisibility(View.GONE);
                deviceList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            EventBus.getDefault().unregister(this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        castManager = CastManager.getInstance();
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {

        // If Wi-Fi is off, it is switched on and a short snackbar says so; the dialog is built
        // straight away without waiting for the radio.
        WifiManager wifi = (WifiManager) this.getActivity().getSystemService(Context.WIFI_SERVICE);
        boolean isWifiOnAlready = wifi.isWifiEnabled();
        if (!isWifiOnAlready) {
            wifi.setWifiEnabled(true);
            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.turning_on_wifi, Snackbar.LENGTH_SHORT)
                    .show();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity())
                .setTitle(R.string.alarm_edit_choose_chromecast_label);
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.cast_device_selection_dialog, null);
        loadingView = (LinearLayout) view.findViewById(R.id.cast_device_loading);
        deviceList = (ListView) view.findViewById(R.id.cast_device_list);
        emptyView = (TextView) view.findViewById(R.id.no_cast_device_found_error);
        // This first fill uses whatever routes the manager already knows; with none, the loading
        // view stays up.
        populateDevices();

        builder.setPositiveButton(R.string.ok,
                new android.content.DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        // Pressing OK without tapping a row returns the no-device flag, even
                        // though row 0 appears checked.
                        if (selectedRoute != null) {
                            data.putExtra("extra-selected-cast-device-id", selectedRoute.getId());
                            data.putExtra("extra-selected-cast-device-name", selectedRoute.getName());
                        } else {
                            data.putExtra("extra-no-selected-cast-device", true);
                        }
                        // Result code 0 is passed directly. A target fragment must be set before
                        // the dialog is shown, because getTargetFragment is dereferenced here.
                        CastDeviceDialog.this.getTargetFragment().onActivityResult(CastDeviceDialog.this.getTargetRequestCode(), 0, data);
                        CastDeviceDialog.this.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel,
                        new android.content.DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                CastDeviceDialog.this.dismiss();
                            }
                        });
        builder.setView(view);
        android.app.Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }


    private void populateDevices() {
        // The selection is reset to 0 on each refresh and then moved to the row whose route id
        // matches selectedRoute. For example, with A, B and C listed and B chosen earlier,
        // selectedIndex becomes 1, so the earlier choice stays checked after a rebuild.
        selectedIndex = 0;
        previousIndex = selectedIndex;
        ArrayList deviceNames = new ArrayList();
        // A fresh routes list is built on every call, so the click listener indexes the same list
        // the names came from.
        routes = new ArrayList<>();
        int index = 0;
        routes.clear();
        if (castManager != null) {
            List<MediaRouter.RouteInfo> devices = castManager.getRoutes();
            if (devices != null && devices.size() > 0) {
                for (MediaRouter.RouteInfo route : devices) {
                    // Routes whose playback type is not remote are skipped and get no row.
                    if (route.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE) {
                        routes.add(route);
                        deviceNames.add(route.getName());
                        if (selectedRoute != null && route.getId().equals(selectedRoute.getId())) {
                            selectedIndex = index;
                        }
                        // index counts the listed routes only, so it matches the row positions
                        index++;
                    }
                }
            }
        }

        if (deviceNames.size() > 0) {
            loadingView.setVisibility(View.GONE);
            deviceList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            // The adapter is created once; later refills reuse it and swap its items through
            // ListAdapterUtils.
            if (adapter == null) {
                adapter = new CastDeviceAdapter(this, getActivity(), deviceNames, deviceNames);
            } else {
                ListAdapterUtils.replaceItems(adapter, new ArrayList<>(deviceNames));
                adapter.notifyDataSetChanged();
            }
            deviceList.setAdapter(adapter);
            deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            deviceList.setOnItemClickListener(new CastItemClickListener(this));
        } else {
            // With no remote route, the spinner stays visible; only the timeout runnable switches
            // to the error text.
            loadingView.setVisibility(View.VISIBLE);
            deviceList.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

    }

    @Subscribe
    public void onEvent(Event event) {
        // Only the device-added action of cast events triggers a refresh; any other event is
        // ignored.
        if ("cast-event".equals(event.getEventType())) {
            if ("cast-device-added".equals(event.getAction())) {
                populateDevices();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (castManager != null) {
            castManager.addCallback();
        }
        // The delay is 25000 ms, that is 25 seconds counted from each resume.
        handler.postDelayed(timeoutRunnable, 25000);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (castManager != null) {
            castManager.removeCallback();
        }
        // Removing the runnable on pause stops it from touching the views while the dialog is
        // hidden; the next resume restarts the full wait.
        handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (castManager != null) {
            castManager.addCallback();
        }
        // Registration is tied to start and stop, so device-added events refresh the list only
        // while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (castManager != null) {
            castManager.removeCallback();
        }
        EventBus.getDefault().unregister(this);
    }
}
