/*
 * Checked exception raised when resolving or following a feed URL fails.
 */
package com.torrira.dashboardcast.podcasts;

public final class PodcastException extends Exception {
    public PodcastException(){
        super();
    }

    public PodcastException(String msg, Throwable thrown){
        super(msg, thrown);
    }

}
