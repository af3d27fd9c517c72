/*
 * Carries the refusal message and the recommended partners, with a setter for each field so either
 * parser can fill it.
 */
package com.obvovex.video.livechat.model.NoPartnerData;

import java.util.ArrayList;

/**
 * A refused call's reply (GET video_calls/{id}, status 2): the message and the partners to try
 * instead. Read by Gson and by Jackson (which skips the reply's other keys).
 */
public class NoPartnerBean {
    private String message;
    /**
     * Declared as ArrayList, not List, so the parser builds that concrete type; it is null when
     * the reply has no list.
     */
    private ArrayList<NoPartnerInfo> recommended;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ArrayList<NoPartnerInfo> getRecommended() {
        return recommended;
    }

    public void setRecommended(ArrayList<NoPartnerInfo> recommended) {
        this.recommended = recommended;
    }
}
