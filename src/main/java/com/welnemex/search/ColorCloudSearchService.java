package com.welnemex.search;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

/**
 * The colour cloud's product search, relative to ".../ss/". Filter and search calls carry the
 * session token and subscription id as headers; a package's product archive, and its last change
 * as the archive's Last-Modified, are fetched by package id.
 */
interface ColorCloudSearchService {

    @POST("filters")
    Call<JsonObject> fetchFilters2(@Header("session_token") String sessionToken,
            @Header("subscription_id") long subscriptionID, @Body Map<String, Object> body);

    @POST("inspiration_filters")
    Call<JsonObject> fetchInspirationFilters2(@Header("session_token") String sessionToken,
            @Header("subscription_id") long subscriptionID, @Body Map<String, Object> body);

    @POST("search")
    Call<JsonObject> searchProducts(@Header("session_token") String sessionToken,
            @Header("subscription_id") long subscriptionID, @Body Map<String, Object> body);

    /**
     * HEAD fetches only the headers, so checking for updates does not download the archive.
     */
    @HEAD("products/{package}.zip")
    Call<Void> fetchProductsInfo(@Path("package") long packageId);

    @GET("products/{package}.zip")
    @Streaming
    Call<ResponseBody> downloadProducts(@Path("package") long packageId);

    /**
     * The setting "welnemex.services" points the calls at another server.
     */
    static ColorCloudSearchService create() {
        return new Retrofit.Builder()
                .baseUrl(HttpUrl.get(System.getProperty("welnemex.services", "https://gdn.colourcloud.net/"))
                        .newBuilder().addPathSegment("ss").addPathSegment("").build())
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS).build())
                .build()
                .create(ColorCloudSearchService.class);
    }

    /**
     * Blocking. The time the package's products last changed, or null when that can't be had.
     */
    static Date checkSubscriptionForUpdates(long packageId) {
        try {
            // Runs on the calling thread; Android forbids network calls on the main thread.
            Response<Void> response = create().fetchProductsInfo(packageId).execute();
            // A success without a Last-Modified header also gives null.
            return response.isSuccessful() ? response.headers().getDate("Last-Modified") : null;
        } catch (IOException e) {
            return null;
        }
    }
}
