/*
 * Carries only the resend reply's message; nothing in the class writes it.
 */
package com.obvovex.video.livechat.model.resentOtp;

/**
 * Reply of an OTP resend.
 */
public class ResendOtpValue {
    private String message;

    public String getMessage() {
        return message;
    }
}
