package com.torrira.dashboardcast.retrofit;

import com.torrira.dashboardcast.retrofit.api.AppleSearchApi;

import okhttp3.OkHttpClient;
import retrofit2.Converter;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Parts for the podcast search service; the caller builds searchApi from them.
 */
public final class AppleSearchClient {
    /** Base URL of the search service; an assignment before the first search points it elsewhere. */
    public static String baseUrl = "https://itunes.apple.com/search/";

    public AppleSearchApi searchApi;
    public OkHttpClient httpClient = ApiClient.getInstance().httpClient;
    public Converter.Factory converterFactory = GsonConverterFactory.create(ApiClient.getInstance().gson);
}
