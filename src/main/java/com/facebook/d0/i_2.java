package com.facebook.d0;

import com.facebook.internal.q;

public class i_2 {
    /**
     * Wires five features in the order AAM, RestrictiveDataFiltering, PrivacyProtection,
     * EventDeactivation and IapLogging. All of their starts happen from the b callback.
     */
    public static void a() {
        if (com.facebook.internal.e0.i.a.d(i_2.class)) {
            return;
        }

        try {
            // Each feature is enabled only when its check reports it as on
            q.h(new q.b() {
                // Nothing is started from this callback. Every feature is wired only in b.
                @Override
                public void a() {
                }

                @Override
                public void b(com.facebook.internal.p_2 settings) {
                    // Each feature has its own check and callback, so one being off does not stop
                    // the later ones from being checked.
                    com.facebook.internal.l_2.a(com.facebook.internal.l_2.b.AAM,
                            new com.facebook.internal.l_2.a() {
                                @Override
                                public void a(boolean enabled) {
                                    if (enabled) {
                                        com.facebook.d0.q.a.c();
                                    }
                                }
                            });

                    com.facebook.internal.l_2.a(com.facebook.internal.l_2.b.RestrictiveDataFiltering,
                            new com.facebook.internal.l_2.a() {
                                @Override
                                public void a(boolean enabled) {
                                    if (enabled) {
                                        com.facebook.d0.y.a.a();
                                    }
                                }
                            });
                    com.facebook.internal.l_2.a(com.facebook.internal.l_2.b.PrivacyProtection,
                            new com.facebook.internal.l_2.a() {
                                @Override
                                public void a(boolean enabled) {
                                    if (enabled) {
                                        com.facebook.d0.w.d_2.g();
                                    }
                                }
                            });
                    com.facebook.internal.l_2.a(com.facebook.internal.l_2.b.EventDeactivation,
                            new com.facebook.internal.l_2.a() {
                                @Override
                                public void a(boolean enabled) {
                                    if (enabled) {
                                        com.facebook.d0.s.a.a();
                                    }
                                }
                            });
                    com.facebook.internal.l_2.a(com.facebook.internal.l_2.b.IapLogging,
                            new com.facebook.internal.l_2.a() {
                                @Override
                                public void a(boolean enabled) {
                                    if (enabled) {
                                        com.facebook.d0.t.f_2.a();
                                    }
                                }
                            });
                }
            });
        } catch (Throwable t) {
            // Any Throwable, Errors included, is handed on here with i_2.class instead of reaching
            // the caller.
            com.facebook.internal.e0.i.a.b(t, i_2.class);
        }
    }
}
