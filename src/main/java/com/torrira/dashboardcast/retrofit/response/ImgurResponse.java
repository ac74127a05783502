/*
 * Gson models for two Imgur answers, a user's album list and a single album. Both share the Album
 * shape, with id, title, description, cover, owner id and name, and image count.
 */
package com.torrira.dashboardcast.retrofit.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Imgur API v3 answers: every answer wraps its payload in "data" beside "success" and "status".
 */
public final class ImgurResponse {

    public static final class Album {
        @SerializedName("id")
        public String id;
        @SerializedName("title")
        public String title;
        @SerializedName("description")
        public String description;
        @SerializedName("cover")
        public String coverId;
        /**
         * accountId is a primitive long, so an answer without it reads as 0; the same holds for
         * numPhotos.
         */
        @SerializedName("account_id")
        public long accountId;
        @SerializedName("account_url")
        public String accountUsername;
        @SerializedName("images_count")
        public int numPhotos;
    }

    /**
     * Here the data key maps to a list of albums, while GetAlbumResponse maps the same key to one
     * Album.
     */
    public static final class GetUserAlbumsResponse {
        @SerializedName("data")
        public List<Album> albums;
        @SerializedName("success")
        public boolean success;
        /**
         * status is the numeric status field inside the body, read alongside success.
         */
        @SerializedName("status")
        public int status;
    }

    public static final class GetAlbumResponse {
        @SerializedName("data")
        public Album album;
        @SerializedName("success")
        public boolean success;
        @SerializedName("status")
        public int status;
    }
}
