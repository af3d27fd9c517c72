/*
 * Carries only the reply's message text; nothing in the class writes it.
 */
package com.obvovex.video.livechat.model.ReportProfile;

/**
 * Reply of a profile report (and of the location report).
 */
public class ReportResponseModel {
    private String message;

    public String getMessage() {
        return message;
    }
}
