package com.torrira.dashboardcast.retrofit;

import com.google.gson.Gson;
import com.torrira.dashboardcast.retrofit.api.FlickrAPI;
import com.torrira.dashboardcast.retrofit.api.GooglePhotosAPI;
import com.torrira.dashboardcast.retrofit.api.ImgurAPI;
import com.torrira.dashboardcast.retrofit.api.YahooApi;

import okhttp3.OkHttpClient;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * The app's one HTTP client and Gson instance, shared by every screen that fetches or serialises,
 * and the photo services' APIs built on them.
 */
public class ApiClient {

    /** The photo services' hosts; tests point them at a local server. */
    public static String imgurApiUrl = "https://api.imgur.com/3/";
    public static String imgurImageHost = "www.imgur.com";
    public static String googlePhotosUrl = "https://picasaweb.google.com";
    public static String flickrApiUrl = "https://api.flickr.com/services/";

    private static ApiClient instance;

    /** Base URL of the stock symbol look-up; tests point it at a local server. */
    public static String yahooBaseUrl = "https://s.yimg.com";

    public OkHttpClient httpClient;
    public Gson gson;
    public GooglePhotosAPI googlePhotosApi;
    private ImgurAPI imgurApi;
    private FlickrAPI flickrApi;
    /** Built on first use by the stock search. */
    public YahooApi yahooApi;
    public Converter.Factory jsonpConverterFactory;
    public Converter.Factory jacksonConverterFactory;

    private ApiClient() {
        httpClient = new OkHttpClient();
        gson = new Gson();
        jsonpConverterFactory = new JsonpConverterFactory();
        jacksonConverterFactory = JacksonConverterFactory.create();
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public ImgurAPI getImgurApi() {
        if (imgurApi == null) {
            imgurApi = new Retrofit.Builder().baseUrl(imgurApiUrl)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(ImgurAPI.class);
        }
        return imgurApi;
    }

    public FlickrAPI getFlickrApi() {
        if (flickrApi == null) {
            flickrApi = new Retrofit.Builder().baseUrl(flickrApiUrl)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(FlickrAPI.class);
        }
        return flickrApi;
    }
}
