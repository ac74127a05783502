/*
 * Declares one Retrofit call that lists a user's photosets, each with its primary photo's url_m,
 * parsed into FlickrResponse.PhotosetsResponse.
 */
package com.torrira.dashboardcast.retrofit.api;

import com.torrira.dashboardcast.retrofit.response.FlickrResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Flickr's REST API, JSON without the callback wrapper.
 */
public interface FlickrAPI {

    /**
     * The api_key and user_id parameters are appended after the fixed query string.
     */
    @GET("rest?method=flickr.photosets.getList&format=json&nojsoncallback=1&primary_photo_extras=url_m")
    Call<FlickrResponse.PhotosetsResponse> getPhotosets(@Query("api_key") String apiKey, @Query("user_id") String userId);
}
