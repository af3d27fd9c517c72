/*
 * Builds the Retrofit ApiService used for the app's REST calls. It uses a lenient Gson, an OkHttp
 * client with 60-second connect, read and write timeouts that follows redirects, and an
 * interceptor that stamps each request with fixed headers and the logged-in user id. Each call to
 * createApiService builds a fresh OkHttp client and a fresh service proxy.
 */
package com.obvovex.video.livechat.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import com.obvovex.video.livechat.ApiConstants;
import com.obvovex.video.livechat.prefs.AppPreferences;

public class ApiClientFactory {

    public static ApiService createApiService() {

        // Lenient mode lets Gson read JSON that strict parsing rejects, such as unquoted names or
        // single-quoted strings.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        // The configured logging interceptor is never added to the client
        new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .followSslRedirects(true)
                .followRedirects(true);

        // The interceptor runs for every request, so the userid header is read from AppPreferences
        // when the request is sent, not when the service is built.
        httpClient.addInterceptor(chain -> {
            Request original = chain.request();
            Request.Builder requestBuilder = original.newBuilder();
            requestBuilder
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .addHeader("userid", AppPreferences.loginState().getUserId())
                    .addHeader("appversion", String.valueOf(10))
                    .addHeader("platform", "4");
            return chain.proceed(requestBuilder.build());
                });


        OkHttpClient okClient = httpClient.build();
        // Replies are handed to the main thread, as Retrofit does by itself on a device.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(ApiConstants.baseUrl)
                .client(okClient)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson));
        // Scalars is added before Gson, and Retrofit uses the first converter that accepts a type,
        // so String bodies pass as plain text and all other types go through Gson.
        return builder
                .build()
                .create(ApiService.class);

    }
}
