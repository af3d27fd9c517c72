/*
 * Constant keys and values for the intents that open the Go Pro screen and the main screen. Sender
 * and receiver have to use the same constant for a value to arrive.
 */
package com.obvovex.video.livechat.util;

/**
 * Extras of the Go Pro screen and of the main screen's start tab.
 */
public final class GoProExtras {
    /** Which tab the Go Pro screen opens on: TAB_COINS, TAB_VIP or TAB_VIP_ONLY. */
    public static final String EXTRA_TAB = "plan_type";
    public static final String TAB_COINS = "coin";
    public static final String TAB_VIP = "vip";
    public static final String TAB_VIP_ONLY = "vip_only";

    /** Where the Go Pro screen was opened from. */
    public static final String KEY_SOURCE = "source";
    /**
     * The same string as KEY_SOURCE, so either name reads the same extra.
     */
    public static final String EXTRA_SOURCE = KEY_SOURCE;
    public static final String SOURCE_LIMITS = "limits";
    public static final String SOURCE_CAUTION = "caution";
    public static final String SOURCE_LOW_BALANCE = "low_balance";

    /** The main screen's first tab. */
    public static final String KEY_START_SCREEN = "start_screen";
    public static final String SCREEN_FREE_COINS = "free_coins";

    private GoProExtras() {
    }
}
