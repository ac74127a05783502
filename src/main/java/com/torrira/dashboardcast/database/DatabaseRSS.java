/*
 * Plain holder for an RSS widget's feed URL and two display flags, showImages and stripHtmlTags.
 */
package com.torrira.dashboardcast.database;

public class DatabaseRSS {
    private int id;
    private String rssURL;
    private boolean showImages;
    private boolean stripHtmlTags;

    /**
     * The flags start false and the URL null until set.
     */
    public DatabaseRSS() {
    }

    public DatabaseRSS(String rssURL) {
        this.rssURL = rssURL;
    }

    /**
     * Sets only the id and URL; both flags stay false until their setters run.
     */
    public DatabaseRSS(int id, String rssURL) {
        this.id = id;
        this.rssURL = rssURL;
    }

    public int getId() {
        return id;
    }

    public String getRssURL() {
        return rssURL;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRssURL(String rssURL) {
        this.rssURL = rssURL;
    }

    public void setShowImages(boolean showImages) {
        this.showImages = showImages;
    }

    public boolean getShowImages() {
        return showImages;
    }

    public void setStripHtmlTags(boolean stripHtmlTags) {
        this.stripHtmlTags = stripHtmlTags;
    }

    public boolean getStripHtmlTags() {
        return stripHtmlTags;
    }

}
