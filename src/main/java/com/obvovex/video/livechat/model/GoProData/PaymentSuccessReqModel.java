/*
 * Packs a finished store purchase into an immutable request body. The constructor sets every field
 * once and the class has no getters, so it is only ever serialized from its fields.
 */
package com.obvovex.video.livechat.model.GoProData;

/**
 * A store purchase as reported to the backend (POST /v1/payment/verify).
 */
public class PaymentSuccessReqModel {
    private final boolean acknowledged;
    private final String developerPayload;
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final int purchaseState;
    private final long purchaseTime;
    private final String purchaseToken;
    private final Integer planId;
    private final int platform;

    /**
     * Stores the arguments as given, with no checks. planId may be null, while purchaseState,
     * purchaseTime and platform are primitives and so always have a value.
     */
    public PaymentSuccessReqModel(boolean acknowledged, String developerPayload, String orderId,
                                  String packageName, String sku, int purchaseState, long purchaseTime,
                                  String purchaseToken, Integer planId, int platform) {
        this.acknowledged = acknowledged;
        this.developerPayload = developerPayload;
        this.orderId = orderId;
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.planId = planId;
        this.platform = platform;
    }
}
