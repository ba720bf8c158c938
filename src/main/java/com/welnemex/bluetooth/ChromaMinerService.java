/*
 * Defines Retrofit endpoints and static helpers, each of which builds a new OkHttp-backed Retrofit
 * client for its call. Chroma device info is fetched as protobuf using the API key from Session
 * and wrapped in ChromaModuleInfo. Alignment data is fetched as JSON and wrapped in Alignment.
 * Spectro model packages are checked with a HEAD request and downloaded as streamed zips. The
 * synchronous helpers block the calling thread until a response arrives or a timeout expires.
 */
package com.welnemex.bluetooth;

import com.google.gson.JsonObject;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.NetworkException;
import com.welnemex.error.VariableException;
import com.welnemex.util.converters.ProtoConverterFactory;

import java.io.IOException;
import java.net.URI;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface ChromaMinerService {

    /**
     * Returns the call without executing it, so callers can run it synchronously or enqueue it;
     * the protobuf converter turns the body into a ChromaDevice.
     */
    static Call<InternalChromaDeviceMessage.ChromaDevice> downloadChromaDeviceCall(String serial) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("welnemex.services", "https://gdn.colorservice.example/"))
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(ProtoConverterFactory.create())
                .build();

        ChromaMinerService chromaMinerService = retrofit.create(ChromaMinerService.class);
        // Session.API_KEY is read on every call and sent as the auth header, so it must be
        // assigned before the first download.
        return chromaMinerService.downloadChromaDevice(Session.API_KEY, serial);
    }

    /**
     * Synchronously download chroma device information
     *
     * @param serial The serial number of the chroma module
     */
    static ChromaModuleInfo downloadChromaDevice(String serial) throws VariableException {
        try {
            // A 404 becomes a CalibrationException for the serial; any other unsuccessful status
            // becomes VariableException 9004 with the message "access revoked". An IOException is
            // turned into a NetworkException.
            Response<InternalChromaDeviceMessage.ChromaDevice> response = downloadChromaDeviceCall(serial).execute();
            if (!response.isSuccessful()) {
                if (response.code() == 404) {
                    throw new CalibrationException(serial);
                }
                throw new VariableException(9004, "access revoked");
            }
            // A successful response with no body throws NullPointerException with the given
            // message.
            return new ChromaModuleInfo(Objects.requireNonNull(response.body(), "response is missing chroma device protobuf"));
        } catch (IOException networkError) {
            throw new NetworkException(VariableException.DOWNLOAD_CALIBRATION_FAILED, "Device calibration fetch from web failed", networkError);
        }
    }

    /**
     * Sends a HEAD request for the named zip and returns its headers whatever the status code,
     * because isSuccessful is not checked. An IOException returns null, so callers must handle
     * null. The connect timeout here is ten minutes, against one minute for reads and writes.
     */
    static Headers getSpectroFileInfo(String file) {
        try {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(s3BaseUrl())
                    .client(new OkHttpClient.Builder()
                            .readTimeout(60, TimeUnit.SECONDS)
                            .writeTimeout(60, TimeUnit.SECONDS)
                            .connectTimeout(10, TimeUnit.MINUTES)
                            .build())
                    .build();

            ChromaMinerService chromaMinerService = retrofit.create(ChromaMinerService.class);
            Call<Void> call = chromaMinerService.fetchFileInfo(file);

            Response<Void> response = call.execute();
            return response.headers();

        } catch (IOException e) {
            return null;
        }
    }

    // The setting "welnemex.services" points this and the device call above at another server.
    static HttpUrl s3BaseUrl() {
        // URI.create throws IllegalArgumentException if the property holds a malformed URI.
        return Objects.requireNonNull(HttpUrl.get(URI.create(System.getProperty("welnemex.services", "https://cdn.colorservice.example/"))));
    }

    static Call<ResponseBody> getDownloadSpectroZipCall(String file) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(s3BaseUrl())
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(10, TimeUnit.MINUTES)
                        .build())
                .build();

        ChromaMinerService chromaMinerService = retrofit.create(ChromaMinerService.class);
        return chromaMinerService.downloadSpectroZip(file);
    }

    /**
     * Get alignment information from batch.
     */
    static Alignment downloadAlignment(final String batch) throws VariableException {
        try {
            // Uses the Gson converter so the body arrives as a JsonObject.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(s3BaseUrl())
                    .client(new OkHttpClient.Builder()
                            .readTimeout(60, TimeUnit.SECONDS)
                            .writeTimeout(60, TimeUnit.SECONDS)
                            .connectTimeout(60, TimeUnit.SECONDS)
                            .build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            ChromaMinerService chromaMinerService = retrofit.create(ChromaMinerService.class);
            Call<JsonObject> call = chromaMinerService.fetchAlignmentData(batch);

            Response<JsonObject> response = call.execute();
            // Every failure is reported as a NetworkException with ALIGNMENT_DOWNLOAD_FAILED; a
            // non-success status, a missing body and an IOException each get their own message.
            if (!response.isSuccessful()) {
                throw new NetworkException(VariableException.ALIGNMENT_DOWNLOAD_FAILED, "non 200 response");
            }
            if (response.body() == null) {
                throw new NetworkException(VariableException.ALIGNMENT_DOWNLOAD_FAILED, "unexpected response body");
            }
            // The batch becomes the Alignment's primary key, and the JSON is stored as text.
            return new Alignment(batch, Objects.requireNonNull(response.body(), "align response does not contain a JSON object"));
        } catch (IOException e) {
            throw new NetworkException(VariableException.ALIGNMENT_DOWNLOAD_FAILED, "network failure", e);
        }
    }

    /**
     * Get chroma device's information
     *
     * @param pin    Auth token from user
     * @param module the chroma module serial
     */
    @retrofit2.http.Headers({
            "Content-Type: application/x-protobuf"
    })
    @GET("b2/ext_api/v1/chroma_device")
    Call<InternalChromaDeviceMessage.ChromaDevice> downloadChromaDevice(@Header("VI-Auth-Token") String pin, @Query("serial") String module);

    /**
     * Paths have no leading slash, so Retrofit resolves them under the base URL's path; for
     * example file "abc" requests spectro_one/model_packages/zips/android/abc.zip.
     */
    @HEAD("spectro_one/model_packages/zips/android/{file}.zip")
    Call<Void> fetchFileInfo(@Path("file") String file);

    @GET("spectro_one/model_packages/zips/android/{file}.zip")
    @Streaming
    Call<ResponseBody> downloadSpectroZip(@Path("file") String resource);

    /**
     * Batch "X" resolves to muse_alignment_ann/X.json under the base URL.
     */
    @GET("muse_alignment_ann/{batch}.json")
    Call<JsonObject> fetchAlignmentData(@Path("batch") String batch);

    /**
     * API_KEY is a public static field with no synchronisation, read at call time by whichever
     * thread runs the download.
     */
    final class Session {
        public static String API_KEY;
    }
}
