// Stand-in for Play services' Status: a status code and message. A stand-in status never has a
// resolution.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds no PendingIntent, so hasResolution is always false and startResolutionForResult does
 * nothing; the parcel carries only the code and the message.
 */
public final class Status implements Result, Parcelable {
    private final int statusCode;
    public final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String message) {
        this.statusCode = statusCode;
        this.statusMessage = message;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", message=" + statusMessage + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        dest.writeString(statusMessage);
    }

    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            return new Status(in.readInt(), in.readString());
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
}
