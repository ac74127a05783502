/*
 * Nested Gson models for the photoset list. PhotosetsResponse holds stat and a Photosets wrapper;
 * that wrapper's list holds each Photoset with its id, title, description, photo count and primary
 * photo extras.
 */
package com.torrira.dashboardcast.retrofit.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Flickr's answer to flickr.photosets.getList.
 */
public final class FlickrResponse {

    /**
     * Flickr wraps text values in an object with an _content field, and both title and description
     * use this shape.
     */
    public static final class Content {
        @SerializedName("_content")
        public String content;
    }

    public static final class PrimaryPhotoExtras {
        @SerializedName("url_m")
        public String url;
    }

    public static final class Photoset {
        @SerializedName("id")
        public String id;
        @SerializedName("title")
        public Content title;
        @SerializedName("description")
        public Content description;
        /**
         * numPhotos is a primitive int, so a missing photos field reads as 0.
         */
        @SerializedName("photos")
        public int numPhotos;
        @SerializedName("primary_photo_extras")
        public PrimaryPhotoExtras primaryPhotoExtras;
    }

    public static final class Photosets {
        @SerializedName("photoset")
        public List<Photoset> photoset;
    }

    public static final class PhotosetsResponse {
        @SerializedName("photosets")
        public Photosets photosets;
        /**
         * FlickrAlbumPresenter compares stat with "ok" before it reads photosets.
         */
        @SerializedName("stat")
        public String stat;
    }
}
