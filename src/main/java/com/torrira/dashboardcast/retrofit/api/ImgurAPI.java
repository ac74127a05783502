package com.torrira.dashboardcast.retrofit.api;

import com.torrira.dashboardcast.retrofit.response.ImgurResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

/**
 * Imgur API v3: an account's albums and one album by its hash.
 */
public interface ImgurAPI {

    @GET("account/{username}/albums")
    Call<ImgurResponse.GetUserAlbumsResponse> getUserAlbums(@Header("Authorization") String auth, @Path("username") String username);

    @GET("album/{hash}")
    Call<ImgurResponse.GetAlbumResponse> getAlbumInfo(@Header("Authorization") String auth, @Path("hash") String albumHash);
}
