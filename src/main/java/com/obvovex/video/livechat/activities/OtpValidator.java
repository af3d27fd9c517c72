/*
 * Checks only that an OTP string has exactly six characters, returning a status message.
 */
package com.obvovex.video.livechat.activities;

public class OtpValidator {
    public String validateOtp(String otp) {
        if(otp.length()==6)
            return "correct";
        else{
            return "Please provide valid 'OTP'.";
        }
    }
}
