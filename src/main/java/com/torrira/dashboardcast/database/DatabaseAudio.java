/*
 * Plain holder for one audio widget's settings: a source URL, playback and visibility flags, and
 * optional podcast and collection details, with no logic beyond field access.
 */
package com.torrira.dashboardcast.database;

public class DatabaseAudio {
    private int id;
    private String type;
    private String audioURL;
    private boolean autoPlay;
    private boolean showWidget;

    /**
     * Boxed Long, so a missing collection can be held as null, separate from an id of 0.
     */
    private Long collectionId;
    private String podcastTitle;
    private String podcastEpisodeTitle;
    private String podcastEpisodeUrl;

    /**
     * Leaves every field at its Java default: id 0, strings and collectionId null, both flags
     * false.
     */
    public DatabaseAudio() {
    }

    /**
     * Sets only the URL; id stays 0, and type and the podcast fields remain null until their
     * setters run.
     */
    public DatabaseAudio(String audioURL) {
        this.audioURL = audioURL;
    }

    public DatabaseAudio(int id, String audioURL) {
        this.id = id;
        this.audioURL = audioURL;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAudioURL() {
        return audioURL;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isShowWidget() {
        return showWidget;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAudioURL(String audioURL) {
        this.audioURL = audioURL;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setShowWidget(boolean showWidget) {
        this.showWidget = showWidget;
    }

    public String getPodcastTitle() {
        return podcastTitle;
    }

    public void setPodcastTitle(String podcastTitle) {
        this.podcastTitle = podcastTitle;
    }

    public String getPodcastEpisodeTitle() {
        return podcastEpisodeTitle;
    }

    public void setPodcastEpisodeTitle(String podcastEpisodeTitle) {
        this.podcastEpisodeTitle = podcastEpisodeTitle;
    }

    public String getPodcastEpisodeUrl() {
        return podcastEpisodeUrl;
    }

    public void setPodcastEpisodeUrl(String podcastEpisodeUrl) {
        this.podcastEpisodeUrl = podcastEpisodeUrl;
    }

    public Long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }
}
