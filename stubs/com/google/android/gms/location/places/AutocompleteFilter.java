// Stand-in for Play services' Places AutocompleteFilter; Builder keeps its minified fields
// (a = type filter, b = country). The stand-in picker ignores the filter.
package com.google.android.gms.location.places;

import java.util.List;

public class AutocompleteFilter {
    public AutocompleteFilter(int versionCode, boolean restrictToPlaces, List<Integer> placeTypes, String country) {
    }

    public static class Builder {
        public int a;
        public String b;
    }
}
