package com.torrira.dashboardcast.retrofit;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;

/**
 * Shared HTTP client and JSON serializer, created once for the whole app.
 */
public final class ApiClient {
    private static ApiClient instance;

    public OkHttpClient httpClient = new OkHttpClient();
    public Gson gson = new Gson();

    private ApiClient() {
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }
}
