package com.torrira.dashboardcast.retrofit;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;

/**
 * The app's one HTTP client and Gson instance, shared by every screen that fetches or serialises.
 */
public class ApiClient {

    private static ApiClient instance;

    public OkHttpClient httpClient;
    public Gson gson;

    private ApiClient() {
        httpClient = new OkHttpClient();
        gson = new Gson();
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }
}
