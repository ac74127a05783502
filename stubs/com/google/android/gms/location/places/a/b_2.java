// Stand-in for Play services' PlacePicker; a_2 is its IntentBuilder (a(activity) = build). There
// is no picker screen here: the intent names one and a test answers it with c_2.resultIntent.
package com.google.android.gms.location.places.a;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class b_2 {

    public static class a_2 {
        public Intent a(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
        }
    }
}
