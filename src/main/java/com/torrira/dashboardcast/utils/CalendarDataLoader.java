/*
 * Reads the device calendar provider in two ways. requestCalendarData starts an asynchronous
 * CursorLoader for the calendar list, registered under id 2 with this object as listener;
 * onLoadComplete stores the cursor under that id and sends a local "calendar-data-ready" broadcast
 * carrying the id in "data-type". queryInstances instead runs a blocking query for event instances
 * in a window around the current month. Both need READ_CALENDAR: without it the request sends the
 * broadcast with no data, and the query returns null.
 */
package com.torrira.dashboardcast.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import app.logging.ErrorReporter;

import java.util.Calendar;

public final class CalendarDataLoader implements Loader.OnLoadCompleteListener{
	private Context context;
	private Cursor eventsCursor;
	private Cursor instancesCursor;
	/**
	 * Public so that broadcast receivers can read the calendar list once "data-type" 2 arrives.
	 */
	public Cursor calendarCursor;

	@Override
	public final void onLoadComplete(Loader loader, Object data) {
		Cursor cursor = (Cursor)data;
		// Loader ids select the field: 0 events, 1 instances, 2 calendars. Only id 2 is registered
		// in this class.
		switch(loader.getId()) {
		case 0:
			this.eventsCursor = cursor;
			break;
		case 1:
			this.instancesCursor = cursor;
			break;
		case 2:
			this.calendarCursor = cursor;
			break;
		default:
			break;
		}
		// Sent for every id, including ids that matched no field, so receivers must check
		// "data-type".
		Intent calendarDataReady = new Intent("calendar-data-ready");
		calendarDataReady.putExtra("data-type", loader.getId());
		LocalBroadcastManager.getInstance(this.context).sendBroadcast(calendarDataReady);
	}

	public CalendarDataLoader(Context context) {
		this.context = context;
	}

	public final void requestCalendarData() {
		ErrorReporter.debug("Request calendar data. Type : 2");
		if (ContextCompat.checkSelfPermission(this.context, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
			CursorLoader loader = new CursorLoader(this.context);
			Calendar beginTime = Calendar.getInstance();
			beginTime.set(Calendar.DAY_OF_MONTH, 1);
			int dayOfWeek = beginTime.get(Calendar.DAY_OF_WEEK);
			if (dayOfWeek < Calendar.SATURDAY) {
				int day = beginTime.get(Calendar.DAY_OF_MONTH);
				beginTime.set(Calendar.DAY_OF_MONTH, (day - 7));
			}
			beginTime.set(Calendar.HOUR_OF_DAY, 0);
			beginTime.set(Calendar.MINUTE, 0);

			Calendar endTime = Calendar.getInstance();
			endTime.set(Calendar.MONTH, endTime.get(Calendar.MONTH) + 1);

			loader.setUri(CalendarContract.Calendars.CONTENT_URI);
			loader.setProjection(CALENDAR_PROJECTION);
			loader.setSelection(null);
			loader.setSelectionArgs(null);
			loader.setSortOrder(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
			// Id 2 routes the finished cursor into calendarCursor through onLoadComplete.
			loader.registerListener(2, this);
			loader.startLoading();
		}
		else {
			ErrorReporter.debug("Calendar data requested, but calendar permission not granted. ");
			// This broadcast has no "data-type" extra, so receivers that read it get their own
			// default value.
			Intent calendarDataReady = new Intent("calendar-data-ready");
			LocalBroadcastManager.getInstance(context).sendBroadcast(calendarDataReady);
		}
	}

	/**
	 * The column order fixes the cursor indexes; for example, index 3 of INSTANCE_PROJECTION is
	 * BEGIN.
	 */
	public static final String[] EVENT_PROJECTION = new String[] {
			CalendarContract.Events._ID,
			CalendarContract.Events.TITLE,
			CalendarContract.Events.EVENT_LOCATION,
			CalendarContract.Events.DTSTART,
			CalendarContract.Events.DTEND,
			CalendarContract.Events.ALL_DAY,
			CalendarContract.Events.CALENDAR_COLOR,
			CalendarContract.Events.CALENDAR_ID,
			CalendarContract.Events.DURATION
		},
				INSTANCE_PROJECTION = new String[] {
			CalendarContract.Instances.EVENT_ID,
			CalendarContract.Instances.EVENT_LOCATION,
			CalendarContract.Instances.TITLE,
			CalendarContract.Instances.BEGIN,
			CalendarContract.Instances.END,
			CalendarContract.Instances.ALL_DAY,
			CalendarContract.Instances.DTSTART,
			CalendarContract.Instances.DTEND,
			CalendarContract.Instances.DURATION,
			CalendarContract.Instances.CALENDAR_COLOR,
			CalendarContract.Instances.CALENDAR_ID
		},
				CALENDAR_PROJECTION = new String[] {
			CalendarContract.Calendars._ID,
			CalendarContract.Calendars.NAME,
			CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
		};



	/**
	 * The window starts at midnight on the 1st of the current month. It moves back 7 more days
	 * unless the 1st is a Saturday, because SATURDAY is the largest DAY_OF_WEEK value. Lenient
	 * Calendar turns day -6 into a date in the previous month. Seconds and milliseconds keep their
	 * current values. The window ends one month from now, and month 12 rolls over into January.
	 */
	public static Cursor queryInstances(Context context) {
		Cursor cursor = null;
		Calendar beginTime;
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
			beginTime = Calendar.getInstance();
			beginTime.set(Calendar.DAY_OF_MONTH, 1);
			int dayOfWeek = beginTime.get(Calendar.DAY_OF_WEEK);
			if (dayOfWeek < Calendar.SATURDAY) {
				int day = beginTime.get(Calendar.DAY_OF_MONTH);
				beginTime.set(Calendar.DAY_OF_MONTH, (day - 7));
			}

			beginTime.set(Calendar.HOUR_OF_DAY, 0);
			beginTime.set(Calendar.MINUTE, 0);

			Calendar endTime = Calendar.getInstance();
			endTime.set(Calendar.MONTH, endTime.get(Calendar.MONTH) + 1);

			Uri.Builder builder = CalendarContract.Instances.CONTENT_URI
					.buildUpon();
			// The Instances URI requires the begin and end times in milliseconds as path segments,
			// in that order.
			ContentUris.appendId(builder, beginTime.getTimeInMillis());
			ContentUris.appendId(builder, endTime.getTimeInMillis());

			// Rows come back sorted by DTSTART. The caller owns the returned cursor and must close
			// it.
			cursor = context.getContentResolver().query(builder.build(), INSTANCE_PROJECTION, null, null, CalendarContract.Instances.DTSTART);
		}
		return cursor;
	}
}
