/*
 * Holds the reply's message and the boxed id, which stays null when the reply omits it.
 */
package com.obvovex.video.livechat.model.verifyOtp;

/**
 * Reply of an OTP request: the id that the OTP is checked against.
 */
public class VerifyOtpValue {
    private Integer id;
    private String message;

    public Integer getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
