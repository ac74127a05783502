package com.torrira.dashboardcast.retrofit.api;

import com.torrira.dashboardcast.retrofit.response.StockAutocompleteResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Stock symbol look-up: companies and symbols matching the typed text, answered as JSONP wrapped
 * in the named callback.
 */
public interface YahooApi {

    @GET("/aq/autoc")
    Call<StockAutocompleteResponse> getSuggestions(@Query("query") String query, @Query("region") String region,
                                                   @Query("lang") String lang, @Query("callback") String callback);
}
