/*
 * Shared process-wide flags, string constants for media actions, playback states and cast message
 * types, and stateless helpers for connectivity, time, duration, colour and grid-column
 * formatting. Each helper reads preferences, device settings or display metrics afresh on every
 * call and caches nothing. The STATE_ strings double as the values of the "action" field in cast
 * media messages, which CastNotificationService.onEvent compares against them.
 */
package com.torrira.dashboardcast.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import com.torrira.dashboardcast.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class AdsState {
	/**
	 * Mutable statics shared by the whole process; nothing in this class writes them, so they hold
	 * whatever other code last assigned.
	 */
	public static boolean featureEnabled = false;
	public static int widgetCount;	
	
	public static String REMOVE_ADS_SKU = "com.torrira.dashboardcast.purchase_remove_ads";

	/**
	 * Seek steps are kept as strings rather than numbers, so a caller needing arithmetic must
	 * parse them.
	 */
	public static String SEEK_STEP_SMALL = "100";
	public static String SEEK_STEP_MEDIUM = "250";
	public static String SEEK_STEP_LARGE = "500";
	public static String ACTION_PLAY = "play";
	public static String ACTION_PAUSE = "pause";
	public static String ACTION_STOP = "stop";
	public static String ACTION_NEXT = "next";
	public static String ACTION_PREV = "prev";
	public static String ACTION_GET_INFO = "getInfo";
	public static String ACTION_IDLE = "idle";
	public static String ACTION_BUFFERING = "buffering";

	/**
	 * Compared by value with equals elsewhere, so changing a string here changes which incoming
	 * messages match.
	 */
	public static String STATE_STOPPED = "stopped";
	public static String STATE_PLAYING = "playing";
	public static String STATE_PAUSED = "paused";
	public static String UPDATE_TIME = "updatetime";
	public static String STATE_LOADING = "loading";
	public static String STATE_LOADED = "loaded";
	public static String STATE_ERROR = "error";
	public static String STATE_ENDED = "ended";
	public static String UPDATE_CAMERA = "updatecamera";
	public static String GET_CAMERA_INFO = "getcamerainfo";
	public static String GET_MAP_INFO = "getmapinfo";


	/**
	 * getActiveNetworkInfo returns null when no network is active, so the null check makes that
	 * case report false instead of throwing.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return (networkInfo != null) && networkInfo.isConnected(); 
	}

	/**
	 * The key keeps its spelling "prefered_time_format"; if it was never stored, the default true
	 * selects the 12-hour pattern in formatTime.
	 */
	public static boolean isPreferredTimeFormat(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("prefered_time_format", true);
	}

	/**
	 * SimpleDateFormat uses the default locale. For 14:05, the 12-hour pattern gives "02:05"
	 * followed by the locale's afternoon marker, and the 24-hour pattern gives "14:05".
	 */
	public static String formatTime(Context context, Calendar calendar) {
		Date dat = calendar.getTime();
		SimpleDateFormat format;
		if(isPreferredTimeFormat(context)) {
			format = new SimpleDateFormat("hh:mm a");
		}
		else {
			format = new SimpleDateFormat("HH:mm");
		}
		return format.format(dat);
	}

	/**
	 * The branch taken depends only on the device's 24-hour setting from
	 * DateFormat.is24HourFormat, not on the stored preference.
	 */
	public static String formatHour(Context context, int hour) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean preferredTimeFormat = prefs.getBoolean("prefered_time_format", true);

		boolean isdeviceIn24HourFormat = DateFormat.is24HourFormat(context);

		String stringHour;
		// 12-hour mapping: 0 → "12 am", 9 → "9 am", 12 → "12 pm", 15 → "3 pm".
		if(!isdeviceIn24HourFormat) {
			if(hour == 0) {
				stringHour = "12 am";
			}
			else if(hour > 0 && hour < 12) {
				stringHour = String.valueOf(hour) + " am";
			}
			else if(hour == 12) {
				stringHour = String.valueOf(hour) + " pm";
			}
			else {
				stringHour = String.valueOf(hour - 12) + " pm";
			}
		}
		else {
			// No zero padding, so hour 9 gives "9:00" and hour 17 gives "17:00".
			stringHour = String.valueOf(hour) + ":00";
		}

		return stringHour;
	}

	public static String formatSeconds(int secondsTotal) {
		int seconds = secondsTotal % 60;
		int minutes = (secondsTotal / 60) % 60;
		// Hours do not wrap at 24, so 90061 s (1 day, 1 h, 1 min, 1 s) gives "25:01:01". Under an
		// hour, the result is mm:ss.
		int hours = secondsTotal/3600;

		if (hours > 0) {
			return String.format("%02d:%02d:%02d", hours, minutes, seconds);
		}

		return String.format("%02d:%02d", minutes, seconds);
	}

	/**
	 * Each part starts with a space, so the result begins with a space whenever it is non-empty.
	 * Seconds are dropped. The strict comparisons mean an exact unit is not counted in that unit:
	 * exactly 86,400,000 ms yields " 24" plus the hours text, and 60,000 ms or less yields "". For
	 * example, 90,061,000 ms yields " 1 days 1 hours 1 minutes", using the resource texts.
	 */
	public static String formatDurationMillis(Context context, long durationMillis) {
		StringBuilder builder = new StringBuilder("");
		if(durationMillis > DateUtils.DAY_IN_MILLIS)
		{
			builder.append(" ").append(durationMillis / DateUtils.DAY_IN_MILLIS).append(" ").append(context.getResources().getString(R.string.days));
			// Only the remainder moves on to the smaller units, so no amount is counted twice.
			durationMillis %= DateUtils.DAY_IN_MILLIS;
		}
		if(durationMillis > DateUtils.HOUR_IN_MILLIS)
		{
			builder.append(" ").append(durationMillis / DateUtils.HOUR_IN_MILLIS).append(" ").append(context.getResources().getString(R.string.hours));
			durationMillis %= DateUtils.HOUR_IN_MILLIS;
		}
		
		if(durationMillis > DateUtils.MINUTE_IN_MILLIS)
		{
			builder.append(" ").append(durationMillis / DateUtils.MINUTE_IN_MILLIS).append(" ").append(context.getResources().getString(R.string.minutes));
		}
		
		return builder.toString();
	}

	public static String toHexColor(int color) {
		// The mask drops the alpha byte and keeps RGB, so 0x80FF8800 becomes "#FF8800".
		return String.format("#%06X", (0xFFFFFF & color));
	}

	/**
	 * Gives 4 columns per 160 horizontal physical dpi (xdpi), rounded half up. For example, xdpi
	 * 320 gives 8, and xdpi 420 gives 10.5, which rounds to 11.
	 */
	public static int getColumnCount(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float dpi = metrics.xdpi;
		final int columnWidthDeviceIndependent = 160;
		final int columnCountBase = 4;

		return Math.round((dpi / columnWidthDeviceIndependent) * columnCountBase);
	}


}
