/*
 * Creates a Retrofit proxy for an API interface over a fresh OkHttp client. The client's
 * interceptor adds the JSON content type, the stored user id and the provider's version and
 * platform to each request, and nothing is cached between calls.
 */
package app.common.factory;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.obvovex.video.livechat.ApiConstants;
import com.obvovex.video.livechat.prefs.AppPreferences;

import java.util.concurrent.TimeUnit;

import app.common.provider.INetworkProvider;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds a Retrofit implementation of an API interface against the app's backend, with the
 * headers ApiClientFactory sends; the app version and platform come from the provider.
 */
public class NetworkClassFactory {

    public static <T> T getApi(Class<T> apiClass, INetworkProvider provider) {
        // The interceptor runs once per request, so these values are read when a call is sent.
        // Connect and read each time out after 60 seconds.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .addHeader("userid", AppPreferences.loginState().getUserId())
                        .addHeader("appversion", provider.getAppVersionCode())
                        .addHeader("platform", provider.getPlatformId())
                        .build()))
                .build();
        // Callbacks of enqueued calls are posted to the main thread's Looper, and the lenient Gson
        // accepts slightly malformed JSON replies.
        return new Retrofit.Builder()
                .baseUrl(ApiConstants.baseUrl)
                .client(client)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .build()
                .create(apiClass);
    }
}
