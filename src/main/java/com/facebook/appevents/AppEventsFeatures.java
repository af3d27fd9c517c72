/*
 * Turns on optional App Events features once the app's settings have been fetched. After a
 * crash-shield check, start() asks FetchedAppSettingsManager for the settings. On success it asks
 * FeatureManager about each feature and calls that feature's enable method when the answer is
 * true. Feature work happens only inside these callbacks.
 */
package com.facebook.appevents;

import com.facebook.internal.FetchedAppSettingsManager;

public class AppEventsFeatures {
    /**
     * Wires five features in the order AAM, RestrictiveDataFiltering, PrivacyProtection,
     * EventDeactivation and IapLogging. All of their starts happen from the onSuccess callback.
     */
    public static void start() {
        // When CrashShieldHandler has marked this class as crashing, start() does nothing: no
        // settings are fetched and no feature is enabled.
        if (com.facebook.internal.instrument.crashshield.CrashShieldHandler.isObjectCrashing(AppEventsFeatures.class)) {
            return;
        }

        // The catch covers only what runs while start() is on the stack; a callback that runs
        // later is outside it.
        try {
            // Each feature is enabled only when its check reports it as on
            FetchedAppSettingsManager.getAppSettingsAsync(new FetchedAppSettingsManager.FetchedAppSettingsCallback() {
                // Nothing is started from this callback. Every feature is wired only in onSuccess.
                @Override
                public void onError() {
                }

                // The five checks are issued one after another in this callback. Each enable call
                // sits in its own completion callback, so it runs whenever FeatureManager answers
                // for that feature.
                @Override
                public void onSuccess(com.facebook.internal.FetchedAppSettings settings) {
                    // Each feature has its own check and callback, so one being off does not stop
                    // the later ones from being checked.
                    com.facebook.internal.FeatureManager.checkFeature(com.facebook.internal.FeatureManager.Feature.AAM,
                            new com.facebook.internal.FeatureManager.Callback() {
                                @Override
                                public void onCompleted(boolean enabled) {
                                    // A false answer leaves MetadataIndexer as it was; nothing is
                                    // ever disabled here.
                                    if (enabled) {
                                        com.facebook.appevents.aam.MetadataIndexer.enable();
                                    }
                                }
                            });

                    // RestrictiveDataFiltering switches on RestrictiveDataManager, just as AAM
                    // switched on MetadataIndexer above.
                    com.facebook.internal.FeatureManager.checkFeature(com.facebook.internal.FeatureManager.Feature.RestrictiveDataFiltering,
                            new com.facebook.internal.FeatureManager.Callback() {
                                @Override
                                public void onCompleted(boolean enabled) {
                                    if (enabled) {
                                        com.facebook.appevents.restrictivedatafilter.RestrictiveDataManager.enable();
                                    }
                                }
                            });
                    // PrivacyProtection is served by ModelManager here, and a true answer enables
                    // it.
                    com.facebook.internal.FeatureManager.checkFeature(com.facebook.internal.FeatureManager.Feature.PrivacyProtection,
                            new com.facebook.internal.FeatureManager.Callback() {
                                @Override
                                public void onCompleted(boolean enabled) {
                                    if (enabled) {
                                        com.facebook.appevents.ml.ModelManager.enable();
                                    }
                                }
                            });
                    // EventDeactivation enables EventDeactivationManager.
                    com.facebook.internal.FeatureManager.checkFeature(com.facebook.internal.FeatureManager.Feature.EventDeactivation,
                            new com.facebook.internal.FeatureManager.Callback() {
                                @Override
                                public void onCompleted(boolean enabled) {
                                    if (enabled) {
                                        com.facebook.appevents.eventdeactivation.EventDeactivationManager.enable();
                                    }
                                }
                            });
                    // IapLogging calls enableAutoLogging() on InAppPurchaseManager rather than a
                    // plain enable().
                    com.facebook.internal.FeatureManager.checkFeature(com.facebook.internal.FeatureManager.Feature.IapLogging,
                            new com.facebook.internal.FeatureManager.Callback() {
                                @Override
                                public void onCompleted(boolean enabled) {
                                    if (enabled) {
                                        com.facebook.appevents.iap.InAppPurchaseManager.enableAutoLogging();
                                    }
                                }
                            });
                }
            });
        } catch (Throwable t) {
            // Any Throwable, Errors included, is handed on here with AppEventsFeatures.class instead of reaching
            // the caller.
            com.facebook.internal.instrument.crashshield.CrashShieldHandler.handleThrowable(t, AppEventsFeatures.class);
        }
    }
}
