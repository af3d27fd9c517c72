/*
 * Carries the server's status and message; nothing in the class sets them, and status is compared
 * as text.
 */
package com.obvovex.video.livechat.model.GoProData;

/**
 * Reply of a purchase report: the status and message to show.
 */
public class PaymentSuccessResponseModel {
    private String message;
    private String status;

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }
}
