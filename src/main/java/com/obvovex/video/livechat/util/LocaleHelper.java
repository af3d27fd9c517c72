/*
 * Sets both the JVM default locale and the configuration of the given context's resources to one
 * language code, so later string lookups through those resources use that language.
 */
package com.obvovex.video.livechat.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Switches the app's language.
 */
public final class LocaleHelper {
    private LocaleHelper() {
    }

    public static void setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }
}
