/*
 * Pairs a recommended partner's photo URL with the user's id. Both stay strings as the reply sends
 * them, so the id is compared as text.
 */
package com.obvovex.video.livechat.model.NoPartnerData;

/** A recommended partner: photo (percent-encoded URL) and user id. */
public class NoPartnerInfo {
    private String imageUrl;
    private String userId;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
