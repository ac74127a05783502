/*
 * Retrofit declaration of the podcast search: one GET with media=podcast fixed and the typed term
 * added as a query parameter.
 */
package com.torrira.dashboardcast.retrofit.api;

import com.torrira.dashboardcast.retrofit.response.AppleSearchResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AppleSearchApi {
    @GET("?media=podcast")
    Call<AppleSearchResponse> search(@Query("term") String term);
}
