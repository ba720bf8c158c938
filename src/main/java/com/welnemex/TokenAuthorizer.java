/*
 * Posts an application token, with a CAST header, to the auth endpoint through a Retrofit proxy of
 * this interface, and returns the parsed JSON reply.
 */
package com.welnemex;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welnemex.error.NetworkException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

interface TokenAuthorizer {

  // The "welnemex.services" system property, when set, stands for this host.
  HttpUrl ENDPOINT = HttpUrl.get(System.getProperty("welnemex.services", "https://api.sdkservice.example/"));

  /**
   * Builds a fresh client and Retrofit instance on each call and blocks until the reply arrives,
   * so it must not run on the Android main thread. A non-success reply throws code -1 with the
   * error body's message field; an IOException, including one while reading that error body,
   * becomes code 9004.
   */
  static JsonObject authSdk(String cast, String variableAppToken) throws NetworkException {

    OkHttpClient okClient = new OkHttpClient.Builder()
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .connectTimeout(30, TimeUnit.SECONDS)
        .build();

    Retrofit retrofit = new Retrofit.Builder()
        .client(okClient)
        .baseUrl(ENDPOINT)
        .addConverterFactory(GsonConverterFactory.create(new Gson()))
        .build();

    JsonObject body = new JsonObject();
    body.addProperty("token", variableAppToken);

    Call<JsonObject> req = retrofit.create(TokenAuthorizer.class).authSDK(cast, body);

    try {
      Response<JsonObject> res = req.execute();
      if (res.isSuccessful()) {
        return res.body();
      }
      Converter<ResponseBody, JsonObject> converter = retrofit
          .responseBodyConverter(JsonObject.class, new Annotation[0]);
      JsonObject jo = converter.convert(res.errorBody());
      throw new NetworkException(-1, jo.get("message").getAsString());
    } catch (IOException e) {
      throw new NetworkException(9004, " network failure", e);
    }

  }

  /**
   * The relative path is resolved against ENDPOINT.
   */
  @POST("cas/sdk/auth")
  Call<JsonObject> authSDK(@Header("CAST") String cast, @Body JsonObject token);

}
