package com.torrira.dashboardcast.retrofit;

import com.google.gson.Gson;
import com.torrira.dashboardcast.retrofit.api.YahooApi;

import okhttp3.OkHttpClient;
import retrofit2.Converter;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * The app's one HTTP client and Gson instance, shared by every screen that fetches or serialises.
 */
public class ApiClient {

    private static ApiClient instance;

    /** Base URL of the stock symbol look-up; tests point it at a local server. */
    public static String yahooBaseUrl = "https://s.yimg.com";

    public OkHttpClient httpClient;
    public Gson gson;
    /** Built on first use by the stock search. */
    public YahooApi yahooApi;
    public Converter.Factory mapperConverterFactory;
    public Converter.Factory jacksonConverterFactory;

    private ApiClient() {
        httpClient = new OkHttpClient();
        gson = new Gson();
        mapperConverterFactory = new JsonpConverterFactory();
        jacksonConverterFactory = JacksonConverterFactory.create();
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }
}
