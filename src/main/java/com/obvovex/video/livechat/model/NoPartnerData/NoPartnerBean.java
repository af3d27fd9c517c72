package com.obvovex.video.livechat.model.NoPartnerData;

import java.util.List;

/**
 * The "no partner" reply of a video-call request (status 2): its message and the recommended
 * partners. Read by Gson (fields) and Jackson 1.x (setters).
 */
public class NoPartnerBean {
    private String message;
    private List<NoPartnerInfo> recommended;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<NoPartnerInfo> getRecommended() {
        return recommended;
    }

    public void setRecommended(List<NoPartnerInfo> recommended) {
        this.recommended = recommended;
    }
}
