/*
 * Carries the outcome of a podcast load: PodcastLoader sets value to the loaded Podcast on success
 * or to a message string on failure, while items and extras start empty. Equality and the hash
 * combine both lists and value.
 */
package com.torrira.dashboardcast.podcasts;

import java.util.ArrayList;
import java.util.List;

public final class LoadResult {
    protected List<Object> items = new ArrayList<Object>();
    protected List<Object> extras = new ArrayList<Object>();
    protected Object value;
    public LoadResult(){

    }

    public final Object getValue(){
        return value;
    }

    public final void setValue(Object value){
        this.value = value;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof LoadResult)) {
            return false;
        } else {
            LoadResult other = (LoadResult)o;

            if (!other.items.equals(items)) {
                return false;
            } else if (!other.extras.equals(extras)) {
                return false;
            } else if (value == null) {
                return other.value == null;
            } else {
                return value.equals(other.value);
            }
        }
    }

    @Override
    public final int hashCode() {
        int r = 17;
        r = r * 31 + items.hashCode();
        r = r * 31 + extras.hashCode();
        // A null value contributes nothing here, and equals treats two null values as equal, so
        // the two methods stay consistent.
        if (value != null) r = r * 31 + value.hashCode();
        return r;
    }
}
