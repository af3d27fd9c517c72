package com.obvovex.video.livechat.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import l.c0;
import l.e0;
import l.l0.a;

import p.a0.b.k_2;
import p.u;
import p.z.a.g_2;

import com.obvovex.video.livechat.ApiConstants;
import com.obvovex.video.livechat.prefs.AppPreferences;

public class ApiClientFactory {

    /**
     * Builds a new client and service on every call. Nothing is cached here.
     */
    public static ApiService createApiService() {

        // Lenient mode lets Gson accept JSON that strict parsing would reject.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        // The configured logging interceptor is never added to the client
        new a().c(a.a_2.BODY);

        c0.a httpClient = new c0.a()
                .c(60, TimeUnit.SECONDS)
                .J(60, TimeUnit.SECONDS)
                .K(60, TimeUnit.SECONDS)
                .e(true)
                .d(true);

        // The lambda reads the user id from AppPreferences each time it runs, not once when the
        // client is built, so a later login is picked up.
        httpClient.a(chain -> {
            e0 original = chain.b();
            e0.a requestBuilder = original.h();
            // These are the same values NotificationsServices sends through Volley, plus platform
            // "4".
            requestBuilder
                    .a("Content-Type", "application/json; charset=utf-8")
                    .a("userid", AppPreferences.loginState().getUserId())
                    .a("appversion", String.valueOf(10))
                    .a("platform", "4");
            return chain.a(requestBuilder.b());
                });


        c0 okClient = httpClient.b();
        u.b builder = new u.b()
                .c(ApiConstants.baseUrl)
                .g(okClient)
                .a(g_2.d())
                .b(k_2.f())
                .b(p.a0.a.a.f(gson));
        return builder
                .e()
                .b(ApiService.class);

    }
}
