package com.torrira.dashboardcast.retrofit.api;

import com.torrira.dashboardcast.retrofit.response.GooglePhotosResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The Google Photos (Picasa Web Albums) data feed, as Atom XML.
 */
public interface GooglePhotosAPI {

    @GET("data/feed/api/user/{userId}")
    Call<GooglePhotosResponse.GooglePhotosUserFeedResponse> getUserFeed(@Path("userId") String userId, @Query("access_token") String accessToken, @Query("kind") String kind);
}
