// Stand-in for Play services' PlaceAutocomplete; a_3 is its IntentBuilder (a(filter) = setFilter,
// a(activity) = build). There is no picker screen here: the intent names one and a test answers
// it with c_2.resultIntent.
package com.google.android.gms.location.places.a;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;

public class a_2 {

    public static class a_3 {
        public a_3 a(AutocompleteFilter filter) {
            return this;
        }

        public Intent a(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent("com.google.android.gms.location.places.ui.AUTOCOMPLETE");
        }
    }
}
