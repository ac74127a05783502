/*
 * Drives the audio widget's card. It loads the widget record, wires the four transport buttons to
 * this listener, and redraws the card from media messages passed to onMessage. Each message's
 * action decides which views show (loading bar, play/pause button, error text, controls row, title
 * and time) through the private show/hide helpers. Button clicks go back out through the shared
 * CastManager controller, and onDisconnect resets the card to its not-connected look.
 */
package com.torrira.dashboardcast.widgets.cards;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.AudioWidget;
import com.torrira.dashboardcast.utils.AdsState;

import app.logging.ErrorReporter;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioWidgetCard extends WidgetCard implements View.OnClickListener {

    private AudioWidget audioWidget = null;

    private LinearLayout controlsContainer;

    private ProgressBar loadingBar;

    private ImageButton playButton;

    private ImageButton stopButton;

    private ImageButton nextButton;

    private ImageButton prevButton;

    private TextView mediaInfoText;

    private TextView timeText;

    private TextView errorText;

    /**
     * Set to true only by the loaded action and never cleared inside this class.
     */
    private boolean mediaActive = false;

    /**
     * Public flag that onMessage sets once any message of type "media" with an action has been
     * handled; this class never clears it.
     */
    public boolean mediaSeen = false;

    /**
     * The superclass inflates the layout into cardView first, so every findViewById below depends
     * on the ids in audio_widget_element_layout.
     */
    public AudioWidgetCard(Activity activity, long widgetId, ViewGroup containerLayout) {
        super(activity, widgetId, containerLayout, R.layout.audio_widget_element_layout);


        audioWidget = DashboardCastApplication.getDaoSession().getAudioWidgetDao().load(widgetId);

        controlsContainer = (LinearLayout) cardView.findViewById(R.id.audio_widget_controls);

        loadingBar = (ProgressBar) cardView.findViewById(R.id.audio_widget_loading);

        playButton = (ImageButton) cardView.findViewById(R.id.audio_widget_play_button);
        playButton.setOnClickListener(this);

        stopButton = (ImageButton) cardView.findViewById(R.id.audio_widget_stop_button);
        stopButton.setOnClickListener(this);

        nextButton = (ImageButton) cardView.findViewById(R.id.audio_widget_next_button);
        nextButton.setOnClickListener(this);

        prevButton = (ImageButton) cardView.findViewById(R.id.audio_widget_prev_button);
        prevButton.setOnClickListener(this);

        mediaInfoText = (TextView) cardView.findViewById(R.id.audio_widget_media_info);
        // The card starts as not connected until the first media message arrives.
        mediaInfoText.setText(R.string.media_status_not_connected);

        timeText = (TextView) cardView.findViewById(R.id.audio_widget_media_time);

        errorText = (TextView) cardView.findViewById(R.id.audio_widget_error);

    }


    /**
     * Handles only messages whose "type" is "media". Unlike the map and note cards, it does not
     * compare a widgetId. A missing "type" or "action" throws JSONException, which the outer catch
     * reports. All other fields are read with opt*, so absent values become "" or 0.
     */
    @Override
    public final void onMessage(JSONObject message) {

        try {
            if(!message.getString("type").equals("media"))
                return;

            String action = message.getString("action");

            // Set before the action is dispatched, so even an action that matches no branch marks
            // media as seen.
            mediaSeen = true;

            if(action.equals(AdsState.STATE_LOADED)) {
                mediaActive = true;

                showControls();
                showPlayState();
                updateMediaInfo(message);
                updateTime(message);

                // Every player state other than 3 shows the play icon
                int playerState = controller.playbackState;
                // Runs after showPlayState, so it decides the icon after the button is visible.
                // The playing state sets the pause icon separately.
                if(playerState != 3 && cardView != null) {
                    playButton.setImageDrawable(
                            ContextCompat.getDrawable(activity, R.drawable.ic_media_play));
                }
            }
            else if(action.equals(AdsState.STATE_LOADING)) {
                        showControls();

                // optString returns "" when there is no title, so the loading text resource is
                // shown instead.
                String mediaName = message.optString("title");
                String mediaInfo = mediaName;

                if(StringUtils.isEmpty(mediaName)) {

                    mediaInfo = activity.getString(R.string.media_status_loading);

                }

                mediaInfoText.setText(mediaInfo);

                try {
                    loadingBar.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                }
                catch (NullPointerException e) {
                    ErrorReporter.error(e, null);
                }

            }
            else if(action.equals(AdsState.STATE_PLAYING)) {
                // Shows the pause icon because a tap while playing goes to togglePlayPause.
                showPlayState();
                playButton.setImageDrawable(
                        ContextCompat.getDrawable(activity, R.drawable.ic_media_pause));

                showControls();
                updateMediaInfo(message);
            }
            else if(action.equals(AdsState.UPDATE_TIME)) {
                updateTime(message);
            }
            else if(action.equals(AdsState.STATE_PAUSED)) {

                try {

                    showPlayState();
                    playButton.setImageDrawable(
                            ContextCompat.getDrawable(activity, R.drawable.ic_media_play));

                    showControls();
                    updateMediaInfo(message);
                    updateTime(message);
                }
                catch (NullPointerException e) {
                    ErrorReporter.error(e, null);
                }
            }
            else if(action.equals(AdsState.STATE_ENDED)) {

                // Ended keeps the controls row as it was and only resets the time and the play
                // icon.
                updateTime(message);

                updateTime(message);

                showPlayState();
                playButton.setImageDrawable(
                        ContextCompat.getDrawable(activity, R.drawable.ic_media_play));
            }
            else if(action.equals(AdsState.STATE_ERROR)) {

                // hideControls hides the error text itself, so it must run before errorText is
                // made visible below or the error would vanish.
                hideControls();

                // optInt returns 0 when errorCode is absent, which falls to the default branch.
                int errorCode = message.optInt("errorCode");

                try {
                    loadingBar.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    errorText.setVisibility(View.VISIBLE);

                    // Codes 1 to 4 each pick their own string resource. For example, errorCode 2
                    // shows media_error_network, while 0, 5 or a missing code all show
                    // media_error_playing_media.
                    switch(errorCode) {
                        case 1: {
                            errorText.setText(R.string.media_error_aborted);
                            break;
                        }
                        case 2: {
                            errorText.setText(R.string.media_error_network);
                            break;
                        }
                        case 3: {
                            errorText.setText(R.string.media_error_decode);
                            break;
                        }
                        case 4: {
                            errorText.setText(R.string.media_error_not_supported);
                            break;
                        }
                        default: {
                            errorText.setText(R.string.media_error_playing_media);
                            break;
                        }
                    }
                }
                catch (NullPointerException e) {
                    ErrorReporter.error(e, null);
                }

            }
        }
        catch (JSONException e) {
            ErrorReporter.error(e, null);
        }


    }

    /**
     * Brings back the play button and hides the loading bar and error text. Each caller then sets
     * the play or pause icon.
     */
    private void showPlayState() {
        try {
            playButton.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
        }
        catch (NullPointerException e) {
            ErrorReporter.error(e, null);
        }
    }

    /**
     * Restores the not-connected text and play button, then hides the controls row and time.
     * mediaActive and mediaSeen keep their values.
     */
    @Override
    public final void onDisconnect() {

        try {
            errorText.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            mediaInfoText.setText(R.string.media_status_not_connected);
        }
        catch (NullPointerException e) {
            ErrorReporter.error(e, null);
        }

        hideControls();

    }



    /**
     * Also hides the error text, so a state that follows an error clears the old message.
     */
    private void showControls() {
        try {
            errorText.setVisibility(View.GONE);
            mediaInfoText.setVisibility(View.VISIBLE);
            controlsContainer.setVisibility(View.VISIBLE);
            timeText.setVisibility(View.VISIBLE);
        }
        catch (NullPointerException e) {
            ErrorReporter.error(e, null);
        }
    }


    /**
     * Keeps mediaInfoText visible so status text such as "not connected" still shows while the
     * controls are hidden.
     */
    private void hideControls() {
        try {
            errorText.setVisibility(View.GONE);
            mediaInfoText.setVisibility(View.VISIBLE);
            controlsContainer.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);
        }
        catch (NullPointerException e) {
            ErrorReporter.error(e, null);
        }
    }

    /**
     * Builds "title - artist" when an artist is present. For example, "Song" and "Band" give "Song
     * - Band"; an empty title with artist "Band" gives " - Band"; both empty show the
     * no-media-info resource.
     */
    private void updateMediaInfo(JSONObject message) {
        if(mediaInfoText != null) {

            try {
                String artist = message.optString("artist");
                String title = message.optString("title");

                if(!StringUtils.isEmpty(artist)) {
                    title = title + " - " + artist;
                }

                if(StringUtils.isEmpty(title)) {
                    title = activity.getString(R.string.audio_widget_error_no_media_info);
                }

                mediaInfoText.setText(title);
            }
            catch (NullPointerException e) {
                ErrorReporter.error(e, null);
            }

        }
    }


    /**
     * Missing fields read as 0, and the total is added only when duration is above 0. For example,
     * currentTime 75 and duration 200 give formatSeconds(75) + " / " + formatSeconds(200);
     * duration 0 gives only formatSeconds(75).
     */
    private void updateTime(JSONObject message) {

        int time = message.optInt("currentTime");
        int duration = message.optInt("duration");


        String timeText = AdsState.formatSeconds(time);

        if(duration > 0) {
            timeText = timeText + " / " + AdsState.formatSeconds(duration);
        }

        try {
            // The local timeText hides the field of the same name, so this. is needed to reach the
            // TextView.
            this.timeText.setText(timeText);
        }
        catch (NullPointerException e) {
            ErrorReporter.error(e, null);
        }

    }

    /**
     * Maps each button id to a controller call. No views change here; the card is redrawn only in
     * onMessage and onDisconnect.
     */
    @Override
    public final void onClick(View view) {
        if(view.getId() == R.id.audio_widget_play_button) {
            ErrorReporter.log("Audio widget play button pressed");
            controller.togglePlayPause();
        }
        else if(view.getId() == R.id.audio_widget_stop_button) {
            ErrorReporter.log("Audio widget stop button pressed");
            controller.sendMediaCommand(AdsState.ACTION_STOP);
        }
        else if(view.getId() == R.id.audio_widget_next_button) {
            ErrorReporter.log("Audio widget nest button pressed");
            controller.sendMediaCommand(AdsState.ACTION_NEXT);
        }
        else if(view.getId() == R.id.audio_widget_prev_button) {
            ErrorReporter.log("Audio widget prev button pressed");
            controller.sendMediaCommand(AdsState.ACTION_PREV);
        }
    }

}
